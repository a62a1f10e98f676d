/*
 * Hosts a single WebView page and links it to native code. The page calls Bridge.call, and each
 * call runs on a three-thread pool as a JsBridgeCallTask. Results and progress go back to the page
 * through postScript, which queues scripts on the UI thread until the destroyed flag is set.
 * onCreate derives a device hash from the Android ID, or from a stored random value, and wires the
 * client, session, catalog and URL interceptor before loading the page. Lifecycle and back-button
 * events are forwarded to optional page hooks, and onActivityResult pulls a one-time code out of a
 * returned SMS.
 */
package com.meltenia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import unnamed.ActivityAction;
import unnamed.ApiClient;
import unnamed.AuthSession;
import unnamed.BridgeCore;
import unnamed.BookStore;
import unnamed.BackPressCallback;
import unnamed.ByteArrayUtils;
import unnamed.ByteFormatter;
import unnamed.CatalogLoader;
import unnamed.DeviceKeyManager;
import unnamed.FilterIterator;
import unnamed.Generator;
import unnamed.DeviceIdentity;
import unnamed.CacheHolder;
import unnamed.FinishActivityTask;
import unnamed.Helpers;
import unnamed.IntentRouter;
import unnamed.JsBridgeCallTask;
import unnamed.LongClickBlocker;
import unnamed.UrlInterceptor;
import unnamed.Platform;
import unnamed.StorageHandle;
import unnamed.TextPattern;
import unnamed.SmsCodeHandler;
import unnamed.SmsExtractor;
import unnamed.TextHelpers;
import unnamed.Transform;
import unnamed.ValidatorHolder;

public final class MainActivity extends Activity implements Platform {
    /**
     * Created in onCreate; postScript and the lifecycle methods use it afterwards, so they rely on
     * onCreate having run.
     */
    public WebView web;
    public UrlInterceptor host;
    public BridgeCore core;
    /** The opened documents, shared by the bridge core and the WebView client. */
    public final BookStore store = new BookStore();
    /**
     * Runs every bridge call off the JavaScript bridge thread; onDestroy stops it with
     * shutdownNow, which interrupts running tasks and drops queued ones.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Set once in onDestroy and read from worker threads by postScript and CancelCheck, hence an
     * atomic flag rather than a plain field.
     */
    public final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Holds a pending intent and the code callback; it is cleared on destroy and whenever a result
     * for request 4711 arrives.
     */
    public final IntentRouter pendingRequests =
            new IntentRouter(this, new SmsCodeHandler(this, 1), new SmsCodeHandler(this, 2));
    /**
     * True between onResume and onPause.
     */
    public boolean resumed;

    /**
     * Static so worker-thread tasks can call it with the activity; once destroyed is set the
     * script is dropped, because the WebView is destroyed in onDestroy.
     */
    public static final void postScript(MainActivity activity, final String script) {
        if (activity.destroyed.get()) {
            return;
        }
        activity.web.post(new ActivityAction(activity, script, 0));
    }

    /**
     * Missing keys read as an empty string, so callers can test length without a null check, as
     * onCreate does for deviceRandom.
     */
    public final String getPrefString(String key) {
        String value = getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(key, "");
        return value == null ? "" : value;
    }

