/*
 * Serves all WebView content from inside the app. Requests to one fixed https host are answered
 * from packaged assets under web/ or from document files held in memory by a BookStore; other
 * hosts get 403, while blob, data and about URLs are left to the WebView. shouldInterceptRequest
 * routes by path. "/" and "/index.html" go to index.html, "/doc/" goes to stored files, and the
 * three "/viewer/" routes get HTML built by injecting configuration scripts into templates. Any
 * other path goes to assets. Every response passes through buildResponse for its fixed headers,
 * and shouldOverrideUrlLoading keeps navigation on that host.
 */
package unnamed;

import java.util.Collections;
import kotlin.text.Charsets;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class UrlInterceptor extends WebViewClient {
    public final Context context;
    public final ValueProvider languageSource;

    /**
     * Both the request check and the navigation check compare against this host, and page
     * templates build their absolute URLs with it.
     */
    public final String host;
    /**
     * Entries are looked up by document id; each has a kind and a map from file name to bytes,
     * which the /doc/ route and the viewer routes read.
     */
    public final BookStore pageStore;

    /**
     * Supplies template text, locale scripts, the host and a lazily filled font data URL; it loads
     * through an AssetLoader bound to this interceptor.
     */
    public final ViewerTemplates viewerTemplates;

    public UrlInterceptor(Context context, BookStore pageStore, LanguageSource languageSource) {
        super();
        Checks.requireNonNullParam(context, "context");
        this.context = context;
        this.pageStore = pageStore;
        this.languageSource = languageSource;
        this.host = "app.docviewer.example";
        this.viewerTemplates = new ViewerTemplates(new AssetLoader(5, this), host);
    }

    /**
     * Reads a whole asset into memory and returns null on IOException (missing or unreadable),
     * which callers turn into a 404.
     */
    public final byte[] readAsset(String path) {
        try {
            InputStream in = context.getAssets().open(path);
            byte[] bytes;
            try {
                bytes = Checks.readAllBytes(in);
            } catch (Throwable t) {
                Utils.closeWithSuppressed(in, t);
                throw t;
            }
            Utils.closeWithSuppressed(in, null);
            return bytes;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Empty text/plain body with the given status code; buildResponse labels any code other than
     * 200 as "Error".
     */
    public final WebResourceResponse errorResponse(int code) {
        return buildResponse("text/plain", code, new ByteArrayInputStream(new byte[0]), Collections.EMPTY_MAP);
    }

    /**
     * The fixed headers are put first, so an entry in extra with the same name replaces them. The
     * reason phrase is "OK" only for 200.
     */
    public static WebResourceResponse buildResponse(String mime, int code, InputStream data, Map<String, String> extra) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("X-Content-Type-Options", "nosniff");
        headers.put("Referrer-Policy", "no-referrer");
        headers.putAll(extra);
        String reason = code == 200 ? "OK" : "Error";
        return new WebResourceResponse(mime, "utf-8", code, reason, headers, data);
    }

    /**
     * @param requireCsp when true, HTML responses carry a
     *        Content-Security-Policy response header.
     */
    public final WebResourceResponse serveAsset(String assetPath, boolean requireCsp) {
        // Reject traversal / odd characters outright (allowlist, no LFI).
        if (!pathPattern.matches(assetPath) || TextHelpers.contains(assetPath, "..", false)) {
            // The ".." test rejects traversal even when every character is allowed, e.g.
            // "viewer/../x.js" gives 404.
            return errorResponse(404);
        }
        // Every asset is read under web/, and with ".." rejected a request cannot reach outside
        // that folder.
        byte[] bytes = readAsset("web/" + assetPath);
        if (bytes == null) {
            return errorResponse(404);
        }
        // With no extension the default "" finds no type, so the body goes out as octet-stream;
        // e.g. "viewer/app.js" gives "js" and text/javascript.
        String ext = TextHelpers.fileExtension(assetPath, "");
        String mime = mimeTypes.get(ext);
        if (mime == null) mime = "application/octet-stream";
        Map<String, String> extra = Collections.EMPTY_MAP;
        // Only the root page asks for CSP; the asset fallback route passes false, so other HTML
        // assets go out without the header.
        if (requireCsp && mime.equals("text/html")) {
            extra = MapFactory.singletonMap(new ObjectPair("Content-Security-Policy",
                "default-src 'self'; " +
                "script-src 'self' 'unsafe-inline'; " +
                "style-src 'self' 'unsafe-inline'; " +
                "img-src 'self' data: blob:; " +
                "font-src 'self' data:; " +
                "connect-src 'self'; " +
                "worker-src blob:; " +
                "frame-src 'self'; " +
                "object-src 'none'; " +
                "base-uri 'self'; form-action 'none'"));
        }
        return buildResponse(mime, 200, new ByteArrayInputStream(bytes), extra);
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, final WebResourceRequest request) {
        try {
            Checks.requireNonNullParam(view, "view");
            Checks.requireNonNullParam(request, "request");
            Uri url = request.getUrl();
            // This runs before the host check, which would otherwise answer these in-page URLs
            // with 403.
            if (Checks.setOf(new String[]{"blob", "data", "about"}).contains(url.getScheme())) {
                return null;
            }
            Checks.requireNonNullNamed(url, "getUrl(...)");
            // Both scheme and host must match, so plain http to the same host is also refused with
            // 403.
            if (!Checks.equalsNullable(url.getScheme(), "https") || !Checks.equalsNullable(url.getHost(), host)) {
                return errorResponse(403);
            }
            String path = url.getPath();
            // A URL with no path is treated as the root.
            if (path == null) {
                path = "/";
            }
            // "/" and "/index.html" skip every branch and reach the index.html response at the end
            // of the method.
            if (!path.equals("/") && !path.equals("/index.html")) {
                if (!path.startsWith("/doc/")) {
                    if (path.startsWith("/viewer/board/")) {
                        String docId = TextHelpers.firstSegment(TextHelpers.removePrefix(path, "/viewer/board/"));
                        BookEntry entry = (BookEntry) this.pageStore.entries.get(docId);
                        // The entry must exist and be of kind "board"; an entry of another kind
                        // gets 404 here.
                        if (entry == null || !Checks.equalsNullable(entry.kind, "board")) {
                            return errorResponse(404);
                        }
                        // The language feeds both the locale script and the preferences JSON.
                        String language = (String) this.languageSource.getValue();
                        ViewerTemplates templates = this.viewerTemplates;
                        String documentId = entry.id;
                        String localeScript = templates.languageScript(language);
                        String templateHost = templates.host;
                        // JSONObject.quote yields a double-quoted, escaped string literal, so the
                        // values can be placed straight into script text.
                        String fontUrl = JSONObject.quote("https://" + templateHost + "/fonts/Estedad.ttf");
                        String boardUrl = JSONObject.quote("https://" + templateHost + "/doc/" + docId + "/board-board.json");
                        String stableId = JSONObject.quote(documentId);
                        // Theme, background and board preset are fixed; only the language varies.
                        String preferences = new JSONObject().put("effectiveTheme", "dark").put("lightBackground", false)
                                .put("boardPreset", "white").put("language", language).toString();
                        // Sets the global flags and configuration before any page script runs.
                        // stableId comes from the stored entry's id, and expectedIdentity is left
                        // empty.
                        String bootstrap = "window.__MelteNiaDocumentKind=\"board\";window.__MelteNiaProtected=true;window.__MelteNiaPadColors=true;window.__MelteNiaNetRoute=true;window.__MelteNiaNetPanel=true;window.__MelteNiaWatermark=true;"
                                + localeScript + "window.__MelteNiaFontUrl=" + fontUrl
                                + ";window.__MelteNiaBoardSource={url:" + boardUrl
                                + ",expectedIdentity:\"\",stableId:" + stableId + "};window.__MelteNiaPreferences="
                                + preferences + ";";
                        // Edits the template in two places. Right after <head> it inserts a base
                        // href, the inline bootstrap, the localize and layout scripts and the
                        // mobile stylesheet. It also swaps the desktop bootstrap tag for the
                        // mobile bootstrap, adapter and touch scripts. The base href makes
                        // relative src values resolve under /viewer/res/, which the asset fallback
                        // maps to web/viewer/.
                        byte[] html = TextHelpers.replaceAll(TextHelpers.replaceAll(templates.readText("web/viewer/board-engine.html"), "<head>",
                                "<head><base href=\"https://" + templateHost + "/viewer/res/\"><script>" + bootstrap
                                + "</script><script src=\"localize.js\"></script><script src=\"viewer-layout.js\"></script><link rel=\"stylesheet\" href=\"board-mobile.css\">"),
                                "<script src=\"board-bootstrap.js\" defer></script>",
                                "<script src=\"board-bootstrap-mobile.js\" defer></script><script src=\"viewer-adapter.js\" defer></script><script src=\"mobile-touch.js\" defer></script>")
                                .getBytes(Charsets.UTF_8);
                        // 'unsafe-inline' in script-src lets the injected inline bootstrap script
                        // run, while other sources stay limited to this host.
                        return buildResponse("text/html", 200,
                            new ByteArrayInputStream(html),
                            MapFactory.singletonMap(new ObjectPair("Content-Security-Policy",
                                "default-src 'self'; " +
                                "script-src 'self' 'unsafe-inline'; " +
                                "style-src 'self' 'unsafe-inline'; " +
                                "img-src 'self' data: blob:; " +
                                "font-src 'self' data:; " +
                                "connect-src 'self'; " +
                                "worker-src blob:; " +
                                "frame-src 'self'; " +
                                "object-src 'none'; " +
                                "base-uri 'self'; form-action 'none'")));
                    }
                    // Unlike the board route, any entry kind is accepted; the page comes from the
                    // entry's own board-viewer.html, with scripts and styles inlined rather than
                    // loaded by URL.
                    if (path.startsWith("/viewer/guideline/")) {
                        String docId = TextHelpers.firstSegment(TextHelpers.removePrefix(path, "/viewer/guideline/"));
                        BookEntry entry = (BookEntry) this.pageStore.entries.get(docId);
                        if (entry == null) {
                            return errorResponse(404);
                        }
                        byte[] viewerHtml = (byte[]) entry.files.get("board-viewer.html");
                        if (viewerHtml == null) {
                            return errorResponse(404);
                        }
                        ViewerTemplates viewerTemplates = this.viewerTemplates;
                        String language = (String) this.languageSource.getValue();
                        // The font is embedded as a data URL, built once and cached.
                        String fontDataUrl = viewerTemplates.fontDataUrl;
                        // The first guideline request reads and encodes the font. When the font is
                        // missing, "" is cached instead, so the read is not retried and the page
                        // gets an empty font URL.
                        if (fontDataUrl == null) {
                            byte[] fontBytes = (byte[]) viewerTemplates.loader.nextMatch("web/fonts/Estedad.ttf");
                            if (fontBytes == null) {
                                fontDataUrl = "";
                            } else {
                                fontDataUrl = "data:font/ttf;base64," + Base64.encodeStandard(fontBytes);
                            }
                            viewerTemplates.fontDataUrl = fontDataUrl;
                        }
                        // Every guideline page gets this prelude: document kind, font URL, locale
                        // script, and the localize and guideline-locale scripts inlined.
                        String prelude = "<script>window.__MelteNiaDocumentKind=\"guideline\";window.__MelteNiaProtected=true;window.__MelteNiaFontUrl=" + JSONObject.quote(fontDataUrl) + ";" + viewerTemplates.languageScript(language) + "</script><script>" + viewerTemplates.readText("web/viewer/localize.js") + "</script><script>" + viewerTemplates.readText("web/viewer/guideline-locale.js") + "</script>";
                        // The first of each pair labels the sections toggle and the second is the
                        // close button's aria-label. Turkish and English have their own pairs, and
                        // any other language gets the third pair.
                        ObjectPair toggleLabels = language.equals("tr") ? new ObjectPair("Bölümler", "Bölümler panelini kapat") : language.equals("en") ? new ObjectPair("Sections", "Close section panel") : new ObjectPair("\u0628\u062e\u0634\u200c\u0647\u0627", "\u0628\u0633\u062a\u0646 \u0633\u062a\u0648\u0646 \u0628\u062e\u0634\u200c\u0647\u0627");
                        // Only the first 262144 bytes are searched. Decoding as ISO-8859-1 maps
                        // each byte to one char, so the ASCII marker is found even inside UTF-8
                        // content.
                        boolean hasModelIndex = TextHelpers.contains(new String(viewerHtml, 0, Math.min(viewerHtml.length, 262144), Charsets.ISO_8859_1), "id=\"model-index\"", false);
                        // With the model-index marker, only the prelude and a script that relabels
                        // the two controls are injected. Otherwise the layout script, mobile CSS,
                        // touch script and legend script are inlined as well.
                        String body = hasModelIndex ? prelude + "<script>document.addEventListener('DOMContentLoaded',function(){var b=document.getElementById('files-toggle');if(b)b.textContent=" + JSONObject.quote((String) toggleLabels.first) + ";var c=document.getElementById('files-close');if(c)c.setAttribute('aria-label'," + JSONObject.quote((String) toggleLabels.second) + ");});</script>" : prelude + "<script>" + viewerTemplates.readText("web/viewer/viewer-layout.js") + "</script><style>" + viewerTemplates.readText("web/viewer/guideline-mobile.css") + "</style><script>" + viewerTemplates.readText("web/viewer/mobile-touch.js") + "</script><script>" + viewerTemplates.readText("web/viewer/legend-fixed.js") + "</script>";
                        // Inject right after the opening <head> tag, else after <html>, else at the start.
                        String headScan = new String(viewerHtml, 0, Math.min(viewerHtml.length, 8192), Charsets.ISO_8859_1);
                        // Only the first 8192 bytes are scanned, so a tag beyond that point is not
                        // found. The match end is used as a byte offset into viewerHtml, which
                        // relies on ISO-8859-1 mapping each byte to exactly one char.
                        int headEndIndex = -1;
                        // [^>]* also matches a tag with attributes, such as <head lang="fa">;
                        // headEndIndex becomes the index just past the tag's closing '>'.
                        MatchHolder headMatch = Checks.findMatch(Pattern.compile("<head[^>]*>", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(headScan), 0, headScan);
                        if (headMatch != null) {
                            Matcher headMatcher = headMatch.matcher;
                            IndexRange headRange = Utils.intRange(headMatcher.start(), headMatcher.end());
                            if (headRange != null) {
                                headEndIndex = headRange.last + 1;
                            }
                        }
                        // If no <head> tag was found, injection falls back to just after <html>,
                        // and to index 0 when neither is found.
                        if (headEndIndex < 0) {
                            headEndIndex = 0;
                            MatchHolder htmlMatch = Checks.findMatch(Pattern.compile("<html[^>]*>", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(headScan), 0, headScan);
                            if (htmlMatch != null) {
                                Matcher htmlMatcher = htmlMatch.matcher;
                                IndexRange htmlRange = Utils.intRange(htmlMatcher.start(), htmlMatcher.end());
                                if (htmlRange != null) {
                                    headEndIndex = htmlRange.last + 1;
                                }
                            }
                        }
                        // The response streams three slices around the injected body: the bytes
                        // before the insertion point, the injected UTF-8 text and the rest.
                        // ByteArrayInputStream reads the stored array in place rather than copying
                        // it.
                        ByteArrayInputStream head = new ByteArrayInputStream(viewerHtml, 0, headEndIndex);
                        ByteArrayInputStream injected = new ByteArrayInputStream(body.getBytes(Charsets.UTF_8));
                        ByteArrayInputStream tail = new ByteArrayInputStream(viewerHtml, headEndIndex, viewerHtml.length - headEndIndex);
                        // Unlike the board and pdf routes, this page carries no
                        // Content-Security-Policy header.
                        return buildResponse("text/html", 200, new SequenceInputStream(new SequenceInputStream(head, injected), tail), Collections.EMPTY_MAP);
                    }
                    if (path.startsWith("/viewer/pdf/")) {
                        String docId = TextHelpers.firstSegment(TextHelpers.removePrefix(path, "/viewer/pdf/"));
                        BookEntry entry = (BookEntry) this.pageStore.entries.get(docId);
                        if (entry == null) {
                            return errorResponse(404);
                        }
                        // The entry must be of kind "pdf" and hold document.pdf; an entry that
                        // fails either test still gets 404.
                        if (Checks.equalsNullable(entry.kind, "pdf") && entry.files.containsKey("document.pdf")) {
                            String language = (String) this.languageSource.getValue();
                            ViewerTemplates templates = this.viewerTemplates;
                            String quotedLanguage = JSONObject.quote(Utils.localeTag(language));
                            String templateHost = templates.host;
                            String config = "window.__MelteNiaLocale={language:" + quotedLanguage
                                    + "};window.__MelteNiaPdf={url:"
                                    + JSONObject.quote("https://" + templateHost + "/doc/" + docId + "/document.pdf") + "};";
                            byte[] html = TextHelpers.replaceAll(templates.readText("web/viewer/pdf-viewer.html"), "<head>",
                                    "<head><base href=\"https://" + templateHost + "/viewer/res/\"><script>" + config + "</script>")
                                    .getBytes(Charsets.UTF_8);
                            return buildResponse("text/html", 200, new ByteArrayInputStream(html), MapFactory.singletonMap(new ObjectPair("Content-Security-Policy", "default-src 'self'; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; font-src 'self' data:; connect-src 'self'; worker-src blob:; frame-src 'self'; object-src 'none'; base-uri 'self'; form-action 'none'")));
                        }
                        return errorResponse(404);
                    }
                    // Maps the remaining paths onto asset names. "/viewer/res/Estedad.ttf" becomes
                    // "fonts/Estedad.ttf" and "/viewer/res/app.js" becomes "viewer/app.js". Any
                    // other path just loses its leading slash, e.g. "/css/main.css" becomes
                    // "css/main.css".
                    String assetPath = path.startsWith("/viewer/res/") ? TextHelpers.removePrefix(path, "/viewer/res/").equals("Estedad.ttf") ? "fonts/Estedad.ttf" : "viewer/".concat(TextHelpers.removePrefix(path, "/viewer/res/")) : TextHelpers.removePrefix(path, "/");
                    return serveAsset(assetPath, false);
                }
                String docId = TextHelpers.firstSegment(TextHelpers.removePrefix(path, "/doc/"));
                String fileName = TextHelpers.substringAfterChar(TextHelpers.removePrefix(path, "/doc/"), '/', "");
                BookEntry entry = (BookEntry) this.pageStore.entries.get(docId);
                byte[] bytes = null;
                // Both a missing entry and a missing file map lead to the 404 below.
                if (entry != null && entry.files != null) {
                    bytes = (byte[]) entry.files.get(fileName);
                }
                if (bytes != null) {
                    String mime;
                    // fileName is the default, so a name without a dot is its own extension. It
                    // gets octet-stream unless the name itself is "html", "json" or "pdf".
                    String ext = TextHelpers.fileExtension(fileName, fileName);
                    switch (ext) {
                        case "html":
                            mime = "text/html";
                            break;
                        case "json":
                            mime = "application/json";
                            break;
                        case "pdf":
                            mime = "application/pdf";
                            break;
                        default:
                            mime = "application/octet-stream";
                            break;
                    }
                    // Stored document files are sent without a Content-Security-Policy header.
                    return buildResponse(mime, 200, new ByteArrayInputStream(bytes), Collections.EMPTY_MAP);
                }
                return errorResponse(404);
            }
            return serveAsset("index.html", true);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Checks.requireNonNullParam(view, "view");
        Checks.requireNonNullParam(request, "request");
        // Returns true, so the WebView does not load the URL, when the host differs or the scheme
        // is not https; e.g. http on the app host is blocked too.
        return !Checks.equalsNullable(request.getUrl().getHost(), this.host) || !Checks.equalsNullable(request.getUrl().getScheme(), "https");
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The + needs at least one character, so an empty asset path cannot pass.
     */
    public static final TextPattern pathPattern = new TextPattern("[A-Za-z0-9_./-]+");

    // Content types by file extension; any other extension is served as application/octet-stream.

    public static final Map<String, String> mimeTypes = MapFactory.mapOf(new ObjectPair("html", "text/html"), new ObjectPair("js", "text/javascript"),
            new ObjectPair("css", "text/css"), new ObjectPair("json", "application/json"), new ObjectPair("png", "image/png"),
            new ObjectPair("svg", "image/svg+xml"), new ObjectPair("ttf", "font/ttf"), new ObjectPair("ico", "image/x-icon"));
}
