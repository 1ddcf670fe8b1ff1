package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * An address of an order: one FROM (pickup) row and the TO (destination) rows, in the order the
 * server sent them. OrderId holds the local Orders row id.
 */
@Table(name = "Addresses")
public class Address extends Model {

    /**
     * Stored by constant name, so renaming FROM or TO leaves existing rows unreadable.
     */
    public enum Type {
        FROM, TO
    }

    /**
     * Deleting the order deletes its addresses.
     */
    @Column(name = "OrderId", onDelete = Column.ForeignKeyAction.CASCADE)
    public Order order;

    @Column(name = "Type")
    public Type type;

    @Column(name = "Address")
    public String address;

    @Column(name = "Lat")
    public double lat;

    @Column(name = "Lng")
    public double lng;

    /**
     * ActiveAndroid needs this constructor to load rows.
     */
    public Address() {
    }

    public Address(Order order, Type type, String address, double lat, double lng) {
        this.order = order;
        this.type = type;
        this.address = address;
        this.lat = lat;
        this.lng = lng;
    }
}
