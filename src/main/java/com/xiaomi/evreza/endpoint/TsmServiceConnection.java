/*
 * Receives the bind callbacks for the TSM client and publishes the resulting handle in
 * TsmProxy.service. Both connection kinds resolve the binder the same way and register the proxy's
 * death recipient. Only kinds other than 0 also count down TsmProxy.bindLatch, which releases a
 * request waiting in sendRequest.
 */
package com.xiaomi.evreza.endpoint;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import tsm.DkfRequestService;
import tsm.DkfRequestServiceProxy;

public final class TsmServiceConnection implements ServiceConnection {
    /**
     * Selects the callback branch; the TsmProxy constructor uses 0 for its first bind.
     */
    public final int kind;
    public final TsmProxy proxy;

    public TsmServiceConnection(TsmProxy proxy, int kind) {
        this.kind = kind;
        this.proxy = proxy;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        DkfRequestService service = null;
        switch(this.kind) {
            case 0:
                Log.e("DKF-TSMProxy:", "onServiceConnected:" + componentName.getPackageName());
                if (iBinder != null) {
                    IInterface localInterface = iBinder.queryLocalInterface("com.miui.tsmclient.dkf.IDKFRequestService");
                    if (localInterface != null && localInterface instanceof DkfRequestService) {
                        service = (DkfRequestService)localInterface;
                    } else {
                        service = new DkfRequestServiceProxy(iBinder);
                    }
                }

                // Published before linkToDeath, so the handle stays usable even if death
                // registration fails.
                TsmProxy.service = service;

                try {
                    iBinder.linkToDeath(this.proxy.deathRecipient, 0);
                } catch (RemoteException e) {
                    Log.e("DKF-TSMProxy:", "link tsmclient to death fail:", e);
                }
                break;
            default:
                Log.e("DKF-TSMProxy:", "onServiceConnected:" + componentName.getPackageName());
                if (iBinder != null) {
                    IInterface localInterface = iBinder.queryLocalInterface("com.miui.tsmclient.dkf.IDKFRequestService");
                    if (localInterface != null && localInterface instanceof DkfRequestService) {
                        service = (DkfRequestService)localInterface;
                    } else {
                        service = new DkfRequestServiceProxy(iBinder);
                    }
                }

                TsmProxy.service = service;
                // wake up a request that is waiting for the rebind
                if (this.proxy.bindLatch != null) {
                    this.proxy.bindLatch.countDown();
                }

                try {
                    iBinder.linkToDeath(this.proxy.deathRecipient, 0);
                } catch (RemoteException e) {
                    Log.e("DKF-TSMProxy:", "link tsmclient to death fail:", e);
                }
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        switch(this.kind) {
            case 0:
                Log.e("DKF-TSMProxy:", "onServiceDisconnected:" + componentName.getPackageName());
                break;
            default:
                Log.e("DKF-TSMProxy:", "onServiceDisconnected:" + componentName.getPackageName());
        }

    }
}
