/*
 * Accept packet for an exchange order, sending only the order id under code 37.
 */
package com.cynorio.socket.packet;

public class AcceptExchangeOrderPacket extends AbstractAcceptOrderPacket {

    public AcceptExchangeOrderPacket(Integer orderId) {
        super(orderId);
    }

    @Override
    public byte getCode() {
        return PacketCode.EXCHANGE_ORDER_ACCEPT;
    }
}
