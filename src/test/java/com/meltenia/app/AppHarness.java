package com.meltenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as a device does and plays the page's part: bridge calls and requests. */
public final class AppHarness {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private int nextId = 1;

    private AppHarness(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    public static AppHarness start() {
        synchronized (RecordingWebView.SCRIPTS) {
            RecordingWebView.SCRIPTS.clear();
        }
        return new AppHarness(Robolectric.buildActivity(MainActivity.class).setup());
    }

    public String loadedUrl() {
        return shadowOf(activity.web).getLastLoadedUrl();
    }

    /** Calls ictoNative as the page does and waits for the reply that __ictoDone gets. */
    public JSONObject call(String method, String args) throws Exception {
        int id = nextId++;
        String prefix = "window.__ictoDone(" + id + ",";
        ((MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("ictoNative")).call(id, method, args);
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (RecordingWebView.SCRIPTS) {
                for (String script : RecordingWebView.SCRIPTS) {
                    if (script.startsWith(prefix)) {
                        return new JSONObject(script.substring(prefix.length(), script.length() - 1));
                    }
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no reply to " + method);
    }

    /** Asks the WebViewClient for a URL as the WebView does. */
    public WebResourceResponse get(String url) {
        Uri uri = Uri.parse(url);
        return activity.host.shouldInterceptRequest(activity.web, new WebResourceRequest() {
            public Uri getUrl() {
                return uri;
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        });
    }

    public static String text(WebResourceResponse response) throws IOException {
        try (InputStream data = response.getData()) {
            return new String(data.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
