package com.meltenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.BridgeCore;

/** The update check, and the rules a release must pass to be offered. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class UpdateTest {
    AppHarness app;

    @Before
    public void start() throws Exception {
        app = AppHarness.start();
    }

    @Test
    public void updateCheckReportsTheServersReleaseButOffersNoUnsignedOne() throws Exception {
        int launches = AppHarness.server.launches.get();
        JSONObject reply = app.call("updateCheck", "{\"launch\":true}");
        assertEquals("none", reply.getString("state"));
        assertEquals("1.4.4", reply.getString("current"));
        assertEquals("1.5.0", reply.getString("latest"));
        assertFalse(reply.getBoolean("required"));
        assertEquals("Version 1.5.0 is out: faster board search.", reply.getString("message"));
        assertFalse(reply.has("release"));
        app.call("updateCheck", "{\"launch\":true}");
        assertEquals(launches + 1, AppHarness.server.launches.get());
    }

    /** Signs releases with a key of the test's own, put in place of the app's release keys. */
    static final class Signer {
        final KeyPair pair;

        Signer(BridgeCore api) throws Exception {
            pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            byte[] encoded = pair.getPublic().getEncoded();
            String raw = Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length));
            Field keys = BridgeCore.class.getField("updateKeys");
            keys.setAccessible(true);
            keys.set(api, Collections.singletonList(raw));
        }

        JSONObject release(String version, long bytes, String url) throws Exception {
            String sha256 = "ab".repeat(32);
            Signature signature = Signature.getInstance("Ed25519");
            signature.initSign(pair.getPrivate());
            signature.update(("SampleApp-update-v1\nandroid\n" + version + "\n" + sha256 + "\n" + bytes).getBytes(StandardCharsets.UTF_8));
            return new JSONObject().put("version", version).put("bytes", bytes).put("sha256", sha256).put("url", url)
                    .put("signature", Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign()));
        }
    }

    JSONObject check(String latest, JSONObject release, String message) throws Exception {
        JSONObject answer = new JSONObject().put("platform", "android").put("latest", latest).put("required", true)
                .put("message", message).put("release", release);
        try (FakeApi fake = new FakeApi(200, answer.toString())) {
            return app.call("updateCheck", "{}");
        }
    }

    @Test
    public void releaseRules() throws Exception {
        Signer signer = new Signer(app.activity.core);
        String url = "/api/desktop/update/package/android/";
        JSONArray notes = new JSONArray().put("n".repeat(250)).put("");
        for (int i = 0; i < 10; i++) {
            notes.put("note " + i);
        }
        JSONObject offered = check("1.5.0", signer.release("1.5.0", 1000, url + "1.5.0").put("notes", notes), "m".repeat(500));
        assertEquals("available", offered.getString("state"));
        assertTrue(offered.getBoolean("required"));
        assertEquals(400, offered.getString("message").length());
        JSONArray shown = offered.getJSONObject("release").getJSONArray("notes");
        // The first 8 notes, cut to 200, without the empty one.
        assertEquals(7, shown.length());
        assertEquals(200, shown.getString(0).length());
        assertEquals("note 5", shown.getString(6));
        assertEquals("1.5.0", offered.getJSONObject("release").getString("version"));

        // Each of these is refused: not newer, another version, a bad size, another URL, a forged signature.
        assertEquals("none", check("1.4.4", signer.release("1.4.4", 1000, url + "1.4.4"), "").getString("state"));
        assertEquals("none", check("1.4.3", signer.release("1.4.3", 1000, url + "1.4.3"), "").getString("state"));
        assertEquals("none", check("1.5.0", signer.release("1.5.1", 1000, url + "1.5.1"), "").getString("state"));
        assertEquals("none", check("1.5.0", signer.release("1.5.0", 0, url + "1.5.0"), "").getString("state"));
        assertEquals("none", check("1.5.0", signer.release("1.5.0", 62914561, url + "1.5.0"), "").getString("state"));
        assertEquals("none", check("1.5.0", signer.release("1.5.0", 1000, "https://elsewhere.example/1.5.0"), "").getString("state"));
        assertEquals("none", check("1.5.0", signer.release("1.5.0", 1000, url + "1.5.0").put("bytes", 1001), "").getString("state"));
        assertEquals("available", check("2.0.0", signer.release("2.0.0", 62914560, url + "2.0.0"), "").getString("state"));
        assertTrue(check("1.5", signer.release("1.5", 1000, url + "1.5"), "").isNull("latest"));
    }

    @Test
    public void answersForAnotherPlatformAreRefused() throws Exception {
        try (FakeApi fake = new FakeApi(200, "{\"platform\":\"ios\",\"latest\":\"9.0.0\"}")) {
            assertEquals("INVALID_RESPONSE", app.call("updateCheck", "{}").getString("code"));
        }
    }
}
