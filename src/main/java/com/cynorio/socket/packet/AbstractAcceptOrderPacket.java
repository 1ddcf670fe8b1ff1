/*
 * Base class for accept packets whose whole payload is the order id; subclasses supply only their
 * packet code.
 */
package com.cynorio.socket.packet;

public abstract class AbstractAcceptOrderPacket extends ClientPacket<Integer> {

    private final Integer orderId;

    public AbstractAcceptOrderPacket(Integer orderId) {
        this.orderId = orderId;
    }

    @Override
    public Integer getData() {
        return orderId;
    }
}
