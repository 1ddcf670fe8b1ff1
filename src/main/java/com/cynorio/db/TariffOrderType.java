/*
 * Joins a tariff to one order type it applies to; deleting either the tariff or the order type
 * also deletes this row through the cascading foreign keys.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;

/**
 * The order types a tariff applies to.
 */
@Table(name = "TariffsOrderTypes")
public class TariffOrderType extends Model {

    @Column(name = "Tariff", onDelete = Column.ForeignKeyAction.CASCADE)
    public Tariff tariff;

    @Column(name = "OrderType", onDelete = Column.ForeignKeyAction.CASCADE)
    public OrderType orderType;

    public TariffOrderType() {
    }

    public TariffOrderType(Tariff tariff, OrderType orderType) {
        this.tariff = tariff;
        this.orderType = orderType;
    }

    /**
     * Clears every tariff and order type link in one statement, leaving the tariffs and order
     * types themselves in place.
     */
    public static void deleteAll() {
        new Delete().from(TariffOrderType.class).execute();
    }
}
