package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * Fixed transfer price of an order. Negative distance or time means unlimited, a negative wait
 * time keeps the tariff's own.
 */
@Message
public class TransferData {
    /**
     * The id of the transfer itself, distinct from the server order id that follows.
     */
    @Index(0)
    public int transferId;

    @Index(1)
    public int orderId;

    @Index(2)
    public String name;

    /**
     * A double like the payment prices, while the limits below are floats.
     */
    @Index(3)
    public double price;

    /**
     * Kilometres included in the price.
     */
    @Index(4)
    public float distance;

    /**
     * Minutes included in the price.
     */
    @Index(5)
    public float time;

    @Index(6)
    public float waitTime;
}
