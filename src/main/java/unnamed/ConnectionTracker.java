/*
 * Binds and unbinds Android services. Each plain ServiceConnection is recorded in a concurrent map
 * so that unbindService later receives the same object, while BoundServiceConnection instances
 * bypass the map. bind first rejects a target whose package is stopped. It then uses
 * executor-based binding on API 29 and above when an executor is given, and bindService with fixed
 * flags otherwise. When a bind fails or throws, the entry it added is removed again, and unbind
 * removes its entry in a finally block even when unbinding throws.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Tracks ServiceConnection bindings and caches them so that
 * unbindService can be called with the same ServiceConnection. Normalizes unbinding exceptions
 * to no-ops.
 */
public final class ConnectionTracker {

  public static final Object LOCK = new Object();
  public static volatile ConnectionTracker instance;

  /**
   * Raw-typed map from each tracked connection to itself. LocalWebViewClient also reads it by
   * document id and casts the values to Attributes.
   */
  public final ConcurrentHashMap serviceConnections;

  /**
   * Both values of kind create the same empty map.
   */
  public ConnectionTracker(int kind) {
    switch (kind) {
      case 1:
        serviceConnections = new ConcurrentHashMap<>();
        return;
      default:
        serviceConnections = new ConcurrentHashMap<>();
        return;
    }
  }

  /**
   * Unbinds the given ServiceConnection. If the connection is tracked, the cached connection is
   * unbound and removed from the map. Ignores IllegalArgumentException, IllegalStateException and
   * NoSuchElementException.
   */
  public void unbind(Context context, ServiceConnection connection) {
    // BoundServiceConnection instances and untracked connections are unbound directly, and the map
    // is left as it is.
    if (connection instanceof BoundServiceConnection
        || !serviceConnections.containsKey(connection)) {
      try {
        context.unbindService(connection);
      } catch (IllegalArgumentException
               | IllegalStateException
               | NoSuchElementException ignored) {
      }
      return;
    }
    try {
      // The cached value is the object that bind stored under this key.
      ServiceConnection cached = (ServiceConnection) serviceConnections.get(connection);
      try {
        context.unbindService(cached);
      } catch (IllegalArgumentException
               | IllegalStateException
               | NoSuchElementException ignored) {
      }
    } finally {
      serviceConnections.remove(connection);
    }
  }

  public boolean bind(
      Context callerContext, String callerTag, Intent intent, ServiceConnection connection, Executor executor) {
    ComponentName component = intent.getComponent();
    if (component != null) {
      String pkg = component.getPackageName();
      "com.google.android.gms".equals(pkg);
      // The flags come from the shared client's context. A package that cannot be found is not
      // rejected, so binding goes ahead.
      try {
        int flags =
            ((Context) ClientHolder.getClient(callerContext).context)
                .getPackageManager()
                .getApplicationInfo(pkg, 0)
                .flags;
        // 0x200000: the target package is in the stopped state.
        if ((flags & 0x200000) != 0) {
          Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
          return false;
        }
      } catch (PackageManager.NameNotFoundException e) {
      }
    }
    // These connections are never put in the map, so unbind always passes them straight to
    // unbindService.
    if (connection instanceof BoundServiceConnection) {
      Executor exec = executor;
      if (executor == null) {
        exec = null;
      }
      if (Build.VERSION.SDK_INT >= 29 && exec != null) {
        return BindingCompat.bind(callerContext, intent, exec, connection);
      }
      return callerContext.bindService(intent, connection, 4225);
    }
    // putIfAbsent keeps the first entry. A different connection object that is equal to a tracked
    // one only logs a warning and still goes on to bind.
    ServiceConnection existing =
        (ServiceConnection) serviceConnections.putIfAbsent(connection, connection);
    if (existing != null && connection != existing) {
      Log.w(
          "ConnectionTracker",
          String.format(
              "Duplicate binding with the same ServiceConnection: %s, %s, %s.",
              connection, callerTag, intent.getAction()));
    }
    Executor exec = executor;
    if (executor == null) {
      exec = null;
    }
    boolean bound;
    try {
      bound =
          Build.VERSION.SDK_INT >= 29 && exec != null
              ? BindingCompat.bind(callerContext, intent, exec, connection)
              : callerContext.bindService(intent, connection, 4225);
    } catch (Throwable e) {
      // Drops the entry added above so that a bind which threw stays untracked, then rethrows the
      // original throwable.
      this.serviceConnections.remove(connection, connection);
      throw e;
    }
    // A refused binding is also removed from the map, so only connections that bound successfully
    // stay tracked.
    if (!bound) {
      this.serviceConnections.remove(connection, connection);
    }
    return bound;
  }
}
