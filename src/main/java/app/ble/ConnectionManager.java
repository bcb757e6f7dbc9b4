package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.Pair;

import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.ccc.storage.EvreZaRecord;
import com.xiaomi.evreza.carconnect.utils.DkTimer;
import com.xiaomi.evreza.carconnect.utils.VehicleProtocolConstants;
import com.xiaomi.evreza.endpoint.EvreZaHandler;
import com.xiaomi.evreza.endpoint.EvreZaService;
import com.xiaomi.evreza.endpoint.R3.BleAospScanService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;


import app.uwb.LogHelper;
import evreza.rke.RkeAuthenticator;
import evreza.rke.RkeListManager;
import util.ByteUtils;

/**
 * CCC R3 vehicle connections: finds the vehicle by LE scans (owner pairing "OP", IRK "dummy" scan for one key,
 * passive entry "PE" scan for keys not paired over BLE yet), holds one VehicleConnection per vehicle device and
 * sends DK messages to it; also the local OOB data of the first approach.
 */
public final class ConnectionManager {
    public static final String PAIRED_STATUS = "paired";
    public static final String UNPAIRED_STATUS = "unpaired";
    public static volatile ConnectionManager instance;
    public static final ConcurrentHashMap<BluetoothDevice, VehicleConnection> vehicles = new ConcurrentHashMap<>();
    public static String currentKeyId;
    public static int connectionCount;

    public final Context context;
    public final Handler handler;
    public final BluetoothAdapter adapter;
    public BluetoothLeScanner scanner;
    public final Executor executor = Executors.newSingleThreadExecutor();
    public NearbyScanManager listener;
    public final Map<String, String> deviceCache = new ConcurrentHashMap<>();
    public final Map<BluetoothDevice, Pair<Integer, Integer>> deviceRssiMap = new ConcurrentHashMap<>();
    public boolean scanInProgress;
    public ScanCallback dummyScanCallback;
    public ScanCallback opScanCallback;
    public ScanCallback irkScanCallback;
    public DkTimer scanTimeout;
    public DkTimer dummyScanTimeout;
    public DkTimer irkScanTimeout;
    public String unpairedIrk;
    public List<String> unpairedIrks;
    public String irkScanKeyId;
    // connect id of the vehicle that holds the SE, 65535 when free
    public int seOperationId = 65535;
    public boolean isConnecting;
    public byte[] localAddress;
    public byte[] localIrk;
    public byte[] localRandom;
    public int oobChannel;

