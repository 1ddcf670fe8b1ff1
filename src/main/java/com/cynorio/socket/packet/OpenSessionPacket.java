package com.cynorio.socket.packet;

/**
 * Opens the driver's session; the server answers with SESSION_OPENED. Its payload is nil.
 */
public class OpenSessionPacket extends ClientPacket<Void> {

    /**
     * Not response-required, so no pending state is shown until SESSION_OPENED arrives.
     */
    @Override
    public byte getCode() {
        return PacketCode.OPEN_SESSION_PACKET_CODE;
    }

    @Override
    public Void getData() {
        return null;
    }
}
