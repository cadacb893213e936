/*
 * Thin static wrappers that fetch or construct platform objects which exist only on newer Android
 * releases, each marked with its minimum API level so the caller does the runtime SDK check first.
 * MainActivity uses the back-dispatcher wrapper only on API 33 and above.
 */
package com.zenmezo.mobile;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.RequiresApi;

/** Wrappers for Android API calls that need a newer SDK level. */
public final class ApiHelper {
    @SuppressLint("NewApi")
    @RequiresApi(33)
    public static OnBackInvokedDispatcher getBackInvokedDispatcher(MainActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }

    @SuppressLint("NewApi")
    @RequiresApi(26)
    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    @SuppressLint("NewApi")
    @RequiresApi(26)
    public static NotificationChannel createNotificationChannel(
            String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
