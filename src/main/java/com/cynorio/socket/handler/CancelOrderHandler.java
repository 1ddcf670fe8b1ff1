package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.order.OrderManager;
import com.cynorio.socket.data.CancelOrderData;

/**
 * The server's cancel of an order, and its answer to the driver's own CancelOrderPacket, under the
 * same code and body: the order is marked canceled, and its open screens close on that.
 */
public class CancelOrderHandler extends AbstractPacketHandler<CancelOrderData> {

    public CancelOrderHandler(App app) {
        super(app, CancelOrderData.class);
    }

    @Override
    public void handle(CancelOrderData data) {
        // A nil body is ignored; only the order id is used, and the reason id is not read.
        if (data != null) {
            OrderManager.cancelOrder(app, data.orderId);
        }
    }
}
