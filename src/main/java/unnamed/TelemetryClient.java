/*
 * Client binding to the platform services' client telemetry service. The overridden methods supply
 * the interface descriptor and start action strings, the feature list from Checks.FEATURES, an
 * empty bundle and a fixed number, and they wrap the returned binder in a TelemetryStub. The
 * constructor passes 270, the client arguments and both listeners to the superclass and keeps the
 * telemetry options.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class TelemetryClient extends com.google.android.gms.common.internal.a {

    public final TelemetryOptions options;

    @Override
    public final int l() {
        return 203400000;
    }

    @Override
    public final IInterface n(IBinder iBinder) {
        // A null binder gives a null interface.
        if (iBinder == null) {
            return null;
        }
        IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        // Uses the same-process implementation when queryLocalInterface finds a TelemetryStub;
        // otherwise it wraps the remote binder in a new TelemetryStub under the same descriptor.
        return iInterfaceQueryLocalInterface instanceof TelemetryStub ? (TelemetryStub) iInterfaceQueryLocalInterface : new TelemetryStub(iBinder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
    }

    @Override
    public final NamedVersion[] o() {
        return Checks.FEATURES;
    }

    @Override
    public final Bundle p() {
        TelemetryOptions telemetryOptions = this.options;
        // getClass only forces a null check, so null options throw here; the returned bundle is
        // always empty.
        telemetryOptions.getClass();
        return new Bundle();
    }

    @Override
    public final String r() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    public final String s() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final boolean t() {
        return true;
    }

    public TelemetryClient(Context context, Looper looper, ClientArgs clientArgs, TelemetryOptions telemetryOptions, ConnectionListener connectionListener, ConnectionFailureListener connectionFailureListener) {
        super(context, looper, 270, clientArgs, connectionListener, connectionFailureListener);
        this.options = telemetryOptions;
    }
}
