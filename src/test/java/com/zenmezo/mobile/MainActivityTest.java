/*
 * Robolectric tests of MainActivity started by the launcher intent, driving its WebView client,
 * back handling and page bridge. ShadowWebViewCompat captures the listener registered under
 * ZenmeZoNative, so post can send a JSON message with a chosen origin and frame flag and return
 * the reply. call wraps that with id t1 and reads the result. answerPermission answers permission
 * prompts, and alarms are counted per receiver class from the intents saved in the shadow alarm
 * manager. Widgets are created through the shadow widget manager and read back from their drawn
 * views.
 */
package com.zenmezo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Jobs 1-7 and 9-13, through MainActivity as the launcher starts it and as its page calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWebViewFeature.class, ShadowWebViewCompat.class})
public class MainActivityTest {
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    private static final String PAGE = ORIGIN + "/assets/index.html";
    // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
    private static final long DAY = 24L * 60L * 60L * 1000L;

    private Context context;
    private MainActivity activity;
    private WebView webView;
    private ShadowAlarmManager alarms;

    @Before
    public void launch() {
        context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup runs create, start and resume, so the activity is in the state a normal launch
        // leaves it in.
        activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The WebView is taken as the first child of the content view's first child, so this
        // depends on the activity's layout.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        webView = (WebView) root.getChildAt(0);
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void startLoadsTheBundledPageFromAssets() throws Exception {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // Calls the client's interception directly, to check the page is served byte for byte from
        // assets/index.html.
        WebResourceResponse response =
                shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request(PAGE));
        try (InputStream served = response.getData();
             InputStream asset = context.getAssets().open("index.html")) {
            assertEquals(new String(asset.readAllBytes(), "UTF-8"), new String(served.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void navigationKeepsAssetsOpensSocialHostsAndDropsTheRest() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // false keeps other asset pages in the WebView; true means the activity took over, opening
        // allowed hosts in another app and dropping the rest.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(ORIGIN + "/assets/other.html")));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://www.instagram.com/grid")));
        assertEquals(Uri.parse("https://www.instagram.com/grid"), startedActivity().getData());
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://tracker.example/")));
        // null means no activity was started for the blocked host.
        assertNull(startedActivity());
    }

    @Test
    public void backAsksThePageThenHistoryThenFinishes() {
        // The page is asked first, and its answer true consumes the key, so no history step
        // happens.
        pressBack("true");
        assertEquals("window.GRApp ? window.GRApp.back() : false",
                shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(true);
        // When the page says false, WebView history is used if there is any, and the activity
        // finishes only when there is none.
        pressBack("false");
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        pressBack("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeAnswersOnlyWellFormedMainFrameMessagesFromTheAssetOrigin() throws Exception {
        // The listener is limited to the asset origin when it is registered, and the checks below
        // show it also ignores other origins and frames by itself.
        assertEquals(Collections.singleton(ORIGIN), ShadowWebViewCompat.originRules.get("ZenmeZoNative"));
        String request = "{\"id\":\"a-1\",\"method\":\"getRaceChangeAlerts\",\"args\":[]}";
        // The reply echoes the request id and carries the result as a string, here the stored
        // alert flag.
        assertEquals("{\"id\":\"a-1\",\"result\":\"false\"}", post(request, ORIGIN, true));
        assertNull(post(request, "https://other.example", true));
        assertNull(post(request, ORIGIN, false));
        // An id containing a space gets no reply at all, not an error.
        assertNull(post(request.replace("a-1", "a 1"), ORIGIN, true));
        char[] padding = new char[2048];
        Arrays.fill(padding, 'x');
        // A single 2048-character argument is enough to get no reply.
        assertNull(post(request.replace("[]", "[\"" + new String(padding) + "\"]"), ORIGIN, true));
        // An unknown method is answered with unavailable rather than ignored.
        assertEquals("unavailable", call("formatDisk"));
    }

    @Test
    public void appVersionComesFromTheManifest() throws Exception {
        assertEquals("1|1.0", call("getAppVersion"));
    }

    @Test
    public void openExternalOpensOnlyAllowedLinks() throws Exception {
        assertEquals("opened", call("openExternal", "https://discord.gg/grid"));
        assertEquals(Intent.ACTION_VIEW, startedActivity().getAction());
        assertEquals("opened", call("openExternal", "https://updates.example/downloads/"));
        assertEquals(Uri.parse("https://updates.example/downloads/"), startedActivity().getData());
        // The allowed link must match exactly: the same path with an extra segment is refused and
        // starts nothing.
        assertEquals("unavailable", call("openExternal", "https://updates.example/downloads/x"));
        assertNull(startedActivity());
    }

    @Test
    public void weeklyReminderIsSetAndCancelled() throws Exception {
        // Granting the notification permission first skips the prompt, so the call returns
        // scheduled at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("scheduled", call("setWeeklyReminder", "senna-league", "Senna League", "Monday", "7:30 PM", true));
        assertEquals(1, alarmsFor(LeagueReminderReceiver.class));
        assertEquals("cancelled", call("setWeeklyReminder", "senna-league", "Senna League", "Monday", "7:30 PM", false));
        assertEquals(0, alarmsFor(LeagueReminderReceiver.class));
        // An unknown day name or a 24-hour time is refused; the form accepted here is a weekday
        // name and a 12-hour time with AM or PM.
        assertEquals("unavailable", call("setWeeklyReminder", "senna-league", "Senna League", "Someday", "7:30 PM", true));
        assertEquals("unavailable", call("setWeeklyReminder", "senna-league", "Senna League", "Monday", "19:30", true));
    }

    @Test
    public void weeklyReminderWaitsForThePermissionDialog() throws Exception {
        // Without the permission the call returns permission and schedules nothing until
        // answerPermission replies; the page then learns the result through
        // reminderPermissionResult with the league id.
        assertEquals("permission", call("setWeeklyReminder", "hunt-league", "Hunt League", "Wednesday", "8:00 PM", true));
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(1, alarmsFor(LeagueReminderReceiver.class));
        assertEquals("window.GRApp && window.GRApp.reminderPermissionResult(\"hunt-league\",true)",
                shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals("permission", call("setWeeklyReminder", "senna-league", "Senna League", "Monday", "7:30 PM", true));
        answerPermission(PackageManager.PERMISSION_DENIED);
        // A denial leaves only the earlier alarm and reports false.
        assertEquals(1, alarmsFor(LeagueReminderReceiver.class));
        assertEquals("window.GRApp && window.GRApp.reminderPermissionResult(\"senna-league\",false)",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void raceChangeAlertsTurnOnAndOffThroughTheBridge() throws Exception {
        assertEquals("permission", call("setRaceChangeAlerts", true));
        // A denied prompt leaves alerts off and tells the page through
        // scheduleAlertsPermissionResult.
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals("window.GRApp && window.GRApp.scheduleAlertsPermissionResult(false)",
                shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals("false", call("getRaceChangeAlerts"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("scheduled", call("setRaceChangeAlerts", true));
        assertEquals("true", call("getRaceChangeAlerts"));
        assertEquals(1, alarmsFor(ScheduleChangeReceiver.class));
        assertEquals("cancelled", call("setRaceChangeAlerts", false));
        assertEquals("false", call("getRaceChangeAlerts"));
        assertEquals(0, alarmsFor(ScheduleChangeReceiver.class));
    }

    @Test
    public void calendarEventOpensTheCalendarAppsInsertScreen() throws Exception {
        // A start one day ahead keeps the event in the future for the valid case.
        long begin = System.currentTimeMillis() + DAY;
        // No calendar activity is registered yet, so nothing can handle the insert.
        assertEquals("unavailable", call("addCalendarEvent", "Bathurst", begin, begin + 3_600_000L, "Grid at 7"));
        ComponentName calendar = new ComponentName("com.example.calendar", "com.example.calendar.Edit");
        // The filter matches an insert intent with a content URI, which the registered activity
        // needs in order to resolve.
        IntentFilter insert = new IntentFilter(Intent.ACTION_INSERT);
        insert.addCategory(Intent.CATEGORY_DEFAULT);
        insert.addDataScheme("content");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(calendar);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(calendar, insert);
        // A start two days in the past (one day ahead minus three) is refused, and so is an end
        // equal to the start.
        assertEquals("unavailable", call("addCalendarEvent", "Bathurst", begin - 3 * DAY, begin, "Grid at 7"));
        assertEquals("unavailable", call("addCalendarEvent", "Bathurst", begin, begin, "Grid at 7"));
        assertEquals("opened", call("addCalendarEvent", "Bathurst", begin, begin + 3_600_000L, "Grid at 7"));
        Intent started = startedActivity();
        assertEquals(Intent.ACTION_INSERT, started.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, started.getData());
        assertEquals("Bathurst", started.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(begin, started.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0L));
        assertEquals(begin + 3_600_000L, started.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0L));
        assertEquals("Grid at 7", started.getStringExtra(CalendarContract.Events.DESCRIPTION));
    }

    @Test
    public void raceWidgetShowsTheRaceSentByThePage() throws Exception {
        int widget = addWidget();
        // 93,780,000 ms is 26 h 3 min, that is 1 day 2 h 3 min as in the expected countdown; the
        // extra 30 seconds do not show in it and keep the text at 03M while the test runs.
        long start = System.currentTimeMillis() + 93_780_000L + 30_000L;
        assertEquals("updated", call("updateRaceWidget", "Bathurst 1000", "Senna League", start));
        assertEquals("Senna League", widgetText(widget, R.id.widget_league));
        assertEquals("Bathurst 1000", widgetText(widget, R.id.widget_name));
        // Only the ending is checked, in the device's time format for the same start.
        assertTrue(widgetText(widget, R.id.widget_local_time).endsWith(
                android.text.format.DateFormat.getTimeFormat(context).format(new Date(start))));
        assertEquals("1D 02H 03M", widgetText(widget, R.id.widget_countdown));
    }

    @Test
    public void widgetIsDrawnTickedOpensTheAppAndStopsTickingWhenRemoved() {
        int widget = addWidget();
        // A new widget with no race shows its default heading.
        assertEquals("RACE COUNTDOWN", widgetText(widget, R.id.widget_countdown));
        assertEquals(1, alarmsFor(RaceCountdownWidgetProvider.class));
        // The widget's tick alarm repeats every 15 minutes, or 900,000 ms.
        assertEquals(15L * 60L * 1000L, alarms.peekNextScheduledAlarm().interval);
        // Tapping the widget root must open MainActivity.
        widgetManager().getViewFor(widget).findViewById(R.id.widget_root).performClick();
        assertEquals(new ComponentName(context, MainActivity.class), startedActivity().getComponent());
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setComponent(new ComponentName(context, RaceCountdownWidgetProvider.class)));
        // The broadcast is delivered on the main looper, so idling runs it before the alarms are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, alarmsFor(RaceCountdownWidgetProvider.class));
    }

    @Test
    public void clearLocalAppDataCancelsRemindersAlertsAndTheWidget() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        int widget = addWidget();
        call("setWeeklyReminder", "senna-league", "Senna League", "Monday", "7:30 PM", true);
        call("setRaceChangeAlerts", true);
        call("updateRaceWidget", "Bathurst 1000", "Senna League", System.currentTimeMillis() + DAY);
        // One call cancels both kinds of alarm, turns the alerts flag off and puts the widget back
        // to its default text.
        assertEquals("cleared", call("clearLocalAppData"));
        assertEquals(0, alarmsFor(LeagueReminderReceiver.class));
        assertEquals(0, alarmsFor(ScheduleChangeReceiver.class));
        assertEquals("false", call("getRaceChangeAlerts"));
        assertEquals("GLOBAL RACING · NEXT GRID", widgetText(widget, R.id.widget_league));
        assertEquals("RACE COUNTDOWN", widgetText(widget, R.id.widget_countdown));
    }

    /** Posts one message as the page would and returns the reply, or null when there is none. */
    private String post(String json, String origin, boolean mainFrame) {
        // A one-slot array lets the anonymous proxy store the reply; it stays null unless the
        // listener answers during the call.
        String[] reply = new String[1];
        ShadowWebViewCompat.listeners.get("ZenmeZoNative").onPostMessage(webView,
                new WebMessageCompat(json), Uri.parse(origin), mainFrame, new JavaScriptReplyProxy() {
                    @Override public void postMessage(String message) { reply[0] = message; }
                    @Override public void postMessage(byte[] message) { }
                });
        return reply[0];
    }

    private String call(String method, Object... args) throws Exception {
        JSONObject request = new JSONObject().put("id", "t1").put("method", method)
                .put("args", new JSONArray(Arrays.asList(args)));
        // The JSONArray keeps each argument's type, so booleans and longs reach the bridge as
        // such.
        return new JSONObject(post(request.toString(), ORIGIN, true)).getString("result");
    }

    private void answerPermission(int grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Fails unless the last prompt was for the notification permission; the answer then goes
        // back through onRequestPermissionsResult with the same request code.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {grant});
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pressBack(String pageAnswer) {
        // Down then up, as a real key press arrives; the activity then asks the page through
        // evaluateJavascript, and its callback is fed the page's answer.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    private Intent startedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private int alarmsFor(Class<?> receiver) {
        int count = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Matches on the component class of each alarm's saved intent, so alarms of other
            // receivers are not counted.
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) count++;
        }
        return count;
    }

    private ShadowAppWidgetManager widgetManager() {
        return shadowOf(AppWidgetManager.getInstance(context));
    }

    private int addWidget() {
        return widgetManager().createWidget(RaceCountdownWidgetProvider.class, R.layout.widget_race_countdown);
    }

    private String widgetText(int widget, int id) {
        View view = widgetManager().getViewFor(widget).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    // A minimal main-frame GET with a gesture, enough for the client's URL checks.
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
