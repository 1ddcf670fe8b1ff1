/*
 * Keeps the driver extras from the configuration as rows with their server id and name. It finds
 * an order's driver extras by joining OrderExtras on that server id.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.ExtrasData;

import java.util.List;

@Table(name = "DriverExtras")
public class DriverExtra extends Model {

    @Column(name = "ExtraId")
    public int extraId;

    @Column(name = "Name")
    public String name;

    public DriverExtra() {
    }

    public DriverExtra(ExtrasData data) {
        this.extraId = data.id;
        this.name = data.name;
    }

    public static void deleteAll() {
        new Delete().from(DriverExtra.class).execute();
    }

    /**
     * The driver extras of an order, by its local row id; never null.
     */
    public static List<DriverExtra> getByOrder(long orderId) {
        // The join uses ExtraId rather than the row Id, so links survive deleteAll() and
        // reinsertion. The Kind = DRIVER filter excludes car extras that share the same server id.
        return new Select("DriverExtras.*").from(DriverExtra.class)
                .innerJoin(OrderExtra.class).on("DriverExtras.ExtraId = OrderExtras.ExtraId")
                .where("OrderExtras.OrderId = ? and OrderExtras.Kind = ?", orderId, OrderExtra.Kind.DRIVER)
                .execute();
    }
}
