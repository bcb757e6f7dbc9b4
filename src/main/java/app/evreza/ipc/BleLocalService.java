/*
 * Manages BLE digital-key links to vehicles on Android: one GATT connection per key id in
 * gattProviders, one targeted scan in scanner and the current bond attempt in pairingReceiver, all
 * guarded by lock. Scan results are matched against the stored BleDeviceInfo entries by public or
 * resolvable address, decrypted on demand, and turned into a BluetoothScanTask posted to handler.
 * connect either bonds an unbonded vehicle with a passkey or goes straight to startGattConnect.
 * Per-key timestamps in blockedUntil and allowedUntil, guarded by scanLock, hold off both scan
 * matching and startOpScanning for 30 minutes and 90 seconds respectively.
 */
package app.evreza.ipc;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.util.Pair;

import com.xiaomi.evreza.iccoa.EvreZaData;

import app.ble.BluetoothEventReceiver;
import se.ApduChannel;
import report.EventReporter;
import store.DigitalKeyStore;
import util.ByteUtils;
import nearby.ble.BleDeviceInfo;
import nearby.ble.BleDeviceInfoBuilder;
import nearby.ble.BleConnectionInfo;
import nearby.ble.BleMiNearbyApi;
import nearby.ble.BleScanProvider;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class BleLocalService {
    /**
     * Stays null when the system gives no BluetoothManager or adapter; connect, removeBond and
     * startOpScanning check it and return early instead of touching the radio.
     */
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothEventReceiver stateReceiver;

    /**
     * Monitor for gattProviders, pairingReceiver and scanner; disconnectKey and startOpScanning
     * call stopOpScanning while holding it, which works because Java monitors are reentrant.
     */
    public final Object lock = new Object();
    /**
     * Set by connect while a bond it started is in progress, and while set connect refuses to
     * start another bond; connect registers it as a broadcast receiver and unregisters it itself
     * only when createBond fails.
     */
    public PairingReceiver pairingReceiver = null;
    /**
     * Maps key id to its BleConnectionInfo; startGattConnect refuses a key already present, so
     * each key has at most one connection, and both disconnect paths remove entries before closing
     * them.
     */
    public final ArrayMap gattProviders;
    /**
     * Dispatcher built with 2 that receives onStatusChanged(0, keyId) for every key disconnected
     * here.
     */
    public final CallbackDispatcher scanTracker;

    /**
     * The single active targeted scan, replaced when another key asks to scan and cleared by
     * stopOpScanning; read and written under lock.
     */
    public BleScanProvider scanner;
    /**
     * Dispatcher built with 1 that receives onAuthResult(keyId, false) for every key disconnected
     * here.
     */
    public final CallbackDispatcher gattTracker;

    /**
     * Decrypts stored BLE key material during scan matching and is also handed to each
     * BleScanProvider.
     */
    public final ApduChannel bleDecryptor;
    public final VehicleAuthCallback owner;
    /**
     * Runs on the process-wide IccoaHandlerThread looper; message 1000 is rearmed for 30 seconds
     * whenever a bond is triggered, scan matching posts its BluetoothScanTask here, and each
     * BleConnectionInfo receives it too.
     */
    public final ServiceHandler handler;
    public final BluetoothManager bluetoothManager;

    /**
     * Told about every connection close through updateConnectionStatus and shared with the key
     * store in the constructor; handleRefreshPullAliveConfig clears and refreshes its UUID config.
     */
    public final BleMiNearbyApi pullAliveProvider;

    public final DigitalKeyStore evreZaStore;

    public final ShareKeyCallback connectCallback;
    public final ServiceBleCallback bondCallback;
    public final Context context;

    /**
     * Monitor for sessionKeys, blockedUntil and allowedUntil, kept apart from lock so the
     * time-window checks don't contend with connection bookkeeping.
     */
    public final Object scanLock = new Object();

    /**
     * Only cleared here, by handleKeyEvent, together with the two time maps.
     */
    public final ArrayMap sessionKeys;
    /**
     * Holds the elapsedRealtime at which a key was blocked, not an end time: with a stored
     * 5,000,000 ms, a check at 6,000,000 ms sees a gap of 1,000,000 ≤ 1,800,000 and skips the key,
     * while a check after 6,800,000 ms drops the entry and proceeds.
     */
    public final ArrayMap blockedUntil;
    /**
     * Also a start timestamp on the elapsedRealtime clock; while no more than 90,000 ms have
     * passed the key is skipped like a blocked one, and it is consulted only when the key has no
     * blockedUntil entry.
     */
    public final ArrayMap allowedUntil;
    /**
     * Passed as the callback of every BleScanProvider started by startOpScanning; a separate
     * ServiceController instance goes to pullAliveProvider.
     */
    public final ServiceController scanCallback;

    /**
     * Builds the collaborators, registers for adapter state, screen on/off and bond-state
     * broadcasts, then walks the stored key list once to drop bonded addresses whose bond the
     * system no longer has. The caller's ServiceBleCallback is kept as bondCallback, while the
     * connectCallback field gets a fresh ShareKeyCallback.
     */
    public BleLocalService(Context context, ApduChannel bleDecryptor,
                           ServiceBleCallback connectCallback, VehicleAuthCallback owner) {
        gattProviders = new ArrayMap();
        sessionKeys = new ArrayMap();
        blockedUntil = new ArrayMap();
        allowedUntil = new ArrayMap();
        this.scanCallback = new ServiceController(this);
        this.context = context;
        // The handler thread is shared by all instances in the process; creating it under the
        // class monitor keeps two services built at the same time from each starting a thread and
        // overwriting the static references.
        synchronized (IccoaHandlerThread.class) {
            if (IccoaHandlerThread.sHandlerThread == null) {
                (IccoaHandlerThread.sHandlerThread = new IccoaHandlerThread()).start();
                Looper looper = IccoaHandlerThread.sHandlerThread.getLooper();
                IccoaHandlerThread.sHandler = new Handler(looper);
            }
        }
        Looper looper = IccoaHandlerThread.sHandlerThread.getLooper();
        // Read after the synchronized block so it also works when another instance created the
        // thread earlier.
        handler = new ServiceHandler(this, looper);
        this.bleDecryptor = bleDecryptor;
        this.bondCallback = connectCallback;

        // getSystemService may yield null, in which case the adapter stays null too and later
        // calls that need it return early.
        this.bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (this.bluetoothManager != null) {
            this.bluetoothAdapter = this.bluetoothManager.getAdapter();
            if (this.bluetoothAdapter == null) {
                ByteUtils.logE("ICCOA2_BleLocalService", "BluetoothAdapter not got");
            }
        } else {
            ByteUtils.logE("ICCOA2_BleLocalService", "BluetoothManager not got");
        }
        this.scanTracker = new CallbackDispatcher(this, 2);
        this.gattTracker = new CallbackDispatcher(this, 1);
        this.owner = owner;
        this.connectCallback = new ShareKeyCallback(this);
        this.pullAliveProvider = new BleMiNearbyApi(context, new ServiceController(this), this.bluetoothManager);
        // The store singleton is given this same BleMiNearbyApi, so the store and this service
        // share one pull-alive provider.
        this.evreZaStore = DigitalKeyStore.getInstance();
        this.evreZaStore.pullAliveProvider = this.pullAliveProvider;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        intentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        // Registered before the bond-loss check below, so adapter and bond changes from this point
        // on reach the receiver.
        this.stateReceiver = new BluetoothEventReceiver(this);
        context.registerReceiver(this.stateReceiver, intentFilter);

        // Refresh stored entries whose bond with the vehicle was lost
        ArrayList<BleDeviceInfo> bleDeviceInfos = evreZaStore.getBleDeviceInfoList();
        Iterator<BleDeviceInfo> iterator = bleDeviceInfos.iterator();
        while (iterator.hasNext()) {
            BleDeviceInfo info = iterator.next();
            // Special key ids are left alone; they are also the keys connect sends to GATT without
            // bonding.
            if (!BleConstants.isSpecialKeyId(info.keyId)) {
                String bondedAddress = info.bondedAddress;
                // Only entries that recorded a bonded address can have lost a bond, and
                // getRemoteDevice needs the adapter.
                if (!TextUtils.isEmpty(bondedAddress) && this.bluetoothAdapter != null) {
                    if (this.bluetoothAdapter.getRemoteDevice(bondedAddress).getBondState() == BluetoothDevice.BOND_NONE) {
                        ByteUtils.logI("ICCOA2_BleLocalService", "BleBondStateCheck ble bond lost for : " + info);
                        DigitalKeyStore store = this.evreZaStore;
                        String keyId = info.keyId;
                        // Rebuilt with a null bondedAddress and every other field copied, so only
                        // the recorded bond address is cleared.
                        store.putBleDeviceInfo(keyId, new BleDeviceInfo(keyId, info.bleKey, info.irk, info.publicAddress, null, info.autoConnect, info.deviceName, info.suspended, info.decryptState, info.keyRole, info.keyExpired, info.keyType, info.updateTime));
                        // Saved after each changed entry rather than once after the loop.
                        store.save();

                    }
                }
            }
        }
    }

    /**
     * Static accessors over this service's state; clearPairingReceiver only drops the reference,
     * without unregistering the receiver or taking lock.
     */
    public static CallbackDispatcher getScanTracker(BleLocalService service) {
        return service.scanTracker;
    }

    public static CallbackDispatcher getGattTracker(BleLocalService service) {
        return service.gattTracker;
    }

    public static PairingReceiver getPairingReceiver(BleLocalService service) {
        return service.pairingReceiver;
    }

    public static void clearPairingReceiver(BleLocalService service) {
        service.pairingReceiver = null;
    }

    public static Context getContext(BleLocalService service) {
        return service.context;
    }

    public static Object getLock(BleLocalService service) {
        return service.lock;
    }

    /**
     * Checks radio state and key validity, then starts GATT for bonded or special keys, or starts
     * an LE bond with the given passkey for other keys. Each refusal that sets errorMsg ends in
     * one error log at the bottom; the expired-key, pairing-in-progress and bond-trigger paths
     * return on their own.
     */
    public final void connect(String keyId, BluetoothDevice device, String passkey, int scannedRssi,
                              boolean isFake, int reason) {
        String errorMsg;
        // Both an adapter and a target device are required; otherwise the method only logs.
        if (bluetoothAdapter != null && device != null) {
            StringBuilder builder = new StringBuilder("connect ... keyId=");
            builder.append(keyId);
            builder.append(", address=");
            builder.append(device.getAddress());
            builder.append(", passkey=");
            builder.append(passkey);
            builder.append(", scannedRssi=");
            builder.append(scannedRssi);
            if (isFake) {
                builder.append(", isFake=");
                builder.append(isFake);
            }
            ByteUtils.logD("ICCOA2_BleLocalService", builder.toString());
            // An adapter reported half on by ByteUtils.isBluetoothHalfOn is refused just like one
            // that is off.
            if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                errorMsg = "connect BT not STATE_ON";
            } else if (ByteUtils.isBluetoothHalfOn(context)) {
                errorMsg = "connect BT is half on";
            } else {
                EvreZaData data = DigitalKeyStore.getInstance().getEvreZaData(keyId);
                if (data == null) {
                    errorMsg = "connect can not found EvreZaData";
                } else {
                    // The end date is compared in local wall-clock time of the system zone; an
                    // expired key gets keyExpired set in the store once, only when not already
                    // flagged, and the attempt ends without the error log.
                    LocalDateTime now = ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault())
                            .toLocalDateTime();
                    if (now.isAfter(data.getEndDate())) {
                        ByteUtils.logW("ICCOA2_BleLocalService",
                                "connect but key is expired, EndDate=" + EvreZaData.formatDate(data.getEndDate())
                                + ", Now=" + EvreZaData.formatDate(now));
                        BleDeviceInfo info = DigitalKeyStore.getInstance().getBleDeviceInfo(keyId);
                        if (info != null && !info.isKeyExpired()) {
                            ByteUtils.logD("ICCOA2_BleLocalService", "connect update KeyExpired status");
                            BleDeviceInfoBuilder infoBuilder = new BleDeviceInfoBuilder(info);
                            infoBuilder.setKeyExpired();
                            BleDeviceInfo expiredInfo = infoBuilder.build();
                            DigitalKeyStore.getInstance().putBleDeviceInfo(keyId, expiredInfo);
                            DigitalKeyStore.getInstance().save();
                        }
                        return;
                    }
                    // Bonded vehicles and special keys skip pairing entirely; startGattConnect
                    // itself rejects a key that already has a connection.
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED || BleConstants.isSpecialKeyId(keyId)) {
                        startGattConnect(device, keyId, scannedRssi, isFake, reason);
                        return;
                    }
                    BleConnectionInfo provider;
                    // Reaching here means the device is unbonded; a key that already has a
                    // connection to some device is not allowed to bond another one.
                    synchronized (lock) {
                        provider = (BleConnectionInfo) gattProviders.get(keyId);
                    }
                    if (provider != null) {
                        errorMsg = "connect want to bond new device, but key is connected on device="
                                + provider.getDevice();
                    } else if (passkey != null) {
                        // While pairingReceiver is set, a new bond request is dropped after
                        // logging the device and key of the running one.
                        synchronized (lock) {
                            if (pairingReceiver != null) {
                                ByteUtils.logE("ICCOA2_BleLocalService",
                                        "connect not bonded device, but pairing is in process device="
                                        + PairingReceiver.getDevice(pairingReceiver).getAddress() + ", keyId="
                                        + PairingReceiver.getKeyId(pairingReceiver));
                                return;
                            }
                        }
                        // The receiver is registered before createBond so the PAIRING_REQUEST and
                        // BOND_STATE_CHANGED broadcasts of this bond cannot arrive before it
                        // listens.
                        PairingReceiver receiver = new PairingReceiver(this, device, passkey, keyId, scannedRssi);
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
                        filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
                        context.registerReceiver(receiver, filter);
                        synchronized (lock) {
                            pairingReceiver = receiver;
                        }
                        boolean bondStarted = false;
                        try {
                            // 2 = TRANSPORT_LE
                            bondStarted = device.createBond(2);
                            if (!bondStarted) {
                                ByteUtils.logE("ICCOA2_BleLocalService",
                                        "createBond with TRANSPORT_LE call fail, try normal");
                            }
                        } catch (Exception e) {
                            ByteUtils.logException("ICCOA2_BleLocalService",
                                    "createBond with TRANSPORT_LE call Exception, try normal", e);
                        }
                        // If the LE-transport attempt returned false or threw, plain createBond()
                        // is tried; either success arms message 1000 for 30 seconds, replacing any
                        // earlier one.
                        if (bondStarted || device.createBond()) {
                            ByteUtils.logD("ICCOA2_BleLocalService", "createBond trigger success");
                            handler.removeMessages(1000);
                            handler.sendEmptyMessageDelayed(1000, 30000L);
                            return;
                        }
                        ByteUtils.logD("ICCOA2_BleLocalService", "createBond trigger fail");
                        // On failure the receiver is unregistered and cleared so a later connect
                        // can try pairing again.
                        synchronized (lock) {
                            PairingReceiver current = pairingReceiver;
                            if (current != null) {
                                context.unregisterReceiver(current);
                                pairingReceiver = null;
                            }
                        }
                        return;
                    } else {
                        errorMsg = "connect not bonded vehicle but do not have the target passkey.";
                    }
                }
            }
        } else {
            errorMsg = "connect BluetoothAdapter not initialized or unspecified address.";
        }
        // Single exit for every refusal that set errorMsg.
        ByteUtils.logE("ICCOA2_BleLocalService", errorMsg);
    }

    /**
     * Closes every connection; unlike disconnectKey, the disconnect calls and notifications run
     * while lock is held.
     */
    public final void disconnectAll(int reason) {
        ByteUtils.logI("ICCOA2_BleLocalService", "disconnectAll ...");
        synchronized (lock) {
            boolean disconnected = false;
            // taken out first, as disconnectKey does: a provider still registered reports itself closed
            ArrayMap providers = new ArrayMap(gattProviders);
            gattProviders.clear();
            // Each key is closed with the given reason and reported as disconnected to
            // pullAliveProvider and both dispatchers.
            for (Map.Entry entry : (Set<Map.Entry>) providers.entrySet()) {
                ((BleConnectionInfo) entry.getValue()).disconnect(reason);
                pullAliveProvider.updateConnectionStatus((String) entry.getKey(), false);
                scanTracker.onStatusChanged(0, (String) entry.getKey());
                gattTracker.onAuthResult((String) entry.getKey(), false);
                disconnected = true;
            }
            // Message 5 on the owner's main handler is cancelled only if at least one connection
            // was closed, since afterwards none remain.
            if (disconnected) {
                ((EvreZaManager) owner.owner).mainHandler.removeMessages(5);
            }
        }
    }

    /**
     * Closes one key's connection; the map removal and scanner check happen under lock, the actual
     * disconnect and notifications after releasing it.
     */
    public final void disconnectKey(int reason, String keyId) {
        BleConnectionInfo provider;
        boolean noneLeft;
        synchronized (lock) {
            provider = (BleConnectionInfo) gattProviders.remove(keyId);
            BleScanProvider current = this.scanner;
            // A running targeted scan for this key is stopped even if the key had no connection.
            if (current != null && keyId.equals(current.keyId)) {
                stopOpScanning();
            }
            // Only meaningful when a provider was removed; it decides whether message 5 on the
            // owner's main handler is cancelled. With two keys connected, disconnecting one leaves
            // one, so noneLeft is false and the message stays.
            noneLeft = provider != null ? gattProviders.isEmpty() : false;
        }
        if (provider != null) {
            ByteUtils.logI("ICCOA2_BleLocalService", "disconnectKey ... " + keyId);
            provider.disconnect(reason);
            pullAliveProvider.updateConnectionStatus(keyId, false);
            scanTracker.onStatusChanged(0, keyId);
            gattTracker.onAuthResult(keyId, false);
            if (noneLeft) {
                ((EvreZaManager) owner.owner).mainHandler.removeMessages(5);
            }
        }
    }

    /**
     * Matches one scan result against every stored key; for the first key whose address matches,
     * whose auto-connect is on and, for ordinary keys, whose advertisement yields a passkey, it
     * posts a BluetoothScanTask and returns. A key failing any step is skipped and the loop moves
     * to the next key.
     */
    public final void handleNearbyApiScanResult(ScanResult result, boolean isFromNearby, boolean isFake, int reason) {
        StringBuilder builder = new StringBuilder("handleNearbyApiScanResult isFromNearby=");
        builder.append(isFromNearby);
        builder.append(", scanResult=");
        builder.append(result);
        if (isFake) {
            builder.append(", isFake=");
            builder.append(isFake);
        }
        Log.i("ICCOA2_BleLocalService", builder.toString());
        BluetoothDevice device = result.getDevice();
        // A result without a device cannot be matched.
        if (device == null) {
            return;
        }
        String address = device.getAddress();
        for (Map.Entry entry : (Set<Map.Entry>) this.evreZaStore.getBleDeviceInfoMap().entrySet()) {
            String key = (String) entry.getKey();
            // Time gates: a block younger than 30 minutes or an allow mark younger than 90 seconds
            // skips this key, and an expired mark is removed. When a block entry exists, the allow
            // map is not consulted for that key on this pass.
            synchronized (scanLock) {
                Long blockTime = (Long) this.blockedUntil.get(key);
                if (blockTime != null) {
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    long longValue = blockTime;
                    if (elapsedRealtime - longValue <= 1800000L) {
                        ByteUtils.logE("ICCOA2_BleLocalService",
                                "handleNearbyApiScanResult temp block for keyId = " + key + ", blockTime=" + longValue
                                + ", currentTime=" + elapsedRealtime);
                        continue;
                    }
                    this.blockedUntil.remove(key);
                } else {
                    Long allowTime = (Long) allowedUntil.get(key);
                    if (allowTime != null) {
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        long longValue = allowTime;
                        if (elapsedRealtime - longValue <= 90000L) {
                            ByteUtils.logE("ICCOA2_BleLocalService",
                                    "handleNearbyApiScanResult temp now allow connect by vehicle for keyId:" + key
                                    + ", blockTime=" + longValue + ", currentTime=" + elapsedRealtime);
                            continue;
                        }
                        allowedUntil.remove(key);
                    }
                }
            }
            BleDeviceInfo value = (BleDeviceInfo) entry.getValue();
            int decryptState = value.decryptState;
            // State 2 marks key material whose decryption already failed; such keys are not
            // retried here.
            if (decryptState == 2) {
                ByteUtils.logE("ICCOA2_BleLocalService",
                        "handleNearbyApiScanResult ignore fail BleDeviceInfo for keyId=" + key);
                continue;
            }
            // State 1 means the stored bleKey, irk and publicAddress are still encrypted and must
            // be decrypted before they can be matched.
            if (decryptState == 1) {
                ByteUtils.logW("ICCOA2_BleLocalService",
                        "handleNearbyApiScanResult info still encrypted of keyId=" + key);
                Pair pair = bleDecryptor.decryptBleDeviceInfo(key, value.bleKey, value.irk, value.publicAddress);
                // Result code 20001 skips the key for this scan without recording a failure, so a
                // later scan tries again.
                if (((Integer) pair.first).intValue() == 20001) {
                    ByteUtils.logW("ICCOA2_BleLocalService",
                            "handleNearbyApiScanResult ignore busy encrypted BleDeviceInfo of keyId=" + key);
                    continue;
                }
                Object second;
                // Any other nonzero code or a missing result marks the entry with state 2 in the
                // store, which excludes it from later matching and makes startOpScanning refuse
                // it; special keys also report a DECRYPT_BLE error.
                if (((Integer) pair.first).intValue() != 0 || (second = pair.second) == null) {
                    BleDeviceInfo failedInfo = new BleDeviceInfo(value.keyId, value.bleKey, value.irk,
                            value.publicAddress, value.bondedAddress, value.autoConnect, value.deviceName,
                            value.suspended, 2, value.keyRole, value.keyExpired, value.keyType, value.updateTime);
                    DigitalKeyStore.getInstance().putBleDeviceInfo(key, failedInfo);
                    ByteUtils.logW("ICCOA2_BleLocalService",
                            "handleNearbyApiScanResult ignore fail encrypted BleDeviceInfo of keyId=" + key);
                    if (BleConstants.isSpecialKeyId(key)) {
                        EventReporter.getInstance().reportError(20003, key, "DECRYPT_BLE",
                                "decrypt ble fail when nearby", null);
                    }
                    continue;
                }
                // On success the decrypted fields replace the encrypted ones, the state becomes 0
                // and the update time is refreshed before saving, so an entry is decrypted only
                // once.
                BleDeviceInfoBuilder infoBuilder = new BleDeviceInfoBuilder(value);
                infoBuilder.setBleKey(((BleDeviceInfo) second).bleKey);
                infoBuilder.setIrk(((BleDeviceInfo) pair.second).irk);
                infoBuilder.setPublicAddress(((BleDeviceInfo) pair.second).publicAddress);
                infoBuilder.decryptState = 0;
                infoBuilder.updateTime = System.currentTimeMillis();
                value = infoBuilder.build();
                DigitalKeyStore.getInstance().putBleDeviceInfo(key, value);
                DigitalKeyStore.getInstance().save();
                ByteUtils.logD("ICCOA2_BleLocalService",
                        "handleNearbyApiScanResult decryptedBleDeviceInfo=" + value);
            }
            // Because && binds tighter than ||, this reads: a non-empty public address equal to
            // the scanned address, or a resolvable private address that matches the irk.
            if (!TextUtils.isEmpty(value.publicAddress) && Objects.equals(address, value.publicAddress)
                    || ByteUtils.matchResolvableAddress("ICCOA2_BleLocalService", value.irk, address, key)) {
                if (value.autoConnect) {
                    String passKey;
                    // Ordinary keys need a passkey parsed from the raw advertisement with the
                    // key's bleKey; special keys carry none, matching connect, which sends them to
                    // GATT without bonding.
                    if (!BleConstants.isSpecialKeyId(key)) {
                        ScanRecord scanRecord = result.getScanRecord();
                        if (scanRecord == null) {
                            continue;
                        }
                        byte[] bytes = scanRecord.getBytes();
                        passKey = ByteUtils.parsePassKey("ICCOA2_BleLocalService", value.bleKey, bytes);
                        if (passKey == null) {
                            ByteUtils.logD("ICCOA2_BleLocalService", "handleNearbyApiScanResult passKey parse fail");
                            continue;
                        }
                    } else {
                        passKey = null;
                    }
                    ByteUtils.logI("ICCOA2_BleLocalService", "handleNearbyApiScanResult onScanSuccess result=" + address);
                    // The connection attempt runs on handler's thread rather than the caller's,
                    // and only the first matching key is handled per result.
                    handler.post(new BluetoothScanTask(this, key, device, passKey, result, isFake, reason));
                    return;
                }
                // Matched but auto-connect is off: the loop continues, so another stored key could
                // still match the same result.
                ByteUtils.logD("ICCOA2_BleLocalService",
                        "handleNearbyApiScanResult irk|publicAddress match but auto connect closed");
            }
        }
    }

    /**
     * Clears the provider's UUID config under the provider's own monitor whenever one exists; a
     * fresh config is requested only while at least one key is stored, so removing the last key
     * leaves it empty.
     */
    public final void handleRefreshPullAliveConfig() {
        ByteUtils.logI("ICCOA2_BleLocalService", "handleRefreshPullAliveConfig called");
        boolean empty = evreZaStore.getBleDeviceInfoMap().isEmpty();
        BleMiNearbyApi provider = pullAliveProvider;
        if (!empty) {
            ByteUtils.logI("ICCOA2_BleLocalService", "handleRefreshPullAliveConfig trigger");
            synchronized (provider) {
                if (provider.hasPullAliveConfig()) {
                    provider.configUuids.clear();
                }
            }
            provider.refreshPullAliveConfig();
        } else {
            ByteUtils.logI("ICCOA2_BleLocalService", "handleRefreshPullAliveConfig trigger only clear");
            synchronized (provider) {
                if (provider.hasPullAliveConfig()) {
                    provider.configUuids.clear();
                }
            }
        }
    }

    /**
     * Removes the system bond for an address only when it is currently bonded; the log shows false
     * for any other state. getRemoteDevice throws IllegalArgumentException for a malformed
     * address.
     */
    public final void removeBond(String keyId, String address) {
        if (bluetoothAdapter == null) {
            return;
        }
        BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(address);
        int bondState = remoteDevice.getBondState();
        ByteUtils.logD("ICCOA2_BleLocalService",
                "removeBond of keyId=" + keyId + ", address=" + address + ", bondState=" + bondState + ", ret="
                + (bondState == BluetoothDevice.BOND_BONDED ? remoteDevice.removeBond() : false));
    }

    /**
     * Registers a new BleConnectionInfo for the key under lock before anything else, so a second
     * call for the same key returns false at once, then starts the GATT connection. Returns true
     * once connectGatt was issued or a gatt already existed, false for a duplicate key or a null
     * device.
     */
    public final boolean startGattConnect(BluetoothDevice device, String keyId, int rssi, boolean isFake, int reason) {
        boolean started;
        BleConnectionInfo provider;
        synchronized (lock) {
            boolean containsKey = gattProviders.containsKey(keyId);
            started = false;
            if (containsKey) {
                ByteUtils.logW("ICCOA2_BleLocalService",
                        "startGattConnect, but BleGattProvider is existed for keyId = " + keyId);
                return false;
            }
            CallbackDispatcher dispatcher = new CallbackDispatcher(this, keyId);
            provider = new BleConnectionInfo(context, handler, dispatcher, device, keyId, rssi, isFake, reason);
            gattProviders.put(keyId, provider);
        }
        // Telemetry only for real, non-fake attempts with reason 2 on special keys: one record
        // with time, key id and RSSI, plus the anonymized vehicle id, or an empty string when the
        // key's data is missing.
        if (!isFake && reason == 2 && BleConstants.isSpecialKeyId(keyId)) {
            ArrayList list = new ArrayList<>();
            long currentTimeMillis = System.currentTimeMillis();
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(currentTimeMillis));
            HashMap map = new HashMap<>(3);
            map.put("time", time);
            map.put("keyId", keyId);
            map.put("rssi", "" + rssi);
            list.add(map);
            EventReporter reporter = EventReporter.getInstance();
            HashMap params = new HashMap<>();
            EvreZaData data = DigitalKeyStore.getInstance().getEvreZaData(keyId);
            params.put("inner_vid", data != null ? ByteUtils.anonymize(ByteUtils.toHex(data.vehicleId)) : "");
            String info = EventReporter.toJson(list);
            if (info != null) {
                params.put("inner_info", info);
            }
            reporter.report("inner_nearby", params);
        }
        ByteUtils.logD("ICCOA2_BleLocalService",
                "startGattConnect, keyId = " + keyId + ", device = " + device.getAddress() + ", reason=" + reason);
        // With no device nothing is started and false is returned.
        if (provider.device == null) {
            ByteUtils.logW("ICCOA2_BleGattProvider", "start failed due to BluetoothDevice is null.");
        } else {
            // Message 0 on the provider's handler is a 10-second connect timer, rearmed on every
            // start; both start timestamps share one elapsedRealtime reading.
            provider.handler.removeMessages(0);
            provider.handler.sendEmptyMessageDelayed(0, 10000L);
            provider.connectStartTime = SystemClock.elapsedRealtime();
            provider.startTime = provider.connectStartTime;
            synchronized (provider.gattLock) {
                // connectGatt is issued with autoConnect false and LE transport only if the
                // provider has no gatt yet; an existing gatt is kept and still counts as started.
                if (provider.gatt == null) {
                    // 2 = TRANSPORT_LE
                    provider.gatt = provider.device.connectGatt(provider.context, false, provider.gattCallback, 2);
                    ByteUtils.logI("ICCOA2_BleGattProvider",
                            "start connectGatt triggered, keyId:" + provider.keyId + ", BluetoothGatt" + provider.gatt);
                } else {
                    ByteUtils.logW("ICCOA2_BleGattProvider", "start but gatt is not null");
                }
                started = true;
                provider.started = true;
            }
            // When enabled, a connect_trigger event carrying the connect reason is queued on the
            // provider under its eventLock.
            if (provider.dkfEnabled) {
                HashMap event = EventReporter.createEvent("connect_trigger", "" + provider.connectReason);
                synchronized (provider.eventLock) {
                    provider.events.add(event);
                }
            }
        }
        return started;
    }

    /**
     * Starts a targeted scan for one key after the same time gates as scan matching, radio checks
     * and checks on the stored entry. An existing scan for the same key only has its timeout
     * extended; one for another key is stopped and replaced.
     */
    public final void startOpScanning(String keyId) {
        String errorMsg;
        if (keyId == null) {
            errorMsg = "startOpScanning ble key is null";
        } else if (bluetoothAdapter == null) {
            errorMsg = "startOpScanning but null BluetoothAdapter";
        } else {
            synchronized (scanLock) {
                Long blockTime = (Long) this.blockedUntil.get(keyId);
                if (blockTime != null) {
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    long longValue = blockTime;
                    if (elapsedRealtime - longValue <= 1800000L) {
                        ByteUtils.logE("ICCOA2_BleLocalService",
                                "startOpScanning temp block for keyId = " + keyId + ", blockTime=" + longValue
                                + ", currentTime=" + elapsedRealtime);
                        return;
                    }
                    this.blockedUntil.remove(keyId);
                } else {
                    Long allowTime = (Long) allowedUntil.get(keyId);
                    if (allowTime != null) {
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        long longValue = allowTime;
                        if (elapsedRealtime - longValue <= 90000L) {
                            ByteUtils.logE("ICCOA2_BleLocalService",
                                    "startOpScanning temp now allow connect by vehicle for keyId:" + keyId
                                    + ", blockTime=" + longValue + ", currentTime=" + elapsedRealtime);
                            return;
                        }
                        allowedUntil.remove(keyId);
                    }
                }
            }
            String reasonMsg;
            if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                reasonMsg = "startOpScanning BT not STATE_ON for keyId = ";
            } else if (ByteUtils.isBluetoothHalfOn(context)) {
                reasonMsg = "startOpScanning BT is half on for keyId = ";
            } else {
                BleDeviceInfo info = this.evreZaStore.getBleDeviceInfo(keyId);
                if (info == null) {
                    reasonMsg = "startOpScanning bleDeviceInfo is null for keyId = ";
                } else if (info.isNotBleSupportedKey()) {
                    reasonMsg = "startOpScanning bleDeviceInfo isNotBleSupportedKey for keyId = ";
                } else if (info.suspended) {
                    reasonMsg = "startOpScanning bleDeviceInfo IsSuspendedKey for keyId = ";
                } else if (!info.autoConnect) {
                    reasonMsg = "startOpScanning bleDeviceInfo AutoConnect is disabled for keyId = ";
                } else if (info.keyExpired) {
                    reasonMsg = "startOpScanning bleDeviceInfo IsKeyExpired for keyId = ";
                } else {
                    // Entries whose decryption failed (state 2) fall through to the decrypted-fail
                    // error; other states go on to scan.
                    if (info.decryptState != 2) {
                        // The importance check applies from API 33 on; on older releases it is
                        // skipped, and if reading the state throws, scanning goes ahead.
                        if (Build.VERSION.SDK_INT >= 33) {
                            try {
                                ActivityManager.RunningAppProcessInfo processInfo =
                                        new ActivityManager.RunningAppProcessInfo();
                                ActivityManager.getMyMemoryState(processInfo);
                                // Only scan while at least a foreground service
                                if (processInfo.importance > 125) {
                                    ByteUtils.logE("ICCOA2_BleLocalService",
                                            "startOpScanning get importance=" + processInfo.importance
                                            + ", ignore start of keyId=" + keyId);
                                    return;
                                }
                                ByteUtils.logI("ICCOA2_BleLocalService",
                                        "startOpScanning get importance=" + processInfo.importance);
                            } catch (Exception e) {
                                ByteUtils.logE("ICCOA2_BleLocalService", "startOpScanning get processInfo fail");
                            }
                        }
                        // The scanner is checked and swapped under lock so two callers cannot both
                        // create one.
                        synchronized (lock) {
                            BleScanProvider current = this.scanner;
                            if (current != null) {
                                if (keyId.equals(current.keyId)) {
                                    ByteUtils.logI("ICCOA2_BleLocalService",
                                            "startOpScanning for the same keyId=" + keyId + ", refreshScanTimeout");
                                    // Same key: the scanner's message 0 is rearmed to 120 seconds
                                    // instead of restarting the scan, so a scan started 100
                                    // seconds ago gets a full 120 seconds from now.
                                    Handler scanHandler = this.scanner.handler;
                                    scanHandler.removeMessages(0);
                                    scanHandler.sendEmptyMessageDelayed(0, 120000L);
                                    return;
                                }
                                ByteUtils.logI("ICCOA2_BleLocalService",
                                        "startOpScanning when scanning, stop the last keyId=" + this.scanner.keyId);
                                stopOpScanning();
                            }
                            ByteUtils.logI("ICCOA2_BleLocalService", "startOpScanning ... keyId=".concat(keyId));
                            (this.scanner = new BleScanProvider(keyId, handler, scanCallback, bluetoothManager,
                                    bleDecryptor)).startScan();
                            return;
                        }
                    }
                    reasonMsg = "startOpScanning bleDeviceInfo decrypted fail for keyId = ";
                }
            }
            // Every refusal after the gates builds its message from a fixed prefix plus the key
            // id.
            errorMsg = reasonMsg.concat(keyId);
        }
        ByteUtils.logE("ICCOA2_BleLocalService", errorMsg);
    }

    /**
     * Stops and clears the current scan; with no scan it only logs a warning, so it may be called
     * repeatedly.
     */
    public final void stopOpScanning() {
        synchronized (lock) {
            if (scanner == null) {
                ByteUtils.logW("ICCOA2_BleLocalService", "stopOpScanning scan is stopped");
                return;
            }
            ByteUtils.logI("ICCOA2_BleLocalService", "stopOpScanning ...");
            scanner.stopScan();
            scanner = null;
        }
    }

    /**
     * Events 8193 and 8194 drop the key's session entry and both time marks, so the next scan
     * result or startOpScanning for that key is not held back; all other events are ignored.
     */
    public final void handleKeyEvent(int event, String keyId) {
        if (event == 8193 || event == 8194) {
            synchronized (scanLock) {
                sessionKeys.remove(keyId);
                blockedUntil.remove(keyId);
                allowedUntil.remove(keyId);
            }
        }
    }
}
