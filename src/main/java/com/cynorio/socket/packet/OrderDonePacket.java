/*
 * Builds the order-done packet. The constructor copies the order id and payments, then snapshots
 * the taximeter into TaximeterStateData. The snapshot holds the waiting minutes, the price from
 * TaximeterHelper, and one record per taximeter statement with its distances, times, tariff id and
 * zone id. data.orderId must be assigned before serializeTaximeter runs, because the waiting time
 * looks the order up again by that id.
 */
package com.cynorio.socket.packet;

import com.cynorio.App;
import com.cynorio.db.Order;
import com.cynorio.order.OrderHelper;
import com.cynorio.socket.data.OrderDoneData;
import com.cynorio.socket.data.PaymentData;
import com.cynorio.socket.data.TaximeterStateData;
import com.cynorio.socket.data.TaximeterStatementData;
import com.cynorio.taximeter.Statement;
import com.cynorio.taximeter.Taximeter;
import com.cynorio.taximeter.TaximeterHelper;

import java.util.ArrayList;
import java.util.List;

public class OrderDonePacket extends ClientPacket<OrderDoneData> {

    private OrderDoneData data = new OrderDoneData();

    public OrderDonePacket(App app, Order order, List<PaymentData> payments, Taximeter taximeter) {
        data.orderId = order.orderId;
        data.payments = payments;
        data.taximeterState = serializeTaximeter(app, taximeter, order);
    }

    private TaximeterStateData serializeTaximeter(App app, Taximeter taximeter, Order order) {
        TaximeterStateData taximeterState = new TaximeterStateData();
        // Waiting time uses the taximeter's current tariff rather than order.tariff.
        taximeterState.waitingMinutes = OrderHelper.getWaitTime(Order.getOrderById(data.orderId), taximeter.getTariff());
        taximeterState.price = TaximeterHelper.getPrice(app, taximeter, order);
        List<TaximeterStatementData> list = new ArrayList<TaximeterStatementData>();
        for (Statement statement : taximeter.getStatements()) {
            TaximeterStatementData taximeterStatementData = new TaximeterStatementData();
            // The int cast truncates, so a distance of 1234.9 is sent as 1234; the same holds for
            // the paid distance.
            taximeterStatementData.distance = (int) statement.getDistance();
            taximeterStatementData.paidDistance = (int) statement.getPaidDistance();
            taximeterStatementData.paidTime = statement.getPaidTime();
            taximeterStatementData.time = statement.getTime();
            // Each statement reports its own tariff id; -1 means none.
            taximeterStatementData.tariff = statement.getTariff() != null ? statement.getTariff().tariffId : -1;
            // A statement with no tariff zone sends -1, as with the tariff.
            taximeterStatementData.tariffZone = statement.getTariffZone() != null ? statement.getTariffZone().zone.zoneId : -1;
            list.add(taximeterStatementData);
        }
        taximeterState.statements = list;
        return taximeterState;
    }

    @Override
    public byte getCode() {
        return PacketCode.ORDER_DONE_PACKET_CODE;
    }

    @Override
    public OrderDoneData getData() {
        return data;
    }
}
