/*
 * Routes Bluetooth, screen and UWB timeout broadcasts to one of four owners picked by kind, and
 * casts target to that owner's type. Kind 0 reacts to adapter state for ConnectionManager and
 * tears down every vehicle GATT link on power-off. Kind 1 filters bond and ACL events for one
 * VehicleConnection's device. Kind 2 drives BleLocalService and its nearby provider through
 * adapter, screen and bond-loss events, and any other kind handles the UWB timeout action for
 * UwbRangeManager. Several branches read and write owner fields directly, including the static
 * ConnectionManager.vehicles map, so changes to those fields change this receiver's behaviour.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;

import app.evreza.ipc.BleLocalService;
import app.evreza.ipc.EvreZaUtils;
import app.uwb.LogHelper;
import app.uwb.range.RunningInfo;
import app.uwb.range.UwbRangeManager;
import com.xiaomi.evreza.endpoint.EvreZaService;
import com.xiaomi.evreza.endpoint.OwnerPairingFlow;
import com.xiaomi.evreza.endpoint.R3.BleAospScanService;
import store.DigitalKeyStore;
import nearby.ble.BleDeviceInfo;
import nearby.ble.BleMiNearbyApi;
import nearby.ble.NearbyTask;
import store.MailboxInfoStore;
import util.ByteUtils;

import java.util.Iterator;

public final class BluetoothEventReceiver extends BroadcastReceiver {
    // Selects the owner served by this receiver: 0 ConnectionManager, 1 VehicleConnection,
    // 2 BleLocalService, 3 UwbRangeManager.
    public int kind;
    /**
     * Must be an instance of the type that kind selects; onReceive casts it without a check, so a
     * mismatch fails with ClassCastException on the first matching broadcast.
     */
    public final Object target;

    /**
     * Shortcut for the BleLocalService owner, kind 2.
     */
    public BluetoothEventReceiver(BleLocalService bleService) {
        this(bleService, 2);
    }

    public BluetoothEventReceiver(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Shortcut for the UwbRangeManager owner, kind 3; onReceive handles it in the default branch,
     * as it does any kind outside 0 to 2.
     */
    public BluetoothEventReceiver(UwbRangeManager uwbManager) {
        this(uwbManager, 3);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        int kind = this.kind;
        int zero = 0;
        switch (kind) {
            case 0: {
                // Integer.MIN_VALUE marks a missing state extra, so it matches none of the
                // STATE_OFF, STATE_ON or 13 checks below and the broadcast ends after logging.
                int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
                Log.e("DKF-ConnectionManager:", "onReceive called, state: " + state);
                boolean restricted = intent.getBooleanExtra("android.xiaomi.bluetooth.BLUETOOTH_RESTRICT_STATE", false);
                ConnectionManager manager = (ConnectionManager) this.target;
                OwnerPairingFlow pairingFlow = OwnerPairingFlow.getInstance(manager.context);
                int i = pairingFlow.pendingStage;
                // zero becomes 1 only when pendingStage is 1 and stage is not, so the test on the
                // next line reduces to that same pair of conditions.
                if (i == 1 && pairingFlow.stage != 1) {
                    zero = 1;
                }
                if (i == 1 && zero != 0) {
                    // A restricted adapter during this pairing stage returns here, so none of the
                    // teardown or service start below runs for that broadcast.
                    if (restricted) {
                        Log.e("DKF-ConnectionManager:", "bluetooth enter half_open state during uwb opflow, ignore it");
                        return;
                    } else {
                        // Power-off in this stage reports status 25, waits one second and resets
                        // the pairing flow; control then continues into the STATE_OFF teardown
                        // below.
                        if (state == BluetoothAdapter.STATE_OFF) {
                            EvreZaService.notifyParingStatus(manager.context, 25, null);
                            try {
                                // The sleep blocks the thread delivering this broadcast for the
                                // full second before the reset runs.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                // Catching InterruptedException clears the interrupt flag, so it
                                // is set again for code further up the stack.
                                Thread.currentThread().interrupt();
                            }
                            OwnerPairingFlow.reset();
                        }
                    }
                }

                if (state == BluetoothAdapter.STATE_OFF) {
                    Log.e("DKF-ConnectionManager:", "bluetooth reset, clear all connection!");
                    // disconnectAllVehicles runs first; the loop then closes any GATT still stored
                    // on each connection, stops it, and finally empties the shared static map.
                    manager.disconnectAllVehicles();
                    // A null map is logged and the GATT cleanup is skipped entirely.
                    if (ConnectionManager.vehicles == null) {
                        Log.e("DKF-ConnectionManager:", "un-expected err! Vehicle List null!");
                        return;
                    }
                    Log.e("DKF-ConnectionManager:", ConnectionManager.vehicles.size() + ": clear current connection!");
                    for (VehicleConnection connection : ConnectionManager.vehicles.values()) {
                        BluetoothGatt gatt = connection.gatt;
                        if (gatt != null) {
                            gatt.close();
                            connection.gatt = null;
                            Log.e("DKF-VehicleLEService::", " close gatt.");
                        }
                        connection.stop();
                    }
                    ConnectionManager.vehicles.clear();
                    return;
                } else if (state == BluetoothAdapter.STATE_ON) {
                    // Power-on is only forwarded: the endpoint service is started with action
                    // DKF_KEY_BT_STATUS_CHANGED and status extra "on", and this receiver
                    // reconnects nothing itself.
                    Log.e("DKF-ConnectionManager:", "bluetooth turn on, reconnect if necessary!");
                    Context managerContext = manager.context;
                    boolean initializing = EvreZaService.initializing;
                    Intent serviceIntent = new Intent(managerContext, EvreZaService.class);
                    serviceIntent.setAction("DKF_KEY_BT_STATUS_CHANGED");
                    serviceIntent.putExtra("EXTRA_BT_STATUS", "on");
                    Log.i("DKF-EvreZaService", "notify bt status changed");
                    managerContext.startService(serviceIntent);
                    return;
                } else if (state != 13) {
                    // States other than 13, BluetoothAdapter.STATE_TURNING_OFF, such as
                    // STATE_TURNING_ON, are ignored; 13 itself is only logged.
                    return;
                } else {
                    Log.e("DKF-ConnectionManager:", "bluetooth resetting.");
                    return;
                }
            }
            case 1: {
                // Both bond and ACL events are first filtered to this connection's device by
                // address; a missing device extra is only logged.
                BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                if (device != null) {
                    String deviceAddress = device.getAddress();
                    VehicleConnection connection = (VehicleConnection) this.target;
                    if (!deviceAddress.equals(connection.device.getAddress())) {
                        Log.e(LogHelper.appendAddress(connection.device, new StringBuilder("DKF-VehicleLEService::")), "receive " + device.getAddress() + " bond state changed, not equals current device, ignore it");
                        return;
                    }

                    if (intent.getAction().equals("android.bluetooth.device.action.BOND_STATE_CHANGED")) {
                        // A missing bond-state extra defaults to 10, BOND_NONE, and is only logged
                        // like a real one; 11 is BOND_BONDING and 12 is BOND_BONDED.
                        switch (intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", 10)) {
                            case 10:
                                Log.e(LogHelper.appendAddress(connection.device, new StringBuilder("DKF-VehicleLEService::")), "device bond_none!");
                                break;
                            case 11:
                                Log.e(LogHelper.appendAddress(connection.device, new StringBuilder("DKF-VehicleLEService::")), "device bond_bonding!");
                                break;
                            case 12:
                                Log.e("DKF-VehicleLEService:", "cancel notification when device paired");
                                // On BOND_BONDED the scan service is stopped before the device
                                // type is checked, so it stops even for a classic device that is
                                // then rejected.
                                Intent serviceIntent = new Intent(connection.context, BleAospScanService.class);

                                connection.context.stopService(serviceIntent);
                                Log.e(LogHelper.appendAddress(connection.device, new StringBuilder("DKF-VehicleLEService::")), "device paired done!: " + device.getAddress() + "connectId: " + connection.connectId);
                                // Type 1 is DEVICE_TYPE_CLASSIC and returns without messaging;
                                // type 3, DEVICE_TYPE_DUAL, only warns and goes on.
                                if (device.getType() == 1) {
                                    Log.e("DKF-VehicleLEService:", "classic device, unexpected!, return");
                                    return;
                                }
                                if (device.getType() == 3) {
                                    Log.e("DKF-VehicleLEService:", "Warning! dual device");
                                }
                                // Message 13 carries arg1 0 and arg2 connectId to the connection's
                                // handler; only LE and dual devices reach it.
                                connection.handler.obtainMessage(13, 0, connection.connectId).sendToTarget();
                                break;
                            default:
                                break;
                        }
                    }
                    // Checked separately from the bond branch; an ACL disconnect for this device
                    // removes its vehicle from ConnectionManager.
                    if (intent.getAction().equals("android.bluetooth.adapter.action.BLE_ACL_DISCONNECTED")) {
                        Log.e("DKF-VehicleLEService::" + connection.device.getAddress(), "device disconnected!");
                        BluetoothDevice vehicleDevice = connection.device;
                        ConnectionManager.removeVehicle(vehicleDevice);
                        return;
                    }
                    return;
                }
                Log.e("DKF-VehicleLEService:", "device is null, return");
                return;
            }
            case 2:
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                if (action == null) {
                    return;
                }

                if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                    // Here a missing state extra defaults to STATE_OFF, so it triggers the full
                    // teardown below.
                    int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", BluetoothAdapter.STATE_OFF);
                    ByteUtils.logInfo("ICCOA2_BleLocalService",
                            "new Bluetooth state=" + state + ", isHalfOn=" + ByteUtils.isBluetoothHalfOn(((BleLocalService) this.target).context));
                    // Power-off stops op scanning and disconnects everything before the
                    // session-key and timing maps are cleared.
                    if (state == BluetoothAdapter.STATE_OFF) {
                        ((BleLocalService) this.target).stopOpScanning();
                        ((BleLocalService) this.target).disconnectAll(2);

                        BleLocalService service = (BleLocalService) this.target;
                        // All three maps are cleared in one scanLock block, so a thread that holds
                        // scanLock sees them either all full or all cleared.
                        synchronized (service.scanLock) {
                            service.sessionKeys.clear();
                            service.blockedUntil.clear();
                            service.allowedUntil.clear();
                        }
                    }

                    // The nearby provider is updated for every adapter state, not only for on and
                    // off.
                    BleMiNearbyApi nearby = ((BleLocalService) this.target).pullAliveProvider;
                    Context nearbyContext = nearby.context;
                    // Full power-on means STATE_ON while the adapter is not half-on; any other
                    // state, including STATE_ON while half-on, takes the else branch.
                    if (state == BluetoothAdapter.STATE_ON && !ByteUtils.isBluetoothHalfOn(nearbyContext)) {
                        // btOn skips repeated ON broadcasts, so this setup runs once per change
                        // from off to on.
                        if (!nearby.btOn) {
                            ByteUtils.logInfo("ICCOA2_BleMiNearbyApi", "BluetoothReceiver ON");
                            nearby.stopNormalBleScan();

                            nearby.btOn = true;
                            // btHalfOff is read before it is cleared; the saved value decides
                            // below whether a synthetic scan result is posted.
                            boolean btHalfOff = nearby.btHalfOff;
                            nearby.btHalfOff = false;
                            nearby.refreshRpaScanSupport();

                            // Task kind 1 is posted to the provider's handler after the
                            // scan-support refresh.
                            NearbyTask task = new NearbyTask(nearby, 1);
                            Handler handler = nearby.handler;
                            handler.post(task);

                            DigitalKeyStore store = DigitalKeyStore.getInstance();
                            String lastKeyId = store.lastActiveKeyId;
                            // The last active key id is loaded lazily from the mailbox prefs into
                            // the store's cached field while it is null; if the prefs are null it
                            // stays null and the replay is skipped.
                            if (lastKeyId == null) {
                                MailboxInfoStore mailbox = store.miBleInfoPrefs;
                                if (mailbox != null) {
                                    store.lastActiveKeyId = mailbox.getString("MICAR_LAST_ACTIVE");
                                }
                                lastKeyId = store.lastActiveKeyId;
                            }

                            if (!TextUtils.isEmpty(lastKeyId)) {
                                BleDeviceInfo info = DigitalKeyStore.getInstance().getDeviceInfo(lastKeyId);
                                if (info != null) {
                                    // A scan result is faked only when Bluetooth comes back from
                                    // half-on; for example, half-on sets btHalfOff true in the
                                    // else branch, so the next full STATE_ON posts the result,
                                    // while a plain start from off logs and skips it.
                                    if (btHalfOff) {
                                        String address = info.publicAddress;
                                        try {
                                            ByteUtils.logInfo("ICCOA2_BleMiNearbyApi",
                                                    "BluetoothReceiver ON fake mi scanResult keyId:" + lastKeyId
                                                    + ", address:" + address);
                                            // From API 33 the device comes from
                                            // EvreZaUtils.getLeDevice; earlier versions use
                                            // getRemoteDevice, which throws
                                            // IllegalArgumentException for an invalid address,
                                            // caught below.
                                            BluetoothDevice device = (Build.VERSION.SDK_INT >= 33)
                                                    ? EvreZaUtils.getLeDevice(
                                                            BluetoothAdapter.getDefaultAdapter(), address)
                                                    : BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                                            // The synthetic result has no scan record, RSSI -88
                                            // and timestamp 0, and goes through NearbyTask kind 0
                                            // on the same handler.
                                            ScanResult result = new ScanResult(device, null, -88, 0L);
                                            handler.post(new NearbyTask(nearby, result, 0));
                                        } catch (IllegalArgumentException e) {
                                            ByteUtils.logError("ICCOA2_BleMiNearbyApi",
                                                    "BluetoothReceiver ON fake onDeviceFound fail", e);
                                        }
                                    } else {
                                        ByteUtils.logInfo("ICCOA2_BleMiNearbyApi",
                                                "BluetoothReceiver ON ignore not halfOff fake mi scanResult keyId:" + lastKeyId);
                                    }
                                }
                            }
                        }
                    } else {
                        // Any state except full power-on clears btOn; half-on also sets btHalfOff,
                        // which stays set until the next full power-on consumes it.
                        nearby.btOn = false;
                        if (ByteUtils.isBluetoothHalfOn(nearbyContext)) {
                            nearby.btHalfOff = true;
                        }
                        nearby.updateNormalScanStatus(false);
                    }
                } else if (action.equals("android.intent.action.SCREEN_ON")) {
                    ((BleLocalService) this.target).pullAliveProvider.updateScreenState(true);
                } else if (action.equals("android.intent.action.SCREEN_OFF")) {
                    ((BleLocalService) this.target).pullAliveProvider.updateScreenState(false);
                } else if ("android.bluetooth.device.action.BOND_STATE_CHANGED".equals(action) &&
                           intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", -1) == 10) {
                    // Reached only for BOND_NONE; the default of -1 keeps a missing bond-state
                    // extra from matching.
                    BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    // Looks for the first stored device info whose bondedAddress equals this
                    // device's address; with no match the loop returns without writing.
                    Iterator iterator = ((BleLocalService) this.target).evreZaStore.getAllDeviceInfos().iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            return;
                        }
                        BleDeviceInfo lost = (BleDeviceInfo) iterator.next();
                        if (device.getAddress().equals(lost.bondedAddress)) {
                            ByteUtils.logInfo("ICCOA2_BleLocalService", "BleBondStateMonitor ble bond lost for : " + lost);

                            // Each field of the matching record is copied out so the record can be
                            // rebuilt with null in the fifth constructor position.
                            String lostKeyId = lost.keyId;
                            String lostName = lost.bleKey;
                            String lostModel = lost.irk;
                            String lostAddress = lost.publicAddress;
                            boolean lostEnabled = lost.autoConnect;
                            int lostType = lost.keyType;
                            String lostVersion = lost.deviceName;
                            boolean lostActive = lost.suspended;
                            int lostFlags = lost.decryptState;
                            int lostMode = lost.keyRole;
                            boolean lostConnected = lost.keyExpired;
                            long lostTimestamp = lost.updateTime;

                            // Arguments are positional and not in the order the fields were read,
                            // since lostType comes after lostConnected, so edits must keep to the
                            // BleDeviceInfo constructor's parameter order.
                            BleDeviceInfo updated = new BleDeviceInfo(
                                    lostKeyId, lostName, lostModel, lostAddress, null, lostEnabled, lostVersion,
                                    lostActive, lostFlags, lostMode, lostConnected, lostType, lostTimestamp);

                            ((BleLocalService) this.target).evreZaStore.putDeviceInfo(lostKeyId, updated);
                            ((BleLocalService) this.target).evreZaStore.persist();
                            // The record is stored and persisted, then the loop stops at the first
                            // match even if another record has the same bonded address.
                            return;
                        }
                    }
                }
                return;
            default:
                // Any kind outside 0 to 2 reaches this branch; it acts only on the UWB_TIMEOUT
                // action and ignores a null intent.
                if (intent == null || !"com.xiaomi.evreza.iccoa.UWB_TIMEOUT".equals(intent.getAction())) {
                    return;
                }

                String keyId = intent.getStringExtra("keyId");
                // The running info and its bundle are looked up in two separate lock blocks, and
                // status and session id are read from the info after the first lock is released.
                RunningInfo info;
                synchronized (((UwbRangeManager) this.target).lock) {
                    info = (RunningInfo) ((UwbRangeManager) this.target).runningInfos.get(keyId);
                }
                if (info != null) {
                    ByteUtils.logDebug("ICCOA2_UwbRangeManager",
                            "MSG_RANGE_UWB_TIMEOUT for keyId=" + keyId + ", uwbSessionIdInt=" + info.sessionId
                            + ", status=" + info.status);
                    // Only status 2 is closed on timeout; any other status returns with nothing
                    // more logged.
                    if (info.status != 2) {
                        return;
                    }

                    PersistableBundle bundle;
                    synchronized (((UwbRangeManager) this.target).lock) {
                        bundle = (PersistableBundle) ((UwbRangeManager) this.target).runningBundles.get(info.sessionId);
                    }
                    // Ranging is stopped and closed only while a bundle is still held for the
                    // session; otherwise a warning is logged and nothing is closed.
                    if (bundle != null) {
                        ((UwbRangeManager) this.target).stopAndCloseRanging(
                                keyId, info.data, info.sessionId, true, (byte) 3);
                        return;
                    }
                    ByteUtils.logWarn("ICCOA2_UwbRangeManager",
                            "MSG_RANGE_UWB_TIMEOUT SUSPEND but runningBundle null for session id:" + info.sessionId);
                    return;
                }
                // A key id with no running info is logged as a warning and nothing else happens.
                ByteUtils.logWarn("ICCOA2_UwbRangeManager",
                        "MSG_RANGE_UWB_TIMEOUT for keyId=" + keyId + ", but no UwbRunningInfo found");
                return;
        }
    }
}
