package com.zenlanix.talibi.helpers;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as text, both ways, in one pattern.
 */
public final class DateUtils {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateUtils() {
    }

    /**
     * Null for null.
     */
    public static String formatDate(Date date) {
        return date == null ? null : new SimpleDateFormat(PATTERN, Locale.US).format(date);
    }

    /**
     * Null for null and for text in another pattern.
     */
    public static Date formatDate(String date) {
        try {
            return date == null ? null : new SimpleDateFormat(PATTERN, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * How long ago, in the device's words ("5 minutes ago"); "" for no date.
     */
    public static String getTimeAgo(Context context, Date date) {
        if (date == null) return "";
        return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(),
                System.currentTimeMillis(), android.text.format.DateUtils.SECOND_IN_MILLIS).toString();
    }

    public static String getTimeAgo(Context context, String date) {
        return getTimeAgo(context, formatDate(date));
    }
}
