package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.evreza.ccc.api.IEvreZaEventCallback;
import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.ccc.storage.EvreZaRecord;
import com.xiaomi.evreza.endpoint.CccHost;
import com.xiaomi.evreza.endpoint.EvreZaService;
import com.xiaomi.evreza.endpoint.R3.BleAospScanService;
import com.xiaomi.evreza.iccoa.IccoaEvreZaService;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bluetooth and screen broadcasts as the key services hear them: adapter off and on, the CCC car's bond and link, the screen. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothEventReceiverTest {
    static final String KEY = "A1B2C3D4E5F60718", CAR = "4A:11:22:33:44:55";
    CccHost ccc;
    BluetoothAdapter adapter;
    BluetoothDevice car;

    void carFound() throws Exception {
        adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        ccc = new CccHost("BMW1", ready -> ready.tsm.addProduct("0002", "BMW1", "BMW1", "com.bmw.carapp", false)); // the car app's brand
        EvreZaRecord record = new EvreZaRecord(Hex.decode(KEY));
        record.setIRK("00112233445566778899aabbccddeeff");
        record.setBTAddress(CAR);
        DKStorageManager.saveRecord(ccc.app, record, KEY);
        car = adapter.getRemoteDevice(CAR);
        EvreZaService.notifyVehicleFind(ccc.app, KEY, new ScanResult(car, null, -60, 0));
        ccc.deliverStartedServices();
        assertTrue(ConnectionManager.vehicles.containsKey(car));
    }

    private void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adapterOffClosesTheConnectionsAndOnRestartsThePassiveEntryScan() throws Exception {
        carFound();
        ccc.bind("com.bmw.carapp", 10100).registerEvreZaEventCallback(KEY, new IEvreZaEventCallback.Stub.Proxy(new android.os.Binder()));
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertTrue(ConnectionManager.vehicles.isEmpty());
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        ccc.deliverStartedServices();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().stream().filter(scan -> scan.scanFilters() != null)
                .flatMap(scan -> scan.scanFilters().stream()).anyMatch(filter -> CAR.equals(filter.getDeviceAddress())));
    }

    @Test
    public void bondedCarIsSavedAsPairedAndItsLinkLossDropsIt() throws Exception {
        carFound();
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, car)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        assertEquals(BleAospScanService.class.getName(), shadowOf(ccc.app).getNextStoppedService().getComponent().getClassName());
        assertEquals("paired", ((EvreZaRecord) DKStorageManager.loadRecord(ccc.app, KEY)).getParingStatus());
        broadcast(new Intent("android.bluetooth.adapter.action.BLE_ACL_DISCONNECTED").putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        assertFalse(ConnectionManager.vehicles.containsKey(car));
    }

    @Test
    public void linkUpEventOfACarDroppedMeanwhileIsIgnored() throws Exception {
        carFound();
        VehicleConnection link = ConnectionManager.vehicles.get(car);
        broadcast(new Intent("android.bluetooth.adapter.action.BLE_ACL_DISCONNECTED").putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        assertFalse(ConnectionManager.vehicles.containsKey(car));
        link.handler.obtainMessage(8, 0, link.connectId, null).sendToTarget(); // its L2CAP reader's "connected", handled after
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rangingEventsOfACarDroppedMeanwhileAreIgnored() throws Exception {
        carFound();
        VehicleConnection link = ConnectionManager.vehicles.get(car);
        broadcast(new Intent("android.bluetooth.adapter.action.BLE_ACL_DISCONNECTED").putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        link.handler.obtainMessage(14, 0, link.connectId, 0).sendToTarget(); // session ended, ranging intent, suspend: posted before
        link.handler.obtainMessage(15, 2, link.connectId, null).sendToTarget();
        link.handler.obtainMessage(16, 0, link.connectId, 0).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenOffArmsTheIccoaScreenOffCheckAndScreenOnDropsIt() {
        IccoaEvreZaService iccoa = Robolectric.buildService(IccoaEvreZaService.class).create().get();
        Handler nearbyHandler = iccoa.bleManager.pullAliveProvider.handler;
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(nearbyHandler.hasMessages(3));
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertFalse(nearbyHandler.hasMessages(3));
    }
}
