package com.cynorio.socket.packet;

/**
 * Asks for the transfer of an order; TRANSFER answers. The payload is the server's order id.
 */
public class TransferPacket extends ClientPacket<Integer> {

    private final Integer orderId;

    public TransferPacket(int orderId) {
        this.orderId = orderId;
    }

    /**
     * Request and answer share the TRANSFER code, and no pending state is shown in between.
     */
    @Override
    public byte getCode() {
        return PacketCode.TRANSFER;
    }

    @Override
    public Integer getData() {
        return orderId;
    }
}
