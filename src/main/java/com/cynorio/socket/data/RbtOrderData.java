/*
 * Carries an order tagged with the RBT source as a MessagePack message and exposes it through
 * OrderData. getSource always returns Order.Source.RBT. The layout matches ExchangeOrderData for
 * indices 0 to 16, but it has no index 17 and no optional fields, so every element must be
 * present. getDate parses date through TimeUtils on each call.
 */
package com.cynorio.socket.data;

import com.cynorio.db.Order;
import com.cynorio.utils.TimeUtils;

import java.util.Date;
import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class RbtOrderData implements OrderData {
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
     * The -1 values only hold for instances built in code; the required packed values overwrite
     * them.
     */
    @Index(6)
    public int carType = -1;
    @Index(7)
    public int parkingId = -1;

    @Index(8)
    public String destinationAddress;
    /**
     * Boxed, so it can be null when set in code, and getDestinationParkingId returns that null as
     * is.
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
     * Required, so the sender must always supply a seller name, which getSellerName returns
     * unchanged.
     */
    @Index(15)
    public String sellerName;

    /**
     * The last index in this layout; a packed array must reach exactly here.
     */
    @Index(16)
    public int distance;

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
        return Order.Source.RBT;
    }

    /**
     * Always null because this message packs no payment types, so code reading them through
     * OrderData must handle null for this source.
     */
    @Override
    public List<Integer> getPaymentTypes() {
        return null;
    }
}
