/*
 * Accept packet for an UPUP order, sending only the order id under code 52.
 */
package com.cynorio.socket.packet;

public class AcceptUpUpOrderPacket extends AbstractAcceptOrderPacket {

    public AcceptUpUpOrderPacket(Integer orderId) {
        super(orderId);
    }

    @Override
    public byte getCode() {
        return PacketCode.ACCEPT_UPUP_ORDER;
    }
}
