/*
 * Answers every WebView request for one fixed https host from on-device data instead of the
 * network. The data comes from three places: bundled assets under web/, raw document files from
 * the document store, and viewer HTML pages assembled per request. shouldInterceptRequest routes
 * by path prefix. Document routes look up an Attributes entry in the store's map by the first path
 * segment and read its params map of file name to bytes. Every response goes through
 * createResponse, which adds no-store, nosniff and no-referrer headers. shouldOverrideUrlLoading
 * keeps navigation in place only for that host over https.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves requests for the local https host entirely from the APK assets or from the document
 * store. The host is never resolved or contacted.
 */
public final class LocalWebViewClient extends WebViewClient {

  /**
   * Asset-path whitelist of letters, digits, underscore, dot, slash and hyphen, matched against
   * the whole path. Dots are allowed, so serveAsset tests for '..' separately.
   */
  public static final RegexValidator PATH_PATTERN = new RegexValidator("[A-Za-z0-9_./-]+");

  /**
   * Maps an extension to a MIME type for bundled assets; serveAsset serves any other extension as
   * application/octet-stream.
   */
  public static final LinkedHashMap<String, String> MIME_TYPES;

  static {
    Pair[] pairs = {
      new Pair("html", "text/html"),
      new Pair("js", "text/javascript"),
      new Pair("css", "text/css"),
      new Pair("json", "application/json"),
      new Pair("png", "image/png"),
      new Pair("svg", "image/svg+xml"),
      new Pair("ttf", "font/ttf"),
      new Pair("ico", "image/x-icon")
    };
    LinkedHashMap<String, String> map = new LinkedHashMap<>(KotlinHelpers.mapCapacity(8));
    // The loop bound of 8 must stay equal to the length of pairs, or entries are skipped or the
    // index overruns.
    for (int i = 0; i < 8; i++) {
      Pair pair = pairs[i];
      map.put((String) pair.first, (String) pair.second);
    }
    MIME_TYPES = map;
  }

  public final Context context;
  public final ConnectionTracker documentStore;
  /**
   * Read on each board or PDF viewer request, so a language change applies from the next page
   * load.
   */
  public final ValueProvider languageProvider;
  public final String host;
  public final ViewerAssets viewerAssets;

  public LocalWebViewClient(
      Context context, ConnectionTracker documentStore, LanguageProvider languageProvider) {
    super();
    KotlinHelpers.checkNotNullParameter(context, "context");
    this.context = context;
    this.documentStore = documentStore;
    this.languageProvider = languageProvider;
    this.host = "docs.viewer.example";
    // ViewerAssets gets this client wrapped in a lookup object, plus the same host, so the
    // absolute URLs it builds come back through shouldInterceptRequest.
    viewerAssets = new ViewerAssets(new JsonLookupFunction(1, this), host);
  }

  /**
   * Defaults are put first and putAll runs last, so a caller header with the same name replaces a
   * default. The reason phrase is "OK" only for status 200.
   */
  public static WebResourceResponse createResponse(
      String mimeType, int statusCode, InputStream data, Map<String, String> headers) {
    HashMap<String, String> combinedHeaders = new HashMap<>();
    combinedHeaders.put("Cache-Control", "no-store");
    combinedHeaders.put("X-Content-Type-Options", "nosniff");
    combinedHeaders.put("Referrer-Policy", "no-referrer");
    combinedHeaders.putAll(headers);
    return new WebResourceResponse(
        mimeType,
        "utf-8",
        statusCode,
        statusCode == 200 ? "OK" : "Error",
        combinedHeaders,
        data);
  }

  public final WebResourceResponse serveAsset(String filePath, boolean injectCsp) {
    // Example: 'viewer/app.js' passes. 'a/../b' matches the pattern but fails the '..' test, and
    // 'a b.js' fails the pattern; both get 404.
    if (!PATH_PATTERN.pattern.matcher(filePath).matches()
        || StringUtils.contains(filePath, "..", false)) {
      return errorResponse(404);
    }
    // Asset reads are confined to the web/ folder of the APK assets.
    byte[] bytes = readAsset("web/" + filePath);
    if (bytes == null) {
      return errorResponse(404);
    }
    String extension = StringUtils.getExtension(filePath, "");
    String mime = MIME_TYPES.get(extension);
    if (mime == null) {
      mime = "application/octet-stream";
    }
    Map<String, String> headers;
    // Only HTML served with injectCsp set gets the Content-Security-Policy header; within this
    // class only the root page passes true.
    if (injectCsp && mime.equals("text/html")) {
      headers =
          KotlinHelpers.mapOf(
              new Pair(
                  "Content-Security-Policy",
                  "default-src 'self'; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; font-src 'self' data:; connect-src 'self'; worker-src blob:; frame-src 'self'; object-src 'none'; base-uri 'self'; form-action 'none'"));
    } else {
      headers = HeaderDefaults.EMPTY;
    }
    return createResponse(mime, 200, new ByteArrayInputStream(bytes), headers);
  }

