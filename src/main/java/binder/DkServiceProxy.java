package binder;

import android.os.IBinder;

public final class DkServiceProxy implements DkServiceInterface {
    public final IBinder remote;

    public DkServiceProxy(IBinder iBinder) {
        this.remote = iBinder;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }
}
