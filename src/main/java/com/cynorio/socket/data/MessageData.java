package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * A predefined message the driver can send.
 */
@Message
public class MessageData {
    /**
     * The wire layout is [id, text]; same shape as AnswerData but a separate type.
     */
    @Index(0)
    public int id;

    @Index(1)
    public String text;
}
