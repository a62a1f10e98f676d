package com.meltenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {
    @Test
    public void startsOnThePortalPageAndAnswersInfo() throws Exception {
        AppHarness app = AppHarness.start();
        assertEquals("https://app.docviewer.example/", app.loadedUrl());

        WebResourceResponse page = app.get("https://app.docviewer.example/");
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self'"));
        assertTrue(AppHarness.text(page).contains("ictoNative.call"));

        JSONObject info = app.call("info", "{}");
        assertTrue(info.getBoolean("ok"));
        assertEquals("android", info.getString("platform"));
        assertEquals("fa", info.getString("language"));
        assertEquals(false, info.getBoolean("signedIn"));
    }
}
