/*
 * Keeps the car extras from the configuration as rows with their server id and name. It finds an
 * order's car extras by joining OrderExtras on that server id.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.ExtrasData;

import java.util.List;

@Table(name = "CarExtras")
public class CarExtra extends Model {

    @Column(name = "ExtraId")
    public int extraId;

    @Column(name = "Name")
    public String name;

    public CarExtra() {
    }

    public CarExtra(ExtrasData data) {
        this.extraId = data.id;
        this.name = data.name;
    }

    public static void deleteAll() {
        new Delete().from(CarExtra.class).execute();
    }

    /**
     * The car extras of an order, by its local row id; never null.
     */
    public static List<CarExtra> getByOrder(long orderId) {
        // The join uses ExtraId rather than the row Id, so links stay valid after deleteAll() and
        // reinsertion. The Kind = CAR filter excludes a driver extra that happens to share the
        // same server id.
        return new Select("CarExtras.*").from(CarExtra.class)
                .innerJoin(OrderExtra.class).on("CarExtras.ExtraId = OrderExtras.ExtraId")
                .where("OrderExtras.OrderId = ? and OrderExtras.Kind = ?", orderId, OrderExtra.Kind.CAR)
                .execute();
    }
}
