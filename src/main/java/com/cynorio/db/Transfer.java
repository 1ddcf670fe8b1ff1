package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.TransferData;

/**
 * The fixed price of a transfer order, which TaximeterCalcMethod.adaptTariff puts into the tariff:
 * price, distance (km) and time (minutes) included, and waitTime (minutes, negative keeps the
 * tariff's own).
 */
@Table(name = "Transfers")
public class Transfer extends Model {

    @Column(name = "TransferId")
    public int transferId;

    /**
     * Deleting the order deletes its transfer.
     */
    @Column(name = "OrderId", onDelete = Column.ForeignKeyAction.CASCADE)
    public Order order;

    @Column(name = "Name")
    public String name;

    @Column(name = "Price")
    public double price;

    @Column(name = "Distance")
    public float distance;

    @Column(name = "Time")
    public float time;

    @Column(name = "WaitTime")
    public float waitTime;

    /**
     * Never returns null. The transfer replaces any earlier one of its order; it is stored only
     * when the order is known, otherwise order stays null.
     */
    public static Transfer createTransfer(TransferData data) {
        // The caller gets the server's values even when the order is unknown and nothing is
        // stored.
        Transfer transfer = new Transfer();
        transfer.transferId = data.transferId;
        transfer.order = Order.getOrderById(data.orderId);
        transfer.name = data.name;
        transfer.price = data.price;
        transfer.distance = data.distance;
        transfer.time = data.time;
        transfer.waitTime = data.waitTime;
        if (transfer.order != null) {
            // The old row is deleted before saving, so an order has at most one transfer row and
            // getByOrder's single result is the current one.
            new Delete().from(Transfer.class).where("OrderId = ?", transfer.order.getId()).execute();
            transfer.save();
        }
        return transfer;
    }

    /**
     * order must not be null, because getId is called on it. Returns null when the order has no
     * transfer.
     */
    public static Transfer getByOrder(Order order) {
        return new Select().from(Transfer.class).where("OrderId = ?", order.getId()).executeSingle();
    }
}
