package nearby.ble;

import android.bluetooth.le.ScanResult;

/**
 * Work for BleMiNearbyApi's thread: kinds 0 and 2 restart the MiNearby client, 1 and 3 register the scan configs
 * again; with a ScanResult, a car the host lost sight of is handed on as a nearby result.
 */
public final class NearbyTask implements Runnable {
    public final BleMiNearbyApi api;
    public final ScanResult result;
    public final int kind;

    public NearbyTask(BleMiNearbyApi api, int kind) {
        this(api, null, kind);
    }

    public NearbyTask(BleMiNearbyApi api, ScanResult result, int kind) {
        this.api = api;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.result != null) {
            this.api.sdk.postScanResult(this.result, true, true, 2);
        } else if (this.kind == 0 || this.kind == 2) {
            this.api.restartSdk();
        } else {
            this.api.updateScanConfig();
        }
    }
}
