/*
 * Carries a reserved order decoded from MessagePack, where each @Index value fixes the field's
 * position in the packed array, and exposes it through OrderData. Only six fields travel on the
 * wire, and every other getter answers a fixed value. Callers therefore see no coordinates,
 * destination, price, extras, note or seller. The order is always acceptable and is tagged as an
 * own-source order.
 */
package com.cynorio.socket.data;

import com.cynorio.db.Order;
import com.cynorio.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class ReservedOrderData implements OrderData {

	@Index(0)
	public int orderId;

	@Index(1)
	public int orderType;

	@Index(2)
	public String address;

	@Index(3)
	public String date;

	/**
	 * -1 is the value before decoding; getCarType returns this field, not a separately named car
	 * type.
	 */
	@Index(4)
	public int autoTypeId = -1;

	@Index(5)
	public int parkingId = -1;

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
		return 0;
	}

	@Override
	public double getLng() {
		return 0;
	}

	@Override
	public int getCarType() {
		return autoTypeId;
	}

	@Override
	public int getParkingId() {
		return parkingId;
	}

	@Override
	public String getDestinationAddress() {
		return null;
	}

	@Override
	public Integer getDestinationParkingId() {
		return 0;
	}

	@Override
	public double getPrice() {
		return 0;
	}

	@Override
	public List<Integer> getDriverExtras() {
		// A fresh empty list on each call, so a caller that adds to it changes nothing shared.
		return new ArrayList<Integer>();
	}

	@Override
	public List<Integer> getCarExtras() {
		return new ArrayList<Integer>();
	}

	@Override
	public boolean isAcceptable() {
		return true;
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
		return 0;
	}

	@Override
	public Order.Source getSource() {
		return Order.Source.OWN;
	}

	@Override
	public List<Integer> getPaymentTypes() {
		return null;
	}

    @Override
    public String getNote() {
        return null;
    }
}
