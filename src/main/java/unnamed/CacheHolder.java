/*
 * Lazily creates one shared StorageHandle and returns that same handle on every later call. The
 * handle is built from the application context when there is one, else from the context passed in.
 */
package unnamed;

import android.content.Context;

public final class CacheHolder {
    public static final CacheHolder INSTANCE = new CacheHolder();
    public StorageHandle cache = null;

    public static StorageHandle getCache(Context context) {
        CacheHolder holder = INSTANCE;
        // Locking on the singleton makes the null check and the creation one step, so concurrent
        // first calls build only one handle.
        synchronized (holder) {
            if (holder.cache == null) {
                Context appContext = context.getApplicationContext();
                if (appContext == null) {
                    appContext = context;
                }
                holder.cache = new StorageHandle(3, appContext);
            }
            return holder.cache;
        }
    }
}
