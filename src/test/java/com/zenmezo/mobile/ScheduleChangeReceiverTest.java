/*
 * Robolectric tests of ScheduleChangeReceiver against a local HTTP schedule server fed from a temp
 * file. One test fires the hourly check repeatedly with changing file contents and counts
 * notifications. The other cancels every alarm, changes the default zone and sends the boot
 * broadcast, then expects the alarms and the widget text to be rebuilt.
 */
package com.zenmezo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.ScheduleHostRedirect;
import stubs.ScheduleServer;

/** Job 9's check against the schedule stub, and job 14's restore after system broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleChangeReceiverTest {
    private Context context;
    private Path schedule;
    private HttpServer server;
    private AlarmManager alarmManager;

    @Before
    public void startStub() throws Exception {
        context = RuntimeEnvironment.getApplication();
        schedule = Files.createTempFile("schedule", ".json");
        // createTempFile leaves the file empty until a test writes to it.
        server = ScheduleServer.start(schedule, 0);
        ScheduleHostRedirect.install(server.getAddress().getPort());
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    @After
    public void stopStub() throws Exception {
        server.stop(0);
        Files.deleteIfExists(schedule);
    }

    @Test
    public void checkAlertsEachScheduleChangeOnce() throws Exception {
        assertTrue(ScheduleChangeReceiver.setEnabled(context, true));
        // Text that is not JSON gives no schedule, so the check posts nothing.
        Files.writeString(schedule, "not json");
        fireCheck();
        assertEquals(0, notifications().getAllNotifications().size());
        // Of the two exceptions, the cancelled one alerts, while moved is not an alerting status
        // and is skipped.
        Files.writeString(schedule, "{\"exceptions\":[{\"league\":\"Monday\",\"eventDate\":\"2027-01-04\","
                + "\"status\":\"cancelled\"},{\"league\":\"Tuesday\",\"eventDate\":\"2027-01-05\",\"status\":\"moved\"}]}");
        fireCheck();
        assertEquals(1, notifications().getAllNotifications().size());
        assertEquals("Monday race cancelled", notifications().getAllNotifications().get(0)
                .extras.getString(Notification.EXTRA_TITLE));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        fireCheck();
        assertEquals(0, notifications().getAllNotifications().size());
    }

    @Test
    public void bootRestoresAlarmsAndRedrawsTheWidget() {
        // The default zone is JVM-wide, so it is saved here and put back in finally for later
        // tests.
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            assertTrue(LeagueReminderReceiver.scheduleWeekly(context, "senna-league", "Senna League", "Monday", "7:30 PM"));
            assertTrue(ScheduleChangeReceiver.setEnabled(context, true));
            int widget = shadowOf(AppWidgetManager.getInstance(context))
                    .createWidget(RaceCountdownWidgetProvider.class, R.layout.widget_race_countdown);
            // A fixed start time makes the local time text depend only on the zone.
            RaceCountdownWidgetProvider.updateRace(context, "Bathurst 1000", "Senna League", 1_900_000_000_000L);
            TextView localTime = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widget)
                    .findViewById(R.id.widget_local_time);
            String utcTime = localTime.getText().toString();
            // Cancelling every alarm plays the part of a reboot.
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
                alarmManager.cancel(alarm.operation);
            }
            // Tokyo is nine hours ahead of UTC, so the redrawn time must differ.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            // The broadcast is delivered on the main looper, and idling runs the receiver.
            shadowOf(Looper.getMainLooper()).idle();
            // The reminder, the alerts' check and the widget's tick.
            assertEquals(3, shadowOf(alarmManager).getScheduledAlarms().size());
            assertNotEquals(utcTime, localTime.getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // Delivers the check alarm as AlarmManager would and waits for the check to finish.
    private void fireCheck() throws Exception {
        // The check alarm is the only one set in the test that uses this, so it is the next alarm.
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // Waiting on an empty task lets the test see the notifications the check posted.
        LeagueReminderReceiver.EXECUTOR.submit(() -> { }).get();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
