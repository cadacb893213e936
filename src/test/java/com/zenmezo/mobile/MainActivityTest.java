package com.zenmezo.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWebViewFeature.class, ShadowWebViewCompat.class})
public class MainActivityTest {
    private static final String PAGE = "https://appassets.androidplatform.net/assets/index.html";

    private Context context;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        webView = (WebView) root.getChildAt(0);
    }

    @Test
    public void startLoadsTheBundledPageFromAssets() throws Exception {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        WebResourceResponse response =
                shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request(PAGE));
        try (InputStream served = response.getData();
             InputStream asset = context.getAssets().open("index.html")) {
            assertEquals(new String(asset.readAllBytes(), "UTF-8"), new String(served.readAllBytes(), "UTF-8"));
        }
    }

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
