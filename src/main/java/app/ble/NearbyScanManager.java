/*
 * Keeps vehicle keys registered with a discovery client for nearby BLE scanning and routes each
 * found device to a handler chosen by the car id in its scan info. registeredKeys maps the
 * prefixed, upper-cased car id to an upper-cased Bluetooth address, and the map is saved to
 * storage as JSON after every successful register or unregister. Both registering and
 * unregistering first wait on lock for onSdkState to report the client's state, and they act only
 * when that state is 0. Once four or more keys are registered, keys missing from the stored key
 * list are unregistered before a new key is added.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import app.nearby.DiscoveryClient;
import app.task.CallbackRunnable;
import app.nearby.DiscoveryListener;
import app.uwb.LogHelper;

import com.android.bluetooth.ble.app.MiuiNearbyScanInfoV2;
import com.xiaomi.evreza.endpoint.EvreZaService;
import com.xiaomi.evreza.endpoint.R3.BleMonitorService;
import com.xiaomi.evreza.ccc.api.EvreZaData;
import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.carconnect.utils.VehicleSupportUtils;
import com.xiaomi.evreza.iccoa.IccoaEvreZaService;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NearbyScanManager extends DiscoveryListener {
    public static NearbyScanManager instance;
    public Context context;
    public DiscoveryClient client;

    /**
     * -1 means no state has been reported yet and -2 is set when a wait is interrupted; only 0
     * lets registerDevice and unregisterDevice proceed.
     */
    public int nearbyState = -1;
    public final Object lock = new Object();
    /**
     * Keys are "CCC" plus the upper-cased key id; values are upper-cased addresses.
     */
    public final ConcurrentHashMap registeredKeys = new ConcurrentHashMap();

    public NearbyScanManager(Context context) {
        super(1);
        Executor executor = Executors.newSingleThreadExecutor();
        this.context = context;
        // The CallbackRunnable runs once on its own single thread, so construction does not wait
        // for it.
        executor.execute(new CallbackRunnable(this, context, 8));
    }

    public static NearbyScanManager getInstance(Context context) {
        // Returns null on devices without UWB support, so callers have to handle a missing
        // manager.
        if (!VehicleSupportUtils.isUwbDevice(context)) {
            return null;
        }
        if (instance == null) {
            synchronized (NearbyScanManager.class) {
                if (instance == null) {
                    instance = new NearbyScanManager(context);
                }
            }
        }
        return instance;
    }

    public final void clearScanConfigs() {
        ConcurrentHashMap concurrentHashMap = this.registeredKeys;
        // With nothing registered, the client's configs are left as they are.
        if (!concurrentHashMap.isEmpty()) {
            Log.e("DKF-Nearby", "clear all nearby scan config.");
            this.client.clearAllNearbyScanConfig();
            // The entries are copied before the map is cleared because registerDevice puts each
            // successful entry back, and substring(3) strips the "CCC" prefix that registerDevice
            // adds again; entries whose re-registration fails are dropped.
            Map configs = new java.util.HashMap(concurrentHashMap);
            concurrentHashMap.clear();
            for (Map.Entry entry : (Set<Map.Entry>) configs.entrySet()) {
                registerDevice(((String) entry.getKey()).substring(3), (String) entry.getValue());
            }
        }
    }

    public final void refreshScanConfig() { clearScanConfigs(); }

    @Override
    public final void onDeviceFound(ScanResult scanResult, MiuiNearbyScanInfoV2 miuiNearbyScanInfoV2) {
        BluetoothDevice device = scanResult.getDevice();
        int rssi = scanResult.getRssi();
        String address = device.getAddress();
        String name = device.getName();
        int bondState = device.getBondState();
        String keyId = miuiNearbyScanInfoV2.carId;
        Log.d("DKF-Nearby", String.format("onDeviceFound name:%s address:%s rssi:%d bondState:%d keyId:%s", new Object[]{name, address, rssi, bondState, keyId}));
        // Only car ids starting with "FCD1" or "CCC" are acted on; any other id, or a null id, is
        // only logged. A "CCC" id is passed on with its prefix.
        if (keyId != null && keyId.startsWith("FCD1")) {
            IccoaEvreZaService.notifyVehicleFound(this.context, keyId, scanResult);
        } else if (keyId != null && keyId.startsWith("CCC")) {
            Context context = this.context;
            Intent intent = new Intent(context, BleMonitorService.class);
            intent.setAction("com.xiaomi.evreza.ccc.R3.BleBroadcastReceiver");
            intent.putExtra("ScanResult", scanResult);
            intent.putExtra("setCarId", keyId);
            context.startService(intent);
        }
    }

    @Override
    public final void onScanStart() {
        Log.d("DKF-Nearby", "Nearby onScanStart");
    }

    @Override
    public final void onScanStop() {
        Log.d("DKF-Nearby", "Nearby onScanStop");
    }

    @Override
    public final void onSdkState(int state) {
        Log.d("DKF-Nearby", "onSdkState: " + state);
        synchronized (this.lock) {
            this.nearbyState = state;
            // notify wakes one thread waiting in registerDevice or unregisterDevice; any other
            // waiter resumes when its 350 ms wait times out.
            this.lock.notify();
        }
    }

    public final void registerDevice(String keyId, String address) {
        synchronized (this.lock) {
            // Waits at most 350 ms, and only while no state has arrived; if the wait times out the
            // state is still -1 and the check below returns.
            if (this.nearbyState == -1) {
                try {
                    this.lock.wait(350);
                } catch (InterruptedException e) {
                    // -2 stays until onSdkState reports again, so one interrupt makes later calls
                    // stop at the state check.
                    this.nearbyState = -2;
                    e.printStackTrace();
                }
            }
        }
        Log.e("DKF-Nearby", "register [address] nearbyState: " + this.nearbyState);
        int state = this.nearbyState;
        if (state != 0) {
            Log.e("DKF-Nearby", "Mi nearby invalid state: " + state);
            return;
        }
        if (address != null) {
            address = address.toUpperCase();
        }
        String carId = ("CCC" + keyId).toUpperCase();
        Log.d("DKF-Nearby", String.format("Nearby updateNearbyDevice keyId: %s address:%s", new Object[]{carId, address}));
        if (carId == null || this.client == null || address == null) {
            Log.e("DKF-Nearby", "register nearby wrong parameters: " + this.nearbyState);
            return;
        }
        int size = this.registeredKeys.size();
        Context context = this.context;
        // At four or more entries, keys no longer in the stored key list are unregistered first;
        // the client call below is made even if none were removed.
        if (size >= 4) {
            Log.e("DKF-Nearby", "has register 4 keys, clear invalid keys' scan config");
            removeInvalidKeys(context);
        }
        int result = this.client.setNearbyScanConfigDefaultUuid(address, carId);
        if (result != 0) {
            LogHelper.logValue("nearby register error: ", result, "DKF-Nearby");
            // A -2 from the client triggers one pruning pass and one retry; -3 is only logged, and
            // any nonzero final result leaves the map unchanged.
            if (result == -2) {
                Log.e("DKF-Nearby", "max register");
                removeInvalidKeys(context);
                result = this.client.setNearbyScanConfigDefaultUuid(address, carId);
                Log.i("DKF-Nearby", "register once more, sw: " + result);
            }
            if (result == -3) {
                Log.e("DKF-Nearby", "not white list, please set permission V");
            }
        }
        if (result == 0) {
            // A car id that is already present gets the new address, so a duplicate keeps a single
            // entry.
            this.registeredKeys.put(carId, address);
            saveScanConfigs(context);
            Log.i("DKF-Nearby", "nearby register successfully");
        }
    }

    public final void removeInvalidKeys(Context context) {
        String keyList = VehicleSupportUtils.loadKeyList(context);
        try {
            // The stored list is read as {"keys":[{"keyId":...}]}; a JSON error stops the loop,
            // and the ids added before it are kept.
            if (keyList == null || keyList.equals("wrong data")) {
                Log.e("DKF-Nearby", "Wrong list data from server");
            } else {
                JSONArray keys = new JSONObject(keyList).getJSONArray("keys");
                if (keys != null) {
                    for (int index = 0; index < keys.length(); index++) {
                        JSONObject keyObject = keys.getJSONObject(index);
                        new EvreZaData();
                        String keyId = keyObject.getString("keyId");
                        if (keyId != null) {
                            keyId = keyId.toUpperCase();
                        }
                        // Ids are added to the shared scanningKeys set and never removed here, so
                        // ids from earlier passes also count as valid.
                        EvreZaService.scanningKeys.add(keyId);
                        Log.i("DKF-Nearby", "add key: " + keyId);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty set, as when the list is missing, unregisters nothing rather than every key.
        if (!EvreZaService.scanningKeys.isEmpty()) {
            // Removing entries through unregisterDevice during this loop is allowed because
            // ConcurrentHashMap iterators do not fail on concurrent change; both sides are upper
            // case, so the comparison is exact.
            for (Map.Entry entry : (Set<Map.Entry>) this.registeredKeys.entrySet()) {
                String keyId = ((String) entry.getKey()).substring(3);
                if (!EvreZaService.scanningKeys.contains(keyId)) {
                    Log.i("DKF-Nearby", "unregister invalid key: " + keyId + " from nearby");
                    unregisterDevice(keyId);
                }
            }
        }
    }

    public final void saveScanConfigs(Context context) {
        // Each save writes the whole map, so an empty map stores an empty JSON array.
        JSONArray configs = new JSONArray();
        try {
            for (Map.Entry entry : (Set<Map.Entry>) this.registeredKeys.entrySet()) {
                JSONObject config = new JSONObject();
                config.put("keyId", entry.getKey());
                config.put("config", entry.getValue());
                configs.put(config);
            }
            DKStorageManager.saveNearbyScanConfig(context, configs.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void unregisterDevice(String keyId) {
        synchronized (this.lock) {
            if (this.nearbyState == -1) {
                try {
                    this.lock.wait(350);
                } catch (InterruptedException e) {
                    this.nearbyState = -2;
                    e.printStackTrace();
                    // Unlike registerDevice, an interrupt here returns at once.
                    return;
                }
            }
        }
        int state = this.nearbyState;
        if (state != 0) {
            Log.e("DKF-Nearby", "unregisterNearbyDevice nearbyState: " + state);
            return;
        }
        String carId = ("CCC" + keyId).toUpperCase();
        Log.e("DKF-Nearby", String.format("Nearby unregisterDevice keyId: %s", new Object[]{carId}));
        if (this.client != null && carId != null) {
            String normalizedId = carId.toUpperCase();
            boolean cleared = this.client.clearNearbyScanConfigForCar(normalizedId);
            // The entry is dropped only when the client confirms the clearing; otherwise the map
            // and its stored copy stay unchanged.
            if (cleared) {
                this.registeredKeys.remove(normalizedId);
                Context context = this.context;
                // When the last key is removed, IccoaEvreZaService is started with a refresh
                // action.
                if (this.registeredKeys.isEmpty()) {
                    Handler handler = IccoaEvreZaService.mainHandler;
                    Intent intent = new Intent(context, IccoaEvreZaService.class);
                    intent.setAction("com.xiaomi.evreza.iccoa.action.PULL_ALIVE_REFRESH");
                    Log.i("ICCOA2_DKService", "notifyRefreshPullAlvie");
                    context.startService(intent);
                }
                saveScanConfigs(this.context);
            }
            Log.i("DKF-Nearby", "clear nearby scan config " + cleared);
        }
    }
}
