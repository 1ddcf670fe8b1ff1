package com.cynorio.socket.packet;

/**
 * Asks for the tariff of an RBT order; RBT_TARIFF answers. The payload is the server's order id.
 */
public class RbtTariffPacket extends ClientPacket<Integer> {

    private final Integer orderId;

    public RbtTariffPacket(int orderId) {
        this.orderId = orderId;
    }

    /**
     * Request and answer share the RBT_TARIFF code; isResponseRequired stays false.
     */
    @Override
    public byte getCode() {
        return PacketCode.RBT_TARIFF;
    }

    @Override
    public Integer getData() {
        return orderId;
    }
}
