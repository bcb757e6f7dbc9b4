/*
 * Service-side binder base for the "uwb" interface. It registers itself under DESCRIPTOR, and
 * asInterface chooses between a local object and a UwbAdapterProxy. Transaction codes 1 to 7 must
 * match the codes the proxy sends.
 */
package app.task;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class UwbAdapterStub extends Binder implements UwbAdapterInterface {
    public static final int VERSION = 0;
    public static final String DESCRIPTOR = "com.ralvelor.uwb.IUwbAdapter";
    public static final int ENABLE = 1;
    public static final int DISABLE = 2;
    public static final int SESSION_INIT = 3;
    public static final int SESSION_DEINIT = 4;
    public static final int SET_APP_CONFIGURATIONS = 5;
    public static final int START_RANGING = 6;
    public static final int STOP_RANGING = 7;

    public UwbAdapterStub() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /**
     * If the binder lives in the same process, queryLocalInterface returns the attached object and
     * calls go direct; otherwise a proxy marshals them. A null binder throws here, so UwbAdapter
     * checks for null first.
     */
    public static UwbAdapterInterface asInterface(IBinder iBinder) {
        // This literal equals DESCRIPTOR, the key under which attachInterface registers the
        // object.
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.ralvelor.uwb.IUwbAdapter");
        if (queryLocalInterface != null && (queryLocalInterface instanceof UwbAdapterInterface)) {
            return (UwbAdapterInterface) queryLocalInterface;
        }
        return new UwbAdapterProxy(iBinder);
    }
}
