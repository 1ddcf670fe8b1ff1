package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

/**
 * One taximeter statement: meters, seconds, and server tariff and zone ids (-1 for none).
 */
@Message
public class TaximeterStatementData {
    @Index(0)
    public int distance;

    /**
     * The paid part of distance, in meters; paidTime is likewise the paid seconds.
     */
    @Index(1)
    public int paidDistance;

    @Index(2)
    public int time;

    @Index(3)
    public int paidTime;

    @Index(4)
    public int tariff;

    @Index(5)
    public int tariffZone;
}
