package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.db.Order;

import org.msgpack.type.Value;

/**
 * Clears the broadcast orders; the body, if any, is not read.
 */
public class CleanBroadcastHandler extends AbstractPacketHandler<Value> {

    public CleanBroadcastHandler(App app) {
        // Value accepts any msgpack body, so whatever the server sends decodes without a fixed
        // class.
        super(app, Value.class);
    }

    @Override
    public void handle(Value data) {
        Order.deleteBroadcastOrders();
    }
}
