/*
 * Msgpack message of a login and password, the payload AuthPacket sends.
 */
package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class AuthData {

    @Index(0)
    public String login;

    @Index(1)
    public String password;

    /**
     * Msgpack needs a no-argument constructor to build it when reading.
     */
    public AuthData() {
    }
}
