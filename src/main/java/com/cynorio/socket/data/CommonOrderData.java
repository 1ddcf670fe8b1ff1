/*
 * Carries one order as a MessagePack message, packed positionally by each field's @Index, and
 * exposes it through the OrderData getters. Most getters return their field unchanged. getDate
 * parses the date string through TimeUtils on every call, getSellerName always returns null, and
 * getSource always reports Order.Source.OWN. Indices 15 and 16 are optional, so a packed array
 * that stops after index 14 still unpacks.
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
public class CommonOrderData implements OrderData {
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
     * The -1 starting values of carType and parkingId only hold for instances built in code,
     * because unpacking writes the packed values over these required fields.
     */
    @Index(6)
    public int carType = -1;
    @Index(7)
    public int parkingId = -1;

    @Index(8)
    public String destinationAddress;
    /**
     * As a boxed Integer this can be null when set in code, and getDestinationParkingId passes
     * that null straight on, so callers that unbox it must check first.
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
     * Optional, so a sender that omits this trailing element still unpacks, and distance keeps its
     * initial 0.
     */
    @Index(15)
    @Optional
    public int distance;

    /**
     * Left null when absent, and getPaymentTypes returns that null as is.
     */
    @Index(16)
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
        return null;
    }

    @Override
    public int getDistance() {
        return distance;
    }

    /**
     * Indices 0 to 14 are laid out exactly as in ExchangeOrderData and RbtOrderData, so this
     * constant is what tells the three apart.
     */
    @Override
    public Order.Source getSource() {
        return Order.Source.OWN;
    }

    @Override
    public List<Integer> getPaymentTypes() {
        return paymentTypes;
    }
}
