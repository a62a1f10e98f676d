package com.meltenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** App info, sign-in, session, sign-out, notices and app config through the bridge, on the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SignInTest {
    AppHarness app;

    @Before
    public void start() throws Exception {
        app = AppHarness.start();
    }

    JSONObject login(String identifier, String password, boolean remember) throws Exception {
        return app.call("login", new JSONObject().put("identifier", identifier).put("password", password)
                .put("remember", remember).toString());
    }

    @Test
    public void languageIsStoredAndReported() throws Exception {
        assertTrue(app.call("setPref", "{\"key\":\"language\",\"value\":\"tr\"}").getBoolean("ok"));
        assertEquals("tr", app.call("getPref", "{\"key\":\"language\"}").getString("value"));
        JSONObject info = app.call("info", "{}");
        assertEquals("tr", info.getString("language"));
        assertTrue(info.getBoolean("languageChosen"));
        // Only the language, and only fa, tr or en.
        assertEquals(400, app.call("setPref", "{\"key\":\"deviceRandom\",\"value\":\"fa\"}").getInt("status"));
        assertEquals(400, app.call("setPref", "{\"key\":\"language\",\"value\":\"de\"}").getInt("status"));
        assertEquals(400, app.call("getPref", "{\"key\":\"token\"}").getInt("status"));
        assertEquals("tr", app.call("info", "{}").getString("language"));
    }

    @Test
    public void passwordSignIn() throws Exception {
        JSONObject reply = login("sara@meltenia.example", "board-repair-1", true);
        assertEquals("Sara", reply.getJSONObject("session").getString("name"));
        assertTrue(app.call("info", "{}").getBoolean("signedIn"));
        assertEquals(401, login("sara@meltenia.example", "wrong", true).getInt("status"));
    }

    @Test
    public void badCredentialsAreRefusedBeforeAnyRequest() throws Exception {
        int flows = AppHarness.server.flowCount();
        for (String[] input : new String[][] {{" ", "x"}, {"sara@meltenia.example", ""},
                {"a".repeat(255), "x"}, {"sara@meltenia.example", "p".repeat(129)}}) {
            JSONObject reply = login(input[0], input[1], true);
            assertEquals("CREDENTIALS_INVALID", reply.getString("code"));
            assertEquals(400, reply.getInt("status"));
        }
        assertEquals(flows, AppHarness.server.flowCount());
    }

    @Test
    public void smsSignIn() throws Exception {
        String phone = "+989351112233";
        assertEquals(60, app.call("smsRequest", "{\"phone\":\"" + phone + "\"}").getInt("resendAfter"));
        JSONObject wrong = app.call("smsVerify", "{\"phone\":\"" + phone + "\",\"code\":\"000000x\"}");
        assertEquals("CODE_INVALID", wrong.getString("code"));
        String code = AppHarness.server.smsCode(phone);
        JSONObject reply = app.call("smsVerify", "{\"phone\":\"" + phone + "\",\"code\":\"" + code + "\"}");
        assertEquals("Omid", reply.getJSONObject("session").getString("name"));
        assertTrue(app.call("smsCancel", "{}").getBoolean("ok"));
    }

    @Test
    public void smsSignInIsFarsiOnly() throws Exception {
        app.call("setPref", "{\"key\":\"language\",\"value\":\"en\"}");
        assertEquals(400, app.call("smsRequest", "{\"phone\":\"+989351112233\"}").getInt("status"));
        assertNull(AppHarness.server.smsCode("+989351112233"));
        assertEquals(400, app.call("smsVerify", "{\"phone\":\"+989351112233\",\"code\":\"123456\"}").getInt("status"));
        assertEquals(400, app.call("browserLoginStart", "{\"sms\":true}").getInt("status"));
    }

    @Test
    public void browserSignIn() throws Exception {
        assertTrue(app.call("browserLoginStart", "{}").getBoolean("ok"));
        Intent browser = shadowOf(app.activity).getNextStartedActivity();
        String flow = AppHarness.browserFlow(browser);
        assertEquals("https://service.example/desktop/connect?flow=" + flow + "&lang=fa", browser.getDataString());
        assertTrue(app.call("browserLoginPoll", "{}").getBoolean("pending"));
        AppHarness.server.approveBrowserFlow(flow, "sara@meltenia.example");
        assertEquals("Sara", app.call("browserLoginPoll", "{}").getJSONObject("session").getString("name"));
        // The flow is used up: a further poll has none.
        assertEquals("FLOW_EXPIRED", app.call("browserLoginPoll", "{}").getString("code"));
    }

    @Test
    public void browserSignInCanBeCancelled() throws Exception {
        app.call("browserLoginStart", "{}");
        assertTrue(app.call("browserLoginCancel", "{}").getBoolean("ok"));
        assertEquals(410, app.call("browserLoginPoll", "{}").getInt("status"));
    }

    @Test
    public void sessionAndAccount() throws Exception {
        login("omid@meltenia.example", "sealed-keys-2", true);
        assertEquals("Omid", app.call("session", "{}").getJSONObject("session").getString("name"));
        assertEquals("omid@meltenia.example", app.call("account", "{}").getJSONObject("user").getString("email"));
        // The server ends the session: the 401 drops the token here too.
        AppHarness.server.revokeToken(app.activity.core.accountManager.token);
        assertEquals(401, app.call("account", "{}").getInt("status"));
        assertFalse(app.call("info", "{}").getBoolean("signedIn"));
        assertEquals("", prefs().getString("token", ""));
    }

    @Test
    public void rememberedTokenSurvivesRestart() throws Exception {
        login("sara@meltenia.example", "board-repair-1", true);
        String token = app.activity.core.accountManager.token;
        String stored = prefs().getString("token", "");
        assertFalse(stored.isEmpty());
        assertFalse(stored.contains(token));
        app = app.restart();
        assertTrue(app.call("info", "{}").getBoolean("signedIn"));
        assertEquals("Sara", app.call("session", "{}").getJSONObject("session").getString("name"));
    }

    @Test
    public void forgottenTokenDoesNotSurviveRestart() throws Exception {
        login("sara@meltenia.example", "board-repair-1", false);
        assertTrue(app.call("info", "{}").getBoolean("signedIn"));
        app = app.restart();
        assertFalse(app.call("info", "{}").getBoolean("signedIn"));
    }

    @Test
    public void logoutAndForget() throws Exception {
        login("sara@meltenia.example", "board-repair-1", true);
        String token = app.activity.core.accountManager.token;
        app.activity.store.entries.put("ticket", "document");
        assertTrue(app.call("forget", "{}").getBoolean("ok"));
        assertTrue(app.activity.store.entries.isEmpty());
        assertTrue(app.call("info", "{}").getBoolean("signedIn"));
        assertTrue(app.call("logout", "{}").getBoolean("ok"));
        assertFalse(app.call("info", "{}").getBoolean("signedIn"));
        assertFalse(AppHarness.server.tokenIsLive(token));
        assertEquals("", prefs().getString("token", ""));
    }

    @Test
    public void noticesSeenSendsAtMostTwentyPositiveIds() throws Exception {
        login("sara@meltenia.example", "board-repair-1", true);
        AppHarness.server.seenNotices.clear();
        StringBuilder ids = new StringBuilder("[0,-4");
        for (int id = 1; id <= 25; id++) {
            ids.append(',').append(id);
        }
        assertTrue(app.call("noticesSeen", "{\"ids\":" + ids + "]}").getBoolean("ok"));
        assertEquals(20, AppHarness.server.seenNotices.size());
        assertEquals(Long.valueOf(1), AppHarness.server.seenNotices.get(0));
        assertEquals(Long.valueOf(20), AppHarness.server.seenNotices.get(19));
        assertEquals(400, app.call("noticesSeen", "{}").getInt("status"));
    }

    @Test
    public void appConfigAndPremiumPage() throws Exception {
        assertEquals("/support", app.call("appConfig", "{}").getString("supportSite"));
        assertTrue(app.call("premiumPage", "{}").getString("html").contains("<h1>Premium</h1>"));
    }

    @Test
    public void premiumModeFollowsTheSession() throws Exception {
        login("sara@meltenia.example", "board-repair-1", true);
        assertEquals(0, secureFlag());
        AppHarness.server.markPaid("omid@meltenia.example");
        login("omid@meltenia.example", "sealed-keys-2", true);
        assertNotEquals(0, secureFlag());
        app.call("logout", "{}");
        assertEquals(0, secureFlag());
    }

    int secureFlag() {
        shadowOf(Looper.getMainLooper()).idle();
        return app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE;
    }

    SharedPreferences prefs() {
        return app.activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }
}
