package com.cynorio.socket.packet;

/**
 * Asks the server to call the order's client. The payload is the server's order id.
 */
public class CallToClientPacket extends ClientPacket<Integer> {

    private final Integer orderId;

    /**
     * Does not override isResponseRequired, so sending it shows no pending state.
     */
    public CallToClientPacket(int orderId) {
        this.orderId = orderId;
    }

    @Override
    public byte getCode() {
        return PacketCode.CALL_CLIENT_PACKET_CODE;
    }

    @Override
    public Integer getData() {
        return orderId;
    }
}
