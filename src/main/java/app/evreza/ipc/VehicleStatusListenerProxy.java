/*
 * Client-side binder proxy for a remote vehicle status listener. Each method obtains a Parcel,
 * writes the interface token and its arguments in a fixed order, and sends a one-way transaction:
 * code 4 for sendFlag, 1 for sendCommand, 6 for sendStatus. Each recycles the parcel in finally,
 * even when transact throws.
 */
package app.evreza.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class VehicleStatusListenerProxy implements IBleService {
    public final IBinder binder;

    public VehicleStatusListenerProxy(IBinder binder) {
        this.binder = binder;
    }

    // ╔ transact(4): sendFlag ─

    public final void sendFlag(byte[] iccFlag, boolean status)
            throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.xiaomi.evreza.iccoa.IVehicleStatusListener");
            data.writeByteArray(iccFlag);
            // The boolean is written as int 1 or 0, and the receiver must read it as an int.
            data.writeInt(status ? 1 : 0);
            // FLAG_ONEWAY returns without waiting for the remote side, so no reply parcel is
            // passed and no result comes back.
            if (!binder.transact(4, data, null, IBinder.FLAG_ONEWAY)) {
                int fallback = BleServiceStub.CODE_DEFAULT;
            }
        } finally {
            data.recycle();
        }
    }

    public final void sendCommand(byte[] type, int cmd, int id, int status)
            throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.xiaomi.evreza.iccoa.IVehicleStatusListener");
            data.writeByteArray(type);
            data.writeInt(cmd);
            data.writeInt(id);
            data.writeInt(status);
            if (!binder.transact(1, data, null, IBinder.FLAG_ONEWAY)) {
                int fallback = BleServiceStub.CODE_DEFAULT;
            }
        } finally {
            data.recycle();
        }
    }

    public final void sendStatus(int status, byte[] nonce)
            throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.xiaomi.evreza.iccoa.IVehicleStatusListener");
            // The nonce is written before status, the reverse of the parameter order; the remote
            // side must read them in this order.
            data.writeByteArray(nonce);
            data.writeInt(status);
            if (!binder.transact(6, data, null, IBinder.FLAG_ONEWAY)) {
                int fallback = BleServiceStub.CODE_DEFAULT;
            }
        } finally {
            data.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }
}
