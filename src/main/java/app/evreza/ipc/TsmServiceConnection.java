/*
 * Completes a bind started by TsmRequestTask: it stores the connected request service on the
 * TsmClient, wakes the waiting thread and watches the binder for death. A disconnect clears the
 * session so the next request binds again.
 */
package app.evreza.ipc;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;

import util.ByteUtils;
import binder.DkCallback;
import binder.DkCallbackProxy;
import binder.DkCallbackStub;

public final class TsmServiceConnection implements ServiceConnection {
    public final TsmClient service;
    public final CountDownLatch latch;

    public TsmServiceConnection(TsmClient service, CountDownLatch latch) {
        this.service = service;
        this.latch = latch;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        ByteUtils.logInfo("ICCOA2_TSMServiceProxy", "onServiceConnected " + name.getPackageName());
        TsmClient tsmClient = this.service;
        int stubId = DkCallbackStub.transactionCode;
        DkCallback requestService;
        if (binder == null) {
            requestService = null;
        } else {
            // A same-process binder returns its own DkCallback; otherwise calls go through a
            // DkCallbackProxy wrapping the binder.
            IInterface localInterface = binder.queryLocalInterface("com.miui.tsmclient.dkf.IICCOA2DKFRequestService");
            if (localInterface != null && (localInterface instanceof DkCallback)) {
                requestService = (DkCallback) localInterface;
            } else {
                requestService = new DkCallbackProxy(binder);
            }
        }
        tsmClient.session = requestService;
        // session is set before the count-down, so the woken TsmRequestTask sees it when it checks
        // for a bind error.
        this.latch.countDown();
        try {
            ((DkCallbackProxy) this.service.session).remote.linkToDeath(this.service.reporter, 0);
        } catch (RemoteException e) {
            ByteUtils.logError("ICCOA2_TSMServiceProxy", "onServiceConnected: " + e);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        ByteUtils.logInfo("ICCOA2_TSMServiceProxy", "onServiceDisconnected " + name.getPackageName());
        this.service.session = null;
    }
}
