package com.cynorio.notification;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.cynorio.App;

/**
 * Plays the device's default sounds; the app ships no sound files. One sound plays at a time.
 */
public class SoundManager {
    private static final String TAG = SoundManager.class.getSimpleName();

    private final App app;
    /**
     * The sound playing now. play and stop share one lock, so parallel calls cannot leave two
     * sounds playing.
     */
    private Ringtone ringtone;

    public SoundManager(App app) {
        this.app = app;
    }

    public void playBroadcastSound() {
        play(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * @param type a RingtoneManager.TYPE_* constant (1 is TYPE_RINGTONE); an unknown type plays
     *             the notification sound
     */
    public void playNotificationSound(int type) {
        // getDefaultUri gives null for an unknown type, and the notification sound plays instead.
        play(RingtoneManager.getDefaultUri(type) != null ? type : RingtoneManager.TYPE_NOTIFICATION);
    }

    public void playPersonalOrderSound() {
        play(RingtoneManager.TYPE_RINGTONE);
    }

    /**
     * Does nothing when no sound is playing.
     */
    public synchronized void stop() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    private synchronized void play(int type) {
        // Stops the current sound first, so a new one cuts off the old instead of overlapping it.
        stop();
        Uri uri = RingtoneManager.getDefaultUri(type);
        // A missing or broken default sound must not break the caller.
        try {
            ringtone = RingtoneManager.getRingtone(app, uri);
            if (ringtone != null) {
                ringtone.play();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot play " + uri, e);
            ringtone = null;
        }
    }
}
