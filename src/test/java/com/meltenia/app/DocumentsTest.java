/*
 * Runs the document features end to end against the local ApiServer. A test signs in with a seeded
 * account, finds catalog items by kind and opens them through the bridge. It then fetches viewer
 * pages and document files through AppHarness.get as the WebView would. open returns a ticket; the
 * viewer page and the /doc/<ticket>/ files are served only while that ticket is held, and release
 * turns both into 404. The integrity test swaps the document store's cache for altered CatalogItem
 * copies, and the keystore tests swap the AndroidKeyStore provider to show opening still works
 * without a device signing key.
 */
package com.meltenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.DeviceKeyStore;
import unnamed.CatalogItem;
import unnamed.CategoryIndex;

/** The catalog, opening and releasing documents, sealed keys and the viewers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DocumentsTest {
    /**
     * The origin the app serves its viewer pages and document files from; request URLs in these
     * tests are built on it.
     */
    static final String HOST = "https://app.docviewer.example";
    AppHarness app;

    @Before
    public void start() throws Exception {
        app = AppHarness.start();
    }

    /**
     * The reply is ignored; tests that need the token read it from the account manager afterwards.
     */
    void login(String identifier, String password) throws Exception {
        app.call("login", new JSONObject().put("identifier", identifier).put("password", password).toString());
    }

    /** The catalog item of the given kind. */
    JSONObject item(String kind) throws Exception {
        // Each lookup calls catalog again, which answers from the cache, and returns the first
        // item of that kind; finding none ends the test with an AssertionError.
        JSONArray items = app.call("catalog", "{}").getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("kind").equals(kind)) {
                return items.getJSONObject(i);
            }
        }
        throw new AssertionError("no " + kind);
    }

    JSONObject open(String id) throws Exception {
        return app.call("open", new JSONObject().put("id", id).toString());
    }

    @Test
    public void catalogComesFromTheServerAndIsCached() throws Exception {
        login("sara@meltenia.example", "board-repair-1");
        JSONObject catalog = app.call("catalog", "{}");
        // The sections come back in the server's order.
        assertEquals(Arrays.asList("Laptop & Notebook", "Guides", "Document & Datasheet"), list(catalog.getJSONArray("sections")));
        JSONObject board = item("board");
        assertEquals("NM-D331 board", board.getString("title"));
        assertEquals("ThinkPad T14", board.getString("series"));
        assertEquals("laptops", board.getJSONObject("presentation").getJSONObject("folder").getString("id"));
        assertEquals("voltage", item("guideline").getString("badge"));
        // Kept until force: a revoked token is not noticed without it.
        AppHarness.server.revokeToken(app.activity.core.accountManager.token);
        assertTrue(app.call("catalog", "{}").getBoolean("ok"));
        // Only the forced request reaches the server, which now refuses the revoked token with
        // status 401.
        assertEquals(401, app.call("catalog", "{\"force\":true}").getInt("status"));
    }

    @Test
    public void openViewAndRelease() throws Exception {
        login("sara@meltenia.example", "board-repair-1");
        JSONObject opened = open(item("board").getString("id"));
        assertEquals("board", opened.getString("kind"));
        assertEquals("NM-D331 board", opened.getString("title"));
        String ticket = opened.getString("ticket");
        // Opening posts progress scripts, and one of them must report 0.95 with the stage
        // "render".
        assertTrue(RecordingWebView.SCRIPTS.stream().anyMatch(s -> s.contains("__ictoProgress(") && s.contains(",0.95,\"render\")")));

        WebResourceResponse page = app.get(HOST + "/viewer/board/" + ticket);
        assertEquals(200, page.getStatusCode());
        String html = AppHarness.text(page);
        // The base href points relative asset names at /viewer/res/, so they resolve through the
        // same interceptor.
        assertTrue(html.contains("<head><base href=\"https://app.docviewer.example/viewer/res/\"><script>"));
        // Slashes inside the embedded JSON are escaped as "\/", so the data URL appears as
        // \/doc\/<ticket>\/board-board.json.
        assertTrue(html.contains("\\/doc\\/" + ticket + "\\/board-board.json"));
        // The page embeds the mobile bootstrap script, never "board-bootstrap.js".
        assertTrue(html.contains("board-bootstrap-mobile.js"));
        assertFalse(html.contains("\"board-bootstrap.js\""));
        WebResourceResponse data = app.get(HOST + "/doc/" + ticket + "/board-board.json");
        assertEquals("application/json", data.getMimeType());
        assertEquals("NM-D331", new JSONObject(AppHarness.text(data)).getString("name"));

        // After release, the page and data URLs of that ticket both answer 404.
        assertTrue(app.call("release", new JSONObject().put("ticket", ticket).toString()).getBoolean("ok"));
        assertEquals(404, app.get(HOST + "/viewer/board/" + ticket).getStatusCode());
        assertEquals(404, app.get(HOST + "/doc/" + ticket + "/board-board.json").getStatusCode());
    }

    @Test
    public void openNeedsSignInAndAKnownDocument() throws Exception {
        // Without a token even a malformed id gets SIGN_IN_REQUIRED, not DOCUMENT_NOT_FOUND.
        assertEquals("SIGN_IN_REQUIRED", open("x").getString("code"));
        login("sara@meltenia.example", "board-repair-1");
        // A well-formed 64-character id that is absent from the catalog gives DOCUMENT_NOT_FOUND.
        assertEquals("DOCUMENT_NOT_FOUND", open("f".repeat(64)).getString("code"));
    }

    @Test
    public void integrityFailuresAreRefused() throws Exception {
        login("sara@meltenia.example", "board-repair-1");
        JSONObject board = item("board");
        // The real entry is read from the document store's cache so that altered copies can be
        // built from it.
        CatalogItem real = (CatalogItem) app.activity.core.documentStore.cache.itemsById.get(board.getString("id"));
        // Wrong size, wrong hash, and a package without the kind's main file.
        for (CatalogItem item : new CatalogItem[] {
                copy(real, real.kind, real.packageBytes + 1, real.packageSha256),
                copy(real, real.kind, real.packageBytes, "0".repeat(64)),
                copy(real, "pdf", real.packageBytes, real.packageSha256)}) {
            // A one-item CategoryIndex replaces the cache, so open checks the package against the
            // altered entry.
            ArrayList items = new ArrayList(Arrays.asList(item));
            app.activity.core.documentStore.cache = new CategoryIndex(items, new ArrayList());
            JSONObject reply = open(item.id);
            // All three cases must report INTEGRITY_ERROR with status 502.
            assertEquals("INTEGRITY_ERROR", reply.getString("code"));
            assertEquals(502, reply.getInt("status"));
        }
        // No refused package may leave an entry in the activity's store.
        assertTrue(app.activity.store.entries.isEmpty());
    }

    @Test
    public void sealedKeyOpen() throws Exception {
        login("omid@meltenia.example", "sealed-keys-2");
        // The token is kept so the server can be asked whether a device key was registered for it.
        String token = app.activity.core.accountManager.token;
        JSONObject opened = open(item("pdf").getString("id"));
        assertEquals("pdf", opened.getString("kind"));
        // The server must have received a device key and issued at least one sealed key.
        assertTrue(AppHarness.server.hasDeviceKey(token));
        assertTrue(AppHarness.server.sealedKeysIssued() > 0);
        // The key stays registered for this token and is used again.
        assertTrue(open(item("board").getString("id")).getBoolean("ok"));
    }

    /** A device keystore that can make no signing key, as on a phone without key attestation. */
    public static final class NoSigningKeys extends KeyPairGeneratorSpi {
        /**
         * Accepting any size or parameters lets key generation get as far as generateKeyPair,
         * which then fails.
         */
        @Override
        public void initialize(int keysize, SecureRandom random) {
        }

        /**
         * Parameter specs are ignored for the same reason.
         */
        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
        }

        @Override
        public KeyPair generateKeyPair() {
            // ProviderException is unchecked, so it reaches the app as a runtime failure of key
            // generation.
            throw new ProviderException("no key");
        }
    }

    @Test
    public void withoutADeviceKeyThePlainKeyIsUsed() throws Exception {
        // The original provider is kept so finally can put it back; Security providers are
        // JVM-wide and would otherwise carry over to later tests.
        Provider keystore = Security.getProvider("AndroidKeyStore");
        // A provider with the same name keeps DeviceKeyStore.Store as the keystore but makes EC
        // key-pair generation always fail.
        Provider limited = new Provider("AndroidKeyStore", "1.0", "no signing keys") {
        };
        limited.put("KeyStore.AndroidKeyStore", DeviceKeyStore.Store.class.getName());
        limited.put("KeyPairGenerator.EC", NoSigningKeys.class.getName());
        // The old provider must be removed first, because addProvider does not add a provider
        // whose name is already installed.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(limited);
        try {
            login("omid@meltenia.example", "sealed-keys-2");
            // The count is taken after login, so the comparison below covers only the open call.
            int sealed = AppHarness.server.sealedKeysIssued();
            assertEquals("pdf", open(item("pdf").getString("id")).getString("kind"));
            // The PDF opens, yet no device key was registered and no sealed key was issued.
            assertFalse(AppHarness.server.hasDeviceKey(app.activity.core.accountManager.token));
            assertEquals(sealed, AppHarness.server.sealedKeysIssued());
        } finally {
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(keystore);
        }
    }

    @Test
    public void guidelineAndPdfViewers() throws Exception {
        login("sara@meltenia.example", "board-repair-1");
        // With language set to en, the guideline page embeds "en" translations and the PDF viewer
        // gets the locale "en-US".
        app.call("setPref", "{\"key\":\"language\",\"value\":\"en\"}");
        String guide = open(item("guideline").getString("id")).getString("ticket");
        String html = AppHarness.text(app.get(HOST + "/viewer/guideline/" + guide));
        assertTrue(html.startsWith("<!DOCTYPE html>\n<html>\n<head><script>window.__MelteNiaDocumentKind=\"guideline\""));
        // The font is embedded in the page as a base64 data URL.
        assertTrue(html.contains("data:font\\/ttf;base64,AAEAAA"));
        assertTrue(html.contains("language:\"en\",translations:{\"board.loading\""));
        assertTrue(html.contains("legend"));
        assertTrue(html.contains("<h1>Galaxy A52 voltages</h1>"));
        // A guideline ticket does not open the board viewer, so the ticket is bound to its kind.
        assertEquals(404, app.get(HOST + "/viewer/board/" + guide).getStatusCode());

        String pdf = open(item("pdf").getString("id")).getString("ticket");
        WebResourceResponse viewer = app.get(HOST + "/viewer/pdf/" + pdf);
        // The PDF viewer answers with a Content-Security-Policy header, unlike the static script
        // checked in the next test.
        assertTrue(viewer.getResponseHeaders().containsKey("Content-Security-Policy"));
        String page = AppHarness.text(viewer);
        assertTrue(page.contains("window.__MelteNiaLocale={language:\"en-US\"};window.__MelteNiaPdf={url:"));
        assertTrue(page.contains("\\/doc\\/" + pdf + "\\/document.pdf"));
        WebResourceResponse file = app.get(HOST + "/doc/" + pdf + "/document.pdf");
        assertEquals("application/pdf", file.getMimeType());
        assertTrue(AppHarness.text(file).startsWith("%PDF-"));
        assertTrue(page.contains("<script src=\"pdfjs/pdf.min.js\">"));
        // Files under /viewer/res/ are served by name, and .js files as text/javascript.
        assertEquals("text/javascript", app.get(HOST + "/viewer/res/pdfjs/pdf.worker.min.js").getMimeType());
        assertEquals(404, app.get(HOST + "/viewer/pdf/" + guide).getStatusCode());
    }

    @Test
    public void staticAssetsAndRefusedRequests() throws Exception {
        WebResourceResponse script = app.get(HOST + "/viewer/res/localize.js");
        assertEquals(200, script.getStatusCode());
        assertEquals("text/javascript", script.getMimeType());
        assertNull(script.getResponseHeaders().get("Content-Security-Policy"));
        assertEquals("font/ttf", app.get(HOST + "/viewer/res/Estedad.ttf").getMimeType());
        assertEquals(200, app.get(HOST + "/viewer/res/board-engine.html").getStatusCode());
        // A "../" path answers 404 and so does not reach files outside /viewer/res/.
        assertEquals(404, app.get(HOST + "/viewer/res/../index.html").getStatusCode());
        assertEquals(404, app.get(HOST + "/viewer/res/missing.js").getStatusCode());
        assertEquals(404, app.get(HOST + "/viewer/board/unknown").getStatusCode());
        assertEquals(404, app.get(HOST + "/doc/unknown/board-board.json").getStatusCode());
        // Other hosts and plain http answer 403, while a data: URL gets null, which leaves loading
        // to the WebView.
        assertEquals(403, app.get("https://elsewhere.example/").getStatusCode());
        assertEquals(403, app.get("http://app.docviewer.example/").getStatusCode());
        assertNull(app.get("data:text/plain,hi"));
    }

    /**
     * Copies every field except kind, package size and digest, which the integrity test varies.
     */
    static CatalogItem copy(CatalogItem item, String kind, long bytes, String sha256) {
        return new CatalogItem(item.id, item.title, item.brand, item.model, item.code, kind, item.section, bytes, sha256,
                item.search, item.series, item.label, item.folder, item.badge, item.sectionId, item.presentation);
    }

    /**
     * Turns a JSONArray into a list so it can be compared with Arrays.asList.
     */
    static ArrayList<Object> list(JSONArray array) throws Exception {
        ArrayList<Object> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.get(i));
        }
        return out;
    }
}
