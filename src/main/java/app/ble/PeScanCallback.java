package app.ble;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import app.task.CallbackRunnable;
import nearby.ble.BleMiNearbyApi;
import nearby.ble.BleScanProvider;
import nearby.ble.ScanErrorTask;

/**
 * LE scan callback of the ICCOA scans: mode 2 the normal scan of BleMiNearbyApi, mode 3 the OP scan of
 * BleScanProvider; results go to the owner's thread. Mode 0 (BleAospScanService) scans nothing.
 */
public final class PeScanCallback extends ScanCallback {
    public final Object target;
    public final int mode;

    public PeScanCallback(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        if (this.mode == 2) {
            ((BleMiNearbyApi) this.target).handler.post(new CallbackRunnable(this, result, 15));
        } else if (this.mode == 3) {
            ((BleScanProvider) this.target).handler.post(new CallbackRunnable(this, result, 17));
        }
    }

    @Override
    public final void onScanFailed(int errorCode) {
        Log.e("ICCOA2_BleLocalService", "scan mode " + this.mode + " failed: " + errorCode);
        if (this.mode == 3) {
            ((BleScanProvider) this.target).handler.post(new ScanErrorTask(this, errorCode));
        }
    }
}
