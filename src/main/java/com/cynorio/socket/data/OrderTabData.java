package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * An order tab; the flags say which broadcast filters the tab offers.
 */
@Message
public class OrderTabData {
    @Index(0)
    public int id;

    @Index(1)
    public String name;

    @Index(2)
    public boolean autoAccept;

    @Index(3)
    public boolean radiusFilter;

    @Index(4)
    public boolean priceFilter;

    @Index(5)
    public boolean destinationFilter;
}
