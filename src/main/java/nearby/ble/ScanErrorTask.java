/*
 * Handles a scan failure reported through a PeScanCallback whose target is a BleScanProvider. It
 * logs the error code and asks the provider's controller host to stop scanning, on whichever
 * thread runs this task.
 */
package nearby.ble;

import app.evreza.ipc.ServiceController;
import app.ble.PeScanCallback;

public final class ScanErrorTask implements Runnable {
    public final PeScanCallback callbackHolder;
    public final int errorCode;

    public ScanErrorTask(PeScanCallback callback, int errorCode) {
        this.callbackHolder = callback;
        this.errorCode = errorCode;
    }

    @Override
    public final void run() {
        BleScanProvider provider = (BleScanProvider) this.callbackHolder.target;
        int errorCode = this.errorCode;
        ServiceController sdk = provider.sdk;
        util.ByteUtils.debug("ICCOA2_BleLocalService", "scan failed with error code: " + errorCode);
        sdk.host.stopOpScanning();
    }
}
