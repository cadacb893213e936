/*
 * Runs the opt-in race change alerts and reacts to system broadcasts. setEnabled arms or cancels
 * an hourly alarm whose broadcast returns to onReceive, which runs checkSchedule on the shared
 * executor. checkSchedule turns each cancelled or rescheduled exception and each pause in the
 * fetched schedule into a preference key. alertOnce posts a notification only for keys not yet
 * stored. Boot, package replacement and clock, zone or locale broadcasts restore reminders and
 * redraw the widget, and re-arm the check only when the stored flag is on.
 */
package com.zenmezo.mobile;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Race change alerts: while they are on, an alarm checks the league schedule and posts one
 * notification for each cancelled or rescheduled race and each pause. After a reboot, an app
 * update or a clock, zone or locale change it restores every alarm and redraws the widget.
 */
public final class ScheduleChangeReceiver extends BroadcastReceiver {
  /**
   * Tells the check alarm's broadcast apart from the system broadcasts handled below; setting and
   * cancelling must use the same action, since cancel matches on it.
   */
  private static final String ACTION_CHECK = "com.zenmezo.mobile.SCHEDULE_CHECK";
  // Cleared by clearLocalAppData. Holds "enabled" and one "alerted.*" key per change posted.
  private static final String PREFS = "gr_schedule_alerts";
  private static final String CHANNEL_ID = "gr_race_change_alerts";
  /**
   * Shared by the check alarm's broadcast PendingIntent and the notification's activity
   * PendingIntent; being of different kinds, they do not replace each other.
   */
  private static final int CHECK_REQUEST = 7833;

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent == null ? null : intent.getAction();
    if (ACTION_CHECK.equals(action)) {
      final Context appContext = context.getApplicationContext();
      // goAsync keeps the broadcast open after onReceive returns, so the fetch runs off the main
      // thread; finish in the finally block releases it even when checkSchedule throws.
      final BroadcastReceiver.PendingResult pendingResult = goAsync();
      LeagueReminderReceiver.EXECUTOR.execute(() -> {
        try {
          checkSchedule(appContext);
        } finally {
          pendingResult.finish();
        }
      });
    } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)
        || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
        || Intent.ACTION_TIME_CHANGED.equals(action)
        || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
        || Intent.ACTION_LOCALE_CHANGED.equals(action)) {
      // Alarms do not survive a reboot, and clock or zone changes move every race time.
      LeagueReminderReceiver.restoreAll(context);
      RaceCountdownWidgetProvider.refreshForSystemChange(context);
      // Re-arms the check only when it was on; passing true saves the same flag again.
      if (isEnabled(context)) setEnabled(context, true);
    }
  }

  public static boolean isEnabled(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", false);
  }

  // Sets or cancels the hourly check. Returns false, saving nothing, when the alarm can't be set.
  public static boolean setEnabled(Context context, boolean enabled) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager == null) return false;
    // The same request code, component and action are used each time, so enabling again updates
    // this PendingIntent and replaces the old alarm rather than adding a second, and cancel finds
    // it.
    PendingIntent check = PendingIntent.getBroadcast(context, CHECK_REQUEST,
      new Intent(context, ScheduleChangeReceiver.class).setAction(ACTION_CHECK),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    try {
      if (enabled) {
        // The first check runs one hour from now and then about hourly; being inexact, it can be
        // batched with other alarms.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
          System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, check);
      } else {
        alarmManager.cancel(check);
      }
    } catch (SecurityException error) {
      // Returning before the save leaves the stored flag unchanged, so isEnabled still matches the
      // alarm state.
      return false;
    }
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply();
    return true;
  }

  // A failed fetch posts nothing. Each change is remembered, so it alerts only once.
  private static void checkSchedule(Context context) {
    JSONObject data = LeagueReminderReceiver.fetchSchedule();
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (data == null || notificationManager == null) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationManager.createNotificationChannel(ApiHelper.createNotificationChannel(CHANNEL_ID, "Race change alerts", NotificationManager.IMPORTANCE_DEFAULT));
    }
    JSONArray exceptions = data.optJSONArray("exceptions");
    for (int i = 0; exceptions != null && i < exceptions.length(); i++) {
      JSONObject exception = exceptions.optJSONObject(i);
      if (exception == null) continue;
      String league = exception.optString("league", "");
      String date = exception.optString("eventDate", "");
      String status = exception.optString("status", "");
      // Only these two statuses alert, and others such as moved are skipped; league Monday with
      // status cancelled gives key alerted.cancelled.Monday. plus the date, and title Monday race
      // cancelled.
      if (!"cancelled".equals(status) && !"rescheduled".equals(status)) continue;
      alertOnce(context, notificationManager, "alerted." + status + "." + league + "." + date,
        league + " race " + status, "The " + league + " race on " + date + " is " + status + ".");
    }
    JSONArray pauses = data.optJSONArray("pauses");
    for (int i = 0; pauses != null && i < pauses.length(); i++) {
      JSONObject pause = pauses.optJSONObject(i);
      if (pause == null) continue;
      String league = pause.optString("league", "");
      String start = pause.optString("startDate", "");
      String end = pause.optString("endDate", "");
      // Both dates are in the key, so a pause whose range changes alerts again.
      alertOnce(context, notificationManager, "alerted.pause." + league + "." + start + "." + end,
        ("*".equals(league) ? "Every league" : league) + " paused", "No races from " + start + " to " + end + ".");
    }
  }

  private static void alertOnce(Context context, NotificationManager notificationManager, String key, String title, String text) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // A key that is already stored returns before anything is built, so a change alerts once even
    // after the user dismisses its notification.
    if (prefs.getBoolean(key, false)) return;
    Intent launchIntent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pendingIntent = PendingIntent.getActivity(context, CHECK_REQUEST, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? ApiHelper.createNotificationBuilder(context, CHANNEL_ID)
      : new Notification.Builder(context);
    Notification notification = builder
      .setSmallIcon(android.R.drawable.ic_dialog_info)
      .setContentTitle(title)
      .setContentText(text)
      .setContentIntent(pendingIntent)
      .setAutoCancel(true)
      .build();
    // Masking clears the sign bit so the id is never negative (a hash of -1 becomes 2147483647),
    // and the same key always gets the same id.
    notificationManager.notify(key.hashCode() & 0x7fffffff, notification);
    prefs.edit().putBoolean(key, true).apply();
  }
}
