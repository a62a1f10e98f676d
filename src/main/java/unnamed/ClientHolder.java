/*
 * Lazily creates one shared ClientInstance while holding a lock on the holder, and returns that
 * same instance on every later call. It uses the application context when there is one, otherwise
 * the context that was passed in.
 */
package unnamed;

import android.content.Context;

public final class ClientHolder {

  public static final ClientHolder INSTANCE = new ClientHolder();
  public ClientInstance client;

  public static ClientInstance getClient(Context context) {
    Context contextToUse;
    synchronized (INSTANCE) {
      if (INSTANCE.client == null) {
        if (context.getApplicationContext() != null) {
          contextToUse = context.getApplicationContext();
        } else {
          contextToUse = context;
        }
        INSTANCE.client = new ClientInstance(3, contextToUse);
      }
      return INSTANCE.client;
    }
  }
}
