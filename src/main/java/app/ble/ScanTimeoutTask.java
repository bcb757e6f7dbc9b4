/*
 * Runs when a ConnectionManager scan times out and stops the scan that kind selects. Kind 0 stops
 * the dummy scan and also stops BleAospScanService, kind 1 stops the irkScanCallback scan, and any
 * other value reports pairing status 32 and stops the op scan. Every branch reads the callback and
 * scanner from the shared manager when the timeout fires, so it stops whichever callback the
 * manager holds at that moment.
 */
package app.ble;

import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.util.Log;

import com.xiaomi.evreza.endpoint.EvreZaService;
import com.xiaomi.evreza.endpoint.R3.BleAospScanService;
import com.xiaomi.evreza.carconnect.utils.TimeoutListener;

public final class ScanTimeoutTask implements TimeoutListener {
    public final int kind;
    public final ConnectionManager manager;

    public ScanTimeoutTask(ConnectionManager manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final void onTimeout() {
        int kind = this.kind;
        ConnectionManager manager = this.manager;
        switch (kind) {
            case 0:
                if (!manager.isBluetoothReady()) {
                    Log.e("DKF-ConnectionManager:", "BT not ready");
                } else {
                    Log.e("DKF-ConnectionManager:", "time out, stop pe scan!");
                    // A null callback means no dummy scan is held, so neither the scan nor the
                    // service is stopped.
                    if (manager.dummyScanCallback != null) {
                        manager.scanner.stopScan(manager.dummyScanCallback);
                        Log.e("DKF-ConnectionManager:", "cancel notification when dummy scan stop");
                        Intent intent = new Intent(manager.context, BleAospScanService.class);
                        manager.context.stopService(intent);
                    }
                }
                break;
            case 1:
                if (!manager.isBluetoothReady()) {
                    Log.e("DKF-ConnectionManager:", "BT not ready");
                } else {
                    Log.e("DKF-ConnectionManager:", "time out, stop pe scan!");
                    if (manager.irkScanCallback != null) {
                        manager.scanner.stopScan(manager.irkScanCallback);
                    }
                }
                break;
            default:
                EvreZaService.notifyParingStatus(manager.context, 32, null);
                // This only skips when Bluetooth is neither ready nor restricted, so the op scan
                // is still stopped in the restricted state; the status report above is sent in
                // every case.
                if (!manager.isBluetoothReady() && !manager.isBluetoothRestricted()) {
                    Log.e("DKF-ConnectionManager:", "BT not ready");
                } else {
                    ScanCallback opScanCallback = manager.opScanCallback;
                    if (opScanCallback != null) {
                        manager.scanner.stopScan(opScanCallback);
                    }
                }
                break;
        }
    }
}
