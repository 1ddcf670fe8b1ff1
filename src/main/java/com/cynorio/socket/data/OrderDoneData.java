package com.cynorio.socket.data;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * Body of ORDER_DONE: the server order id, the payments and the taximeter's account of the trip.
 */
@Message
public class OrderDoneData {
    @Index(0)
    public int orderId;

    /**
     * A list, so one order can carry several payments, each with its own type.
     */
    @Index(1)
    public List<PaymentData> payments;

    @Index(2)
    public TaximeterStateData taximeterState;
}
