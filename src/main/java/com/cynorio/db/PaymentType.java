/*
 * Stores server-defined payment types with their payment limits and bonus flag, copied field by
 * field from PaymentTypeData. Two join queries link them to other tables: one lists the types
 * allowed for an order type, filtered by whether the driver can choose them, and the other lists
 * the types attached to one order. Rows are keyed by the server TypeId, and toString gives the
 * name for display.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.PaymentTypeData;

import java.util.List;

@Table(name = "PaymentTypes")
public class PaymentType extends Model {
    public PaymentType(PaymentTypeData type) {
        this.typeId = type.id;
        this.name = type.name;
        this.choosable = type.choosable;
        this.inputCheckNumber = type.inputCheckNumber;
        this.minPayment = type.minPayment;
        this.maxPayment = type.maxPayment;
        this.minPaymentPercent = type.minPaymentPercent;
        this.maxPaymentPercent = type.maxPaymentPercent;
        this.bonus = type.bonus;
    }

    public PaymentType() {
    }

    /**
     * A payment type saved with an existing TypeId replaces the stored row.
     */
    @Column(name = "TypeId", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public int typeId;

    @Column(name = "Name")
    public String name;

    @Column(name = "Choosable")
    public boolean choosable;

    @Column(name = "InputCheckNumber")
    public boolean inputCheckNumber;

    @Column(name = "MinPayment")
    public float minPayment;

    @Column(name = "MaxPayment")
    public float maxPayment;

    @Column(name = "MinPaymentPercent")
    public float minPaymentPercent;

    @Column(name = "MaxPaymentPercent")
    public float maxPaymentPercent;

    @Column(name = "Bonuses")
    public boolean bonus;

    public static PaymentType getPaymentType(int paymentTypeId) {
        return new Select()
                .from(PaymentType.class)
                .where("TypeId = ?", paymentTypeId)
                .executeSingle();
    }

    public static void deleteAll() {
        new Delete().from(PaymentType.class).execute();
    }

    /**
     * The flag is passed as 1 or 0 because SQLite keeps booleans as integers, so true selects only
     * rows whose Choosable is 1.
     */
    public static From getByOrderTypeQuery(long orderType, boolean choosable) {
        return new Select("PaymentTypes.*")
                .from(PaymentType.class)
                .innerJoin(OrderTypePaymentType.class).on("PaymentTypes.Id = OrderTypesPaymentTypes.PaymentType")
                .where("OrderTypesPaymentTypes.OrderType = ? and Choosable = ?", orderType, choosable ? 1 : 0);
    }

    /**
     * Runs getByOrderQuery at once and returns the matching payment types for the given order.
     */
    public static List<PaymentType> getByOrder(long orderId) {
        return getByOrderQuery(orderId).execute();
    }

    /**
     * Matches the join table's OrderId column against the given value, so the result holds only
     * types linked to that order.
     */
    public static From getByOrderQuery(long orderId) {
        return new Select("PaymentTypes.*").from(PaymentType.class).
                innerJoin(OrderPaymentType.class).on("PaymentTypes.Id = OrdersPaymentTypes.PaymentType").
                where("OrdersPaymentTypes.OrderId = ?", orderId);
    }

    @Override
    public String toString() {
        return name;
    }
}
