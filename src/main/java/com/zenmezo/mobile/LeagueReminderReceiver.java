/*
 * Schedules a weekly alarm per league that fires one hour before that league's race, and shows a
 * reminder notification unless a remote league schedule says to skip that race. scheduleWeekly
 * computes the trigger time in the race time zone, registers a broadcast back to this receiver,
 * and saves the league's name, day and time in preferences. onReceive checks the schedule on the
 * shared single-thread executor, posts the notification, and always schedules the following week.
 * restoreAll re-registers every saved league from those preferences, and cancelAll removes them.
 */
package com.zenmezo.mobile;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LeagueReminderReceiver extends BroadcastReceiver {
  private static final String ACTION_REMIND = "com.zenmezo.mobile.LEAGUE_REMINDER";
  private static final String PREFS = "gr_weekly_reminders";
  private static final String CHANNEL_ID = "gr_weekly_race_reminders";
  private static final String SCHEDULE_URL = "https://league-schedule.example/api/schedule";
  /**
   * All weekday, clock-time and race-date arithmetic uses this zone, so the device's own zone
   * never shifts a race.
   */
  private static final TimeZone RACE_TIME_ZONE = TimeZone.getTimeZone("Australia/Sydney");
  // Shared with ScheduleChangeReceiver, so every schedule check runs on this one thread.
  static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

  @Override
  public void onReceive(Context context, Intent intent) {
    // Ignores any broadcast that lacks the reminder action, so unrelated intents do nothing.
    if (intent == null || !ACTION_REMIND.equals(intent.getAction())) return;
    String id = intent.getStringExtra("id");
    String name = intent.getStringExtra("name");
    String day = intent.getStringExtra("day");
    String time = intent.getStringExtra("time");
    String raceDate = intent.getStringExtra("raceDate");
    if (id == null || name == null || day == null || time == null) return;
    // A missing or malformed race date is rebuilt as the date one hour from now, which is race
    // start for an alarm that fired on time.
    if (raceDate == null || !raceDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
      raceDate = raceDateAt(System.currentTimeMillis() + 3_600_000L);
    }
    final Context appContext = context.getApplicationContext();
    // goAsync keeps the broadcast alive while the network check runs off the main thread; finish
    // must be called exactly once, which the nested finally blocks ensure.
    final BroadcastReceiver.PendingResult pendingResult = goAsync();
    final String effectiveRaceDate = raceDate;
    EXECUTOR.execute(() -> {
      try {
        if (!shouldSkipForSchedule(name, effectiveRaceDate)) {
          postReminder(appContext, id, name);
        }
      } finally {
        // Rescheduling sits in a finally block, so a failed schedule check or notification never
        // ends the weekly chain.
        try {
          scheduleWeekly(appContext, id, name, day, time);
        } finally {
          pendingResult.finish();
        }
      }
    });
  }

  /**
   * Returns false, and saves nothing, when the id isn't 1 to 64 lowercase letters, digits or
   * hyphens, the day is unknown, the time can't be parsed (nextReminderMillis gives 0), or the
   * alarm can't be set.
   */
  public static boolean scheduleWeekly(Context context, String id, String name, String day, String time) {
    if (id == null || !id.matches("[a-z0-9-]{1,64}") || weekday(day) < 0) return false;
    long triggerAt = nextReminderMillis(day, time);
    if (triggerAt <= System.currentTimeMillis()) return false;
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager == null) return false;
    // The race date passed along is the trigger time plus one hour, the race start, formatted in
    // the race time zone.
    PendingIntent pendingIntent = pendingIntent(context, id, name, day, time, raceDateAt(triggerAt + 3_600_000L));
    try {
      alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
    } catch (SecurityException error) {
      return false;
    }
    // Preferences are written only after the alarm is set, so restoreAll sees only leagues that
    // were scheduled.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putString(key(id, "name"), name)
      .putString(key(id, "day"), day)
      .putString(key(id, "time"), time)
      .apply();
    return true;
  }

  public static void cancelWeekly(Context context, String id) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Matches the alarm that scheduleWeekly set, because PendingIntent matching compares the
    // request code, action and component but not extras.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(
      context,
      requestCode(id),
      new Intent(context, LeagueReminderReceiver.class).setAction(ACTION_REMIND),
      flags(PendingIntent.FLAG_UPDATE_CURRENT)
    );
    if (alarmManager != null) alarmManager.cancel(pendingIntent);
    pendingIntent.cancel();
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Uses the same id that postReminder notifies with, so a showing reminder for this league is
    // removed too.
    if (notificationManager != null) notificationManager.cancel(requestCode(id));
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .remove(key(id, "name"))
      .remove(key(id, "day"))
      .remove(key(id, "time"))
      .apply();
  }

  public static void cancelAll(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Ids are gathered first and cancelled afterwards, keeping the reads apart from the removals
    // that cancelWeekly makes.
    List<String> leagueIds = new ArrayList<>();
    for (String key : prefs.getAll().keySet()) {
      if (key.startsWith("reminder.") && key.endsWith(".name")) {
        // Strips the 9-character "reminder." prefix and the 5-character ".name" suffix, so
        // "reminder.abc-1.name" gives "abc-1".
        leagueIds.add(key.substring(9, key.length() - 5));
      }
    }
    for (String id : leagueIds) cancelWeekly(context, id);
  }

  public static void restoreAll(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    for (String key : prefs.getAll().keySet()) {
      if (!key.startsWith("reminder.") || !key.endsWith(".name")) continue;
      String id = key.substring(9, key.length() - 5);
      // A missing day or time comes back as "", which makes scheduleWeekly return false for that
      // league.
      scheduleWeekly(context, id, prefs.getString(key(id, "name"), ""), prefs.getString(key(id, "day"), ""), prefs.getString(key(id, "time"), ""));
    }
  }

  private static PendingIntent pendingIntent(Context context, String id, String name, String day, String time, String raceDate) {
    Intent intent = new Intent(context, LeagueReminderReceiver.class)
      .setAction(ACTION_REMIND)
      .putExtra("id", id)
      .putExtra("name", name)
      .putExtra("day", day)
      .putExtra("time", time)
      .putExtra("raceDate", raceDate);
    // The request code comes from the id, so a new alarm for the same league replaces its earlier
    // one instead of adding another.
    return PendingIntent.getBroadcast(context, requestCode(id), intent, flags(PendingIntent.FLAG_UPDATE_CURRENT));
  }

  private static int requestCode(String id) {
    // The mask clears the sign bit, keeping request codes and notification ids non-negative.
    return (id == null ? 0 : id.hashCode()) & 0x7fffffff;
  }

  /**
   * Key layout is reminder.<id>.<field>; cancelAll and restoreAll depend on the ".name" key to
   * find ids.
   */
  private static String key(String id, String field) {
    return "reminder." + id + "." + field;
  }

  // Next race start on the given weekday in race time, minus one hour.
  private static long nextReminderMillis(String day, String time) {
    SimpleDateFormat parser = new SimpleDateFormat("h:mm a", Locale.US);
    parser.setLenient(false);
    parser.setTimeZone(RACE_TIME_ZONE);
    Calendar calendar = Calendar.getInstance(RACE_TIME_ZONE, Locale.US);
    calendar.setTimeInMillis(System.currentTimeMillis());
    // Moves to the requested weekday inside the current calendar week, which can be earlier than
    // today; the checks below roll it forward.
    calendar.set(Calendar.DAY_OF_WEEK, weekday(day));
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    try {
      Calendar parsed = Calendar.getInstance(RACE_TIME_ZONE, Locale.US);
      parsed.setTime(parser.parse(time));
      calendar.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY));
      calendar.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE));
    } catch (ParseException | NullPointerException error) {
      return 0L;
    }
    // Example: now is Monday 18:30 and the race is Monday "7:00 PM". 19:00 is still ahead, so
    // there is no roll here, but 18:00 after the one-hour shift has passed, so the second check
    // moves to next Monday 18:00.
    if (calendar.getTimeInMillis() <= System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_YEAR, 7);
    calendar.add(Calendar.HOUR_OF_DAY, -1);
    if (calendar.getTimeInMillis() <= System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_YEAR, 7);
    return calendar.getTimeInMillis();
  }

  /**
   * Formats as zero-padded yyyy-MM-dd, which lets shouldSkipForSchedule compare dates as plain
   * strings.
   */
  private static String raceDateAt(long millis) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
    format.setTimeZone(RACE_TIME_ZONE);
    return format.format(new Date(millis));
  }

  private static String scheduleLeagueKey(String leagueName) {
    if (leagueName == null) return "";
    // Five known league names map, ignoring case, to the weekday string the schedule uses as their
    // key; any other name is used trimmed as it is.
    switch (leagueName.trim().toLowerCase(Locale.ROOT)) {
      case "senna league": return "Monday";
      case "mansell league": return "Tuesday";
      case "hunt league": return "Wednesday";
      case "hakkinen league": return "Thursday";
      case "schumacher league": return "Sunday";
      default: return leagueName.trim();
    }
  }

  // True when the schedule marks this race as cancelled, rescheduled or inside a pause.
  private static boolean shouldSkipForSchedule(String leagueName, String raceDate) {
    String league = scheduleLeagueKey(leagueName);
    // A failed fetch gives null, so the reminder is still posted.
    JSONObject data = fetchSchedule();
    if (data == null) return false;
    JSONArray exceptions = data.optJSONArray("exceptions");
    if (exceptions != null) {
      for (int i = 0; i < exceptions.length(); i++) {
        JSONObject exception = exceptions.optJSONObject(i);
        // An exception applies only when both its league key and its event date equal this race's;
        // statuses other than cancelled or rescheduled are ignored.
        if (exception != null && league.equals(exception.optString("league", "")) && raceDate.equals(exception.optString("eventDate", ""))) {
          String status = exception.optString("status", "");
          if ("cancelled".equals(status) || "rescheduled".equals(status)) return true;
        }
      }
    }
    JSONArray pauses = data.optJSONArray("pauses");
    if (pauses != null) {
      for (int i = 0; i < pauses.length(); i++) {
        JSONObject pause = pauses.optJSONObject(i);
        if (pause == null) continue;
        String scope = pause.optString("league", "");
        String start = pause.optString("startDate", "");
        String end = pause.optString("endDate", "");
        // A pause covers the race when its scope is "*" (every league) or this league, and start ≤
        // race date ≤ end with both ends inclusive; string order matches date order because of the
        // zero-padded format.
        if (("*".equals(scope) || league.equals(scope)) && start.compareTo(raceDate) <= 0 && end.compareTo(raceDate) >= 0) return true;
      }
    }
    return false;
  }

  // The league schedule as JSON, or null.
  static JSONObject fetchSchedule() {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(SCHEDULE_URL).openConnection();
      connection.setRequestMethod("GET");
      // Short timeouts bound how long the broadcast stays open through goAsync.
      connection.setConnectTimeout(2500);
      connection.setReadTimeout(2500);
      connection.setUseCaches(false);
      connection.setRequestProperty("Cache-Control", "no-cache");
      // Any non-200 response, timeout, oversized body or bad JSON returns null.
      if (connection.getResponseCode() != 200) return null;
      try (InputStream stream = connection.getInputStream();
           ByteArrayOutputStream body = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[2048];
        int read;
        while ((read = stream.read(buffer)) != -1) {
          // The size check runs before each write, so the buffered body never exceeds 64 KiB.
          if (body.size() + read > 65536) return null;
          body.write(buffer, 0, read);
        }
        return new JSONObject(body.toString("UTF-8"));
      }
    } catch (Exception error) {
      return null;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Matching ignores case and returns Calendar's SUNDAY to SATURDAY constants, or -1 for null or
   * anything else.
   */
  private static int weekday(String day) {
    if (day == null) return -1;
    switch (day.toLowerCase(Locale.ROOT)) {
      case "sunday": return Calendar.SUNDAY;
      case "monday": return Calendar.MONDAY;
      case "tuesday": return Calendar.TUESDAY;
      case "wednesday": return Calendar.WEDNESDAY;
      case "thursday": return Calendar.THURSDAY;
      case "friday": return Calendar.FRIDAY;
      case "saturday": return Calendar.SATURDAY;
      default: return -1;
    }
  }

  private static void postReminder(Context context, String id, String name) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager == null) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Creating a channel that already exists does not add a second one, so calling this on every
      // reminder is harmless.
      notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Weekly race reminders", NotificationManager.IMPORTANCE_DEFAULT));
    }
    Intent launchIntent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The content intent adds one to the request code, keeping it apart from the alarm's code for
    // the same league.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode(id) + 1, launchIntent, flags(PendingIntent.FLAG_UPDATE_CURRENT));
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? new Notification.Builder(context, CHANNEL_ID)
      : new Notification.Builder(context);
    Notification notification = builder
      .setSmallIcon(android.R.drawable.ic_dialog_info)
      .setContentTitle(name + " race in one hour")
      .setContentText("Your weekly race reminder. Open Global Racing for your local time and grid.")
      .setContentIntent(pendingIntent)
      .setAutoCancel(true)
      .build();
    // The notification id equals the league's request code, so each league shows at most one
    // reminder, and cancelWeekly can remove it.
    notificationManager.notify(requestCode(id), notification);
  }

  private static int flags(int base) {
    // Every PendingIntent here is immutable, which recent Android versions require to be declared
    // explicitly.
    return base | PendingIntent.FLAG_IMMUTABLE;
  }
}
