/*
 * Drives a home-screen countdown widget from one race stored in a private preferences file. The
 * web app writes that race through updateRace, which redraws every placed widget, and clear wipes
 * it the same way. While widgets exist, an inexact 15-minute repeating alarm broadcasts a tick
 * action back to this provider so the countdown advances; onDisabled cancels it when the last
 * widget is removed. Each redraw falls back to placeholder text when the name or league is empty
 * or the start is 0.
 */
package com.zenmezo.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/** Home-screen widget counting down to the next race. */
public final class RaceCountdownWidgetProvider extends AppWidgetProvider {
    /**
     * Holds name, division (the league label) and start in epoch milliseconds, where 0 means no
     * race.
     */
    private static final String PREFS = "gr_race_widget";
    private static final String ACTION_TICK = "com.zenmezo.mobile.WIDGET_COUNTDOWN_TICK";
    /**
     * Fixed request code so every tickIntent call yields the same PendingIntent, letting a new
     * schedule replace the old alarm and onDisabled cancel it.
     */
    private static final int TICK_REQUEST = 7832;

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        // Scheduling again with the same PendingIntent replaces the earlier alarm rather than
        // adding a second one.
        updateWidgets(context, manager, widgetIds);
        scheduleTicks(context);
    }

    @Override
    public void onEnabled(Context context) {
        scheduleTicks(context);
    }

    @Override
    public void onDisabled(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent tick = tickIntent(context);
        if (alarm != null) alarm.cancel(tick);
        tick.cancel();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // super routes the standard widget broadcasts to onUpdate and the other callbacks; the
        // tick action is handled here.
        if (intent != null && ACTION_TICK.equals(intent.getAction())) updateAll(context);
    }

    public static void updateRace(Context context, String raceName, String leagueName, long startMillis) {
        // Older date and time keys are removed so only the millisecond start remains.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("name", raceName == null ? "" : raceName)
                .putString("division", leagueName == null ? "" : leagueName)
                .putLong("start", startMillis)
                .remove("date").remove("time")
                .apply();
        updateAll(context);
    }

    public static void refreshForSystemChange(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, RaceCountdownWidgetProvider.class));
        updateWidgets(context, manager, ids);
        // Re-arms ticks only when widgets are placed, so a refresh with none does not start the
        // alarm.
        if (ids.length > 0) scheduleTicks(context);
    }

    public static void clear(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        updateAll(context);
    }

    private static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, RaceCountdownWidgetProvider.class));
        updateWidgets(context, manager, ids);
    }

    private static void updateWidgets(
            Context context, AppWidgetManager manager, int[] widgetIds) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String name = prefs.getString("name", "");
        String league = prefs.getString("division", "");
        long start = prefs.getLong("start", 0L);
        for (int widgetId : widgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_race_countdown);
            views.setTextViewText(R.id.widget_league,
                    league.isEmpty() ? "GLOBAL RACING · NEXT GRID" : league);
            views.setTextViewText(R.id.widget_name,
                    name.isEmpty() ? "Open the app to sync your next race" : name);
            views.setTextViewText(R.id.widget_local_time, start > 0
                    ? localRaceDateTime(context, start)
                    : "Times use your phone's time zone");
            views.setTextViewText(R.id.widget_countdown,
                    start > 0 ? countdown(start) : "RACE COUNTDOWN");
            Intent launch = new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Using the widget id as request code gives each widget its own PendingIntent; all of
            // them open MainActivity.
            PendingIntent pending = PendingIntent.getActivity(context, widgetId, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_root, pending);
            manager.updateAppWidget(widgetId, views);
        }
    }

    /**
     * Uses the device's own date and time formats, including its 12- or 24-hour choice, in the
     * default time zone.
     */
    private static String localRaceDateTime(Context context, long start) {
        Date date = new Date(start);
        DateFormat day = android.text.format.DateFormat.getDateFormat(context);
        DateFormat time = android.text.format.DateFormat.getTimeFormat(context);
        return day.format(date) + " · " + time.format(date);
    }

    /**
     * Whole seconds left, clamped at 0, are split into days, hours and minutes. Example: 93,930 s
     * gives 1 day, a 7,530 s remainder gives 2 hours and 330 s gives 5 minutes, so "1D 02H 05M";
     * under a day only hours and minutes print, and a passed start prints the race-time message.
     */
    private static String countdown(long start) {
        long total = Math.max(0L, (start - System.currentTimeMillis()) / 1000L);
        if (total == 0L) return "RACE TIME · OPEN APP";
        long days = total / 86400L;
        long hours = (total % 86400L) / 3600L;
        long minutes = (total % 3600L) / 60L;
        if (days > 0) return String.format(Locale.ROOT, "%dD %02dH %02dM", days, hours, minutes);
        return String.format(Locale.ROOT, "%02dH %02dM", hours, minutes);
    }

    private static void scheduleTicks(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm == null) return;
        // RTC does not wake a sleeping device; the first tick comes 15 minutes after scheduling
        // and the system may batch later ones.
        alarm.setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, tickIntent(context));
    }

    private static PendingIntent tickIntent(Context context) {
        Intent intent = new Intent(context, RaceCountdownWidgetProvider.class).setAction(ACTION_TICK);
        return PendingIntent.getBroadcast(context, TICK_REQUEST, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