    public ConnectionManager(Context context, EvreZaHandler handler) {
        this.context = context;
        this.handler = handler;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        this.scanner = this.adapter == null ? null : this.adapter.getBluetoothLeScanner();
        this.listener = NearbyScanManager.getInstance(context);
        context.registerReceiver(new BluetoothEventReceiver(this, 0), new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public static ConnectionManager getInstance() {
        return instance;
    }

    public static Map getVehicles() {
        return vehicles;
    }

    public static Map getDeviceCache(ConnectionManager cm) { return cm.deviceCache; }
    public static Map getDeviceRssiMap(ConnectionManager cm) { return cm.deviceRssiMap; }
    public static Context getContext(ConnectionManager cm) { return cm.context; }
    public static Handler getHandler(ConnectionManager cm) { return cm.handler; }
    public static BluetoothLeScanner getScanner(ConnectionManager cm) { return cm.scanner; }
    public static ScanCallback getDummyScanCallback(ConnectionManager cm) { return cm.dummyScanCallback; }
    public static ScanCallback getOpScanCallback(ConnectionManager cm) { return cm.opScanCallback; }
    public static ScanCallback getIrkScanCallback(ConnectionManager cm) { return cm.irkScanCallback; }
    public static void clearOpScanCallback(ConnectionManager cm) { cm.opScanCallback = null; }
    public static void clearIrkScanCallback(ConnectionManager cm) { cm.irkScanCallback = null; }
    public static void setKeyMaterial1(ConnectionManager cm, byte[] confirmation) { cm.localIrk = confirmation; }
    public static void setKeyMaterial2(ConnectionManager cm, byte[] randomizer) { cm.localRandom = randomizer; }
    public static void setKeyMaterial3(ConnectionManager cm, byte[] addressWithType) { cm.localAddress = addressWithType; }
    public static byte[] getKeyMaterial3(ConnectionManager cm) { return cm.localAddress; }
    public static int getOobChannel(ConnectionManager cm) { return cm.oobChannel; }

    public static int nextOperationId(ConnectionManager cm) {
        synchronized (cm) {
            return connectionCount++;
        }
    }

    public static VehicleConnection findVehicleById(int connectId) {
        for (VehicleConnection vc : vehicles.values()) {
            if (vc.connectId == connectId) {
                return vc;
            }
        }
        return null;
    }

    public static VehicleConnection findVehicleByKeyId(String keyId) {
        for (VehicleConnection vc : vehicles.values()) {
            if (keyId != null && keyId.equalsIgnoreCase(vc.keyId)) {
                return vc;
            }
        }
        return null;
    }

    public static VehicleConnection getConnection(String keyId) { return findVehicleByKeyId(keyId); }

    public static String getKeyId2(int connectId) {
        VehicleConnection vc = findVehicleById(connectId);
        return vc == null ? null : vc.keyId;
    }

    public static UwbConfig findUwbConfigById(int connectId) {
        VehicleConnection vc = findVehicleById(connectId);
        return vc == null ? null : vc.getKeyStore();
    }

    public static UwbConfig getVehicleInfoById(int connectId) { return findUwbConfigById(connectId); }

    public static void sendIDData(int connectId, byte[] data) {
        VehicleConnection vc = findVehicleById(connectId);
        if (vc == null) {
            Log.e("DKF-ConnectionManager:", "un-expected err! Vehicle not find! " + connectId);
            return;
        }
        vc.writeToVehicle(data);
    }

    public static void sendDataById(int connectId, byte[] data) { sendIDData(connectId, data); }

    public static void send(String keyId, byte[] data) {
        VehicleConnection vc = findVehicleByKeyId(keyId);
        if (vc == null || data == null) {
            Log.e("DKF-ConnectionManager:", "no connection or data for key: " + keyId);
            return;
        }
        vc.writeToVehicle(data);
    }

    public static void sendToVehicle(String keyId, byte[] data) { send(keyId, data); }

    /** True when the DK message channel (L2CAP) to the key's vehicle is up. */
    public static boolean isConnected(String keyId) {
        VehicleConnection vc = findVehicleByKeyId(keyId);
        return vc != null && vc.connectState == 3;
    }

    public static boolean isPaired(String keyId) { return isConnected(keyId); }

    public static boolean isLockAfterWalkAway(String keyId) { return isConnected(keyId); }

    public static void disconnectVehicle(String keyId) {
        VehicleConnection vc = findVehicleByKeyId(keyId);
        if (vc == null) {
            return;
        }
        Log.e("DKF-ConnectionManager:", "disconnect vehicle of key: " + keyId);
        vc.disconnectGatt();
        vc.stop();
    }

    public static void disconnect(String keyId) { disconnectVehicle(keyId); }

    public static void removeVehicle(BluetoothDevice device) {
        if (device != null && vehicles.remove(device) != null) {
            Log.e("DKF-ConnectionManager:", "remove vehicle: " + device.getAddress() + ", left: " + vehicles.size());
        }
    }

    public static void registerVehicle(ConnectionManager cm, VehicleConnection vc, BluetoothDevice device) {
        vehicles.put(device, vc);
        Log.e("DKF-ConnectionManager:", "register vehicle: " + device.getAddress() + ", connectId: " + vc.connectId);
    }

    public static void registerConnection(VehicleConnection vc, BluetoothDevice device) { registerVehicle(instance, vc, device); }

    public static boolean hasServiceUuid(ConnectionManager cm, List<ParcelUuid> uuids) {
        return uuids != null && uuids.contains(VehicleProtocolConstants.parcelServiceUuid);
    }

    /** Resolves a resolvable private address with an IRK. */
    public static boolean verifyKeyAuth(String irk, String address) {
        return ByteUtils.matchResolvableAddress("DKF-ConnectionManager:", irk, address, null);
    }

    public final boolean isBluetoothReady() {
        if (this.adapter == null || !this.adapter.isEnabled()) {
            return false;
        }
        if (this.scanner == null) {
            this.scanner = this.adapter.getBluetoothLeScanner();
        }
        return this.scanner != null;
    }

    public final boolean isBluetoothEnabled() { return isBluetoothReady(); }

    public final boolean isBluetoothRestricted() {
        return ByteUtils.isBluetoothHalfOn(this.context);
    }

    private EvreZaRecord loadRecord(String keyId) {
        try {
            return (EvreZaRecord) DKStorageManager.loadRecord(this.context, keyId);
        } catch (IOException | ClassNotFoundException e) {
            Log.e("DKF-ConnectionManager:", "no record for key: " + keyId);
            return null;
        }
    }

    private ScanSettings lowLatency() {
        return new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    }

    /** Owner pairing: scan for a vehicle that advertises the CCC DK service, connect to the strongest. */
    public final void startOpScan() throws BleNotReadyException {
        if (this.scanner == null && isBluetoothRestricted()) {
            this.scanner = this.adapter.getBluetoothLeScanner();
        }
        if ((!isBluetoothReady() && !isBluetoothRestricted()) || this.scanner == null) {
            throw new BleNotReadyException();
        }
        if (this.opScanCallback != null) {
            this.scanner.stopScan(this.opScanCallback);
        }
        this.deviceRssiMap.clear();
        this.scanInProgress = false;
        this.opScanCallback = new ModeScanCallback(this, 1);
        ArrayList<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().setServiceUuid(VehicleProtocolConstants.parcelServiceUuid).build());
        Log.e("DKF-ConnectionManager:", "start OP scan");
        this.scanTimeout = new DkTimer(new ScanTimeoutTask(this, 2), 60000L);
        this.scanTimeout.start();
        this.scanner.startScan(filters, lowLatency(), this.opScanCallback);
        // weak results are collected for 2 s, then the strongest vehicle is taken
        this.handler.postDelayed(() -> this.scanInProgress = true, 2000L);
    }

    public final void startOwnerPairing() throws BleNotReadyException { startOpScan(); }

    /** Dummy scan for one key: any connectable device whose RPA resolves with the key's IRK. */
    public final void connectToKeyId(String keyId) {
        if (!isBluetoothReady()) {
            Log.e("DKF-ConnectionManager:", "BT not ready");
            this.context.stopService(new Intent(this.context, BleAospScanService.class));
            return;
        }
        EvreZaRecord record = keyId == null || isConnected(keyId) ? null : loadRecord(keyId);
        if (record == null || record.getIRK() == null) {
            Log.e("DKF-ConnectionManager:", "no irk to scan for key: " + keyId);
            this.context.stopService(new Intent(this.context, BleAospScanService.class));
            return;
        }
        stopDummyScan();
        this.irkScanKeyId = keyId;
        this.unpairedIrk = record.getIRK();
        this.dummyScanCallback = new ModeScanCallback(this, 0);
        Log.e("DKF-ConnectionManager:", "start dummy scan for key: " + keyId);
        this.scanner.startScan(null, lowLatency(), this.dummyScanCallback);
        this.dummyScanTimeout = new DkTimer(new ScanTimeoutTask(this, 0), 60000L);
        this.dummyScanTimeout.start();
    }

    /** PE scan: the vehicles of the keys that hold an IRK but are not paired over BLE yet. */
    public final void startPeScan() {
        if (!isBluetoothReady()) {
            Log.e("DKF-ConnectionManager:", "BT not ready");
            return;
        }
        ArrayList<ScanFilter> filters = new ArrayList<>();
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> stored = DKStorageManager.list(this.context);
        for (String keyId : stored == null ? new ArrayList<String>() : stored) {
            EvreZaRecord record = loadRecord(keyId);
            if (record == null || record.getIRK() == null || record.getBTAddr() == null
                    || PAIRED_STATUS.equalsIgnoreCase(record.getParingStatus()) || isConnected(keyId)) {
                continue;
            }
            try {
                filters.add(new ScanFilter.Builder().setDeviceAddress(record.getBTAddr(), BluetoothDevice.ADDRESS_TYPE_PUBLIC, ByteUtils.hexToBytes(record.getIRK())).build());
                keys.add(keyId);
            } catch (IllegalArgumentException e) {
                Log.e("DKF-ConnectionManager:", "bad address or irk in record of key: " + keyId);
            }
        }
        this.unpairedIrks = keys;
        if (filters.isEmpty()) {
            Log.e("DKF-ConnectionManager:", "no unpaired key to PE scan");
            return;
        }
        if (this.irkScanCallback != null) {
            this.scanner.stopScan(this.irkScanCallback);
        }
        this.irkScanCallback = new ModeScanCallback(this, 2);
        Log.e("DKF-ConnectionManager:", "start PE scan for: " + keys);
        this.scanner.startScan(filters, lowLatency(), this.irkScanCallback);
        this.irkScanTimeout = new DkTimer(new ScanTimeoutTask(this, 1), 60000L);
        this.irkScanTimeout.start();
    }

    /** After a vehicle dropped: watch for it again, by MiNearby when paired, else by its IRK. */
    public final void startOpTask(String keyId) {
        EvreZaRecord record = loadRecord(keyId);
        if (record == null) {
            return;
        }
        if (!PAIRED_STATUS.equalsIgnoreCase(record.getParingStatus())) {
            connectToKeyId(keyId);
        } else if (this.listener != null && record.getBTAddr() != null) {
            this.executor.execute(new DispatchRunnable(this, keyId, record.getBTAddr(), 0));
        }
    }

    public final void removeVehicle(String keyId) {
        VehicleConnection vc = findVehicleByKeyId(keyId);
        if (vc == null) {
            return;
        }
        vc.stopUwbSession();
        vc.stopRanging();
        vc.stop();
        BluetoothGatt gatt = vc.gatt;
        if (gatt != null) {
            gatt.close();
            vc.gatt = null;
        }
        if (vc.vehicleAlias != null) {
            this.deviceCache.remove(vc.vehicleAlias);
        }
        removeVehicle(vc.device);
    }

    public final void startSyncTask(String keyId) { removeVehicle(keyId); }

    /** Forgets the vehicle of a deleted key: its bond and its MiNearby scan config. */
    public final void removeRecord(String keyId) {
        EvreZaRecord record = loadRecord(keyId);
        if (record != null && record.getBTAddr() != null && this.adapter != null) {
            BluetoothDevice device = this.adapter.getRemoteDevice(record.getBTAddr());
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                Log.e("DKF-ConnectionManager:", "remove bond of key: " + keyId + ": " + device.removeBond());
            }
        }
        if (this.listener != null) {
            this.executor.execute(() -> this.listener.unregisterDevice(keyId));
        }
    }

