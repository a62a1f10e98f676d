/*
 * Turns asset files into page scripts. readText fetches bytes through the loader and decodes them
 * as UTF-8. languageScript puts a language code and its translation JSON into a script that
 * assigns the locale object.
 */
package unnamed;

import org.json.JSONObject;

import kotlin.text.Charsets;

/**
 * Reads the viewer templates and scripts from the assets and builds the locale script that the
 * viewer pages get; fontDataUrl caches the font as a data URL ("" when it is missing).
 */
public final class ViewerTemplates {
    public final KeySelector loader;
    public final String host;
    public volatile String fontDataUrl;

    public ViewerTemplates(KeySelector loader, String host) {
        this.loader = loader;
        this.host = host;
    }

    /** The asset's text, or "" when it is missing. */
    public final String readText(String path) {
        // The loader maps a path to the asset bytes, or to null when the asset is missing.
        byte[] bytes = (byte[]) loader.nextMatch(path);
        return bytes == null ? "" : new String(bytes, Charsets.UTF_8);
    }

    /** Sets window.__MelteNiaLocale; English pages get the translations of web/en.json. */
    public final String languageScript(String language) {
        // Only "en" loads a translation file. Every other language, including the default "fa",
        // gets an empty object.
        String translations = language.equals("en") ? readText("web/en.json") : "{}";
        // The language is JSON-quoted, but the translations are inserted raw, so web/en.json must
        // hold a JSON object literal. For "fa" the script ends in
        // {language:"fa",translations:{}};.
        return "window.__MelteNiaLocale={language:" + JSONObject.quote(language) + ",translations:"
                + (translations.isEmpty() ? "{}" : translations) + "};";
    }
}
