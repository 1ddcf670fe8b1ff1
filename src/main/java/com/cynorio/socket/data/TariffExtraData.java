package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

/**
 * Price of one extra under a tariff: a fixed amount plus a percent of the trip price.
 */
@Message
public class TariffExtraData {
    @Index(0)
    public int extraId;

    @Index(1)
    public float price;

    @Index(2)
    @Optional
    public float percent;
}
