package app.uwb.oem;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class NxpUwbOemServiceProxy implements INxpUwbOemService {
    public final IBinder remote;

    public NxpUwbOemServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    /** Sends a vendor UCI command; the response arrives on the OEM callback. */
    public final void sendVendorUciMessage(byte[] payload, int gid, int oid) throws RemoteException {
        Parcel data = Parcel.obtain(remote);
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeByteArray(payload);
            data.writeInt(gid);
            data.writeInt(oid);
            remote.transact(SEND_VENDOR_UCI_MESSAGE, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
