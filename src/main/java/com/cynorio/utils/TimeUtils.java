package com.cynorio.utils;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    private static final String TAG = TimeUtils.class.getSimpleName();
    /**
     * The form of the order dates that the dispatch server sends, in the device's time zone.
     */
    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * A new instance on each call, since a DateFormat is not thread-safe.
     */
    public static DateFormat getDateFormat() {
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    }

    /**
     * Also a new instance on each call. It uses the 24-hour clock, so a quarter past two in the
     * afternoon shows as "14:15".
     */
    public static DateFormat getTimeFormat() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    /**
     * Returns null for a null or unreadable string.
     */
    public static Date stringToDate(String date) {
        if (date == null) {
            return null;
        }
        try {
            // Locale.US keeps digit parsing independent of the device locale. The parser is
            // lenient, so an out-of-range field rolls over instead of failing. Text after the
            // pattern is ignored.
            return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            Log.w(TAG, "Unreadable date: " + date);
            return null;
        }
    }

    public static double millisecondsToSeconds(long milliseconds) {
        // 1500 ms gives 1.5. The d literal keeps the division in double.
        return milliseconds / 1000d;
    }

    /**
     * Today's day of the week as the tariffs number it: 1 = Monday ... 7 = Sunday.
     */
    public static int getWeekDay() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK); // 1 = Sunday ... 7 = Saturday
        // Sunday (1) becomes 7, Monday (2) becomes 1, and Saturday (7) becomes 6.
        return day == Calendar.SUNDAY ? 7 : day - 1;
    }

    /**
     * Minutes since local midnight of the date, or of now when the date is null.
     */
    public static int minutesFromMidnight(Date date) {
        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
        }
        // 14:30 gives 870. Seconds are dropped.
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    public static double secondsToMinutes(int seconds) {
        // 90 seconds gives 1.5 minutes.
        return seconds / 60d;
    }

    public static double minutesToSeconds(float minutes) {
        return minutes * 60d;
    }
}