  /**
   * Returns the whole asset as bytes, or null on an IOException such as a missing asset. Callers
   * turn null into 404.
   */
  public final byte[] readAsset(String assetPath) {
    try {
      InputStream inputStream = context.getAssets().open(assetPath);
      try {
        KotlinHelpers.checkNotNull(inputStream);
        ByteArrayOutputStream byteArrayOutputStream =
            new ByteArrayOutputStream(Math.max(8192, inputStream.available()));
        byte[] buffer = new byte[8192];
        while (true) {
          int read = inputStream.read(buffer);
          if (read < 0) {
            break;
          }
          byteArrayOutputStream.write(buffer, 0, read);
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        KotlinHelpers.checkNotNullExpressionValue(byteArray, "toByteArray(...)");
        KotlinHelpers.closeFinally(inputStream, null);
        return byteArray;
      } catch (Throwable th) {
        try {
          throw th;
        } catch (Throwable th2) {
          KotlinHelpers.closeFinally(inputStream, th);
          throw th2;
        }
      }
    } catch (IOException unused) {
      return null;
    }
  }

  /**
   * An error carries an empty body and only the default headers.
   */
  public final WebResourceResponse errorResponse(int statusCode) {
    return createResponse(
        "text/plain", statusCode, new ByteArrayInputStream(new byte[0]), HeaderDefaults.EMPTY);
  }

  @Override
  public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    String relativePath;
    WebResourceResponse response;
    KotlinHelpers.checkNotNullParameter(view, "view");
    KotlinHelpers.checkNotNullParameter(request, "request");
    // Returning null lets the WebView handle blob:, data: and about: URLs itself.
    if (KotlinHelpers.listOf(new String[] {"blob", "data", "about"})
        .contains(request.getUrl().getScheme())) {
      return null;
    }
    Uri url = request.getUrl();
    KotlinHelpers.checkNotNullExpressionValue(url, "getUrl(...)");
    // Any other scheme or host is answered with 403 instead of being loaded from the network.
    if (!KotlinHelpers.areEqual(url.getScheme(), "https")
        || !KotlinHelpers.areEqual(url.getHost(), host))
      return errorResponse(403);

    String path = url.getPath();
    // getPath can return null, and that case is treated as the root.
    if (path == null) path = "/";

    if (path.equals("/") || path.equals("/index.html")) {
      return serveAsset("index.html", true);
    }
    String emptyName = "";

    if (path.startsWith("/doc/")) {
      relativePath = StringUtils.removePrefix(path, "/doc/");
      String documentId = StringUtils.firstSegment(relativePath);
      int slashIndex = StringUtils.indexOfChar(relativePath, '/', false, 6);
      if (slashIndex != -1) {
        String substring = relativePath.substring(slashIndex + 1, relativePath.length());
        KotlinHelpers.checkNotNullExpressionValue(substring, "substring(...)");
        relativePath = substring;
      } else {
        relativePath = emptyName;
      }
      byte[] content = null;
      // Returns 404 when the document, its params or the file entry is missing.
      Attributes document = (Attributes) documentStore.serviceConnections.get(documentId);
      if (document != null) {
        Map params = document.params;
        if (params != null) {
          content = (byte[]) params.get(relativePath);
        }
      }
      if (content == null)
        response = errorResponse(404);
      else {
        String extension = StringUtils.getExtension(relativePath, relativePath);
        // The hash codes only narrow the choice. Each branch also checks equals, so only pdf, html
        // and json get specific types, and everything else is application/octet-stream.
        int hashCode = extension.hashCode();
        response = createResponse(
            hashCode != 110834
                ? (hashCode != 3213227
                ? (hashCode == 3271912 && extension.equals("json")
                ? "application/json"
                : "application/octet-stream")
                : (extension.equals("html") ? "text/html" : "application/octet-stream"))
                : (extension.equals("pdf") ? "application/pdf" : "application/octet-stream"),
            200,
            new ByteArrayInputStream(content),
            HeaderDefaults.EMPTY);
      }
    } else if (path.startsWith("/viewer/board/")) {
      // Only documents tagged "board" are served; the page is built from the bundled board engine
      // HTML.
      relativePath = StringUtils.firstSegment(StringUtils.removePrefix(path, "/viewer/board/"));
      Attributes document = (Attributes) documentStore.serviceConnections.get(relativePath);
      if (document == null || !KotlinHelpers.areEqual(document.tag, "board")) {
        response = errorResponse(404);
      } else {
        String language = (String) languageProvider.getValue();
        ViewerAssets assets = viewerAssets;
        String name = document.name;
        KotlinHelpers.checkNotNullParameter(name, "documentId");
        KotlinHelpers.checkNotNullParameter(language, "language");
        // Values embedded in the inline script are JSON-quoted, so each one forms a valid string
        // literal.
        String quotedLanguage = JSONObject.quote(language);
        // Only "en" loads bundled translations; any other language gets an empty object here.
        String translations = language.equals("en") ? assets.readText("web/en.json") : "{}";
        String assetHost = assets.host;
        String fontUrl =
            JSONObject.quote("https://" + assetHost + "/fonts/Estedad.ttf");
        // The board data URL points back to this host's /doc/ route, which serves board-board.json
        // from the same document's params.
        String boardUrl =
            JSONObject.quote(
                "https://" + assetHost + "/doc/" + relativePath + "/board-board.json");
        String stableId = JSONObject.quote(name);
        String preferences;
        try {
          preferences =
              new JSONObject()
                  .put("effectiveTheme", "dark")
                  .put("lightBackground", false)
                  .put("boardPreset", "original")
                  .put("language", language)
                  .toString();
        } catch (JSONException e) {
          // JSONException is rethrown as it is, without wrapping.
          throw sneakyThrow(e);
        }
        KotlinHelpers.checkNotNullExpressionValue(preferences, "toString(...)");
        String script =
            "window.__MelteNiaDocumentKind=\"board\";window.__MelteNiaProtected=true;window.__MelteNiaLocale={language:"
                + quotedLanguage
                + ",translations:"
                + translations
                + "};window.__MelteNiaFontUrl="
                + fontUrl
                + ";window.__MelteNiaBoardSource={url:"
                + boardUrl
                + ",expectedIdentity:\"\",stableId:"
                + stableId
                + "};window.__MelteNiaPreferences="
                + preferences
                + ";";
        // The injected base href makes the relative script and stylesheet names resolve under
        // /viewer/res/, which the last branch below maps to web/viewer/ assets.
        String html =
            TextHelpers.replaceAll(
                TextHelpers.replaceAll(
                    assets.readText("web/viewer/board-engine.html"),
                    "<head>",
                    "<head><base href=\"https://"
                        + assetHost
                        + "/viewer/res/\"><script>"
                        + script
                        + "</script><script src=\"localize.js\"></script><script src=\"viewer-layout.js\"></script><link rel=\"stylesheet\" href=\"board-mobile.css\">"),
                "<script src=\"board-bootstrap.js\" defer></script>",
                "<script src=\"board-bootstrap-mobile.js\" defer></script><script src=\"viewer-adapter.js\" defer></script><script src=\"mobile-touch.js\" defer></script>");
        Charset charset = Charsets.UTF_8;
        byte[] bytes = html.getBytes(charset);
        KotlinHelpers.checkNotNullExpressionValue(bytes, "getBytes(...)");
        response =
            createResponse(
                "text/html",
                200,
                new ByteArrayInputStream(bytes),
                KotlinHelpers.mapOf(
                    new Pair(
                        "Content-Security-Policy",
                        "default-src 'self'; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; font-src 'self' data:; connect-src 'self'; worker-src blob:; frame-src 'self'; object-src 'none'; base-uri 'self'; form-action 'none'")));
      }
    } else if (path.startsWith("/viewer/guideline/")) {
      // Serves the document's own board-viewer.html with the font URL, layout script, stylesheet
      // and touch script inlined into its head. Unlike the board and PDF routes, this one has no
      // tag check and no CSP header.
      relativePath = StringUtils.firstSegment(StringUtils.removePrefix(path, "/viewer/guideline/"));
      Attributes document = (Attributes) documentStore.serviceConnections.get(relativePath);
      if (document == null) {
        response = errorResponse(404);
      } else {
        byte[] viewerHtml =
            (byte[]) document
                .params
                .get(
                    "board-viewer.html");
        if (viewerHtml == null) {
          response = errorResponse(404);
        } else {
          ViewerAssets assets2 = viewerAssets;
          String fontDataUrl = assets2.fontDataUrl;
          // The font data URL is built once and cached on viewerAssets. A missing font caches an
          // empty string, which is not null, so the read is not retried.
          if (fontDataUrl == null) {
            byte[] asset = (byte[]) assets2.client.readAsset("web/fonts/Estedad.ttf");
            if (asset == null) {
              fontDataUrl = "";
            } else {
              // Switch to the standard Base64 alphabet and restore the padding.
              String base64 = Encoding.encodeBase64(asset).replace('-', '+');
              base64 = base64.replace('_', '/');
              // Counts the padding needed to reach a multiple of 4. Example: a 10-character string
              // gives (4 - 2) % 4 = 2, so '==' is appended, and a 12-character string gives 0.
              int length2 = (4 - (base64.length() % 4)) % 4;
              if (length2 < 0) {
                throw new IllegalArgumentException(
                    ("Count 'n' must be non-negative, but was " + length2 + '.').toString());
              }
              String repeat;
              if (length2 == 0) {
                repeat = "";
              } else if (length2 == 1) {
                repeat = "=".toString();
              } else {
                char padChar = "=".charAt(0);
                char[] padding = new char[length2];
                for (int k = 0; k < length2; k++) {
                  padding[k] = padChar;
                }
                repeat = new String(padding);
              }
              fontDataUrl = "data:font/ttf;base64," + base64 + repeat;
            }
            assets2.fontDataUrl = fontDataUrl;
          }
          String injection =
              "<script>window.__MelteNiaDocumentKind=\"guideline\";window.__MelteNiaProtected=true;window.__MelteNiaFontUrl="
                  + JSONObject.quote(fontDataUrl)
                  + ";</script><script>"
                  + assets2.readText("web/viewer/viewer-layout.js")
                  + "</script><style>"
                  + assets2.readText("web/viewer/guideline-mobile.css")
                  + "</style><script>"
                  + assets2.readText("web/viewer/mobile-touch.js")
                  + "</script>";
          // Only the first 8192 bytes are searched for the tags. Latin-1 maps each byte to exactly
          // one char, so a char index found in head is also the byte offset in viewerHtml.
          int headLength = Math.min(viewerHtml.length, 8192);
          Charset charset2 = Charsets.LATIN1;
          String head = new String(viewerHtml, 0, headLength, charset2);
          // Insert right after the opening <head> tag, else after <html>, else at the start.
          Pattern headPattern = Pattern.compile("<head[^>]*>", 66);
          KotlinHelpers.checkNotNullExpressionValue(headPattern, "compile(...)");
          Matcher headMatcher = headPattern.matcher(head);
          KotlinHelpers.checkNotNullExpressionValue(headMatcher, "matcher(...)");
          // On a match, the insertion point becomes the index just past the tag's closing '>'.
          MatchHolder matchHolder = KotlinHelpers.findMatch(headMatcher, 0, head);
          IndexProgression intRange = null;
          if (matchHolder != null) {
            Matcher found = matchHolder.matcher;
            int start = found.start();
            int end = found.end();
            intRange = end <= Integer.MIN_VALUE ? IndexRange.EMPTY : new IndexRange(start, end - 1, 1);
          }
          int i;
          if (intRange != null) {
            // Example: in '<html><head lang="x">' the head tag spans 6..20, so the injection
            // starts at byte 21.
            i = intRange.last + 1;
          } else {
            Pattern htmlPattern = Pattern.compile("<html[^>]*>", 66);
            KotlinHelpers.checkNotNullExpressionValue(htmlPattern, "compile(...)");
            Matcher htmlMatcher = htmlPattern.matcher(head);
            KotlinHelpers.checkNotNullExpressionValue(htmlMatcher, "matcher(...)");
            MatchHolder matchHolderFind = KotlinHelpers.findMatch(htmlMatcher, 0, head);
            if (matchHolderFind != null) {
              Matcher found = matchHolderFind.matcher;
              int start = found.start();
              int end = found.end();
              intRange = end <= Integer.MIN_VALUE ? IndexRange.EMPTY : new IndexRange(start, end - 1, 1);
            }
            if (intRange == null) {
              // When neither tag appears in the first 8192 bytes, the injection goes at byte 0.
              i = 0;
            } else {
              i = intRange.last + 1;
            }
          }
          byte[] injectionBytes = injection.getBytes(Charsets.UTF_8);
          KotlinHelpers.checkNotNullExpressionValue(injectionBytes, "getBytes(...)");
          // Streams the original bytes up to i, then the UTF-8 injection, then the rest, without
          // copying viewerHtml into a new array.
          SequenceInputStream sequenceInputStream =
              new SequenceInputStream(
                  new ByteArrayInputStream(viewerHtml, 0, i),
                  new ByteArrayInputStream(injectionBytes));
          response =
              createResponse(
                  "text/html",
                  200,
                  new SequenceInputStream(
                      sequenceInputStream,
                      new ByteArrayInputStream(viewerHtml, i, viewerHtml.length - i)),
                  HeaderDefaults.EMPTY);
        }
      }
    } else if (path.startsWith("/viewer/pdf/")) {
      // Requires a document tagged "pdf" that has a document.pdf entry. The generated viewer
      // fetches that file back through the /doc/ route.
      relativePath = StringUtils.firstSegment(StringUtils.removePrefix(path, "/viewer/pdf/"));
      Attributes document = (Attributes) documentStore.serviceConnections.get(relativePath);
      if (document == null) {
        response = errorResponse(404);
      } else if (!KotlinHelpers.areEqual(document.tag, "pdf")
          || !document.params.containsKey("document.pdf")) {
        response = errorResponse(404);
      } else {
        String language = (String) languageProvider.getValue();
        ViewerAssets assets3 = viewerAssets;
        KotlinHelpers.checkNotNullParameter(language, "language");
        String quotedLanguage = JSONObject.quote(language);
        String html =
            TextHelpers.replaceAll(
                assets3.readText("web/viewer/pdf-viewer.html"),
                "<head>",
                "<head><base href=\"https://"
                    + assets3.host
                    + "/viewer/res/\"><script>window.__MelteNiaLocale={language:"
                    + quotedLanguage
                    + "};window.__MelteNiaPdf={url:"
                    + JSONObject.quote(
                    "https://" + assets3.host + "/doc/" + relativePath + "/document.pdf")
                    + "};</script>");
        Charset charset3 = Charsets.UTF_8;
        byte[] bytes2 = html.getBytes(charset3);
        KotlinHelpers.checkNotNullExpressionValue(bytes2, "getBytes(...)");
        response =
            createResponse(
                "text/html",
                200,
                new ByteArrayInputStream(bytes2),
                KotlinHelpers.mapOf(
                    new Pair(
                        "Content-Security-Policy",
                        "default-src 'self'; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; font-src 'self' data:; connect-src 'self'; worker-src blob:; frame-src 'self'; object-src 'none'; base-uri 'self'; form-action 'none'")));
      }
    } else {
      // /viewer/res/<name> maps to viewer/<name>, except the font file, which maps to fonts/. Any
      // other path is taken relative to web/ with its leading slash removed.
      if (path.startsWith("/viewer/res/")) {
        String resource = StringUtils.removePrefix(path, "/viewer/res/");
        relativePath = resource.equals("Estedad.ttf") ? "fonts/Estedad.ttf" : "viewer/" + resource;
      } else {
        relativePath = StringUtils.removePrefix(path, "/");
      }
      // serveAsset still applies the whitelist and the '..' test, so 'viewer/../x' gets 404.
      response = serveAsset(relativePath, false);
    }

    return response;
  }

  @Override
  public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    KotlinHelpers.checkNotNullParameter(view, "view");
    KotlinHelpers.checkNotNullParameter(request, "request");
    // Returning true stops the WebView from navigating. Only https URLs on the local host load in
    // place.
    return !KotlinHelpers.areEqual(request.getUrl().getHost(), host)
        || !KotlinHelpers.areEqual(request.getUrl().getScheme(), "https");
  }

  /** Rethrows a checked exception without wrapping it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
