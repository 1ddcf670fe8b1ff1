package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Links an order (local row id) to a car or driver extra by the extra's server id, so the link
 * survives a config reload that recreates the extras.
 */
@Table(name = "OrderExtras")
public class OrderExtra extends Model {

    public enum Kind {
        CAR, DRIVER
    }

    /**
     * Deleting the order removes its links.
     */
    @Column(name = "OrderId", onDelete = Column.ForeignKeyAction.CASCADE)
    public Order order;

    @Column(name = "Kind")
    public Kind kind;

    /**
     * A plain server id, not a foreign key. Deleting extras leaves these rows, and Kind picks the
     * table to match against.
     */
    @Column(name = "ExtraId")
    public int extraId;

    public OrderExtra() {
    }

    public OrderExtra(Order order, Kind kind, int extraId) {
        this.order = order;
        this.kind = kind;
        this.extraId = extraId;
    }
}
