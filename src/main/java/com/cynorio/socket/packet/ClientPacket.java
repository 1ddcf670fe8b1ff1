package com.cynorio.socket.packet;

/**
 * A packet that the client sends: its code and its payload, which is written as msgpack (null as
 * nil).
 */
public abstract class ClientPacket<T> {

    public abstract byte getCode();

    public abstract T getData();

    /**
     * True if the server answers with a packet of the same code; until then the app shows its
     * pending state.
     */
    public boolean isResponseRequired() {
        // Default false; request packets that expect an answer with their own code override this.
        return false;
    }
}
