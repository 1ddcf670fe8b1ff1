package com.cynorio.socket.packet;

/**
 * Sends a text message from the driver to the dispatcher.
 */
public class MessagePacket extends ClientPacket<String> {

    private final String text;

    public MessagePacket(String text) {
        // A null text is sent as a nil payload, as for any ClientPacket.
        this.text = text;
    }

    @Override
    public byte getCode() {
        return PacketCode.MESSAGE_PACKET_CODE;
    }

    @Override
    public String getData() {
        return text;
    }
}
