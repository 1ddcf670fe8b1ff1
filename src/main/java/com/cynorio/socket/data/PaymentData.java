package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * One payment of a finished order.
 */
@Message
public class PaymentData {
    /**
     * A double, while tariff prices are floats; mixing the two widens float to double.
     */
    @Index(0)
    public double price;

    /**
     * The server id of the payment type.
     */
    @Index(1)
    public int paymentType;

    /**
     * Null when the payment type asks for no check number.
     */
    @Index(2)
    public String checkNumber;
}
