/*
 * Client-side binder proxy for the nearby service. Each call fills a request Parcel, sends it over
 * remote with a fixed transaction code, rethrows any remote exception and reads the reply. Both
 * Parcels are recycled in a finally block, whether the call returns or throws.
 */
package nearby;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.nearby.DiscoveryCallback;

public final class NearbyApiProxy implements IMiuiNearbyApi {
    public final IBinder remote;

    public NearbyApiProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    /**
     * The write order below, including the fixed int and strings placed between the caller's
     * values, must match the order in which the service reads them. The call goes out as
     * transaction 1, and the reply int is returned as is.
     */
    public final int createSession(DiscoveryCallback callback, String address, String serviceUuid, byte[] manufacturerData, byte[] manufacturerDataMask, String packageName, String carId, byte[] serviceData, byte[] serviceDataMask) throws RemoteException {
        Parcel write = Parcel.obtain();
        Parcel read = Parcel.obtain();
        try {
            write.writeInterfaceToken("com.android.bluetooth.ble.app.IMiuiNearbyApiServiceV2");
            // When callback is null, a null binder is written in its slot, so the fields after it
            // keep their positions.
            write.writeStrongBinder(callback == null ? null : callback);
            write.writeString(address);
            write.writeString(serviceUuid);
            write.writeInt(-1);
            write.writeByteArray(manufacturerData);
            write.writeByteArray(manufacturerDataMask);
            write.writeString("com.xiaomi.evreza.ccc.R3.BleBroadcastReceiver");
            write.writeString(packageName);
            write.writeString(carId);
            write.writeString("00000000-0000-0000-0000-000000000000");
            write.writeByteArray(serviceData);
            write.writeByteArray(serviceDataMask);
            boolean transact = this.remote.transact(1, write, read, 0);
            if (!transact) {
                int status = NearbyApiStub.status;
            }
            // Rethrows an exception that the remote side wrote into the reply before the result is
            // read.
            read.readException();
            return read.readInt();
        } finally {
            read.recycle();
            write.recycle();
        }
    }

    /**
     * Sends key and value as transaction 3 and returns true when the reply int is nonzero.
     */
    public final boolean setOption(String key, String value) throws RemoteException {
        Parcel write = Parcel.obtain();
        Parcel read = Parcel.obtain();
        boolean result = false;
        try {
            write.writeInterfaceToken("com.android.bluetooth.ble.app.IMiuiNearbyApiServiceV2");
            write.writeString(key);
            write.writeString(value);
            boolean transact = this.remote.transact(3, write, read, 0);
            if (!transact) {
                int status = NearbyApiStub.status;
            }
            read.readException();
            if (read.readInt() != 0) {
                result = true;
            }
            return result;
        } finally {
            read.recycle();
            write.recycle();
        }
    }
}
