/*
 * Holds an order received from the UpUp source and hands it to the rest of the app through
 * OrderData. MessagePack decodes the order into public fields, and each field's @Index value gives
 * its slot in the packed array. Getters return the decoded fields unchanged, with a few
 * exceptions. getDate parses the date string through TimeUtils on each call, getSource is fixed to
 * UPUP, and getPaymentTypes returns null.
 */
package com.cynorio.socket.data;

import com.cynorio.db.Order;
import com.cynorio.utils.TimeUtils;

import java.util.Date;
import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class UpUpOrderData implements OrderData {

    /**
     * Index order is the wire order, so renumbering or inserting an index shifts every later field
     * and breaks decoding of existing packets.
     */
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
     * -1 is the value held before decoding; parkingId and destinationParkingId start at -1 as
     * well.
     */
    @Index(6)
    public int carType = -1;

    @Index(7)
    public int parkingId = -1;

    @Index(8)
    public String destinationAddress;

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

    /**
     * Starts true; AbstractOrderPacketHandler auto-accepts an order only when this reads true.
     */
    @Index(14)
    public boolean acceptable = true;

    @Index(15)
    public String sellerName;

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
        // Returned as decoded, without a copy or a null guard.
        return driverExtras;
    }

    @Override
    public List<Integer> getCarExtras() {
        return carExtras;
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
        return Order.Source.UPUP;
    }

    @Override
    public List<Integer> getPaymentTypes() {
        return null;
    }

    @Override
    public String getNote() {
        return note;
    }
}
