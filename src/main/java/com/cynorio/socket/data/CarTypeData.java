/*
 * Msgpack message of a car type: its id, display name and colour string.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class CarTypeData {
    @Index(0)
    public int typeId;

    @Index(1)
    public String name;

    /**
     * "#RRGGBB".
     */
    @Index(2)
    public String color;
}