    public final void refreshKey(String keyId) { removeRecord(keyId); }

    public final void removePairing(String keyId) { removeRecord(keyId); }

    /** Bluetooth went off: the scans are gone and each connected key is reported disconnected. */
    public final void disconnectAllVehicles() {
        this.dummyScanCallback = null;
        this.opScanCallback = null;
        this.irkScanCallback = null;
        for (DkTimer timer : new DkTimer[]{this.scanTimeout, this.dummyScanTimeout, this.irkScanTimeout}) {
            if (timer != null) {
                timer.cancel();
            }
        }
        for (VehicleConnection vc : vehicles.values()) {
            if (vc.keyId != null) {
                EvreZaService.notifyKeyEventStatus(this.context, vc.keyId, "ble_disconnected");
                vc.stopUwbSession();
                vc.stopRanging();
            }
        }
        this.deviceCache.clear();
    }

    /** The device with the best average RSSI of the OP scan, with that average. */
    public final Pair getStrongestDevice() {
        BluetoothDevice best = null;
        int bestRssi = Integer.MIN_VALUE;
        for (Map.Entry<BluetoothDevice, Pair<Integer, Integer>> entry : this.deviceRssiMap.entrySet()) {
            int average = entry.getValue().first / entry.getValue().second;
            if (average > bestRssi) {
                best = entry.getKey();
                bestRssi = average;
            }
        }
        return best == null ? null : new Pair(best, bestRssi);
    }

