/*
 * Handles an IllegitimateOrderData packet. A result other than OK only shows a toast. An OK result
 * builds the current order from the packet's order data and starts the taximeter when the order
 * uses one. It then opens the order screen on the UI thread, on the taximeter tab.
 */
package com.cynorio.socket.handler;

import android.content.Intent;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.order.OrderManager;
import com.cynorio.socket.data.IllegitimateOrderData;
import com.cynorio.taximeter.TaximeterHelper;
import com.cynorio.ui.activity.OrderActivity;
import com.cynorio.utils.Utils;

public class IllegitimateOrderHandler extends AbstractPacketHandler<IllegitimateOrderData> {

    private static final int RESULT_OK = 1;

    public IllegitimateOrderHandler(App app) {
        super(app, IllegitimateOrderData.class);
        // The CurrentOrderHandler is not kept in a field, so whatever it does comes from its
        // constructor alone.
        new CurrentOrderHandler(app);
    }

    @Override
    public void handle(IllegitimateOrderData data) {
        // Any result other than 1, including 0 or an unknown code, is treated as refused.
        if (data.result != RESULT_OK) {
            Utils.makeToast(app, app.getString(R.string.action_not_allowed));
        } else {
            final Order order = OrderManager.createCurrentOrder(app, data.orderData);
            if (TaximeterHelper.isUseTaximeter(app, order)) {
                // The taximeter starts here, before the activity launch is queued to the UI
                // thread, so it is already running when the screen opens.
                TaximeterHelper.startTaximeter(app.getTaximeter(), order, order.tariff);
            }
            startOrderActivity(order);
        }
    }

    private void startOrderActivity(final Order order) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent(app, OrderActivity.class);
                intent.putExtra(OrderActivity.EXTRA_ORDER_ID, order.getId());
                // Opens the order screen directly on the taximeter tab.
                intent.putExtra(OrderActivity.EXTRA_TAB, OrderActivity.TAXIMETER_TAB_INDEX);
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // application context, not from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app.startActivity(intent);
            }
        });
    }
}
