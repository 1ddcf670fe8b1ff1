package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.data.OrderData;

import org.msgpack.MessagePack;
import org.msgpack.template.Templates;

/**
 * A list of broadcast orders of one source (own, UpUp, RBT, exchange).
 */
public class BroadcastOrderHandler<T extends OrderData> extends AbstractOrderPacketHandler<T> {

    public BroadcastOrderHandler(App app, Class<T> dataClass) {
        // Wraps the element template in a list template, so the body must be a msgpack array of T.
        super(app, Templates.tList(new MessagePack().lookup(dataClass)));
    }
}
