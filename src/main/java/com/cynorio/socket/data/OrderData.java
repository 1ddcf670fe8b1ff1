/*
 * Common read interface over the order message classes, letting code treat CommonOrderData,
 * ExchangeOrderData and RbtOrderData alike, with getSource telling them apart.
 */
package com.cynorio.socket.data;

import com.cynorio.db.Order;

import java.util.Date;
import java.util.List;

public interface OrderData {
    int getOrderId();

    int getOrderType();

    String getAddress();

    double getLat();

    double getLng();

    int getCarType();

    int getParkingId();

    String getDestinationAddress();

    /**
     * Boxed, so implementations may return null, and callers that unbox it must check.
     */
    Integer getDestinationParkingId();

    double getPrice();

    List<Integer> getDriverExtras();

    List<Integer> getCarExtras();

    String getNote();

    boolean isAcceptable();

    Date getDate();

    String getSellerName();

    int getDistance();

    Order.Source getSource();

    List<Integer> getPaymentTypes();
}
