package com.cynorio.socket.packet;

/**
 * Turns the driver's danger mode on or off; the server confirms with DRIVER_IN_DANGER.
 */
public class SosPacket extends ClientPacket<Boolean> {

    private final Boolean danger;

    /**
     * Boxed from a primitive, so the payload is never nil; DangerHandler treats nil as off.
     */
    public SosPacket(boolean danger) {
        this.danger = danger;
    }

    @Override
    public byte getCode() {
        return PacketCode.SOS_PACKET_CODE;
    }

    @Override
    public Boolean getData() {
        return danger;
    }
}
