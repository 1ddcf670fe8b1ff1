package com.cynorio.socket.handler;

import com.cynorio.App;

/**
 * DRIVER_IB_DANGER: the server's confirmation of the driver's danger mode (nil counts as off).
 */
public class DangerHandler extends AbstractPacketHandler<Boolean> {

    public DangerHandler(App app) {
        super(app, Boolean.class);
    }

    @Override
    public void handle(Boolean danger) {
        app.getPreferences().setInDanger(Boolean.TRUE.equals(danger));
    }
}
