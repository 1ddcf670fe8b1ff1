package com.cynorio.socket.handler;

import com.activeandroid.Model;
import com.cynorio.App;
import com.cynorio.db.Address;
import com.cynorio.db.Order;
import com.cynorio.order.OrderManager;
import com.cynorio.socket.data.OrderDetailsData;
import com.cynorio.taximeter.TaximeterHelper;

/**
 * Stores the details of a known order: client, discounts, tariff, payment types and its
 * addresses.
 */
public class OrderDetailsHandler extends AbstractPacketHandler<OrderDetailsData> {

    public OrderDetailsHandler(App app) {
        super(app, OrderDetailsData.class);
    }

    @Override
    public void handle(OrderDetailsData data) {
        // Details for an order that is not stored locally are dropped, so the order must already
        // exist.
        Order order = data != null ? Order.getOrderById(data.orderId) : null;
        if (order != null) {
            OrderManager.setDetails(order, data);
            order.save();
            // Screens watching Address are notified too, since the details carry the order's
            // addresses.
            Model.notifyChanged(Address.class);
            // Another tariff for the current order switches the running taximeter to it.
            if (order.getId() == app.getPreferences().getCurrentOrderId()) {
                TaximeterHelper.changeTaximeterTariff(app, order, app.getTaximeter());
            }
        }
    }
}
