package app.nearby;

import android.bluetooth.le.ScanResult;

import com.android.bluetooth.ble.app.MiuiNearbyScanInfoV2;

/** Receives the MiNearby scan events and the state of the MiNearby service (0 ready, 1 lost). */
public abstract class DiscoveryListener {
    public final int kind;

    public DiscoveryListener(int kind) {
        this.kind = kind;
    }

    public abstract void onDeviceFound(ScanResult scanResult, MiuiNearbyScanInfoV2 info);

    public abstract void onScanStart();

    public abstract void onScanStop();

    public abstract void onSdkState(int state);
}
