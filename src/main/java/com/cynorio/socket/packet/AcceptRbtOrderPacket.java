/*
 * Accept packet for an RBT order, sending only the order id under code 57.
 */
package com.cynorio.socket.packet;

public class AcceptRbtOrderPacket extends AbstractAcceptOrderPacket {

    public AcceptRbtOrderPacket(Integer orderId) {
        super(orderId);
    }

    @Override
    public byte getCode() {
        return PacketCode.ACCEPT_RBT_ORDER;
    }
}
