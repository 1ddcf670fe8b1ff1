/*
 * Msgpack message of a web app: its id, name, url and type code.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class WebAppData {
    @Index(0)
    public int id;

    @Index(1)
    public String name;

    @Index(2)
    public String url;

    /**
     * A WebApp.Type code.
     */
    @Index(3)
    public int type;
}
