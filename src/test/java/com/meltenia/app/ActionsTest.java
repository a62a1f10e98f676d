/*
 * Robolectric tests drive the bridge through AppHarness.call with JSON arguments and check the
 * effects on the activity: started intents, the clipboard, finishing, and the scripts the WebView
 * evaluates. RecordingWebView replaces the WebView shadow and keeps every evaluated script in
 * SCRIPTS. Work posted to the main looper runs only when a test idles it, so checks on intents and
 * the clipboard idle first.
 */
package com.meltenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** The outside actions and the page's lifecycle hooks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ActionsTest {
    /**
     * A fresh harness is started for each test, so started intents and activity state from one
     * test are not seen by the next.
     */
    AppHarness app;

    @Before
    public void start() throws Exception {
        app = AppHarness.start();
    }

    /**
     * Runs pending main-thread work, then takes the next started intent, or null if there is none.
     * Each call consumes one intent.
     */
    Intent started() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.activity).getNextStartedActivity();
    }

    int status(String method, String key, String value) throws Exception {
        // A reply without a status field counts as 200, so successful replies need no status.
        return app.call(method, new JSONObject().put(key, value).toString()).optInt("status", 200);
    }

    @Test
    public void openSiteOpensTheBrowserOnTheSite() throws Exception {
        // The path is appended to the configured site origin, and its query string is kept.
        assertEquals(200, status("openSite", "path", "/pricing?plan=year"));
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://app.example/pricing?plan=year", browser.getDataString());
        // These paths are refused with 400: one without a leading slash, a protocol-relative one
        // that would change the host, one with a backslash, one with a newline, and an empty one.
        for (String bad : new String[] {"pricing", "//evil.example/x", "/a\\b", "/a\nb", ""}) {
            assertEquals(bad, 400, status("openSite", "path", bad));
        }
        // None of the refused calls may start an activity.
        assertNull(started());
    }

    @Test
    public void dialOpensTheDialer() throws Exception {
        assertEquals(200, status("dial", "number", "+982100000000"));
        Intent dialer = started();
        assertEquals(Intent.ACTION_DIAL, dialer.getAction());
        assertEquals("tel:+982100000000", dialer.getDataString());
        // Refused numbers: too short, with spaces, with letters, and a '+' followed by 16 digits.
        for (String bad : new String[] {"1234", "+98 21 0000", "12ab345", "+" + "1".repeat(16)}) {
            assertEquals(bad, 400, status("dial", "number", bad));
        }
        assertNull(started());
    }

    @Test
    public void copySetsTheClipboard() throws Exception {
        // 600 characters go in, but the clipboard check below expects only the first 500.
        assertEquals(200, status("copy", "text", "x".repeat(600)));
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("x".repeat(500), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void exitFinishesTheActivity() throws Exception {
        // exit needs no argument; the dummy key only makes the request a JSON object.
        assertEquals(200, status("exit", "x", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void unknownMethodsAreRefused() throws Exception {
        // An unknown method and a body that is not JSON both answer with code INVALID_REQUEST.
        assertEquals("INVALID_REQUEST", app.call("format", "{}").getString("code"));
        assertEquals("INVALID_REQUEST", app.call("info", "not json").getString("code"));
    }

    @Test
    public void backGoesToThePageThenHistoryThenFinishes() {
        ShadowWebView web = shadowOf(app.activity.web);
        // Back first asks the page through evaluated JavaScript, and the callback's answer decides
        // what happens next.
        app.activity.onBackPressed();
        assertEquals("(window.__ictoBack&&window.__ictoBack())===true", web.getLastEvaluatedJavascript());
        // A true answer means the page handled back, so there is no history step and no finishing.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(app.activity.isFinishing());
        assertEquals(0, web.getGoBackInvocations());
        web.setCanGoBack(true);
        // The same callback is reused to simulate later answers. With history, false goes back
        // exactly once.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(app.activity.isFinishing());
        web.setCanGoBack(false);
        // false with no history left finishes the activity.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void pageIsToldWhenShownAndHidden() {
        // The shown hook ran during start, so the test searches all scripts rather than checking
        // the last one.
        assertTrue(RecordingWebView.SCRIPTS.contains("window.__ictoShown&&window.__ictoShown()"));
        // Pausing and then stopping the activity sends the hidden hook.
        app.controller.pause().stop();
        assertEquals("window.__ictoHidden&&window.__ictoHidden()", shadowOf(app.activity.web).getLastEvaluatedJavascript());
    }

    @Test
    public void progressReachesThePageQuoted() {
        // The message is JSON-quoted, so its newline and quotes arrive escaped in the script.
        new ProgressCallback(app.activity, 9).report(0.5, "line\n\"two\"");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.__ictoProgress&&window.__ictoProgress(9,0.5,\"line\\n\\\"two\\\"\")",
                shadowOf(app.activity.web).getLastEvaluatedJavascript());
        // After destroy, a report must evaluate nothing. All of SCRIPTS is searched because the
        // last script alone would not show a late one.
        app.controller.pause().stop().destroy();
        new ProgressCallback(app.activity, 9).report(0.9, "late");
        assertFalse(RecordingWebView.SCRIPTS.stream().anyMatch(s -> s.contains("late")));
    }
}
