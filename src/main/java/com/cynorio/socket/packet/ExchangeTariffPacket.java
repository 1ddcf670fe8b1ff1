package com.cynorio.socket.packet;

/**
 * Asks for the tariff of an exchange order; EXCHANGE_TARIFF answers. The payload is the server's order id.
 */
public class ExchangeTariffPacket extends ClientPacket<Integer> {

    private final Integer orderId;

    public ExchangeTariffPacket(int orderId) {
        this.orderId = orderId;
    }

    /**
     * Request and answer share the EXCHANGE_TARIFF code, yet isResponseRequired stays false.
     */
    @Override
    public byte getCode() {
        return PacketCode.EXCHANGE_TARIFF;
    }

    @Override
    public Integer getData() {
        return orderId;
    }
}
