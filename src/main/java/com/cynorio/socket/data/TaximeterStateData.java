package com.cynorio.socket.data;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class TaximeterStateData {
    /**
     * Whole minutes of waiting; statement times are in seconds.
     */
    @Index(0)
    public int waitingMinutes;

    /**
     * The final price, rounded and with extras and discount.
     */
    @Index(1)
    public double price;

    @Index(2)
    public List<TaximeterStatementData> statements;
}
