/*
 * Defers a BLE connection attempt so it can run on another thread or handler. It captures the
 * service, key id, device, caller, scan result, a flag and an int, then passes them to
 * BleLocalService.connect when run.
 */
package app.evreza.ipc;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

public final class BluetoothScanTask implements Runnable {
    public final BleLocalService scanner;
    public final String keyId;
    public final BluetoothDevice device;
    public final String caller;
    public final ScanResult scanResult;
    public final boolean flag;
    public final int rssi;

    public BluetoothScanTask(BleLocalService scanner, String keyId, BluetoothDevice device,
                             String caller, ScanResult scanResult, boolean flag, int rssi) {
        this.scanner = scanner;
        this.keyId = keyId;
        this.device = device;
        this.caller = caller;
        this.scanResult = scanResult;
        this.flag = flag;
        this.rssi = rssi;
    }

    @Override
    public void run() {
        // The RSSI is read from scanResult when the task runs, not when it is built, so scanResult
        // must not be null. The separately stored rssi field is passed as the last argument.
        this.scanner.connect(this.keyId, this.device, this.caller, this.scanResult.getRssi(),
                this.flag, this.rssi);
    }
}
