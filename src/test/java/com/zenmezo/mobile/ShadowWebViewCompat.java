package com.zenmezo.mobile;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the WebView's message channel: it keeps the listener that the page's
 * injected object would reach, with its origin rules, until it is removed.
 */
@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    static final Map<String, WebViewCompat.WebMessageListener> listeners = new HashMap<>();
    static final Map<String, Set<String>> originRules = new HashMap<>();

    @Implementation
    public static void addWebMessageListener(WebView webView, String jsObjectName,
            Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
        listeners.put(jsObjectName, listener);
        originRules.put(jsObjectName, allowedOriginRules);
    }

    @Implementation
    public static void removeWebMessageListener(WebView webView, String jsObjectName) {
        listeners.remove(jsObjectName);
        originRules.remove(jsObjectName);
    }
}
