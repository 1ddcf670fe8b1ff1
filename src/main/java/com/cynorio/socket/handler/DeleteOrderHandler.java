/*
 * Deletes the local order whose id the server sends as a bare integer packet.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;

public class DeleteOrderHandler extends AbstractPacketHandler<Integer> {

    public DeleteOrderHandler(App app) {
        super(app, Integer.class);
    }

    @Override
    public void handle(Integer data) {
        Order.deleteOrder(data);
    }
}
