/*
 * Describes one payment type as a MessagePack message: flags plus payment limits given both as
 * absolute amounts and as percents. Only bonus at index 8 is optional, and it stays false when
 * absent.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class PaymentTypeData {
    @Index(0)
    public int id;

    @Index(1)
    public String name;

    @Index(2)
    public boolean choosable;

    @Index(3)
    public boolean inputCheckNumber;

    @Index(4)
    public float minPayment;

    @Index(5)
    public float maxPayment;

    @Index(6)
    public float minPaymentPercent;

    @Index(7)
    public float maxPaymentPercent;

    @Index(8)
    @Optional
    public boolean bonus;
}
