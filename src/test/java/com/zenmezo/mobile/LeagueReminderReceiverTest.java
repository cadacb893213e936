/*
 * Robolectric test of the weekly league reminder against a local HTTP schedule server that serves
 * a temp JSON file. Before each test it starts the server, points the schedule host at it and
 * schedules a Monday 7:30 PM reminder. fireReminder delivers that alarm, drains the main looper
 * and the shared executor, then checks that exactly one future alarm for the same id remains.
 */
package com.zenmezo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.ScheduleHostRedirect;
import stubs.ScheduleServer;

/** Job 8: the weekly reminder fires against the schedule stub. */
@RunWith(RobolectricTestRunner.class)
public class LeagueReminderReceiverTest {
    private Context context;
    private Path schedule;
    private HttpServer server;
    private ShadowAlarmManager alarms;

    @Before
    public void startStub() throws Exception {
        context = RuntimeEnvironment.getApplication();
        schedule = Files.createTempFile("schedule", ".json");
        // An empty object is valid JSON with no changes, so by default the reminder posts.
        Files.writeString(schedule, "{}");
        server = ScheduleServer.start(schedule, 0);
        ScheduleHostRedirect.install(server.getAddress().getPort());
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertTrue(LeagueReminderReceiver.scheduleWeekly(
                context, "senna-league", "Senna League", "Monday", "7:30 PM"));
    }

    @After
    public void stopStub() throws Exception {
        server.stop(0);
        Files.deleteIfExists(schedule);
    }

    @Test
    public void reminderPostsAndSetsNextWeek() throws Exception {
        fireReminder();
        assertEquals(1, posted().length);
        assertEquals("Senna League race in one hour",
                posted()[0].extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void cancelledOrPausedRaceIsSkippedAndNextWeekStillSet() throws Exception {
        // The date is read from the scheduled intent, so each schedule below targets exactly the
        // race this reminder is for.
        String raceDate = shadowOf(alarms.peekNextScheduledAlarm().operation)
                .getSavedIntent().getStringExtra("raceDate");
        // Three ways to skip: a cancelled exception on that date, a pause for every league (*)
        // covering it, and a Monday pause ending on it; the league field holds Monday, the day the
        // reminder was set for.
        String[] schedules = {
            "{\"exceptions\":[{\"league\":\"Monday\",\"eventDate\":\"" + raceDate + "\",\"status\":\"cancelled\"}]}",
            "{\"pauses\":[{\"league\":\"*\",\"startDate\":\"" + raceDate + "\",\"endDate\":\"" + raceDate + "\"}]}",
            "{\"pauses\":[{\"league\":\"Monday\",\"startDate\":\"2000-01-01\",\"endDate\":\"" + raceDate + "\"}]}",
        };
        for (String json : schedules) {
            Files.writeString(schedule, json);
            fireReminder();
            // The JSON is the failure message, so a failing assertion shows which case broke.
            assertEquals(json, 0, posted().length);
        }
    }

    @Test
    public void reminderPostsWhenTheScheduleCannotBeFetched() throws Exception {
        // With the server down the fetch fails, and the reminder must still post.
        server.stop(0);
        fireReminder();
        assertEquals(1, posted().length);
    }

    // Delivers the reminder as AlarmManager would, waits for its check, then expects next week's alarm.
    private void fireReminder() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // Waiting on an empty task queued after the receiver's work lets the test see the check's
        // result.
        LeagueReminderReceiver.EXECUTOR.submit(() -> { }).get();
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // A count of one means the fired alarm was replaced by next week's, not added to.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(next.triggerAtTime > System.currentTimeMillis());
        assertEquals("senna-league", shadowOf(next.operation).getSavedIntent().getStringExtra("id"));
    }

    private Notification[] posted() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().toArray(new Notification[0]);
    }
}
