/*
 * Applies the server's answer to an order acceptance request. On success the local order is
 * updated, saved and opened, with a notice if it had been auto-accepted. On refusal an
 * auto-accepting order falls back to NEW; any other order gets a toast instead. After any result
 * the accept manager is asked to continue.
 */
package com.cynorio.socket.handler;

import android.content.Intent;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.order.OrderManager;
import com.cynorio.socket.packet.AcceptOrderPacket;
import com.cynorio.ui.activity.NotificationActivity;
import com.cynorio.ui.activity.OrderActivity;
import com.cynorio.utils.Utils;

public class AcceptOrderDelegate {
    private App app;

    public AcceptOrderDelegate(App app) {
        this.app = app;
    }

    /**
     * Result codes other than RESULT_OK and RESULT_NOT_ALLOWED change no order, and only RESULT_OK
     * can return a non-null order.
     */
    public Order handle(int orderId, int result) {
        Order order = null;
        switch (result) {
            case AcceptOrderPacket.RESULT_OK:
                order = handleOkResult(orderId);
                break;
            case AcceptOrderPacket.RESULT_NOT_ALLOWED:
                handleFailResult(orderId);
                break;
        }
        app.getOrderAcceptManager().accept();
        return order;
    }

    Order handleOkResult(int orderId) {
        Order order = Order.getOrderById(orderId);
        if (order == null) {
            // The order is unknown locally, so the client reconnects and null is returned.
            app.getClient().reconn();
        } else {
            // Read before updateOrderStatusAndKind, so the check sees the status the order had
            // when the answer arrived.
            boolean autoAccepting = (order.status == Order.Status.AUTO_ACCEPTING);
            OrderManager.updateOrderStatusAndKind(app, order);
            order.save();
            startOrderActivity(order);
            if (autoAccepting) {
                notifyAccepted(order);
            }
        }
        return order;
    }

    private void handleFailResult(int orderId) {
        Order order = Order.getOrderById(orderId);
        if (order != null) {
            if (order.status == Order.Status.AUTO_ACCEPTING) {
                order.status = Order.Status.NEW;
                order.save();
            } else {
                Utils.makeToast(app, app.getString(R.string.not_allowed_accept_order));
            }
        }
    }

    private void startOrderActivity(final Order order) {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(app, OrderActivity.class);
                intent.putExtra(OrderActivity.EXTRA_ORDER_ID, order.getId());
                // Android requires this flag when an activity is started from a context that is
                // not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app.startActivity(intent);
            }
        });
    }

    private void notifyAccepted(Order order) {
        String title = app.getString(android.R.string.dialog_alert_title);
        String message = String.format(app.getString(R.string.order_auto_accepted), order.address);
        Utils.runOnUiThread(new NotificationActivity.NotificationActivityRunner(app, title, message));
    }
}
