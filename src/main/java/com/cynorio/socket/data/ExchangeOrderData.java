/*
 * Carries an order tagged with the exchange source as a MessagePack message and exposes it through
 * OrderData. getSource always returns Order.Source.EXCHANGE. Indices 0 to 14 match
 * CommonOrderData. Here, though, index 15 is sellerName and index 16 is distance, both required,
 * and only paymentTypes at index 17 is optional. getDate parses the date string through TimeUtils
 * on every call.
 */
package com.cynorio.socket.data;

import com.cynorio.db.Order;
import com.cynorio.utils.TimeUtils;

import java.util.Date;
import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

@Message
public class ExchangeOrderData implements OrderData {
    @Index(0)
    public int orderId;
    @Index(1)
    public int orderType;
    @Index(2)
    public String address;
    @Index(3)
    public double lat;
    @Index(4)
    public double lng;

    @Index(5)
    public String date;

    /**
     * These -1 starting values only hold for instances built in code; unpacking overwrites them
     * because the fields are required.
     */
    @Index(6)
    public int carType = -1;
    @Index(7)
    public int parkingId = -1;

    @Index(8)
    public String destinationAddress;
    /**
     * Boxed, so it can be null when set in code, and the getter passes that null to callers that
     * may unbox it.
     */
    @Index(9)
    public Integer destinationParkingId = -1;

    @Index(10)
    public double price;

    @Index(11)
    public List<Integer> driverExtras;
    @Index(12)
    public List<Integer> carExtras;

    @Index(13)
    public String note;

    @Index(14)
    public boolean acceptable = true;

    /**
     * Unlike CommonOrderData, where getSellerName always gives null, the seller name here is a
     * required packed field returned as sent.
     */
    @Index(15)
    public String sellerName;

    /**
     * Required here, so a sender must supply index 16; CommonOrderData keeps the same value at
     * optional index 15.
     */
    @Index(16)
    public int distance;

    /**
     * An absent element leaves the field null, and getPaymentTypes passes that null on.
     */
    @Index(17)
    @Optional
    public List<Integer> paymentTypes;

    @Override
    public int getOrderId() {
        return orderId;
    }

    @Override
    public int getOrderType() {
        return orderType;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public double getLat() {
        return lat;
    }

    @Override
    public double getLng() {
        return lng;
    }

    @Override
    public int getCarType() {
        return carType;
    }

    @Override
    public int getParkingId() {
        return parkingId;
    }

    @Override
    public String getDestinationAddress() {
        return destinationAddress;
    }

    @Override
    public Integer getDestinationParkingId() {
        return destinationParkingId;
    }

    @Override
    public double getPrice() {
        return price;
    }

    @Override
    public List<Integer> getDriverExtras() {
        return driverExtras;
    }

    @Override
    public List<Integer> getCarExtras() {
        return carExtras;
    }

    @Override
    public String getNote() {
        return note;
    }

    @Override
    public boolean isAcceptable() {
        return acceptable;
    }

    @Override
    public Date getDate() {
        return TimeUtils.stringToDate(date);
    }

    @Override
    public String getSellerName() {
        return sellerName;
    }

    @Override
    public int getDistance() {
        return distance;
    }

    @Override
    public Order.Source getSource() {
        return Order.Source.EXCHANGE;
    }

    @Override
    public List<Integer> getPaymentTypes() {
        return paymentTypes;
    }
}
