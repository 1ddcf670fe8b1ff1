/*
 * Applies an order state change from the server by updating the stored status through OrderManager
 * and then acting by state. On performing, an order with no destinations gets a details request
 * and the order screen. On route, the taximeter is reset and either a source-specific tariff
 * request or a transfer is sent, or the local taximeter starts. On done, the client reconnects or
 * the order reminder check runs; other states only update the status.
 */
package com.cynorio.socket.handler;

import android.content.Context;
import android.content.Intent;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.order.OrderManager;
import com.cynorio.socket.data.OrderStateData;
import com.cynorio.socket.packet.ExchangeTariffPacket;
import com.cynorio.socket.packet.OrderDetailsPacket;
import com.cynorio.socket.packet.RbtTariffPacket;
import com.cynorio.socket.packet.TransferPacket;
import com.cynorio.socket.packet.UpUpTariffPacket;
import com.cynorio.taximeter.TaximeterHelper;
import com.cynorio.ui.activity.OrderActivity;

public class OrderStateHandler extends AbstractPacketHandler<OrderStateData> {

    private static final String TAG = OrderStateHandler.class.getSimpleName();

    public OrderStateHandler(App app) {
        super(app, OrderStateData.class);
    }

    @Override
    public void handle(OrderStateData data) {
        int orderId = data.orderId;
        byte state = data.state;
        // The returned order is checked for null below, while the taximeter reset and the DONE
        // branch do not need it.
        Order order = OrderManager.updateStatus(app, orderId, state);
        switch (state) {
            case OrderManager.STATE_PERFORMING:
                // Only a found order with zero destinations triggers the details request and the
                // screen; otherwise this state does nothing more.
                if (order != null && order.destinations().size() == 0) {
                    app.getClient().send(new OrderDetailsPacket(orderId));
                    startOrderActivity(app, order);
                }
                break;
            case OrderManager.STATE_ON_ROUTE:
                // The reset runs before the null check, so the taximeter is cleared on every
                // ON_ROUTE state, even for an unknown order.
                app.getTaximeter().stopAndReset();
                if (order == null) break;
                // UPUP, RBT and EXCHANGE orders ask the server for their own tariff and do not
                // start the local taximeter here.
                switch (order.source) {
                    case UPUP:
                        app.getClient().send(new UpUpTariffPacket(order.orderId));
                        break;
                    case RBT:
                        app.getClient().send(new RbtTariffPacket(order.orderId));
                        break;
                    case EXCHANGE:
                        app.getClient().send(new ExchangeTariffPacket(order.orderId));
                        break;
                    default:
                        if (TaximeterHelper.isUseTaximeter(app, order)) {
                            // A transfer order only sends a TransferPacket, and a non-transfer
                            // order starts the taximeter with its own tariff.
                            if (order.transfer) {
                                app.getClient().send(new TransferPacket(order.orderId));
                            } else {
                                TaximeterHelper.startTaximeter(app.getTaximeter(), order, order.tariff);
                            }
                        }
                        break;
                }
                break;
            case OrderManager.STATE_DONE:
                // A negative stored version leads to a reconnect instead of the reminder check.
                if (app.getPreferences().getVersion() < 0) {
                    app.getClient().reconn();
                } else {
                    app.getOrderReminder().orderRemindCheck();
                }
                break;
        }
    }

    private void startOrderActivity(final Context context, final Order order) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, OrderActivity.class);
                intent.putExtra(OrderActivity.EXTRA_ORDER_ID, order.getId());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }
}
