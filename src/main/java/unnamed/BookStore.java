/*
 * Keys are ticket strings. Removing an unknown ticket does nothing, and clear drops every open
 * document at once.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The documents opened in this run, by ticket; the bridge adds and releases them from worker
 * threads while the WebView client reads them.
 */
public final class BookStore {
    public final ConcurrentHashMap entries = new ConcurrentHashMap();

    public final void remove(String ticket) {
        entries.remove(ticket);
    }

    public final void clear() {
        entries.clear();
    }
}
