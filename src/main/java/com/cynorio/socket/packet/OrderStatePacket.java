package com.cynorio.socket.packet;

import com.cynorio.socket.data.OrderStateData;

/**
 * Reports the driver's step in an order (2 performing, 3 arrived, 4 on route); ORDER_STATE answers.
 */
public class OrderStatePacket extends ClientPacket<OrderStateData> {

    private final OrderStateData data = new OrderStateData();

    /**
     * The byte state is sent as given; nothing here limits it to the codes 2 to 4.
     */
    public OrderStatePacket(int orderId, byte state) {
        data.orderId = orderId;
        data.state = state;
    }

    @Override
    public byte getCode() {
        return PacketCode.ORDER_STATE_PACKET_CODE;
    }

    @Override
    public OrderStateData getData() {
        return data;
    }
}
