package com.cynorio.socket.data;

import com.cynorio.utils.TimeUtils;

import java.util.Date;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class BanData {
    @Index(0)
    public boolean banned;

    /**
     * The unban date, kept as the wire string like the order dates.
     */
    @Index(1)
    public String date;

    /**
     * Parses the string on every call; no Date is cached.
     */
    public Date getDate() {
        return TimeUtils.stringToDate(date);
    }
}
