package com.cynorio.order;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.socket.packet.AcceptExchangeOrderPacket;
import com.cynorio.socket.packet.AcceptOrderPacket;
import com.cynorio.socket.packet.AcceptRbtOrderPacket;
import com.cynorio.socket.packet.AcceptUpUpOrderPacket;
import com.cynorio.socket.packet.ClientPacket;

import java.util.LinkedList;

/**
 * Sends the accept requests of auto-accepted orders one at a time: the next one goes out once the
 * previous order has its answer (it left AUTO_ACCEPTING or was deleted) or after PENDING_TIMEOUT.
 */
public class OrderAcceptManager {

    /**
     * One minute. After it, an order that still has no answer goes back to NEW and the next queued
     * one is sent.
     */
    private static final long PENDING_TIMEOUT = 60 * 1000;

    private final App app;
    private final LinkedList<Order> queue = new LinkedList<>();
    private Order pending;
    private long pendingSince;

    public OrderAcceptManager(App app) {
        this.app = app;
    }

    public synchronized void add(Order order) {
        queue.add(order);
    }

    public synchronized void accept() {
        if (pending != null) {
            // The stored row shows whether the answer came. A null here means the order was
            // deleted, and that counts as answered.
            Order stored = Order.getOrderById(pending.orderId);
            if (isAutoAccepting(stored)) {
                if (System.currentTimeMillis() - pendingSince < PENDING_TIMEOUT) {
                    return;
                }
                // No answer came: the order goes back to the list.
                stored.status = Order.Status.NEW;
                stored.save();
            }
            pending = null;
        }
        while (!queue.isEmpty()) {
            // Each queued order is read again, so one that was accepted, changed or deleted while
            // it waited is skipped.
            Order order = Order.getOrderById(queue.poll().orderId);
            if (!isAutoAccepting(order)) {
                continue;
            }
            // Like the broadcast handler: no auto-accept while an order is current.
            if (Order.getCurrentOrder() != null) {
                order.status = Order.Status.NEW;
                order.save();
                continue;
            }
            // At most one accept is in flight. Later calls return early until it is answered or
            // times out.
            pending = order;
            pendingSince = System.currentTimeMillis();
            app.getClient().send(createPacket(order));
            return;
        }
    }

    private static boolean isAutoAccepting(Order order) {
        return order != null && order.status == Order.Status.AUTO_ACCEPTING;
    }

    /**
     * An order with no source, or with a source that has no packet of its own, gets the plain
     * AcceptOrderPacket.
     */
    public static ClientPacket<?> createPacket(Order order) {
        if (order.source != null) {
            switch (order.source) {
                case UPUP:
                    return new AcceptUpUpOrderPacket(order.orderId);
                case RBT:
                    return new AcceptRbtOrderPacket(order.orderId);
                case EXCHANGE:
                    return new AcceptExchangeOrderPacket(order.orderId);
            }
        }
        return new AcceptOrderPacket(order.orderId);
    }
}