    public final void generateLocalOob(int connectId) {
        this.oobChannel = connectId;
        Log.e("DKF-ConnectionManager:", "generate local oob for: " + connectId);
        this.adapter.generateLocalOobData(BluetoothDevice.TRANSPORT_LE, this.executor, new LocalOobCallback(this));
    }

    /** The RKE list request for the vehicle, when a fetch of the standard RKE functions is due. */
    public final byte[] fetchRkeStatus(int connectId) {
        VehicleConnection vc = findVehicleById(connectId);
        String keyId = vc == null ? null : vc.keyId;
        if (keyId == null) {
            Log.e("DKF-ConnectionManager:", "Cann't get keyId for Rke fetching!");
            return null;
        }
        RkeListManager.getInstance(this.context);
        if (!RkeListManager.enterStandardFetch(keyId)) {
            return null;
        }
        vc.getRangingStore();
        byte[] request = RkeAuthenticator.encodeKeyIds(new int[0]);
        LogHelper.logHex(request, new StringBuilder("get rke status!"), "DKF-ConnectionManager:");
        return request;
    }

    private void stopDummyScan() {
        if (this.dummyScanCallback != null && isBluetoothReady()) {
            this.scanner.stopScan(this.dummyScanCallback);
        }
        if (this.dummyScanTimeout != null) {
            this.dummyScanTimeout.cancel();
        }
        this.dummyScanCallback = null;
    }

