package app.task;

import android.os.IBinder;

public final class UwbAdapterProxy implements UwbAdapterInterface {

    public final IBinder mRemote;

    public UwbAdapterProxy(IBinder iBinder) {
        mRemote = iBinder;
    }

    @Override
    public final IBinder asBinder() {
        return mRemote;
    }
}
