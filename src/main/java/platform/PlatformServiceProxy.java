package platform;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class PlatformServiceProxy implements IPlatformService {
    public final IBinder remote;

    public PlatformServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    @Override
    public final void unregister(String packageName) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.xiaomi.bluetooth.nearby.IPlatformService");
            data.writeString(packageName);
            this.remote.transact(3, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
