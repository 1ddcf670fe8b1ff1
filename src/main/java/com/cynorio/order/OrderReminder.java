package com.cynorio.order;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.ui.activity.OrderReminderActivity;
import com.cynorio.utils.Utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reminds the driver of reserved orders whose reminder time (Order.getReminderTime minutes before
 * the order's date) has come, once per order, and only while no order is current.
 */
public class OrderReminder {

    private final App app;
    /**
     * Kept in memory only. A new OrderReminder reminds again of orders already shown.
     */
    private final Set<Integer> reminded = new HashSet<>();

    public OrderReminder(App app) {
        this.app = app;
    }

    public synchronized void orderRemindCheck() {
        if (Order.getCurrentOrder() != null) {
            return;
        }
        long now = System.currentTimeMillis();
        List<Order> orders = Order.getReservedOrdersQuery().execute();
        for (Order order : orders) {
            // add() is called only for a due order and is false for one already reminded, so each
            // order is shown once.
            if (order.date != null && order.date.getTime() - order.getReminderTime() * 60000L <= now
                    && reminded.add(order.orderId)) {
                Utils.runOnUiThread(new OrderReminderActivity.OrderRemindActivityRunner(app, order));
            }
        }
    }
}
