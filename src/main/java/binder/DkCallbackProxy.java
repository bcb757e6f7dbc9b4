/*
 * Client-side DkCallback that holds a remote binder and returns it unchanged from asBinder.
 */
package binder;

import android.os.IBinder;

public final class DkCallbackProxy implements DkCallback {
    public final IBinder remote;

    public DkCallbackProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }
}
