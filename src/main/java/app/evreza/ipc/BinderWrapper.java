/*
 * Holds an existing IBinder as a VehicleStatusCallback; asBinder returns that same object.
 */
package app.evreza.ipc;

import android.os.IBinder;

public final class BinderWrapper implements VehicleStatusCallback {
    public final IBinder binder;

    public BinderWrapper(IBinder wrapped) {
        binder = wrapped;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }
}
