package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * Order state in both directions: 2 performing, 3 arrived, 4 on route, 5 done.
 */
@Message
public class OrderStateData {
    @Index(0)
    public int orderId;

    /**
     * A byte on the wire; the state codes are the small values listed above.
     */
    @Index(1)
    public byte state;

    public OrderStateData() {
    }
}
