/*
 * Msgpack message of an address line and its latitude and longitude, in index order.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class AddressData {
    @Index(0)
    public String address;

    @Index(1)
    public double lat;

    @Index(2)
    public double lng;
}
