/*
 * Holds the full details of one order as a MessagePack message of twenty-two required positional
 * fields, which readers access directly. getDate holds the only logic, parsing the date string
 * through TimeUtils on each call.
 */
package com.cynorio.socket.data;

import com.cynorio.utils.TimeUtils;

import java.util.Date;
import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class OrderDetailsData {
    @Index(0)
    public int orderId;

    @Index(1)
    public String client;

    @Index(2)
    public String addressFrom;
    @Index(3)
    public Integer parkingFrom;

    @Index(4)
    public double latFrom;
    @Index(5)
    public double lngFrom;

    @Index(6)
    public List<AddressData> destinationAddresses;

    @Index(7)
    public double price;

    @Index(8)
    public String note;

    @Index(9)
    public String date;

    @Index(10)
    public int source;

    /**
     * -1 only holds for instances built in code; an unpacked value replaces it.
     */
    @Index(11)
    public int tariff = -1;

    @Index(12)
    public List<Integer> driverExtras;

    @Index(13)
    public List<Integer> carExtras;

    @Index(14)
    public double discountSum;

    @Index(15)
    public double discountPercent;

    @Index(16)
    public String phoneNumber;

    /**
     * orderType, distance and clientBonusBalance are boxed, so they can be null, and code that
     * unboxes them must check first.
     */
    @Index(17)
    public Integer orderType;

    @Index(18)
    public Integer distance;

    @Index(19)
    public Double clientBonusBalance;

    @Index(20)
    public List<Integer> paymentTypes;

    @Index(21)
    public boolean transfer;

    /**
     * Reflection-based unpacking needs this no-argument constructor to create the instance before
     * it sets the fields.
     */
    public OrderDetailsData() {
    }

    public Date getDate(){
        return TimeUtils.stringToDate(date);
    }
}
