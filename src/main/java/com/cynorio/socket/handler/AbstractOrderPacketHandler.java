/*
 * Turns a decoded list of broadcast orders into local orders, either stored for the driver or
 * queued for automatic acceptance. It sends one change notice and plays one sound per packet.
 * Subclasses supply the element type and the MessagePack template.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.filter.BroadcastOrderFilter;
import com.cynorio.notification.SoundManager;
import com.cynorio.order.OrderManager;
import com.cynorio.socket.data.OrderData;

import java.util.ArrayList;
import java.util.List;

import org.msgpack.template.Template;

public abstract class AbstractOrderPacketHandler<T extends OrderData> extends AbstractPacketHandler<List<T>> {

	public AbstractOrderPacketHandler(App app, Template<List<T>> template) {
		super(app, template);
	}

	@Override
	public void handle(List<T> packetData) {
		List<T> filtered = new ArrayList<>();
		for (T orderData : packetData) {
			BroadcastOrderFilter filter = new BroadcastOrderFilter(app, orderData);
			// An order the filter matches is only collected here and is never stored.
			if (filter.isFilter()) {
				filtered.add(orderData);
			} else {
				Order currentOrder = Order.getCurrentOrder();
				// Auto-accept needs all three conditions: the order allows it, the filter enables
				// it, and there is no current order.
				if (orderData.isAcceptable() && filter.isAutoAccept() && currentOrder == null) {
					Order order = OrderManager.createOrder(app, orderData, Order.Status.AUTO_ACCEPTING, Order.Kind.BROADCAST, false);
					app.getOrderAcceptManager().add(order);
				} else {
					OrderManager.createOrder(app, orderData, Order.Kind.BROADCAST, false);
				}
			}
		}
		// True when at least one order was created, e.g. 5 received and 2 filtered out; the notice
		// and sound then fire once, not per order.
		if (packetData.size() > filtered.size()) {
			Order.notifyChanged(Order.class);
			new SoundManager(app).playBroadcastSound();
		}
		app.getOrderAcceptManager().accept();
	}

}
