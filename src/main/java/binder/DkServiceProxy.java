/*
 * Client-side DkServiceInterface that wraps a remote IBinder and hands it back from asBinder.
 */
package binder;

import android.os.IBinder;

public final class DkServiceProxy implements DkServiceInterface {
    public final IBinder remote;

    public DkServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }
}
