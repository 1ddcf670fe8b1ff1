/*
 * Accept packet for a regular order, sent under code 0x0b.
 */
package com.cynorio.socket.packet;

public class AcceptOrderPacket extends AbstractAcceptOrderPacket {

    /**
     * These values match the reply result codes, where 1 is OK and 2 is not allowed.
     */
    public static final byte RESULT_OK = 1;
    public static final byte RESULT_NOT_ALLOWED = 2;

    public AcceptOrderPacket(Integer orderId) {
        super(orderId);
    }

    @Override
    public byte getCode() {
        return PacketCode.ACCEPT_ORDER_PACKET_CODE;
    }

    /**
     * Requires a server response for this accept packet.
     */
    @Override
    public boolean isResponseRequired() {
        return true;
    }
}
