/*
 * Describes one order type as a MessagePack message of eleven required positional fields, read
 * directly. The fields include the ids of the tariffs and payment types linked to the type, and
 * its tab and taximeter settings.
 */
package com.cynorio.socket.data;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class OrderTypeData {
    @Index(0)
    public int id;

    @Index(1)
    public String name;

    @Index(2)
    public String color;

    @Index(3)
    public List<Integer> tariffs;

    @Index(4)
    public int orderTab;

    @Index(5)
    public int callToClient;

    @Index(6)
    public int orderReminderTime;

    @Index(7)
    public boolean taximeter;

    @Index(8)
    public int taximeterWithPrice;

    @Index(9)
    public boolean driverCanCancel;

    @Index(10)
    public List<Integer> paymentTypes;
}
