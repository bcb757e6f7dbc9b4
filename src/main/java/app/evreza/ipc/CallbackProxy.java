/*
 * Client-side Binder proxy that turns each callback method into a one-way transaction on the
 * wrapped remote binder. Each call writes the interface token first and then the arguments. It
 * sends transaction code 1 for results and 2 for errors, with no reply parcel, and recycles the
 * parcel afterwards.
 */
package app.evreza.ipc;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class CallbackProxy implements IccoaCallback {

    public final IBinder remote;

    public CallbackProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final void onResult(Bundle bundle) {
        try {
            Parcel obtain = Parcel.obtain();
            try {
                obtain.writeInterfaceToken("com.xiaomi.evreza.iccoa.IEvreZaCallback");
                // A leading int of 1 or 0 tells the receiver whether a Bundle follows, so a null
                // bundle is sent as just the 0 marker.
                if (bundle != null) {
                    obtain.writeInt(1);
                    bundle.writeToParcel(obtain, 0);
                } else {
                    obtain.writeInt(0);
                }
                if (!this.remote.transact(1, obtain, null, IBinder.FLAG_ONEWAY)) {
                    int defaultCode = EvreZaCallbackStub.defaultCode;
                }
            } finally {
                // Recycling in finally returns the pooled parcel even when transact throws.
                obtain.recycle();
            }
        } catch (Throwable thrown) {
            // Any throwable is rethrown unchanged through sneakyThrow, including the checked
            // RemoteException from transact, because this method declares no throws clause.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void onError(String message) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            obtain.writeInterfaceToken("com.xiaomi.evreza.iccoa.IEvreZaCallback");
            obtain.writeString(message);
            if (!this.remote.transact(2, obtain, null, IBinder.FLAG_ONEWAY)) {
                int defaultCode = EvreZaCallbackStub.defaultCode;
            }
        } finally {
            obtain.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
