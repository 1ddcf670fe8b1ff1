package com.cynorio.socket.handler;

import com.cynorio.App;

/**
 * SESSION_OPENED: stores whether the driver's session is open (nil counts as closed).
 */
public class SessionOpenedHandler extends AbstractPacketHandler<Boolean> {

    public SessionOpenedHandler(App app) {
        super(app, Boolean.class);
    }

    @Override
    public void handle(Boolean opened) {
        // Only an explicit true marks the session open; nil and false store it as closed.
        app.getPreferences().setSessionOpened(Boolean.TRUE.equals(opened));
    }
}
