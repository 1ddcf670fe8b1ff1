package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

/**
 * The driver's current order as the server restores it: the order, its details and its state
 * (the OrderStateData codes 2 performing, 3 arrived, 4 on route).
 */
@Message
public class CurrentOrderData {
    @Index(0)
    public CommonOrderData order;

    /**
     * May be nil; the order is then stored without details.
     */
    @Index(1)
    public OrderDetailsData details;

    @Index(2)
    @Optional
    public byte state = 2;
}