    /** A vehicle connection is on its way: the scans that looked for vehicles stop. */
    public final void prepareConnection() {
        stopDummyScan();
        if (isBluetoothReady()) {
            for (ScanCallback callback : new ScanCallback[]{this.opScanCallback, this.irkScanCallback}) {
                if (callback != null) {
                    this.scanner.stopScan(callback);
                }
            }
        }
        this.opScanCallback = null;
        this.irkScanCallback = null;
    }

    /** The key's vehicle was found: the IRK scan for it is over. */
    public final void notifyVehicleFound(String keyId) {
        Log.e("DKF-ConnectionManager:", "vehicle found for key: " + keyId);
        if (keyId != null && keyId.equalsIgnoreCase(this.irkScanKeyId)) {
            stopDummyScan();
            this.irkScanKeyId = null;
        }
    }

    /** The key's vehicle is bonded now: no more PE scan for it. */
    public final void notifyPaired(String keyId) {
        if (this.unpairedIrks != null) {
            this.unpairedIrks.remove(keyId);
        }
        notifyVehicleFound(keyId);
    }

    /** RKE callbacks changed: a dummy scan that no app waits for any more stops. */
    public final void refreshRkeCallbacks() {
        String keyId = this.irkScanKeyId;
        if (keyId == null || this.dummyScanCallback == null) {
            return;
        }
        for (Pair<String, String> key : EvreZaService.mRkeCallbackList.keySet()) {
            if (keyId.equalsIgnoreCase(key.first)) {
                return;
            }
        }
        Log.e("DKF-ConnectionManager:", "no rke callback left, stop dummy scan for: " + keyId);
        stopDummyScan();
    }
}
