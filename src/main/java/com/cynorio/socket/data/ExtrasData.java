package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * A car or driver extra (air conditioning, child seat, ...).
 */
@Message
public class ExtrasData {
    @Index(0)
    public int id;

    @Index(1)
    public String name;
}
