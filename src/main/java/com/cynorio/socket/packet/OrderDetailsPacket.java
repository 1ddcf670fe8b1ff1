package com.cynorio.socket.packet;

/**
 * Asks for the details of an order; ORDER_DETAILS answers. The payload is the server's order id.
 */
public class OrderDetailsPacket extends ClientPacket<Integer> {

    private final Integer orderId;

    public OrderDetailsPacket(int orderId) {
        // The answer's orderId is looked up with Order.getOrderById, so it must belong to a stored
        // order.
        this.orderId = orderId;
    }

    @Override
    public byte getCode() {
        return PacketCode.ORDER_DETAILS_PACKET_CODE;
    }

    @Override
    public Integer getData() {
        return orderId;
    }
}
