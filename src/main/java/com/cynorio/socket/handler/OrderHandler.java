/*
 * Stores each incoming order packet as an order of kind NONE. It opens the accept screen unless a
 * countdown is still running, then schedules a new per-second countdown runner for that order on
 * one shared Timer. The acceptTask field holds only the latest runner, and its counter decides
 * whether the next order gets its own screen. OrderRejectTickEvent pairs an order id with a
 * counter value.
 */
package com.cynorio.socket.handler;

import android.content.Intent;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.order.OrderManager;
import com.cynorio.socket.data.CommonOrderData;
import com.cynorio.ui.activity.AcceptOrderActivity;

import java.util.Timer;

public class OrderHandler extends AbstractPacketHandler<CommonOrderData> {

    private static final String TAG = OrderHandler.class.getSimpleName();

    /**
     * One Timer thread runs every runner this handler schedules, and each handled order adds its
     * own fixed-rate task.
     */
    private final Timer timer = new Timer();
    private AcceptOrderActivity.AcceptOrderActivityRunner acceptTask;

    public OrderHandler(App app) {
        super(app, CommonOrderData.class);
    }

    @Override
    public void handle(CommonOrderData data) {
        Order order = OrderManager.createOrder(app, data, Order.Kind.NONE);
        // A previous runner whose counter has reached 0 no longer blocks a new screen. While its
        // counter is non-zero the screen is skipped, but the new runner is still scheduled below.
        if (acceptTask == null || acceptTask.getCounter() == 0) {
            startActivity(order.getId());
        }
        startTask(order);
    }

    private void startActivity(final long id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(app, AcceptOrderActivity.class);
                intent.putExtra(AcceptOrderActivity.EXTRA_ID, id);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app.startActivity(intent);
            }
        });
    }

    private void startTask(Order order) {
        // Only the reference changes; the previous runner is not cancelled here and stays on the
        // timer.
        acceptTask = new AcceptOrderActivity.AcceptOrderActivityRunner(app, order);
        // The delay is 0 ms and the period is 1000 ms, so the first tick runs at once and then one
        // follows each second.
        timer.scheduleAtFixedRate(acceptTask, 0, 1000);
    }

    /**
     * Immutable value holding an order id and the countdown counter for that order.
     */
    public static class OrderRejectTickEvent {

        private long orderId;
        private int counter;

        public OrderRejectTickEvent(long orderId, int counter) {
            this.orderId = orderId;
            this.counter = counter;
        }

        public long getOrderId() {
            return orderId;
        }

        public int getCounter() {
            return counter;
        }
    }
}
