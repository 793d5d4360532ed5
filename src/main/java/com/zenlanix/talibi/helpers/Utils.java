package com.zenlanix.talibi.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.JsonObject;
import com.zenlanix.talibi.App;

import java.util.Locale;

/**
 * Text formats, small screen helpers and push messages.
 */
public final class Utils {

    private static final String FCM_SEND_URL = "https://fcm.googleapis.com/fcm/send";

    private Utils() {
    }

    /**
     * Each word with its first letter upper case and the rest lower case. Null for null.
     */
    public static String ucWords(String text) {
        if (text == null) return null;
        StringBuilder result = new StringBuilder(text.length());
        boolean start = true;
        for (char c : text.toCharArray()) {
            result.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
            start = Character.isWhitespace(c) || c == '-';
        }
        return result.toString();
    }

    /**
     * Metres under a kilometre, else kilometres with one decimal: "850 m", "1.2 km".
     */
    public static String formatDist(double metres) {
        if (metres < 1000) return String.format(Locale.US, "%d m", Math.round(metres));
        return String.format(Locale.US, "%.1f km", metres / 1000);
    }

    public static String distanceToText(double metres) {
        return formatDist(metres);
    }

    /**
     * A duration in seconds: "12 min", "1 h 05 min".
     */
    public static String toTime(long seconds) {
        long minutes = Math.round(seconds / 60.0);
        if (minutes < 60) return minutes + " min";
        return String.format(Locale.US, "%d h %02d min", minutes / 60, minutes % 60);
    }

    /**
     * A duration in milliseconds as two-digit minutes and seconds.
     */
    public static String[] formatTime(long millis) {
        long seconds = millis / 1000;
        return new String[]{String.format(Locale.US, "%02d", seconds / 60), String.format(Locale.US, "%02d", seconds % 60)};
    }

    /**
     * A number with a space between thousands: "12 345".
     */
    public static String spacer(int number) {
        return String.format(Locale.FRANCE, "%,d", number).replace('\u202f', ' ').replace('\u00a0', ' ');
    }

    /**
     * A USSD code as a number to call, its '#' encoded.
     */
    public static Uri ussdToCallableUri(String ussd) {
        return Uri.parse("tel:" + Uri.encode(ussd));
    }

    public static void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int getCurrentOrientation(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public static void lockOrientation(Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
    }

    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Sends {to, data} through the push service, off the main thread; to is a topic such as
     * "/topics/course_requests" or a device token.
     */
    public static void sendFCMessage(final String to, final JsonObject data) {
        final JsonObject message = new JsonObject();
        message.addProperty("to", to);
        message.add("data", data);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpRequest request = HttpRequest.post(FCM_SEND_URL).contentType(HttpRequest.CONTENT_TYPE_JSON).send(message.toString());
                    App.debug("Utils", "Push to " + to + " >> " + request.code() + " " + request.body());
                } catch (HttpRequest.HttpRequestException e) {
                    App.error("Utils", "Push to " + to + " failed: " + e.getMessage());
                }
            }
        }).start();
    }
}
