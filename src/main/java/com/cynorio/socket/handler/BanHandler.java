/*
 * Stores the ban state pushed by the server and tells the driver with a toast and a notification
 * sound.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.notification.SoundManager;
import com.cynorio.socket.data.BanData;
import com.cynorio.utils.TimeUtils;
import com.cynorio.utils.Utils;

public class BanHandler extends AbstractPacketHandler<BanData> {

    public BanHandler(App app) {
        super(app, BanData.class);
    }

    @Override
    public void handle(BanData data) {
        app.getPreferences().setBanned(data.banned);
        // The unban date is written only when banned, so lifting a ban leaves the last date
        // stored.
        if (data.banned) {
            app.getPreferences().setUnbanDate(data.getDate());
        }
        String s = data.banned ? String.format(getString(R.string.you_banned_until), TimeUtils.getTimeFormat().format(data.getDate())) : getString(R.string.you_unbanned);
        Utils.makeToast(app, s);
        new SoundManager(app).playNotificationSound(1);
    }
}
