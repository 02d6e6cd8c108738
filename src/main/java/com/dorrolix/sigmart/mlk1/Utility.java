package com.dorrolix.sigmart.mlk1;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Utility {

    /**
     * The form in which the client service sends "created_at".
     */
    private static final String SERVER_DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes what login stored for the user. The push token stays and is marked not uploaded, so
     * the home screen sends it again after the next login.
     */
    public static void clearUserData(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("auth_token")
                .remove("full_name")
                .remove("address")
                .remove("panels")
                .remove("ringtone")
                .remove("show_notifications")
                .remove("notification_sound")
                .putBoolean("fcm_token_uploaded", false)
                .commit();
    }

    /**
     * Opens the login screen in a new task, so it works from an application context.
     */
    public static void goLoginActivity(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * "2026-12-05 14:30:00" becomes "05.12.2026 14:30". A value in another form is returned as it is.
     */
    public static String reformatDateTimeForDisplay(String dateTime) {
        return reformat(dateTime, "dd.MM.yyyy HH:mm");
    }

    /**
     * "2026-12-05 14:30:00" becomes "5 декабря 2026". A value in another form is returned as it is.
     */
    public static String reformatDateTimeToDateForDisplay(String dateTime) {
        return reformat(dateTime, "d MMMM yyyy");
    }

    private static String reformat(String dateTime, String pattern) {
        Locale ru = new Locale("ru");
        try {
            return new SimpleDateFormat(pattern, ru).format(new SimpleDateFormat(SERVER_DATE_TIME, ru).parse(dateTime));
        } catch (ParseException e) {
            return dateTime;
        }
    }

    public static int getPixelValue(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
