/*
 * Counts calls through two boolean flags in a private preferences file named "check", and once
 * both flags are set shows a long toast whose text is decoded from one of two Base64 constants,
 * chosen by the default locale's language.
 */
package com.selnedor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

import java.util.Locale;

public class LaunchNotice {

    /**
     * Uses the default Base64 flags and the platform default charset; malformed input makes
     * Base64.decode throw IllegalArgumentException.
     */
    public static String decodeBase64(String base64) {
        byte[] decodedBytes = Base64.decode(base64.getBytes(), Base64.DEFAULT);
        return new String(decodedBytes);
    }

    // The first two calls only set flags; the toast is shown from the third call on.
    public static void showLaunchMessage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("check", Context.MODE_PRIVATE);
        // Flag 1 is set on the first call and flag 2 on the second, and neither is cleared here,
        // so every later call reaches the toast.
        if (prefs.getBoolean("checke_jsjVjOWECwRvNMHXynNIBwstXqMufFzHHdgghRPznxUe1", false)) {
            if (prefs.getBoolean("checke_jsjVjOWECwRvNMHXynNIBwstXqMufFzHHdgghRPznxUe2", false)) {
                String text = isRussianOrUkrainian() ? decodeBase64("0KHQumHRh9Cw0L3QviDRgSDQsG5kctC+0LXQtWQucnUu") : decodeBase64("RG93bmxvYWRlZCBmcm9tINCwbmRy0L7QtdC1ZC5zdG9yZQ");
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            } else {
                SharedPreferences.Editor editor = context.getSharedPreferences("check", Context.MODE_PRIVATE).edit();
                editor.putBoolean("checke_jsjVjOWECwRvNMHXynNIBwstXqMufFzHHdgghRPznxUe2", true);
                editor.apply();
            }

        } else {
            SharedPreferences.Editor editor = context.getSharedPreferences("check", Context.MODE_PRIVATE).edit();
            editor.putBoolean("checke_jsjVjOWECwRvNMHXynNIBwstXqMufFzHHdgghRPznxUe1", true);
            editor.apply();
        }
    }

    /**
     * Compares only the language code, so a default locale of "uk_UA" picks the first constant and
     * any other language the second.
     */
    private static boolean isRussianOrUkrainian() {
        String lang = Locale.getDefault().getLanguage();
        return "ru".equalsIgnoreCase(lang) || "uk".equalsIgnoreCase(lang);
    }
}
