/*
 * Boots MainActivity under Robolectric and plays the page's side. launch starts the ApiServer once
 * per class loader, points the JVM-wide https handler at its port and installs DeviceKeyStore. It
 * also clears the recorded scripts before building the activity, so each harness sees only its own
 * scripts. call invokes the ictoNative bridge and idles the main looper until the matching
 * __ictoDone reply appears in RecordingWebView.SCRIPTS, while get hands a fixed GET request to the
 * activity's WebViewClient. deliverSms and answerConsent replay the SMS retriever broadcast and
 * the consent result, and browserFlow recognises the intent that opens browser sign-in.
 */
package com.meltenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import com.google.android.gms.common.api.Status;

import standin.ApiServer;
import unnamed.CacheHolder;
import standin.DeviceKeyStore;

/**
 * Starts MainActivity as a device does and plays the page's part: bridge calls and requests. The
 * app's API host is routed to the stand-in server on this machine, as the device's network would
 * route it, and the device keystore stand-in is in place.
 */
public final class AppHarness {
    /** The stand-in API server of this class loader, started once. */
    public static ApiServer server;
    /**
     * Kept so restart can take the activity down through its lifecycle and tests can destroy it
     * themselves.
     */
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /**
     * Ids start at 1 per harness and rise by one per call, so each reply script can be matched by
     * its id prefix. A restarted harness starts again at 1, which is safe because launch clears
     * the scripts first.
     */
    private int nextId = 1;

    private AppHarness(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts the app in a new process (each test is one). */
    public static AppHarness start() throws Exception {
        // Clearing CacheHolder.INSTANCE.cache makes each test begin like a new process. restart
        // calls launch directly, so that cache survives a restart.
        CacheHolder.INSTANCE.cache = null;
        return launch();
    }

    static AppHarness launch() throws Exception {
        // server is static, so the ApiServer is started once and shared by every harness in this
        // class loader.
        if (server == null) {
            server = ApiServer.start();
        }
        // Routing again on every launch points the handler back at the server even after a caller
        // routed it to another port.
        route(server.port());
        DeviceKeyStore.install();
        // Cleared under the list's lock before the activity is built, so scripts from an earlier
        // app can never match a new call's id prefix.
        synchronized (RecordingWebView.SCRIPTS) {
            RecordingWebView.SCRIPTS.clear();
        }
        // setup() takes the activity through its start-up lifecycle, so the WebView and bridge
        // exist before the constructor reads them.
        return new AppHarness(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /**
     * Sends https requests for the API's host to the stand-in on 127.0.0.1; no other host is
     * reachable here. The handler is JVM-wide, so the port travels in a system property.
     */
    static synchronized void route(int port) {
        // The port is rewritten on every call, so a later route changes where the already
        // installed handler connects; route(closed) and then route(server.port()) switches away
        // and back.
        System.setProperty("standin.port", Integer.toString(port));
        // URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a
        // second call, so the marker property stops later calls before that point.
        if (System.getProperty("standin.routed") != null) {
            return;
        }
        System.setProperty("standin.routed", "true");
        String apiHost = URI.create(ApiServer.ORIGIN).getHost();
        // Returning null for every protocol other than https leaves the JVM's default handler for
        // those.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // Any other host fails as UnknownHostException, as an unresolvable name would.
                if (!apiHost.equals(url.getHost())) {
                    throw new UnknownHostException(url.getHost());
                }
                return new URL("http", "127.0.0.1", Integer.getInteger("standin.port"), url.getFile()).openConnection();
            }
        });
    }

    /** Restarts the app as after the user closed it: the activity is destroyed and made anew. */
    public AppHarness restart() throws Exception {
        // The old activity is paused, stopped and destroyed before a new one is built. Unlike
        // start, the CacheHolder cache is kept.
        controller.pause().stop().destroy();
        return launch();
    }

    /** The flow id of the sign-in page the app opened in the browser, or null. */
    public static String browserFlow(Intent intent) {
        // An intent counts only when it is ACTION_VIEW, its scheme and host together equal
        // ApiServer.ORIGIN and its path is /desktop/connect. The result is then the flow query
        // parameter, which is null if the URL has none.
        Uri uri = intent == null ? null : intent.getData();
        return uri != null && Intent.ACTION_VIEW.equals(intent.getAction()) && ApiServer.ORIGIN.equals(uri.getScheme() + "://" + uri.getHost())
                && "/desktop/connect".equals(uri.getPath()) ? uri.getQueryParameter("flow") : null;
    }

    /**
     * Play services' part when an SMS for the app arrives: the SMS_RETRIEVED broadcast with a
     * consent intent, then, once the app shows the consent screen, the person allows it and the
     * screen answers with the message.
     */
    public void deliverSms(String message) {
        // The consent intent is a bare action intent; the app is expected to start it for a
        // result, which answerConsent then recognises.
        Intent consent = new Intent("com.google.android.gms.auth.api.phone.ACTION_USER_CONSENT");
        Intent broadcast = new Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_STATUS", new Status(0))
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT", consent);
        // The broadcast is sent with the Play services send permission, so a receiver that
        // requires that permission still gets it.
        activity.sendBroadcast(broadcast, "com.google.android.gms.auth.api.phone.permission.SEND");
        // Idling lets the app's receiver run and start the consent screen before it is answered.
        shadowOf(Looper.getMainLooper()).idle();
        answerConsent(message);
    }

    /** Answers a consent screen the app has started, if any, with the message. */
    public boolean answerConsent(String message) {
        // getNextStartedActivityForResult removes the entry it returns, so each started consent
        // screen is answered at most once.
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        // Only request code 4711 is treated as the consent screen. When nothing was started, or
        // another code was, nothing is answered and false is returned.
        if (shown == null || shown.requestCode != 4711) {
            return false;
        }
        // RESULT_OK with the message under EXTRA_SMS_MESSAGE is what the person's consent yields;
        // the idle after it lets the app handle the result.
        shadowOf(activity).receiveResult(shown.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", message));
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    public String loadedUrl() {
        return shadowOf(activity.web).getLastLoadedUrl();
    }

    /** Calls ictoNative as the page does and waits for the reply that __ictoDone gets. */
    public JSONObject call(String method, String args) throws Exception {
        // The reply is the JSON between the prefix and the last character. For id 3, the script
        // "window.__ictoDone(3,{\"ok\":true})" gives {"ok":true}.
        int id = nextId++;
        String prefix = "window.__ictoDone(" + id + ",";
        ((MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("ictoNative")).call(id, method, args);
        // Waits up to 30 seconds. Each round idles the main looper so posted work, including the
        // reply script, can run, then sleeps 5 ms so background threads can progress.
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
        // With no matching script by the deadline the test fails with an AssertionError naming the
        // method.
        throw new AssertionError("no reply to " + method);
    }

    /** Asks the WebViewClient for a URL as the WebView does. */
    public WebResourceResponse get(String url) {
        // The request is always a main-frame GET without headers, gesture or redirect; only the
        // URL varies.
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

    /**
     * Reads the whole body as UTF-8 and closes the stream, so one response can be read only once.
     */
    public static String text(WebResourceResponse response) throws IOException {
        try (InputStream data = response.getData()) {
            return new String(data.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
