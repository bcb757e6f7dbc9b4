/*
 * Runs a low-latency LE scan, filtered by the shared service UUID, for one key id, with a 120000
 * ms timeout delivered as message 0 to a handler on the caller's looper. The discovering flag
 * makes repeated startScan and stopScan calls harmless. Scan results and failures arrive through a
 * PeScanCallback built with this provider.
 */
package nearby.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import se.ApduChannel;
import com.xiaomi.evreza.endpoint.EvreZaHandler;
import app.evreza.ipc.BleConstants;
import app.evreza.ipc.ServiceHandler;
import app.evreza.ipc.ServiceController;
import app.ble.PeScanCallback;

import java.util.ArrayList;

public final class BleScanProvider {
    /**
     * Becomes true only after startScan has actually called startScan on the scanner.
     */
    public boolean discovering = false;
    public final String keyId;
    public final EvreZaHandler handler;
    public final ServiceController sdk;
    public final BluetoothManager bluetoothManager;
    public final ApduChannel channel;
    public boolean pending = false;
    public final PeScanCallback scanCallback = new PeScanCallback(this, 3);

    public BleScanProvider(String keyId, ServiceHandler messageHandler,
                           ServiceController sdk,
                           BluetoothManager bluetoothManager, ApduChannel channel) {
        this.keyId = keyId;
        // The timeout message is handled on the looper of the passed-in ServiceHandler.
        this.handler = new EvreZaHandler(this, messageHandler.getLooper(), 6);
        this.sdk = sdk;
        this.bluetoothManager = bluetoothManager;
        this.channel = channel;
    }

    public final void startScan() {
        // A second start returns here without resetting the timeout.
        if (this.discovering) {
            util.ByteUtils.debug("ICCOA2_BleScanProvider", "Discovery already started.");
            return;
        }
        BluetoothAdapter bluetoothAdapter = this.bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return;
        }
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
            util.ByteUtils.error("ICCOA2_BleScanProvider", "stopScanning BluetoothLeScanner is null");
            return;
        }
        ArrayList<ScanFilter> scanFilterList = new ArrayList<>();

        ScanFilter.Builder builder = new ScanFilter.Builder();
        builder.setServiceUuid(new ParcelUuid(BleConstants.serviceUuid));
        scanFilterList.add(builder.build());

        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
        scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        ScanSettings scanSettings = scanSettingsBuilder.build();

        bluetoothLeScanner.startScan(scanFilterList, scanSettings, this.scanCallback);
        this.discovering = true;
        util.ByteUtils.debug("ICCOA2_BleScanProvider", "startScan of keyId:" + this.keyId);
        // Only one timeout stays pending: the scan is stopped by message 0 after 120000 ms, two
        // minutes.
        this.handler.removeMessages(0);
        this.handler.sendEmptyMessageDelayed(0, 120000L);
    }

    public final void stopScan() {
        // The timeout is cancelled before the flag check, so every stop call clears it.
        this.handler.removeMessages(0);
        if (!this.discovering) {
            util.ByteUtils.info("ICCOA2_BleScanProvider", "Discovery already stopped.");
            return;
        }
        // The flag is cleared before the adapter checks. If the adapter or scanner is missing, the
        // provider is still marked stopped.
        this.discovering = false;
        BluetoothAdapter bluetoothAdapter = this.bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return;
        }
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
            util.ByteUtils.error("ICCOA2_BleScanProvider", "stopScanning BluetoothLeScanner is null");
            return;
        }
        bluetoothLeScanner.stopScan(this.scanCallback);
        util.ByteUtils.debug("ICCOA2_BleScanProvider", "stopScan of keyId:" + this.keyId);
    }
}