    /**
     * apply() writes in the background, so the call returns before the value reaches disk.
     */
    public final void savePreference(String key, String value) {
        getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /** Premium content keeps the window out of screenshots; the flag follows on the UI thread. */
    public final void setPremiumMode(final boolean on) {
        runOnUiThread(() -> {
            if (on) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
    }

    /**
     * Finishing goes through runOnUiThread, so exitApp can be called from worker threads.
     */
    public final void exitApp() {
        runOnUiThread(new FinishActivityTask(this));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 4711) {
            return;
        }
        IntentRouter router = this.pendingRequests;
        router.clear();
        if (resultCode == RESULT_OK) {
            Object code = null;
            String smsMessage;
            if (data != null) {
                smsMessage = data.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
            } else {
                smsMessage = null;
            }
            if (smsMessage != null && !TextHelpers.isBlank(smsMessage)) {
                String message = TextHelpers.truncate(1000, smsMessage);
                StringBuilder builder = new StringBuilder(message.length());
                int length = message.length();
                for (int i = 0; i < length; i++) {
                    int ch = message.charAt(i);
                    // Extended Arabic-Indic and Arabic-Indic digits become ASCII digits
                    if (1776 <= ch && ch < 1786) {
                        ch -= 1728;
                    } else if (1632 <= ch && ch < 1642) {
                        ch -= 1584;
                    }
                    builder.append((char) ch);
                }
                String normalized = builder.toString();
                TextPattern regex = ValidatorHolder.CODE_PATTERN;
                // The pattern's matches over the normalized text are wrapped in generators and
                // mapped through Helpers.MATCH_VALUE; values then yields the candidate codes as
                // strings.
                SmsExtractor firstMatch = new SmsExtractor(regex, normalized, 0);
                Generator generator = new Generator(firstMatch);
                Generator matchSequence = new Generator(generator);
                FilterIterator values = new FilterIterator(new Generator(matchSequence), Helpers.MATCH_VALUE);
                // Zero candidates give the empty list, one gives a singleton, and more give an
                // ArrayList; each value already read is added before hasNext is checked, so none
                // is lost.
                List candidates;
                if (!values.hasNext()) {
                    candidates = Collections.EMPTY_LIST;
                } else {
                    Object value = values.next();
                    if (values.hasNext()) {
                        ArrayList all = new ArrayList<>();
                        while (true) {
                            all.add(value);
                            if (!values.hasNext()) {
                                break;
                            }
                            value = values.next();
                        }
                        candidates = all;
                    } else {
                        candidates = Collections.singletonList(value);
                    }
                }
                // single is set only when there is exactly one candidate; with none, the
                // six-character filter below finds nothing and code stays null.
                String single = (String) (candidates.size() == 1 ? candidates.get(0) : null);
                if (single == null) {
                    // several matches: use the only one that is six characters long
                    ArrayList sixChars = new ArrayList<>();
                    Iterator iterator = candidates.iterator();
                    while (iterator.hasNext()) {
                        Object candidate = iterator.next();
                        if (((String) candidate).length() == 6) {
                            sixChars.add(candidate);
                        }
                    }
                    // Example: candidates "2024" and "483921" leave one six-character entry, so
                    // code is "483921"; two six-character candidates leave code null.
                    if (sixChars.size() == 1) {
                        code = sixChars.get(0);
                    }
                } else {
                    code = single;
                }
            }
            // The callback runs only when a code was chosen; a result other than RESULT_OK, or a
            // missing or blank message, delivers nothing.
            if (code != null) {
                ((Transform) router.codeCallback).apply(code);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any content is shown, so the window stays out of screenshots until
        // setPremiumMode(false) clears the flag.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        String androidId = Settings.Secure.getString(getContentResolver(), "android_id");
        String deviceId;
        if (androidId != null) {
            deviceId = TextHelpers.trim(androidId).toString();
        } else {
            deviceId = null;
        }
        if (deviceId == null) {
            deviceId = "";
        }
        // too short or the well-known shared value: not usable as a device identifier
        if (deviceId.length() < 8 || deviceId.equals("9774d56d682e549c")) {
            deviceId = null;
        }
        // Without a usable Android ID, 32 random bytes are hex-encoded to 64 characters and saved
        // under deviceRandom, so later launches hash the same value; a stored value of any other
        // length is replaced.
        String deviceHash;
        if (deviceId != null) {
            deviceHash = DeviceIdentity.hashIdentifier(deviceId);
        } else {
            String deviceRandom = getPrefString("deviceRandom");
            if (deviceRandom.length() != 64) {
                byte[] randomBytes = new byte[32];
                new SecureRandom().nextBytes(randomBytes);
                deviceRandom = ByteArrayUtils.encodeBytes(randomBytes, ByteFormatter.HEX);
                getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("deviceRandom", deviceRandom).apply();
            }
            deviceHash = DeviceIdentity.hashIdentifier(deviceRandom);
        }
        ApiClient client = new ApiClient(deviceHash);
        StorageHandle storage = CacheHolder.getCache(this);
        String model = Build.MODEL;
        // Removes every character that is not a letter, digit, space, dot or hyphen; for example
        // "Pixel_7 (Pro)" becomes "Pixel7 Pro".
        Pattern pattern = Pattern.compile("[^\\p{L}\\p{N} .-]");
        String cleanModel = pattern.matcher(model).replaceAll("");
        String deviceName = "Android — " + TextHelpers.truncate(40, TextHelpers.trim(cleanModel).toString());
        AuthSession auth = new AuthSession(client, storage, deviceName);
        // The same client and session are shared by the catalog and BridgeCore, and store is
        // shared with the UrlInterceptor built next.
        CatalogLoader catalog = new CatalogLoader(client, auth, store, new HashMap(), new DeviceKeyManager(client, this));
        core = new BridgeCore(client, auth, catalog, this);
        host = new UrlInterceptor(this, store, new SmsCodeHandler(this, 0));

        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#0c1825"));
        setContentView(web);

        WebSettings settings = web.getSettings();
        // JavaScript stays on while DOM storage, file and content access, geolocation, pop-up
        // windows, caching, mixed content and zoom are all turned off, and text is held at 100%.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setGeolocationEnabled(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setTextZoom(100);
        WebView.setWebContentsDebuggingEnabled(false);
        web.setLongClickable(false);
        // Returning true consumes every long press, so the WebView shows no selection or context
        // menu.
        web.setOnLongClickListener(new LongClickBlocker());
        web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        web.setWebViewClient(host);
        // The page reaches this object as window.ictoNative; only methods marked
        // @JavascriptInterface are exposed.
        web.addJavascriptInterface(new Bridge(), "ictoNative");
        // Loads the root page of the interceptor's host over HTTPS.
        web.loadUrl("https://" + host.host + "/");
    }

    public final class Bridge {
        @JavascriptInterface
        public void call(int callId, final String method, final String args) {
            executor.execute(new JsBridgeCallTask(MainActivity.this, method, args, callId));
        }
    }

    @Override
    public final void onDestroy() {
        // Set first so that postScript stops queuing scripts before the WebView below is
        // destroyed.
        destroyed.set(true);
        pendingRequests.clear();
        store.clear();
        executor.shutdownNow();
        // The interface is removed before destroy so the page can no longer reach the bridge.
        web.removeJavascriptInterface("ictoNative");
        web.destroy();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // A stored intent is taken and the field cleared before it is handled, so it runs only
        // once.
        IntentRouter router = this.pendingRequests;
        Intent pending = (Intent) router.pendingIntent;
        if (pending != null) {
            router.pendingIntent = null;
            router.handleIntent(pending);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The && guard calls the page hook only if the page defined it; the result is ignored.
        web.evaluateJavascript("window.__ictoShown&&window.__ictoShown()", null);
    }

    @Override
    public final void onStop() {
        super.onStop();
        web.evaluateJavascript("window.__ictoHidden&&window.__ictoHidden()", null);
    }

    @Override
    public final void onBackPressed() {
        // The expression yields true only when the page's hook returns true, meaning the page
        // handled the press; BackPressCallback otherwise goes back in history or finishes.
        web.evaluateJavascript("(window.__ictoBack&&window.__ictoBack())===true", new BackPressCallback(this));
    }
}
