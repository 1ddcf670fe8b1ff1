/*
 * Syncs the driver's current order with the server. Null data sets the stored id to -1 and deletes
 * the local current order; otherwise OrderManager builds the order and the result is kept in the
 * order field.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.order.OrderManager;
import com.cynorio.socket.data.CurrentOrderData;

public class CurrentOrderHandler extends AbstractPacketHandler<CurrentOrderData> {
	private static final String TAG = CurrentOrderHandler.class.getSimpleName();
	Order order;

	public CurrentOrderHandler(App app) {
		super(app, CurrentOrderData.class);
	}

	@Override
	public void handle(CurrentOrderData data) {
		if (data == null) {
			app.getPreferences().setCurrentOrderId(-1);
			Order.deleteCurrentOrder();
		} else {
			order = OrderManager.createCurrentOrder(app, data);
		}
	}
}
