/*
 * Cancels an order by sending its id with a reason id under code 0x11, and requires a response.
 */
package com.cynorio.socket.packet;

import com.cynorio.socket.data.CancelOrderData;

public class CancelOrderPacket extends ClientPacket<CancelOrderData> {

    /**
     * Negative reason ids: -1 marks a driver reject, -2 a reject on timeout.
     */
    public static final byte REASON_DRIVER_REJECT = -1;
    public static final byte REASON_TIMEOUT_REJECT = -2;

    /**
     * The payload is filled once in the constructor, and getData returns this same object.
     */
    private CancelOrderData data = new CancelOrderData();

    public CancelOrderPacket(int orderId, byte reasonId) {
        data.orderId = orderId;
        data.reasonId = reasonId;
    }

    @Override
    public byte getCode() {
        return PacketCode.CANCEL_ORDER_PACKET_CODE;
    }

    @Override
    public boolean isResponseRequired() {
        return true;
    }

    @Override
    public CancelOrderData getData() {
        return data;
    }
}
