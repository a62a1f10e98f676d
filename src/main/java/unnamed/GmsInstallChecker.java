/*
 * Reports whether the platform services package is being installed or is present and enabled.
 * Installer sessions are checked first; if none matches, the enabled flag of the installed
 * application decides.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class GmsInstallChecker {

    public static final int RESERVED_CODE = 0;

    public static final AtomicBoolean PRIMARY_FLAG = new AtomicBoolean();

    public static final AtomicBoolean SECONDARY_FLAG = new AtomicBoolean();

    public static boolean isGmsInstalled(Context context) {
        List<PackageInstaller.SessionInfo> list;
        try {
            list = context.getPackageManager().getPackageInstaller().getAllSessions();
        } catch (Exception e) {
            // If the sessions cannot be listed, the installed-package check below is skipped as
            // well.
            return false;
        }
        for (PackageInstaller.SessionInfo session : list) {
            if ("com.google.android.gms".equals(session.getAppPackageName())) {
                return true;
            }
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getApplicationInfo("com.google.android.gms", 8192).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found counts as not installed.
            return false;
        }
    }
}
