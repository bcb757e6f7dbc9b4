package com.xiaomi.evreza.endpoint.R3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vehicle.RkeVehicle.privateAddress;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import app.ble.ConnectionManager;
import com.xiaomi.evreza.R;
import com.xiaomi.evreza.carconnect.utils.DkTimer;
import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.ccc.storage.EvreZaRecord;
import com.xiaomi.evreza.endpoint.CccHost;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/** The specific-car scan: a foreground service scans for the vehicle whose private address resolves with the key's IRK. */
@RunWith(RobolectricTestRunner.class)
public class BleAospScanServiceTest {
    static final String KEY = "a1b2c3d4e5f60718";
    static final byte[] IRK = Hex.decode("00112233445566778899aabbccddeeff");
    CccHost ccc;
    BluetoothAdapter adapter;
    ShadowBluetoothLeScanner scanner;

    @Before
    public void keyWithIrk() throws Exception {
        adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        ccc = new CccHost("BMW1");
        EvreZaRecord record = new EvreZaRecord(Hex.decode(KEY));
        record.setIRK(Hex.toHexString(IRK));
        DKStorageManager.saveRecord(ccc.app, record, KEY);
        scanner = shadowOf(adapter.getBluetoothLeScanner());
    }

    /** The key service asks for the specific-car scan; the scanner hears the advertisements already on air. */
    void startScan() {
        Intent scan = new Intent(ccc.app, BleAospScanService.class).setAction("DKF_ACTION_AOSP_OP_SCAN").putExtra("keyId", KEY);
        BleAospScanService service = Robolectric.buildService(BleAospScanService.class, scan).create().startCommand(0, 1).get();
        assertEquals(R.drawable.ic_icon_car, shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
    }

    @Test
    public void carWhoseAddressResolvesWithTheKeysIrkIsConnected() throws Exception {
        // the addresses vehicles advertise with: resolvable private addresses made with their IRKs (Core spec, ah())
        BluetoothDevice other = adapter.getRemoteDevice(privateAddress(Hex.decode("ffeeddccbbaa99887766554433221100"), Hex.decode("001234")));
        BluetoothDevice car = adapter.getRemoteDevice(privateAddress(IRK, Hex.decode("002345")));
        scanner.addScanResult(new ScanResult(other, null, -60, 0));
        scanner.addScanResult(new ScanResult(car, null, -60, 0));
        startScan();
        assertEquals(1, ConnectionManager.vehicles.size());
        assertEquals(KEY, ConnectionManager.vehicles.get(car).keyId);
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    /** The PE scan of the keys not paired yet: the car it finds, with no key chosen in the app, is joined with the unpaired key. */
    @Test
    public void carFoundByThePeScanIsConnectedWithTheUnpairedKey() throws Exception {
        EvreZaRecord record = new EvreZaRecord(Hex.decode(KEY));
        record.setIRK(Hex.toHexString(IRK));
        record.setBTAddress("11:22:33:44:55:66");
        DKStorageManager.saveRecord(ccc.app, record, KEY);
        BluetoothDevice car = adapter.getRemoteDevice(privateAddress(IRK, Hex.decode("002345")));
        startScan();
        ConnectionManager.currentKeyId = null;
        ConnectionManager.instance.startPeScan();
        ConnectionManager.instance.irkScanCallback.onScanResult(1, new ScanResult(car, null, -60, 0));
        assertEquals(KEY, ConnectionManager.vehicles.get(car).keyId);
    }

    @Test
    public void carThatFirstAdvertisesNotConnectableIsConnectedOnItsConnectableAdvertisement() throws Exception {
        BluetoothDevice car = adapter.getRemoteDevice(privateAddress(IRK, Hex.decode("002345")));
        startScan();
        ScanCallback scan = scanner.getScanCallbacks().iterator().next();
        scan.onScanResult(1, new ScanResult(car, 0x10, 1, 0, 255, 127, -60, 0, null, 0)); // legacy, not connectable
        scan.onScanResult(1, new ScanResult(car, null, -60, 0));
        assertEquals(KEY, ConnectionManager.vehicles.get(car).keyId);
    }

    @Test
    public void scanThatCannotStartLeavesTheForeground() throws Exception {
        adapter.disable(); // Bluetooth not ready
        startScan();
        assertEquals(BleAospScanService.class.getName(), shadowOf(ccc.app).getNextStoppedService().getComponent().getClassName());
        adapter.enable();
        DKStorageManager.saveRecord(ccc.app, new EvreZaRecord(Hex.decode(KEY)), KEY); // no IRK to scan for
        startScan();
        assertEquals(BleAospScanService.class.getName(), shadowOf(ccc.app).getNextStoppedService().getComponent().getClassName());
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void scanWithoutTheCarStopsAfterAMinuteWithItsNotification() throws Exception {
        startScan();
        assertEquals(1, scanner.getScanCallbacks().size());
        DkTimer timeout = ConnectionManager.instance.dummyScanTimeout;
        assertTrue(timeout.isRunning());
        assertEquals(60000L, timeout.delayMillis);
        timeout.cancel();
        timeout.listener.onTimeout();
        assertTrue(scanner.getScanCallbacks().isEmpty());
        Intent stopped = shadowOf(ccc.app).getNextStoppedService();
        assertEquals(BleAospScanService.class.getName(), stopped.getComponent().getClassName());
    }
}
