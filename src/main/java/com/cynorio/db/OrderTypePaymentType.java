/*
 * Join rows linking an OrderType to each PaymentType it allows. Both references are declared ON
 * DELETE CASCADE, so deleting either side removes the link row.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * The payment types an order type allows.
 */
@Table(name = "OrderTypesPaymentTypes")
public class OrderTypePaymentType extends Model {

    @Column(name = "OrderType", onDelete = Column.ForeignKeyAction.CASCADE)
    public OrderType orderType;

    @Column(name = "PaymentType", onDelete = Column.ForeignKeyAction.CASCADE)
    public PaymentType paymentType;

    public OrderTypePaymentType() {
    }

    public OrderTypePaymentType(OrderType orderType, PaymentType paymentType) {
        this.orderType = orderType;
        this.paymentType = paymentType;
    }
}
