package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

/**
 * result 1 means the order was made current; only then orderData is set.
 */
@Message
public class IllegitimateOrderData {
    @Index(0)
    public int result;

    @Index(1)
    @Optional
    public CurrentOrderData orderData;
}
