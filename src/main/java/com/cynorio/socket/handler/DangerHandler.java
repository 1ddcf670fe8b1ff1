package com.cynorio.socket.handler;

import com.activeandroid.Model;
import com.cynorio.App;
import com.cynorio.db.Order;

/**
 * DRIVER_IN_DANGER: the server's confirmation of the driver's danger mode (nil counts as off).
 */
public class DangerHandler extends AbstractPacketHandler<Boolean> {

    public DangerHandler(App app) {
        super(app, Boolean.class);
    }

    @Override
    public void handle(Boolean danger) {
        // Only an explicit true turns danger on; false and nil both store off.
        app.getPreferences().setInDanger(Boolean.TRUE.equals(danger));
        // The order screen draws its danger button when its order loads, so it is reloaded.
        Model.notifyChanged(Order.class);
    }
}
