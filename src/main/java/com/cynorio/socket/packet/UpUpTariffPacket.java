package com.cynorio.socket.packet;

/**
 * Asks for the tariff of an UpUp order; UPUP_TARIFF answers. The payload is the server's order id.
 */
public class UpUpTariffPacket extends ClientPacket<Integer> {

    private final Integer orderId;

    public UpUpTariffPacket(int orderId) {
        this.orderId = orderId;
    }

    /**
     * Request and answer share the UPUP_TARIFF code; isResponseRequired stays false.
     */
    @Override
    public byte getCode() {
        return PacketCode.UPUP_TARIFF;
    }

    @Override
    public Integer getData() {
        return orderId;
    }
}
