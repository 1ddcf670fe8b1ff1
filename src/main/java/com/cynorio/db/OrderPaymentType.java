package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * The payment types of one order; OrderId holds the local Orders row id.
 */
@Table(name = "OrdersPaymentTypes")
public class OrderPaymentType extends Model {

    @Column(name = "OrderId", onDelete = Column.ForeignKeyAction.CASCADE)
    public Order order;

    /**
     * Cascades on both sides, so reloading payment types also drops these links to orders.
     */
    @Column(name = "PaymentType", onDelete = Column.ForeignKeyAction.CASCADE)
    public PaymentType paymentType;

    public OrderPaymentType() {
    }

    public OrderPaymentType(Order order, PaymentType paymentType) {
        this.order = order;
        this.paymentType = paymentType;
    }
}
