/*
 * Checks the rules behind the document path with a freshly started app whose token is set
 * directly, so no login request is sent. catalog feeds a prepared JSON answer through FakeApi and
 * forces a refresh. Malformed answers must come back as CATALOG_INVALID, and valid ones
 * deduplicated and normalised. pack builds a package in the form ArchiveReader.extract reads: an
 * xz-compressed tar sealed with AES-GCM, the id as associated data and the 12-byte IV in front.
 * The tests show such a package opens only with the matching key, id and an intact tag, and that
 * ApiClient.download ends with CANCELLED once the activity given to CancelCheck is destroyed.
 */
package com.meltenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import unnamed.ApiClient;
import unnamed.ApiException;
import unnamed.ArchiveException;
import unnamed.ArchiveReader;
import unnamed.Checks;

/** The rules the document jobs rest on: catalog validation, package opening, cancel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DocumentRulesTest {
    AppHarness app;

    @Before
    public void start() throws Exception {
        app = AppHarness.start();
        // Writing the account manager's token directly makes the bridge calls run as signed in
        // without any login exchange.
        app.activity.core.accountManager.token = "signed-in";
    }

    /**
     * Builds a well-formed entry: a 10-byte package with a 64-character hex digest. The caption
     * uses the id's first character, so an id of ones gives "Doc 1".
     */
    static JSONObject item(String id) throws Exception {
        return new JSONObject().put("remoteId", id).put("caption", "Doc " + id.charAt(0))
                .put("package", new JSONObject().put("bytes", 10).put("sha256", "a".repeat(64)));
    }

    /**
     * force:true makes the app ask the server instead of reusing its cached catalog, so the answer
     * passed here is the one parsed; FakeApi is closed when the call returns.
     */
    JSONObject catalog(JSONObject answer) throws Exception {
        try (FakeApi fake = new FakeApi(200, answer.toString())) {
            return app.call("catalog", "{\"force\":true}");
        }
    }

    @Test
    public void malformedCatalogsAreRefused() throws Exception {
        // A valid id is 64 lowercase hex characters, which the bad cases below vary one rule at a
        // time.
        JSONObject good = item("1".repeat(64));
        // In order, the answers have no items, a 63-character id, uppercase hex, the same id
        // twice, a zero-byte package, a one-character digest, and a non-object beside a good item.
        // A single bad item refuses the whole catalog.
        JSONObject[] bad = {
            new JSONObject(),
            new JSONObject().put("items", new JSONArray().put(item("1".repeat(63)))),
            new JSONObject().put("items", new JSONArray().put(item("A".repeat(64)))),
            new JSONObject().put("items", new JSONArray().put(good).put(item("1".repeat(64)))),
            new JSONObject().put("items", new JSONArray().put(item("2".repeat(64)).put("package", new JSONObject().put("bytes", 0)
                    .put("sha256", "a".repeat(64))))),
            new JSONObject().put("items", new JSONArray().put(item("2".repeat(64)).put("package", new JSONObject().put("bytes", 5)
                    .put("sha256", "a")))),
            new JSONObject().put("items", new JSONArray().put(good).put("not an object")),
        };
        for (JSONObject answer : bad) {
            // The answer text is the assertion message, so a failure shows which malformed catalog
            // was accepted.
            assertEquals(answer.toString(), "CATALOG_INVALID", catalog(answer).getString("code"));
        }
    }

    @Test
    public void catalogItemsAreCleanedAndDeduplicated() throws Exception {
        JSONObject icon = new JSONObject().put("id", "chip").put("paths", new JSONArray()
                .put(new JSONObject().put("d", "M0 0L5 5").put("fill", "red")));
        JSONObject folder = new JSONObject().put("id", "phones").put("labels", new JSONObject().put("fa", "گوشی").put("tr", " Telefon ").put("en", "Phones"));
        // The first two items share brand and contentComparisonFingerprint, so only one is kept.
        // The third, a PDF with no brand, becomes the second of the two items the reply holds.
        JSONObject answer = new JSONObject().put("items", new JSONArray()
                .put(item("1".repeat(64)).put("brand", "Apple").put("contentComparisonFingerprint", "same"))
                .put(item("2".repeat(64)).put("brand", "Apple").put("contentComparisonFingerprint", "same"))
                .put(item("3".repeat(64)).put("documentFormat", "PDF").put("section", "  Datasheets  ")
                        .put("presentation", new JSONObject().put("folder", folder).put("icon", icon))));
        JSONObject reply = catalog(answer);
        JSONArray items = reply.getJSONArray("items");
        assertEquals(2, items.length());
        JSONObject first = items.getJSONObject(0);
        assertEquals("Apple", first.getString("brand"));
        // An item without documentFormat comes back as kind "board", while "PDF" is lowered to
        // "pdf".
        assertEquals("board", first.getString("kind"));
        JSONObject pdf = items.getJSONObject(1);
        // The folder is kept with trimmed labels; the icon's fill is no colour, so the icon goes.
        assertEquals("Telefon", pdf.getJSONObject("presentation").getJSONObject("folder").getJSONObject("labels").getString("tr"));
        assertFalse(pdf.getJSONObject("presentation").has("icon"));
        assertEquals("pdf", pdf.getString("kind"));
        // A missing brand becomes "Other", and the section loses its surrounding spaces.
        assertEquals("Other", pdf.getString("brand"));
        assertEquals("Datasheets", pdf.getString("section"));
        // No sections from the server: the defaults, then each item's own.
        JSONArray sections = reply.getJSONArray("sections");
        assertEquals("Detail Single Chip Pinout", sections.getString(0));
        assertEquals("Datasheets", sections.getString(sections.length() - 1));
    }

    /**
     * The output is 12 random IV bytes followed by the GCM ciphertext, whose 128-bit tag is at its
     * end. The id's UTF-8 bytes are authenticated but not stored, so opening with another id fails
     * the tag check.
     */
    static byte[] pack(String name, byte[] content, byte[] key, String id) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the tar stream also finishes the XZ stream, so the compressed bytes are complete
        // before they are encrypted.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new XZOutputStream(bytes, new LZMA2Options()))) {
            TarArchiveEntry entry = new TarArchiveEntry(name);
            entry.setSize(content.length);
            tar.putArchiveEntry(entry);
            tar.write(content);
            tar.closeArchiveEntry();
        }
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal(bytes.toByteArray());
        byte[] out = new byte[12 + sealed.length];
        System.arraycopy(iv, 0, out, 0, 12);
        System.arraycopy(sealed, 0, out, 12, sealed.length);
        return out;
    }

    @Test
    public void packagesOpenOnlyWithTheirKeyIdAndTag() throws Exception {
        byte[] key = new byte[32];
        byte[] pdf = "%PDF-1.4 test".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = pack("document.pdf", pdf, key, "doc-1");
        // extract returns a map from entry name to bytes, holding only the names asked for.
        assertEquals("%PDF-1.4 test", new String((byte[]) ArchiveReader.extract(sealed, key, "doc-1",
                Checks.setOf("document.pdf")).get("document.pdf"), StandardCharsets.UTF_8));
        // Asking only for a name the package lacks yields an empty map, not an exception.
        assertTrue(ArchiveReader.extract(sealed, key, "doc-1", Collections.singleton("board-board.json")).isEmpty());
        byte[] tampered = sealed.clone();
        // Flipping one bit of the last byte damages the GCM tag, so decryption must fail.
        tampered[tampered.length - 1] ^= 1;
        // otherKey differs from key in a single byte, which is enough for authentication to refuse
        // it.
        byte[] otherKey = new byte[32];
        otherKey[0] = 1;
        // The cases are a damaged tag, a wrong id, a wrong key and 10 bytes, too short even for
        // the 12-byte IV. Each must end in ArchiveException; any other exception fails the test.
        for (Object[] attempt : new Object[][] {{tampered, key, "doc-1"}, {sealed, key, "doc-2"}, {sealed, otherKey, "doc-1"},
                {new byte[10], key, "doc-1"}}) {
            try {
                ArchiveReader.extract((byte[]) attempt[0], (byte[]) attempt[1], (String) attempt[2], Checks.setOf("document.pdf"));
                fail("opened");
            } catch (ArchiveException expected) {
                // refused
            }
        }
    }

    @Test
    public void downloadStopsOnceTheActivityIsDestroyed() throws Exception {
        ApiClient client = new ApiClient("device");
        try (FakeApi fake = new FakeApi(200, "0123456789")) {
            // With the activity alive the download returns all 10 bytes; the progress callback is
            // handed each fraction and returns null.
            assertEquals(10, client.download("d", "t", 10, "84d89877f0d4041efb6bf91a16f0248f2fd573e6af05c19f96bedb9f882f7882",
                    fraction -> null, new CancelCheck(app.activity)).length);
            // Once the activity is destroyed, the second download must throw ApiException with
            // code CANCELLED, checked in the catch below.
            app.controller.pause().stop().destroy();
            client.download("d", "t", 10, "0".repeat(64), fraction -> null, new CancelCheck(app.activity));
            // fail throws an AssertionError, which the ApiException catch does not take, so a
            // download that ignores the destroyed activity fails the test.
            fail("downloaded");
        } catch (ApiException expected) {
            assertEquals("CANCELLED", expected.code);
        }
    }
}
