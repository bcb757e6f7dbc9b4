/*
 * Runnable whose taskType picks one of three TsmProxy jobs, with target cast to match. Job 0
 * refreshes vehicle config and activates the app for the brand named by argument. Job 1 fetches a
 * CA for argument into EvreZaService.bleReady, then wakes a waiter on classLock. Any other value
 * sends a CA request through a TsmProxy and parses the reply. Out-of-space errors are reported
 * with code 22050, through the general callback or a share-status notification.
 */
package com.xiaomi.evreza.endpoint;

import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.xiaomi.evreza.ccc.api.IEvreZaCallback;
import com.xiaomi.evreza.carconnect.utils.BrandInfo;
import com.xiaomi.evreza.carconnect.utils.VehicleSupportUtils;

public final class TsmTask implements Runnable {
    public final int taskType;
    public final Object target;
    public final String argument;

    public TsmTask(int taskType, Object target, String argument) {
        this.taskType = taskType;
        this.target = target;
        this.argument = argument;
    }
    @Override
    public final void run() {
        boolean isSuccess;
        byte[] caData;
        int taskTypeID = this.taskType;
        Object target = this.target;
        switch (taskTypeID) {
            case 0:
                byte[] bArr = EvreZaService.tsmProxy.requestInfo();
                VehicleSupportUtils.updateVehicleConfig(((EvreZaService) target).getApplicationContext(), bArr);
                // The brand lookup runs after the config refresh, so it sees the newly stored
                // data; activation is skipped with a log when no brand matches.
                BrandInfo vehicleOmeProduct = VehicleSupportUtils.getVehicleOmeProduct(((EvreZaService) target).getApplicationContext(), this.argument);
                TsmProxy tsmProxy2 = EvreZaService.tsmProxy;
                if (tsmProxy2 != null && vehicleOmeProduct != null) {
                    tsmProxy2.activateApp(vehicleOmeProduct);
                    return;
                }
                Log.i("DKF-EvreZaService", "TSM Server not ready");
                return;
            case 1:
                try {
                    ((EvreZaService) target).bleReady = EvreZaService.tsmProxy.fetchCa(this.argument);
                } catch (NoSeSpaceException noSeSpace) {
                    try {
                        // On the out-of-space error, bleReady keeps its previous value and the
                        // general callback, if registered, receives 22050.
                        IEvreZaCallback iEvreZaCallback = EvreZaService.generalCallback;
                        if (iEvreZaCallback != null) {
                            iEvreZaCallback.onError(22050);
                        }
                        noSeSpace.printStackTrace();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // The notify runs on both the success path and the out-of-space path, waking one
                // thread waiting on classLock.
                synchronized (EvreZaService.classLock) {
                    EvreZaService.classLock.notify();
                }
                return;
            default:
                // Only the request is held under TsmProxy.lock, and parsing happens after release;
                // the argument is encoded with the default charset.
                synchronized (TsmProxy.lock) {
                    Log.e("", "Get CA from TSM internal");
                    Pair sendRequest = ((TsmProxy) target).sendRequest(4097, this.argument.getBytes());
                    isSuccess = ((Boolean) sendRequest.first).booleanValue();
                    caData = (byte[]) sendRequest.second;
                }
                if (isSuccess) {
                    Log.e("", "CA data back from tsm");
                    try {
                        ((TsmProxy) target).parseCaData(caData);
                    } catch (NoSeSpaceException e2) {
                        EvreZaService.notifyShareStatus(((TsmProxy) target).context, true, 22050, null);
                    }
                }
                return;
        }
    }
}
