package com.meltenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.Utils;

/** SMS code autofill: the code reaches the page through __ictoSmsCode. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SmsAutofillTest {
    AppHarness app;

    @Before
    public void start() throws Exception {
        app = AppHarness.start();
    }

    /** The code the page was given, or null. */
    static String pageCode() {
        synchronized (RecordingWebView.SCRIPTS) {
            for (String script : RecordingWebView.SCRIPTS) {
                if (script.startsWith("window.__ictoSmsCode&&window.__ictoSmsCode(\"")) {
                    return script.substring(script.indexOf("(\"") + 2, script.lastIndexOf("\")"));
                }
            }
        }
        return null;
    }

    String pick(String message) {
        synchronized (RecordingWebView.SCRIPTS) {
            RecordingWebView.SCRIPTS.clear();
        }
        app.activity.onActivityResult(4711, Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", message));
        shadowOf(Looper.getMainLooper()).idle();
        return pageCode();
    }

    @Test
    public void smsCodeReachesThePage() throws Exception {
        String phone = "+989121234567";
        assertTrue(app.call("smsRequest", "{\"phone\":\"" + phone + "\"}").getBoolean("ok"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(app.activity.pendingRequests.receiver);
        String code = AppHarness.server.smsCode(phone);
        app.deliverSms("Meltenia code " + code);
        assertEquals(code, pageCode());
        assertNull(app.activity.pendingRequests.receiver);
    }

    @Test
    public void verifyAndCancelStopListening() throws Exception {
        app.call("smsRequest", "{\"phone\":\"+989121234567\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(app.activity.pendingRequests.receiver);
        app.call("smsCancel", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.activity.pendingRequests.receiver);
    }

    @Test
    public void codePickRules() {
        assertEquals("123456", pick("کد ورود شما: ۱۲۳۴۵۶"));
        assertEquals("456789", pick("رمز ٤٥٦٧٨٩"));
        assertEquals("1234", pick("Your code is 1234."));
        assertEquals("654321", pick("Order 12345678, code 654321, ref 9876"));
        assertNull(pick("Codes 1234 and 5678"));
        assertNull(pick("Codes 123456 and 654321"));
        assertNull(pick("No code here"));
        assertNull(pick(""));
    }

    @Test
    public void otherResultsAreIgnored() {
        synchronized (RecordingWebView.SCRIPTS) {
            RecordingWebView.SCRIPTS.clear();
        }
        Intent sms = new Intent().putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", "code 123456");
        app.activity.pendingRequests.pendingIntent = new Intent("waiting");
        app.activity.onActivityResult(4712, Activity.RESULT_OK, sms);
        assertNotNull(app.activity.pendingRequests.pendingIntent);
        app.activity.onActivityResult(4711, Activity.RESULT_CANCELED, sms);
        assertNull(app.activity.pendingRequests.pendingIntent);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(pageCode());
    }

    @Test
    public void consentWaitsForResume() throws Exception {
        app.call("smsRequest", "{\"phone\":\"+989121234567\"}");
        shadowOf(Looper.getMainLooper()).idle();
        app.controller.pause();
        app.deliverSms("Meltenia code 111222");
        assertNotNull(app.activity.pendingRequests.pendingIntent);
        assertNull(pageCode());
        app.controller.resume();
        assertNull(app.activity.pendingRequests.pendingIntent);
        assertTrue(app.answerConsent("Meltenia code 111222"));
        assertEquals("111222", pageCode());
        assertFalse(app.answerConsent("again"));
    }

    @Test
    public void aPhoneWithTheChinaFeatureIsNoWatch() {
        shadowOf(app.activity.getPackageManager()).setSystemFeature("cn.google", true);
        Utils.Companion.setCnCache(null);
        Utils.Companion.setWatchCache(null);
        assertFalse(Utils.Companion.isWatchDevice(app.activity));
    }
}
