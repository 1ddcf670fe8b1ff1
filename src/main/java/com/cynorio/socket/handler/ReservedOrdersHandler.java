package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.order.OrderManager;
import com.cynorio.socket.data.ReservedOrderData;

import java.util.List;

import org.msgpack.MessagePack;
import org.msgpack.template.Templates;

/**
 * The driver's reserved (accepted) orders; the list replaces the stored one. The current order
 * keeps its state even when listed.
 */
public class ReservedOrdersHandler extends AbstractPacketHandler<List<ReservedOrderData>> {

    public ReservedOrdersHandler(App app) {
        super(app, Templates.tList(new MessagePack().lookup(ReservedOrderData.class)));
    }

    @Override
    public void handle(List<ReservedOrderData> data) {
        // Listed orders keep their rows and local ids, which open screens load them by; the
        // stored reserved orders that the list no longer holds are deleted.
        List<Order> unlisted = Order.getReservedOrdersQuery().execute();
        // A nil body counts as an empty list, so every stored reserved order is deleted.
        if (data != null) {
            Order current = Order.getCurrentOrder();
            for (ReservedOrderData orderData : data) {
                // The current order is skipped, so its status and kind are not reset to ACCEPTED
                // and RESERVED.
                if (current == null || current.orderId != orderData.getOrderId()) {
                    Order stored = Order.getOrderById(orderData.getOrderId());
                    if (stored == null) {
                        OrderManager.createOrder(app, orderData, Order.Status.ACCEPTED, Order.Kind.RESERVED, false);
                    } else {
                        OrderManager.updateOrder(stored, orderData, Order.Status.ACCEPTED, Order.Kind.RESERVED);
                        // Only rows that already existed leave the deletion list; newly created
                        // rows were never in it.
                        unlisted.remove(stored);
                    }
                }
            }
        }
        for (Order order : unlisted) {
            order.delete(false);
        }
        Order.notifyChanged(Order.class);
        // Reminders are rechecked after the list changes, so they follow the new set.
        app.getOrderReminder().orderRemindCheck();
    }
}
