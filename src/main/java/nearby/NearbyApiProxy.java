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

    public final int createSession(DiscoveryCallback callback, String str, String str2, byte[] bArr, byte[] bArr2, String str3, String str4, byte[] bArr3, byte[] bArr4) throws RemoteException {
        Parcel write = Parcel.obtain();
        Parcel read = Parcel.obtain();
        try {
            write.writeInterfaceToken("com.android.bluetooth.ble.app.IMiuiNearbyApiServiceV2");
            write.writeStrongBinder(callback == null ? null : callback);
            write.writeString(str);
            write.writeString(str2);
            write.writeInt(-1);
            write.writeByteArray(bArr);
            write.writeByteArray(bArr2);
            write.writeString("com.xiaomi.evreza.ccc.R3.BleBroadcastReceiver");
            write.writeString(str3);
            write.writeString(str4);
            write.writeString("00000000-0000-0000-0000-000000000000");
            write.writeByteArray(bArr3);
            write.writeByteArray(bArr4);
            boolean transact = this.remote.transact(1, write, read, 0);
            if (!transact) {
                int status = NearbyApiStub.status;
            }
            read.readException();
            return read.readInt();
        } finally {
            read.recycle();
            write.recycle();
        }
    }

    public final boolean setOption(String str, String str2) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        boolean z = false;
        try {
            obtain.writeInterfaceToken("com.android.bluetooth.ble.app.IMiuiNearbyApiServiceV2");
            obtain.writeString(str);
            obtain.writeString(str2);
            boolean transact = this.remote.transact(3, obtain, obtain2, 0);
            if (!transact) {
                int status = NearbyApiStub.status;
            }
            obtain2.readException();
            if (obtain2.readInt() != 0) {
                z = true;
            }
            return z;
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }
}
