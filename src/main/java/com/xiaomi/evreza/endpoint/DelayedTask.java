/*
 * Runnable whose taskType picks one of five actions and whose target is cast to the type that
 * action needs. The actions are a pairing-flow reset after a pause, a conditional vehicle-config
 * refresh, a rebind of the TsmProxy's remote service, firing a timer's timeout, or running a
 * wrapped Runnable. A target of the wrong type for the chosen action throws ClassCastException
 * inside run.
 */
package com.xiaomi.evreza.endpoint;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.carconnect.utils.DkTimer;
import com.xiaomi.evreza.carconnect.utils.VehicleSupportUtils;

public final class DelayedTask implements Runnable {
    public final int taskType;
    public final Object target;

    public DelayedTask(Object target, int i) {
        this.taskType = i;
        this.target = target;
    }
    @Override
    public final void run() {
        int taskTypeID = this.taskType;
        Object target = this.target;
        switch (taskTypeID) {
            case 0:
                try {
                    // The pause blocks the executing thread; if it is interrupted, the flag is
                    // restored and the reset still runs, only earlier.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                OwnerPairingFlow.reset();
                return;
            case 1:
                Context applicationContext = ((EvreZaService) target).getApplicationContext();
                // The config is refreshed only when the stored-timestamp check returns true;
                // otherwise this task does nothing.
                if (DKStorageManager.checkVehicleConfigExceedTs(applicationContext)) {
                    byte[] requestInfo = EvreZaService.tsmProxy.requestInfo();
                    VehicleSupportUtils.updateVehicleConfig(((EvreZaService) target).getApplicationContext(), requestInfo);
                    return;
                }
                return;
            case 2:
                Log.e("", "re-bind TSMClient!");
                TsmProxy tsmProxy = (TsmProxy) target;
                // Each rebind binds a new connection object, and the bindService result is only
                // logged, so a failed bind is not retried here.
                TsmServiceConnection tsmServiceConnection = new TsmServiceConnection(tsmProxy, 1);
                Intent intent = new Intent("com.miui.tsmclient.action.DKF_REQUEST_SERVICE");
                intent.setPackage("com.miui.tsmclient");
                Log.e("", "rebind:" + tsmProxy.context.bindService(intent, tsmServiceConnection, Context.BIND_AUTO_CREATE));
                return;
            case 3:
                DkTimer dkTimer = (DkTimer) target;
                // Calls the listener's onTimeout directly on the thread running this task.
                dkTimer.listener.onTimeout();
                return;
            default:
                Runnable handler = (Runnable) target;
                handler.run();
        }
    }
}
