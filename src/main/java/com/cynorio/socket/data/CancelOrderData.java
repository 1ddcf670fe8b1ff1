package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * reasonId is a RejectReason id, or -1 (driver) / -2 (timeout) for client-side rejections.
 */
@Message
public class CancelOrderData {
    @Index(0)
    public int orderId;

    /**
     * A byte, so reason ids must fit in -128..127.
     */
    @Index(1)
    public byte reasonId;
}
