/*
 * Local Binder end of the IccoaCallback interface. dispatchTransaction reads incoming
 * transactions: code 1 carries an optional Bundle for onResult, and code 2 carries a string for
 * onError. Both callbacks only log. asInterface gives callers this object when the binder lives in
 * the same process, and otherwise wraps the binder in a CallbackProxy.
 */
package app.evreza.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import util.ByteUtils;

/**
 * AIDL Stub for callback.
 */
public final class EvreZaCallbackStub extends Binder implements IccoaCallback {
    private static final String TAG = "ICCOA2_VehicleManager";

    public static final int defaultCode = 0;

    public EvreZaCallbackStub() {
        // Registering the descriptor here is what lets queryLocalInterface in asInterface find
        // this object for in-process binders.
        attachInterface(this, "com.xiaomi.evreza.iccoa.IEvreZaCallback");
    }

    /**
     * A null binder gives null. A match with the registered descriptor returns the local object
     * with no marshalling. Any other binder is wrapped in a proxy.
     */
    public static IccoaCallback asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface iface = binder.queryLocalInterface("com.xiaomi.evreza.iccoa.IEvreZaCallback");
        if (iface != null && iface instanceof IccoaCallback) {
            return (IccoaCallback) iface;
        }
        return new CallbackProxy(binder);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final void onError(String errMsg) {
        ByteUtils.logDebug(TAG, "ListenerDeathRecipient binderDied updateVehicleStatusRegisterAction onError=" + errMsg);
    }

    /**
     * Returns true for the codes handled here. enforceInterface first checks that the caller wrote
     * the same descriptor token. Code 1598968902 replies with the descriptor, and unknown codes go
     * to the Binder superclass, whose result is returned.
     */
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = true;
        if (code != 1) {
            if (code != 2) {
                switch (code) {
                    case 1598968902:
                        reply.writeString("com.xiaomi.evreza.iccoa.IEvreZaCallback");
                        break;
                    default:
                        handled = super.onTransact(code, data, reply, flags);
                        break;
                }
            } else {
                data.enforceInterface("com.xiaomi.evreza.iccoa.IEvreZaCallback");
                onError(data.readString());
            }
        } else {
            data.enforceInterface("com.xiaomi.evreza.iccoa.IEvreZaCallback");
            Bundle bundle = null;
            // A leading int of 0 means no Bundle follows, so onResult gets null. A nonzero int
            // means a Bundle was written right after it.
            if (data.readInt() != 0) {
                bundle = Bundle.CREATOR.createFromParcel(data);
            }
            onResult(bundle);
        }
        return handled;
    }

    @Override
    public final void onResult(Bundle evreZaData) {
        ByteUtils.logDebug(TAG, "ListenerDeathRecipient binderDied updateVehicleStatusRegisterAction onResult");
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return dispatchTransaction(code, data, reply, flags);
    }
}
