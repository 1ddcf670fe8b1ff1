package com.cynorio.socket.packet;

import com.cynorio.socket.data.AuthData;

/**
 * Signs the driver in; the client sends it first on every connection.
 */
public class AuthPacket extends ClientPacket<AuthData> {

    /**
     * One AuthData per packet; its fields are set once in the constructor and sent as [login,
     * password].
     */
    private final AuthData data = new AuthData();

    public AuthPacket(String login, String password) {
        data.login = login;
        data.password = password;
    }

    @Override
    public byte getCode() {
        return PacketCode.AUTH_PACKET_CODE;
    }

    @Override
    public AuthData getData() {
        return data;
    }
}
