package com.meltenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.SignInFlow;

/** The rules that sign-in and the API client rest on: answers the stand-in never gives. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ApiRulesTest {
    AppHarness app;

    @Before
    public void start() throws Exception {
        app = AppHarness.start();
    }

    @Test
    public void malformedTokenIsRefused() throws Exception {
        long now = System.currentTimeMillis();
        String answer = new JSONObject().put("flow", "abcdefgh12").put("token", "not-43-characters")
                .put("user", new JSONObject().put("name", "X")).put("subscription", new JSONObject().put("active", false))
                .put("expiresAt", now + 60_000).put("serverTime", now).toString();
        try (FakeApi fake = new FakeApi(200, answer)) {
            JSONObject reply = app.call("login", "{\"identifier\":\"x@y.z\",\"password\":\"p\"}");
            assertEquals("INVALID_RESPONSE", reply.getString("code"));
            assertEquals(502, reply.getInt("status"));
        }
        assertFalse(app.call("info", "{}").getBoolean("signedIn"));
    }

    @Test
    public void expiredBrowserFlowIsDropped() throws Exception {
        app.activity.core.accountManager.pendingFlow = new SignInFlow("abcdefgh12", "v", System.currentTimeMillis() - 1, 0);
        assertEquals("FLOW_EXPIRED", app.call("browserLoginPoll", "{}").getString("code"));
        assertNull(app.activity.core.accountManager.pendingFlow);
    }

    @Test
    public void onlyConnectionFailuresKeepTheBrowserFlow() throws Exception {
        app.call("browserLoginStart", "{}");
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        AppHarness.route(closed);
        JSONObject reply = app.call("browserLoginPoll", "{}");
        AppHarness.route(AppHarness.server.port());
        assertEquals("CONNECTION_FAILED", reply.getString("code"));
        assertNotNull(app.activity.core.accountManager.pendingFlow);
        assertTrue(app.call("browserLoginPoll", "{}").getBoolean("pending"));
        try (FakeApi fake = new FakeApi(500, "{\"code\":\"INTERNAL\"}")) {
            assertEquals(500, app.call("browserLoginPoll", "{}").getInt("status"));
        }
        assertNull(app.activity.core.accountManager.pendingFlow);
    }

    @Test
    public void serverErrorsAreCleanedAndBounded() throws Exception {
        String message = "Wait <b>now</b>\u0007!" + "x".repeat(300);
        try (FakeApi fake = new FakeApi(429, new JSONObject().put("code", "RATE_LIMITED").put("retryAfter", 120)
                .put("message", message).put("platform", "android-and-more").toString())) {
            JSONObject reply = app.call("appConfig", "{}");
            assertEquals("RATE_LIMITED", reply.getString("code"));
            assertEquals(429, reply.getInt("status"));
            assertEquals(120, reply.getInt("retryAfter"));
            assertEquals("android-an", reply.getString("platform"));
            assertTrue(reply.getString("message").startsWith("Wait bnow/b!xx"));
            assertEquals(200, reply.getString("message").length());
        }
        // At most 7 days, but 30 for a device limit; anything else is 0.
        try (FakeApi fake = new FakeApi(429, "{\"code\":\"RATE_LIMITED\",\"retryAfter\":604801}")) {
            assertEquals(0, app.call("appConfig", "{}").getInt("retryAfter"));
        }
        try (FakeApi fake = new FakeApi(403, "{\"code\":\"DEVICE_LIMIT\",\"retryAfter\":2592000}")) {
            assertEquals(2592000, app.call("appConfig", "{}").getInt("retryAfter"));
        }
        try (FakeApi fake = new FakeApi(502, "<html>not json</html>")) {
            assertEquals("CONNECTION_FAILED", app.call("appConfig", "{}").getString("code"));
        }
    }

    @Test
    public void deviceErrorsDropTheToken() throws Exception {
        app.call("login", "{\"identifier\":\"sara@meltenia.example\",\"password\":\"board-repair-1\"}");
        try (FakeApi fake = new FakeApi(403, "{\"code\":\"FORBIDDEN\"}")) {
            assertEquals(403, app.call("account", "{}").getInt("status"));
            assertTrue(app.call("info", "{}").getBoolean("signedIn"));
        }
        try (FakeApi fake = new FakeApi(403, "{\"code\":\"DEVICE_REMOVED\"}")) {
            assertEquals("DEVICE_REMOVED", app.call("account", "{}").getString("code"));
        }
        assertFalse(app.call("info", "{}").getBoolean("signedIn"));
    }

    @Test
    public void smsInputIsRefusedBeforeAnyRequest() throws Exception {
        int flows = AppHarness.server.flowCount();
        assertEquals("PHONE_INVALID", app.call("smsRequest", "{\"phone\":\"   \"}").getString("code"));
        assertEquals("PHONE_INVALID", app.call("smsVerify", "{\"phone\":\"\",\"code\":\"1\"}").getString("code"));
        assertEquals("CODE_INVALID", app.call("smsVerify", "{\"phone\":\"+98912\",\"code\":\"\"}").getString("code"));
        assertEquals(flows, AppHarness.server.flowCount());
    }
}
