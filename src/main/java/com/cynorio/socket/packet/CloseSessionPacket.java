package com.cynorio.socket.packet;

/**
 * Closes the driver's session; the server answers with SESSION_OPENED. Its payload is nil.
 */
public class CloseSessionPacket extends ClientPacket<Void> {

    /**
     * Not response-required; SESSION_OPENED still arrives, but no pending state is shown.
     */
    @Override
    public byte getCode() {
        return PacketCode.CLOSE_SESSION_PACKET_CODE;
    }

    @Override
    public Void getData() {
        return null;
    }
}
