/*
 * Formats relative times, provides random numbers from one shared Random, and checks whether two
 * instants fall on the same calendar day.
 */
package com.gallerex.messenger.utils;

import android.text.format.DateUtils;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Random;

public final class TimeUtils
{
    public static final DateFormat dateFormat = DateFormat.getDateInstance();
    
    public static final Random random = new Random();

    public static String formatRelativeTime(long time) {
        String dateString;
        long now = System.currentTimeMillis();
        long diff = now - time;
        // Bands: under 5 s is "just now", under 50 s is "seconds ago", under 70 s is "one minute
        // ago", and anything else goes to the platform formatter. A future time gives a negative
        // difference, which lands in the first band.
        if (diff < DateUtils.SECOND_IN_MILLIS * 5) {
            dateString = InviApplication.getContext().getString(R.string.date_just_now);
        } else if (diff < DateUtils.SECOND_IN_MILLIS * 50) {
            dateString = InviApplication.getContext().getString(R.string.date_seconds_ago);
        } else if (diff < DateUtils.SECOND_IN_MILLIS * 70) {
            dateString = InviApplication.getContext().getString(R.string.date_one_minute_ago);
        } else {
            // The formatter works at minute resolution with abbreviated units; for example, a time
            // three minutes ago gives an abbreviated "3 minutes ago" label.
            dateString  =  (String) DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL);
        }
        return dateString;
    }
    
    public static int nextNonNegativeInt() {
        // Returns a value from 0 to Integer.MAX_VALUE - 1.
        return random.nextInt(Integer.MAX_VALUE);
    }

    public static int nextRandomBelow(int maxValue) {
        // maxValue must be positive, or Random.nextInt throws IllegalArgumentException.
        return random.nextInt(maxValue);
    }

    public static boolean isSameDay(long t1, long t2)
    {
        // Compares yyyyMMdd strings in the default time zone, so 23:59 and 00:01 on the next day
        // count as different days.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String d1 = sdf.format(t1);
        String d2 = sdf.format(t2);
        return d1.equals(d2);
    }
}
