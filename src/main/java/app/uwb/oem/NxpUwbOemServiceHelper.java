package app.uwb.oem;

import android.os.IBinder;
import android.os.IInterface;

public final class NxpUwbOemServiceHelper {
    /** The service is always called through its transactions; a service of this process is called on its own binder. */
    public static INxpUwbOemService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(INxpUwbOemService.DESCRIPTOR);
        return new NxpUwbOemServiceProxy(local != null ? local.asBinder() : binder);
    }
}
