package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * The server's answer to an accept request (ACCEPT_ORDER, UPUP_ORDER_ACCEPTED,
 * RBT_ORDER_ACCEPTED): 1 accepted, 2 refused.
 */
@Message
public class AcceptResultData {
    @Index(0)
    public int orderId;

    @Index(1)
    public int result;
}
