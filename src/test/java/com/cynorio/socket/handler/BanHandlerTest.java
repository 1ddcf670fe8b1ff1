/*
 * Feeds ban packets through TestSupport.dispatch, then reads back the toast text and the two
 * shared-preference keys the handler writes.
 */
package com.cynorio.socket.handler;

import android.content.SharedPreferences;

import com.cynorio.App;
import com.cynorio.TestSupport;
import com.cynorio.socket.data.BanData;
import com.cynorio.socket.packet.PacketCode;
import com.cynorio.utils.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

/** Ban and unban packets: their toasts, the banned flag and the unban date. */
@RunWith(RobolectricTestRunner.class)
public class BanHandlerTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    /**
     * Builds the packet body from the banned flag and the server's date string.
     */
    private void ban(boolean banned, String date) {
        BanData data = new BanData();
        data.banned = banned;
        data.date = date;
        TestSupport.dispatch(app, PacketCode.BAN_PACKET_CODE, data);
    }

    @Test
    public void banShowsUntilTimeAndStoresFlagAndDateUnbanShowsItsOwnKeepingDate() {
        SharedPreferences preferences = app.getPreferences().getSharedPreferences();
        // The expected unban time is parsed with the same TimeUtils helper, as epoch milliseconds.
        long until = TimeUtils.stringToDate("2026-12-13 15:30:00").getTime();
        ban(true, "2026-12-13 15:30:00");
        // The toast shows only the hour and minute of the unban time.
        assertEquals("You are banned until 15:30", ShadowToast.getTextOfLatestToast());
        assertTrue(preferences.getBoolean("pref_banned", false));
        assertEquals(until, preferences.getLong("pref_unban_date", 0));
        ban(false, null);
        assertEquals("You are unbanned", ShadowToast.getTextOfLatestToast());
        // The default passed here is true, so the assertion proves false was actually written
        // rather than the key being absent.
        assertFalse(preferences.getBoolean("pref_banned", true));
        // An unban packet without a date leaves the stored unban date as it was.
        assertEquals(until, preferences.getLong("pref_unban_date", 0));
    }
}
