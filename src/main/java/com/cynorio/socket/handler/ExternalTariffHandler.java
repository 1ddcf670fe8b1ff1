/*
 * Attaches a tariff sent by an external source to its local order and starts the taximeter with
 * it. A packet is ignored when its order is unknown locally or its tariff name is null or empty.
 */
package com.cynorio.socket.handler;

import android.text.TextUtils;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.db.Tariff;
import com.cynorio.socket.data.ExternalTariffData;
import com.cynorio.taximeter.TaximeterHelper;

public class ExternalTariffHandler<T extends ExternalTariffData> extends AbstractPacketHandler<T> {


    public ExternalTariffHandler(App app, Class<T> dataClass) {
        super(app, dataClass);
    }

    @Override
    public void handle(T data) {
        Order order = getOrder(data);
        if (order != null && !TextUtils.isEmpty(data.getTariffName())) {
            // Any tariff already stored under this id is removed before the new one is created.
            Tariff.deleteById(data.getTariffId());
            order.tariff = Tariff.createTariff(data);
            order.save();
            TaximeterHelper.startTaximeter(app.getTaximeter(), order, order.tariff);
        }
    }

    public Order getOrder(T data) {
        return Order.getOrderById(data.getOrderId());
    }
}
