/*
 * Hosts the app's bundled web interface in a full-screen WebView and lets that page call a small
 * set of native features. Pages are served from the APK's assets under a fixed https origin, and
 * navigation away from it is blocked, with allowed social links handed to other apps. The page
 * posts JSON requests through a web message listener, dispatchNativeCommand runs them, and the
 * reply echoes the request id with a result string. Requests that need notification permission the
 * app lacks are parked in fields until onRequestPermissionsResult finishes them and reports back
 * by evaluating script on the page. Back presses go to the page first, then to WebView history,
 * and otherwise finish the activity.
 */
package com.zenmezo.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Dark fill shared by the root layout and the WebView, so this colour shows in the padded
     * inset areas and before the page paints.
     */
    private static final int BACKGROUND = Color.rgb(9, 7, 20);
    /**
     * Virtual host answered by the asset loader; it is also the only origin the native bridge
     * accepts and the host of the start URL.
     */
    private static final String APP_ASSET_HOST = "appassets.androidplatform.net";
    /**
     * Request code matched in onRequestPermissionsResult to recognise the notification prompt
     * raised by requestNotificationPermission.
     */
    private static final int REQUEST_POST_NOTIFICATIONS = 4108;
    /**
     * Name under which the message listener is exposed to page script; the same name removes it in
     * onDestroy.
     */
    private static final String NATIVE_BRIDGE_NAME = "ZenmeZoNative";

    /**
     * Consulted by both request interceptors to serve asset-host URLs from the APK.
     */
    private WebViewAssetLoader assetLoader;
    /**
     * Null after onDestroy; evaluateApp and handleBack check it so late callbacks do no work.
     */
    private WebView webView;
    /**
     * Set when race alerts were requested without notification permission;
     * onRequestPermissionsResult clears it and enables alerts only if permission was granted.
     */
    private boolean pendingRaceAlertsPermission;
    /**
     * Holds at most one reminder awaiting the permission answer; a second request made before the
     * answer replaces the first.
     */
    private PendingReminder pendingReminder;
    /**
     * Kept so the same instance can be unregistered in onDestroy; stays null below API 33.
     */
    private OnBackInvokedCallback backInvokedCallback;

    /**
     * Validated arguments of a setWeeklyReminder call, stored until the notification permission
     * answer arrives.
     */
    private static final class PendingReminder {
        final String id, name, day, time;
        PendingReminder(String id, String name, String day, String time) {
            this.id = id;
            this.name = name;
            this.day = day;
            this.time = time;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Draw edge-to-edge behind transparent status and navigation bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Transparent bars let the root's dark background show through; the inset listener below
        // pads content clear of them.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        // Only /assets/ paths are routed; any other path on the asset host gets no response from
        // the loader and falls through to default loading.
        assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();

        webView = new WebView(this);
        webView.setBackgroundColor(BACKGROUND);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage serve the web app; file and content access stay off because
        // all pages arrive over the asset loader's https origin.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowContentAccess(false);
        settings.setBlockNetworkLoads(false);
        // An https page here cannot pull in http subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Registered before loadUrl below, because the injected object only appears in pages
        // loaded after registration.
        registerNativeBridge(webView);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A null from the loader means the URL is not an app asset, so WebView handles the
                // request normally.
                WebResourceResponse response = assetLoader.shouldInterceptRequest(request.getUrl());
                return response != null ? response : super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse response = assetLoader.shouldInterceptRequest(Uri.parse(url));
                return response != null ? response : super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Returning false lets WebView navigate itself; this happens only for URLs
                // accepted by isAppAsset.
                if (isAppAsset(uri)) {
                    return false;
                }
                // Every other URL returns true, so the WebView never leaves the app: allowed
                // social hosts open in another app and anything else is dropped silently.
                if (isSocialLink(uri)) {
                    openExternalLink(uri);
                }
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (isAppAsset(uri)) {
                    return false;
                }
                if (isSocialLink(uri)) {
                    openExternalLink(uri);
                }
                return true;
            }
        });

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BACKGROUND);
        // Creates the decor view now: on API 30+ the insets controller is read from it.
        getWindow().getDecorView();
        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(getWindow(), root);
        insetsController.setAppearanceLightStatusBars(false);
        insetsController.setAppearanceLightNavigationBars(false);
        // Pads the root by the status bar, navigation bar and cutout sizes, then returns insets
        // with those types zeroed so the WebView child does not apply them again. Example: a 24px
        // status bar and a 48px navigation bar give top padding 24 and bottom padding 48.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            int safeInsetTypes =
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
            Insets safeInsets = insets.getInsets(safeInsetTypes);
            view.setPadding(safeInsets.left, safeInsets.top, safeInsets.right, safeInsets.bottom);
            return new WindowInsetsCompat.Builder(insets)
                    .setInsets(safeInsetTypes, Insets.NONE)
                    .build();
        });
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);
        // Triggers an insets pass now that the root is the content view, so the padding is applied
        // without waiting for a later layout.
        ViewCompat.requestApplyInsets(root);

        // API 33+ routes back gestures through OnBackInvokedDispatcher; onBackPressed also calls
        // handleBack, so both paths behave the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backInvokedCallback = this::handleBack;
            ApiHelper.getBackInvokedDispatcher(this).registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, backInvokedCallback);
        }

        // Start page on the asset host; the loader serves it from assets/index.html.
        webView.loadUrl("https://" + APP_ASSET_HOST + "/assets/index.html");
    }

    /**
     * Exposes NATIVE_BRIDGE_NAME to pages of the asset origin. Without WebViewFeature support the
     * page gets no bridge and no native command can run.
     */
    private void registerNativeBridge(WebView view) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return;
        }
        WebViewCompat.addWebMessageListener(
                view,
                NATIVE_BRIDGE_NAME,
                Collections.singleton("https://" + APP_ASSET_HOST),
                (listenerView, message, sourceOrigin, isMainFrame, replyProxy) -> {
                    // Accepts only string messages from the top frame of the asset origin in this
                    // activity's own WebView; anything else is dropped without a reply.
                    if (!isMainFrame || !isAppAssetOrigin(sourceOrigin) || listenerView != webView
                            || message.getType() != WebMessageCompat.TYPE_STRING) {
                        return;
                    }
                    String raw = message.getData();
                    // Null data or messages over 2048 characters are ignored without a reply,
                    // which bounds the JSON parsing work.
                    if (raw == null || raw.length() > 2048) {
                        return;
                    }
                    // If parsing fails before the id is read, the reply goes out with an empty id
                    // and "unavailable".
                    String id = "";
                    String result = "unavailable";
                    try {
                        JSONObject request = new JSONObject(raw);
                        id = request.optString("id", "");
                        // An id that is not 1 to 80 letters, digits, underscores or hyphens gets
                        // no reply at all.
                        if (!id.matches("[A-Za-z0-9_-]{1,80}")) {
                            return;
                        }
                        JSONArray args = request.optJSONArray("args");
                        // A missing method becomes an empty string, which dispatchNativeCommand
                        // answers with "unavailable"; a missing args array becomes null, which the
                        // argument helpers treat as empty.
                        result = dispatchNativeCommand(request.optString("method", ""), args);
                    } catch (Exception ignored) {
                        result = "unavailable";
                    }
                    try {
                        // Reply shape is a JSON object with id and result, e.g.
                        // {"id":"r7","result":"scheduled"}; errors while posting are swallowed.
                        replyProxy.postMessage(new JSONObject().put("id", id).put("result", result).toString());
                    } catch (Exception ignored) {
                    }
                });
    }

    /**
     * Maps a method name to one native action and returns a short status string; unknown methods
     * and invalid arguments give "unavailable". Commands needing notification permission may
     * return "permission" and finish later in onRequestPermissionsResult.
     */
    private String dispatchNativeCommand(String method, JSONArray args) {
        if ("getAppVersion".equals(method)) {
            try {
                PackageInfo info =
                        getPackageManager().getPackageInfo(getPackageName(), 0);
                // getLongVersionCode exists from API 28 (P); earlier releases read the int field.
                long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? info.getLongVersionCode() : info.versionCode;
                // Result is "code|name", e.g. code 42 and name 1.3 give "42|1.3"; a null version
                // name leaves the part after the bar empty.
                return code + "|" + (info.versionName == null ? "" : info.versionName);
            } catch (PackageManager.NameNotFoundException ignored) {
                return "unavailable";
            }
        }
        if ("openExternal".equals(method)) {
            Uri uri = Uri.parse(argument(args, 0));
            // Only the listed social hosts and the exact update-host /downloads/ path may be
            // opened; a missing argument parses to an empty Uri with no scheme and is refused.
            if (!isSocialLink(uri) && !isAppUpdateLink(uri)) return "unavailable";
            openExternalLink(uri); return "opened";
        }
        if ("getRaceChangeAlerts".equals(method)) {
            return ScheduleChangeReceiver.isEnabled(this) ? "true" : "false";
        }
        if ("setRaceChangeAlerts".equals(method)) {
            boolean requested = argumentBoolean(args, 0);
            // Turning alerts off needs no permission; the reply reflects ScheduleChangeReceiver's
            // success flag.
            if (!requested) return ScheduleChangeReceiver.setEnabled(this, false)
                    ? "cancelled" : "unavailable";
            // The page gets "permission" now and the final outcome later through
            // scheduleAlertsPermissionResult.
            if (!notificationsAllowed()) {
                pendingRaceAlertsPermission = true;
                requestNotificationPermission();
                return "permission";
            }
            return ScheduleChangeReceiver.setEnabled(this, true) ? "scheduled" : "unavailable";
        }
        if ("setWeeklyReminder".equals(method)) {
            String id = argument(args, 0), name = cleanText(argument(args, 1), 48);
            String day = cleanText(argument(args, 2), 12), time = cleanText(argument(args, 3), 10);
            boolean enabled = argumentBoolean(args, 4);
            // Accepted forms: id of lowercase letters, digits and hyphens, a weekday name in any
            // case, and a 12-hour h:mm time with AM or PM. For example "7:05 pm" passes while
            // "07:05 PM" and "19:05" fail. The name is checked after cleaning, so one made only of
            // spaces or control characters is rejected.
            if (!id.matches("[a-z0-9-]{1,64}") || name.isEmpty()
                    || !day.matches("(?i)(monday|tuesday|wednesday|thursday|friday|saturday|sunday)")
                    || !time.matches("(?i)(1[0-2]|[1-9]):[0-5][0-9] [AP]M")) return "unavailable";
            // Cancelling happens before the permission check, so switching a reminder off works
            // even when notifications are denied.
            if (!enabled) {
                LeagueReminderReceiver.cancelWeekly(this, id);
                return "cancelled";
            }
            if (!notificationsAllowed()) {
                pendingReminder = new PendingReminder(id, name, day, time);
                requestNotificationPermission();
                return "permission";
            }
            return LeagueReminderReceiver.scheduleWeekly(this, id, name, day, time)
                    ? "scheduled" : "unavailable";
        }
        if ("addCalendarEvent".equals(method)) {
            String title = cleanText(argument(args, 0), 120);
            long begin = argumentLong(args, 1);
            long end = argumentLong(args, 2);
            String description = cleanText(argument(args, 3), 600);
            long now = System.currentTimeMillis();
            // Begin may be at most one day in the past and at most 1830 days ahead
            // (158,112,000,000 ms), and end must be after begin. Missing numbers read as 0, so an
            // event without a begin time fails the first check.
            if (begin < now - 24L * 60L * 60L * 1000L || end <= begin
                    || begin > now + 1830L * 24L * 60L * 60L * 1000L) return "unavailable";
            Intent calendar = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.Events.TITLE,
                            title.isEmpty() ? "Global Racing" : title)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin)
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end)
                    .putExtra(CalendarContract.Events.DESCRIPTION, description);
            // Refuses when no installed app handles the calendar insert intent; a failing
            // startActivity also yields "unavailable".
            if (calendar.resolveActivity(getPackageManager()) == null) return "unavailable";
            try {
                startActivity(calendar);
                return "opened";
            } catch (Exception ignored) {
                return "unavailable";
            }
        }
        if ("updateRaceWidget".equals(method)) {
            String race = cleanText(argument(args, 0), 80);
            String league = cleanText(argument(args, 1), 40);
            long start = argumentLong(args, 2);
            long maxStart = System.currentTimeMillis() + 1830L * 24L * 60L * 60L * 1000L;
            // Negative or too distant start times are stored as 0, which the widget shows as
            // placeholder date and countdown text.
            if (start < 0L || start > maxStart) start = 0L;
            RaceCountdownWidgetProvider.updateRace(this, race, league, start);
            return "updated";
        }
        if ("clearLocalAppData".equals(method)) {
            // Cancels reminders and alerts and wipes the alert preferences and the widget's stored
            // race; only the alert-disable result decides between "cleared" and "unavailable".
            LeagueReminderReceiver.cancelAll(this);
            boolean scheduleAlerts = ScheduleChangeReceiver.setEnabled(this, false);
            getSharedPreferences("gr_schedule_alerts", MODE_PRIVATE).edit().clear().apply();
            RaceCountdownWidgetProvider.clear(this);
            return scheduleAlerts ? "cleared" : "unavailable";
        }
        return "unavailable";
    }

    /**
     * Returns the element as text, or "" when args is null, the index is out of range or the value
     * is null or JSON null; numbers and booleans come back in string form, e.g. 5 gives "5".
     */
    private static String argument(JSONArray args, int index) {
        if (args == null || index < 0 || index >= args.length()) return "";
        Object value = args.opt(index);
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
    }

    /**
     * False unless the element exists and org.json reads it as true, so missing or unreadable
     * values mean off.
     */
    private static boolean argumentBoolean(JSONArray args, int index) {
        return args != null && index >= 0 && index < args.length() && args.optBoolean(index, false);
    }

    /**
     * Returns 0 for a null array, an out-of-range index or an unreadable value; the callers' range
     * checks then reject it or store it as no race.
     */
    private static long argumentLong(JSONArray args, int index) {
        return args == null || index < 0 || index >= args.length() ? 0L : args.optLong(index, 0L);
    }

    /**
     * Removes control characters, trims, then keeps at most maximumChars code points, so surrogate
     * pairs such as emoji are never split. Example: 50 letters with a limit of 48 keep the first
     * 48. Trimming runs before the cut, so a truncated result can end in a space.
     */
    private static String cleanText(String value, int maximumChars) {
        String clean = value == null ? "" : value.replaceAll("[\\p{Cntrl}]", "").trim();
        int length = clean.codePointCount(0, clean.length());
        return length <= maximumChars ? clean
                : clean.substring(0, clean.offsetByCodePoints(0, maximumChars));
    }

    /**
     * True for https on the asset host with no explicit port or port 443; used both for bridge
     * message origins and for navigation checks.
     */
    private boolean isAppAssetOrigin(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme())
                && APP_ASSET_HOST.equalsIgnoreCase(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /**
     * URLs that stay inside the WebView: /assets/ paths on the asset origin, plus /game-preview/
     * paths on one fixed https host.
     */
    private boolean isAppAsset(Uri uri) {
        String host = uri.getHost();
        String path = uri.getPath();
        boolean primaryAsset = isAppAssetOrigin(uri)
                && path != null && path.startsWith("/assets/");
        boolean legacyPreview = "https".equalsIgnoreCase(uri.getScheme())
                && "staging.example".equalsIgnoreCase(host)
                && path != null && path.startsWith("/game-preview/");
        return primaryAsset || legacyPreview;
    }

    /**
     * Host must match one entry exactly after lowercasing, so other subdomains and non-https links
     * are rejected.
     */
    private boolean isSocialLink(Uri uri) {
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("discord.gg")
                || host.equals("home.example")
                || host.equals("instagram.com")
                || host.equals("www.instagram.com")
                || host.equals("facebook.com")
                || host.equals("www.facebook.com");
    }

    /**
     * The path must equal /downloads/ exactly, so subpaths such as /downloads/app are refused.
     */
    private boolean isAppUpdateLink(Uri uri) {
        return "https".equalsIgnoreCase(uri.getScheme())
                && "updates.example".equalsIgnoreCase(uri.getHost())
                && "/downloads/".equals(uri.getPath());
    }

    private void openExternalLink(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ignored) {
            // A missing browser intent must not affect the embedded app.
        }
    }

    /**
     * Below API 33 notifications need no runtime permission, so this returns true there.
     */
    private boolean notificationsAllowed() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Posted to the UI thread so the prompt is raised from the main thread whichever thread the
     * bridge callback ran on.
     */
    private void requestNotificationPermission() {
        runOnUiThread(() -> requestPermissions(new String[] {
                Manifest.permission.POST_NOTIFICATIONS
        }, REQUEST_POST_NOTIFICATIONS));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_POST_NOTIFICATIONS) return;
        // An empty result array, which Android delivers when the prompt is interrupted, counts as
        // denied.
        boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // Race alerts are resolved first; when a race-alert request and a reminder are both
        // pending, this call handles only the race alerts and the reminder stays pending.
        if (pendingRaceAlertsPermission) {
            pendingRaceAlertsPermission = false;
            boolean enabled = granted && ScheduleChangeReceiver.setEnabled(this, true);
            evaluateApp("window.GRApp && window.GRApp.scheduleAlertsPermissionResult("
                    + enabled + ")");
            return;
        }
        PendingReminder reminder = pendingReminder;
        if (reminder == null) return;
        pendingReminder = null;
        boolean scheduled = granted && LeagueReminderReceiver.scheduleWeekly(
                this, reminder.id, reminder.name, reminder.day, reminder.time);
        // The reminder id passed the [a-z0-9-] check before being stored, so it holds no quote or
        // backslash inside this script's string literal.
        evaluateApp("window.GRApp && window.GRApp.reminderPermissionResult(\"" + reminder.id
                + "\"," + scheduled + ")");
    }

    /**
     * Runs the script on the WebView's message queue and does nothing once onDestroy has cleared
     * webView; callers prefix window.GRApp && so the script does nothing if the page lacks that
     * object.
     */
    private void evaluateApp(String script) {
        if (webView != null) webView.post(() -> webView.evaluateJavascript(script, null));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Offers the back press to the page first: the script returns GRApp.back()'s value as JSON
     * text, and only "true" means the page handled it. Otherwise WebView history is popped, or the
     * activity finishes when there is none; e.g. "false" or "null" with history goes back one
     * entry.
     */
    private void handleBack() {
        if (webView == null) {
            finish();
            return;
        }
        webView.evaluateJavascript("window.GRApp ? window.GRApp.back() : false", result -> {
            if ("true".equals(result)) {
                return;
            }
            // Checked again because the callback runs asynchronously and onDestroy may have
            // cleared webView meanwhile.
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregisters the same callback instance registered in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backInvokedCallback != null) {
            ApiHelper.getBackInvokedDispatcher(this).unregisterOnBackInvokedCallback(backInvokedCallback);
            backInvokedCallback = null;
        }
        if (webView != null) {
            // Removed only when the feature exists, matching the guarded registration.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                WebViewCompat.removeWebMessageListener(webView, NATIVE_BRIDGE_NAME);
            }
            // Nulling makes evaluateApp and handleBack treat the WebView as gone after
            // destruction.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
