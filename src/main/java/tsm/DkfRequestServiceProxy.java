package tsm;

import android.os.IBinder;

public final class DkfRequestServiceProxy implements DkfRequestService {
    public final IBinder remote;

    public DkfRequestServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }
}
