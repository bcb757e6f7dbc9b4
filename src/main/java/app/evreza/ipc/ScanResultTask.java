/*
 * Runnable that carries one BLE scan result, its two flags and its scan type, so ServiceController
 * can queue it on the host's handler. run passes all four values unchanged to the host's
 * handleNearbyApiScanResult.
 */
package app.evreza.ipc;

import android.bluetooth.le.ScanResult;

public final class ScanResultTask implements Runnable {
    public final ServiceController dispatcher;
    public final ScanResult result;
    public final boolean primary;
    public final boolean secondary;
    public final int scanType;

    public ScanResultTask(ServiceController callback, ScanResult result, boolean primary, boolean secondary, int eventType) {
        this.dispatcher = callback;
        this.result = result;
        this.primary = primary;
        this.secondary = secondary;
        this.scanType = eventType;
    }

    @Override
    public final void run() {
        this.dispatcher.host.handleNearbyApiScanResult(this.result, this.primary, this.secondary, this.scanType);
    }
}
