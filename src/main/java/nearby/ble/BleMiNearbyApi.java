/*
 * Manages car discovery through a nearby-scan client (DiscoveryClient), with a foreground BLE scan
 * as a fallback. The constructor records the Bluetooth state, builds a handler on the shared
 * IccoaHandlerThread looper and starts binding the client. NearbyScanCallback writes the client's
 * state into sdkState and wakes any thread waiting on sdkStateLock. updateScanConfig waits for
 * that state, clears old registrations and registers up to four auto-connect keys. Connection
 * updates and found devices then decide whether the normal LE scan runs, using handler messages 1,
 * 2 and 3 as timers. Separate lock objects guard sdkState, connectedIds, configUuids and
 * recentDevices.
 */
package nearby.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import app.nearby.DiscoveryClient;
import com.xiaomi.evreza.endpoint.EvreZaHandler;
import com.xiaomi.evreza.endpoint.EvreZaService;
import app.evreza.ipc.BleConstants;
import app.evreza.ipc.EvreZaUtils;
import app.evreza.ipc.IccoaHandlerThread;
import app.evreza.ipc.ServiceController;
import store.MailboxInfoStore;
import app.ble.PeScanCallback;
import store.DigitalKeyStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

public final class BleMiNearbyApi {
    /**
     * Elapsed-realtime millis taken when startNormalBleScan last started a scan.
     * updateNormalScanStatus compares it with 5000 ms to decide whether to restart the scan.
     */
    public long normalScanStartTime;
    /**
     * Set by NearbyScanCallback.onDeviceFound each time a result with a device address arrives.
     */
    public long lastScanResultTime;
    public final Context context;
    public final EvreZaHandler handler;
    public final Object sdkStateLock = new Object();
    /**
     * Starts at 1, so the restartSdk call in the constructor goes ahead. waitForSdkReady treats 0
     * as ready, 1 as pending (it waits) and 2 as a refusal.
     */
    public int sdkState = 1;
    public final Object connectedLock = new Object();
    /**
     * Bare key ids without the "FCD1_" prefix, guarded by connectedLock. updateConnectionStatus
     * never adds an id twice.
     */
    public final ArrayList<String> connectedIds = new ArrayList<>();
    public final BluetoothManager bluetoothManager;
    public boolean btOn = false;
    public boolean btHalfOff = false;
    public boolean normalScanActive = false;
    public final Object recentLock = new Object();
    /**
     * RecentDevice entries guarded by recentLock, used to drop repeat results from the same
     * address.
     */
    public final ArrayList recentDevices = new ArrayList();
    public long lastResetTime = 0;
    /**
     * True only when the last updateScanConfig pass registered at least one UUID-only config. It
     * gates startNormalBleScan and the rescheduling of message 1.
     */
    public boolean hasScanConfig = false;
    public final Object configLock = new Object();
    /**
     * Full "FCD1_<keyId>" ids of the UUID-only configs, guarded by configLock. Callers strip the
     * prefix with substring(5) to match connectedIds.
     */
    public final ArrayList<String> configUuids = new ArrayList<>();
    public final PeScanCallback scanCallback = new PeScanCallback(this, 2);
    public final ServiceController sdk;
    public DiscoveryClient sdkHandle;
    /**
     * Volatile because NearbyTask runnables on the handler thread and callers on other threads
     * read it. Once true it is never queried again.
     */
    public volatile boolean rpaScanSupported = false;

    public BleMiNearbyApi(Context context, ServiceController sdk,
                          BluetoothManager bluetoothManager) {
        this.context = context;
        this.sdk = sdk;
        this.bluetoothManager = bluetoothManager;
        if (bluetoothManager != null) {
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                // Bluetooth counts as on only when the adapter is STATE_ON and the device is not
                // half-off. Half-off is recorded whether or not the adapter is on.
                if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    if (!util.ByteUtils.isBtHalfOff(context)) {
                        this.btOn = true;
                    } else {
                        this.btHalfOff = true;
                    }
                } else {
                    if (util.ByteUtils.isBtHalfOff(context)) {
                        this.btHalfOff = true;
                    }
                }
            }
        }
        // Posted NearbyTask runnables and delayed messages all run one at a time on the
        // IccoaHandlerThread looper.
        Looper looper = IccoaHandlerThread.getHandler().getLooper();
        handler = new EvreZaHandler(this, looper, 5);
        // Runs before restartSdk, so the first updateScanConfig after the client is ready already
        // sees the RPA flag.
        refreshRpaScanSupport();
        sdkHandle = new DiscoveryClient(context);
        restartSdk();
    }

    /**
     * Returns true for an id that starts with "FCD1" and has no entry in the pull-alive store, and
     * in that case also clears the client's config for it. A null store makes every such id
     * unknown. Any other id returns false. The method is synchronized on this, so it cannot
     * overlap updateScanConfig, which rewrites the store.
     */
    public final boolean isUnknownPullAliveId(String pullAliveId) {
        synchronized (this) {
            if (pullAliveId.startsWith("FCD1")) {
                DigitalKeyStore evreZaStore = DigitalKeyStore.getInstance();
                boolean allowed = false;
                MailboxInfoStore mailboxStore = evreZaStore.pullAliveIdPrefs;
                if (mailboxStore != null) {
                    if (mailboxStore.prefs.contains(mailboxStore.key(pullAliveId))) {
                        allowed = true;
                    }
                }
                if (!allowed) {
                    DiscoveryClient client = sdkHandle;
                    if (client != null) {
                        client.clearNearbyScanConfigForCar(pullAliveId);
                    }
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns true at once for state 0 and false at once for 2. For 1 it waits once on
     * sdkStateLock for at most 1000 ms, woken by notifyAll in onSdkState, then rechecks the state.
     * Any other value returns false.
     */
    public final boolean waitForSdkReady() {
        synchronized (this.sdkStateLock) {
            int state = this.sdkState;
            if (state == 2) {
                return false;
            }
            if (state == 0) {
                return true;
            }
            if (state == 1) {
                try {
                    this.sdkStateLock.wait(1000);
                } catch (InterruptedException ignored) {
                }
                // An interrupt or a timeout ends the wait early. Only a state of exactly 0 at this
                // point counts as ready.
                return this.sdkState == 0;
            }
            return false;
        }
    }

    public final void refreshRpaScanSupport() {
        // The query runs only on API 35 and above, and only while the flag is false. Once support
        // is found, the flag stays true.
        if (Build.VERSION.SDK_INT >= 35 && !this.rpaScanSupported) {
            try {
                BaseBundle bundle = this.context.getContentResolver().call(
                        Uri.parse("content://com.android.bluetooth.ble.app.headsetdata.provider"),
                        "isSupportRpaScan", null, null);
                // A null bundle, or an exception from the provider call, leaves the flag false.
                // The next call asks again.
                if (bundle != null) {
                    int rpaScanFlag = bundle.getInt("isSupportRpaScan");
                    util.ByteUtils.debug("ICCOA2_BleMiNearbyApi", "refreshNearbyRpaAddressScanSupportStatus isSupportRpaScan=" + rpaScanFlag);
                    this.rpaScanSupported = (rpaScanFlag == 1);
                } else {
                    util.ByteUtils.debug("ICCOA2_BleMiNearbyApi", "refreshNearbyRpaAddressScanSupportStatus isSupportRpaScan bundle null, not supported");
                }
            } catch (Exception e) {
                util.ByteUtils.error("ICCOA2_BleMiNearbyApi", "refreshNearbyRpaAddressScanSupportStatus call error", e);
            }
        }
    }

    public final void restartSdk() {
        synchronized (this.sdkStateLock) {
            int state = this.sdkState;
            // A client that is ready (0) or has refused (2) is left alone. Otherwise the state is
            // reset to 1 and a fresh NearbyScanCallback is connected.
            if (state == 2 || state == 0) {
                util.ByteUtils.debug("ICCOA2_BleMiNearbyApi", "restartSdk ignore for mSdkState=" + this.sdkState);
            } else {
                this.sdkState = 1;
                if (this.sdkHandle.connect(new NearbyScanCallback(this))) {
                    // The state is checked again because it may already be 0 by the time connect
                    // returns.
                    util.ByteUtils.debug("ICCOA2_BleMiNearbyApi", this.sdkState == 0 ? "initSDK success, and already ready" : "initSDK success, and wait for ready");
                } else {
                    util.ByteUtils.warn("ICCOA2_BleMiNearbyApi", "initSDK fail, maybe not supported");
                }
            }
        }
    }

    public final void startNormalBleScan() {
        // The scan needs Bluetooth on and at least one UUID-only config. Without either, nothing
        // starts and no message 2 is scheduled.
        if (!this.btOn) {
            util.ByteUtils.warn("ICCOA2_BleMiNearbyApi", "startNormalBleScan when BT off");
            return;
        }
        if (!this.hasScanConfig) {
            return;
        }
        BluetoothAdapter bluetoothAdapter = this.bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return;
        }
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
            util.ByteUtils.error("ICCOA2_BleMiNearbyApi", "startNormalBleScan BluetoothLeScanner is null");
            return;
        }
        ArrayList<ScanFilter> scanFilterList = new ArrayList<>();
        ScanFilter.Builder builder = new ScanFilter.Builder();
        builder.setServiceUuid(new ParcelUuid(BleConstants.serviceUuid));
        scanFilterList.add(builder.build());
        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
        scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        ScanSettings scanSettings = scanSettingsBuilder.build();
        util.ByteUtils.debug("ICCOA2_BleMiNearbyApi", "startNormalBleScan");
        // The foreground mark is set here and cleared again in stopNormalBleScan.
        this.sdk.setForeground(true);
        bluetoothLeScanner.startScan(scanFilterList, scanSettings, this.scanCallback);
        this.normalScanStartTime = SystemClock.elapsedRealtime();
        // Any earlier timer is removed, so only one message 2 is pending, 180000 ms after this
        // start. updateNormalScanStatus reads a pending message 2 as a sign that the normal scan
        // is running.
        this.handler.removeMessages(2);
        this.handler.sendEmptyMessageDelayed(2, 180000L);
    }

    public final void stopNormalBleScan() {
        BluetoothAdapter bluetoothAdapter = this.bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return;
        }
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
            util.ByteUtils.error("ICCOA2_BleMiNearbyApi", "stopNormalBleScan BluetoothLeScanner is null");
            return;
        }
        util.ByteUtils.debug("ICCOA2_BleMiNearbyApi", "stopNormalBleScan");
        // The scan is stopped with the same callback object it was started with.
        bluetoothLeScanner.stopScan(this.scanCallback);
        this.sdk.setForeground(false);
        this.handler.removeMessages(2);
    }

     public final void updateConnectionStatus(String keyId, boolean isConnected) {
        DigitalKeyStore evreZaStore;
        boolean removed = false;
        // The list changes under connectedLock. A disconnect sets removed only if the id was
        // really in the list, so the synthetic result below is sent once per real disconnect.
        synchronized (this.connectedLock) {
            if (isConnected) {
                if (!this.connectedIds.contains(keyId)) {
                    this.connectedIds.add(keyId);
                }
            } else {
                removed = this.connectedIds.remove(keyId);
            }
        }
        // A connect can finish the job of the normal scan. When every UUID-only config's key is
        // connected, the scan is told to stop. Example: the config "FCD1_abc" gives substring(5)
        // "abc", which is checked against connectedIds.
        if (this.hasScanConfig && isConnected) {
            boolean allConnected;
            synchronized (this.configLock) {
                allConnected = true;
                for (String configUuid : this.configUuids) {
                    if (!this.connectedIds.contains(configUuid.substring(5))) {
                        allConnected = false;
                        break;
                    }
                }
            }
            if (allConnected) {
                util.ByteUtils.debug("ICCOA2_BleMiNearbyApi", "updateConnectionStatus all uuid config connected");
                updateNormalScanStatus(false);
            }
        }
        // The pull-alive store keys and the client notifications use the prefixed form of the id.
        String nearbyScanId = "FCD1_" + keyId;
        evreZaStore = DigitalKeyStore.getInstance();
        boolean exists = false;
        MailboxInfoStore mailboxStore = evreZaStore.pullAliveIdPrefs;
        if (mailboxStore != null) {
            if (mailboxStore.prefs.contains(mailboxStore.key(nearbyScanId))) {
                exists = true;
            }
        }
        // A key with no store entry gets no notification. It also returns before message 1 is
        // re-armed below.
        if (!exists) {
            return;
        }
        if (isConnected) {
            this.sdkHandle.notifyConnectionStatus(1, nearbyScanId);
        } else {
            this.sdkHandle.notifyConnectionStatus(0, nearbyScanId);
        }
        util.ByteUtils.info("ICCOA2_BleMiNearbyApi", "updateConnectionStatus keyId = " + keyId + ", isConnected = " + isConnected);
        // Runs only for special key ids that were actually connected before this disconnect.
        if (!isConnected && removed && BleConstants.isSpecialKeyId(keyId)) {
            BleDeviceInfo deviceInfo = DigitalKeyStore.getInstance().getBleDeviceInfo(keyId);
            if (deviceInfo != null) {
                String address = deviceInfo.publicAddress;
                try {
                    util.ByteUtils.debug("ICCOA2_BleMiNearbyApi", "updateConnectionStatus disconnect fake mi scanResult keyId:" + keyId + ", address:" + address);
                    BluetoothDevice remoteDevice;
                    // On API 33 and above the device is built through EvreZaUtils.getLeDevice.
                    // Older versions use getRemoteDevice, which throws IllegalArgumentException
                    // for a malformed address; the catch below handles that.
                    if (Build.VERSION.SDK_INT >= 33) {
                        remoteDevice = EvreZaUtils.getLeDevice(BluetoothAdapter.getDefaultAdapter(), address);
                    } else {
                        remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                    }
                    // Report a synthetic scan result so the disconnected car is picked up again
                    final ScanResult scanResult = new ScanResult(remoteDevice, null, -88, 0);
                    this.handler.post(new NearbyTask(this, scanResult, 1));
                } catch (IllegalArgumentException e) {
                    util.ByteUtils.error("ICCOA2_BleMiNearbyApi", "updateConnectionStatus fake onDeviceFound fail", e);
                }
            }
        }
        // Message 1 is restarted 10000 ms from now, but only while UUID-only configs exist.
        // Otherwise it stays cancelled.
        this.handler.removeMessages(1);
        if (this.hasScanConfig) {
            this.handler.sendEmptyMessageDelayed(1, 10000L);
        }
    }

    /**
     * With true: if a scan is running (message 2 pending) and started more than 5000 ms ago, it is
     * restarted. Example: started at 10000 and called at 17000 gives 7000 > 5000, so it restarts.
     * Within 5000 ms, the stop timer is pushed back to 180000 ms. With no scan running, one is
     * started. With false: if Bluetooth is off, message 2 fires at once. If Bluetooth is on and a
     * scan is running, its stop is moved to 30000 ms.
     */
    public final synchronized void updateNormalScanStatus(boolean active) {
        if (active) {
            this.normalScanActive = true;
            if (this.handler.hasMessages(2)) {
                long scanningTime = SystemClock.elapsedRealtime() - this.normalScanStartTime;
                if (scanningTime > 5000) {
                    util.ByteUtils.debug("ICCOA2_BleMiNearbyApi", "updateNormalScanStatus restart normal scan for 5s not found");
                    stopNormalBleScan();
                    startNormalBleScan();
                    return;
                }
                this.handler.removeMessages(2);
                this.handler.sendEmptyMessageDelayed(2, 180000L);
                return;
            }
            // startNormalBleScan may return early without scheduling message 2. In that case the
            // next true call tries again.
            startNormalBleScan();
        } else {
            this.normalScanActive = false;
            if (!this.btOn) {
                if (this.handler.hasMessages(2)) {
                    util.ByteUtils.debug("ICCOA2_BleMiNearbyApi", "updateNormalScanStatus BT off, just regard as scan stop");
                    this.handler.removeMessages(2);
                    this.handler.sendEmptyMessage(2);
                    return;
                }
                return;
            }
            if (!this.handler.hasMessages(2)) {
                return;
            }
            util.ByteUtils.debug("ICCOA2_BleMiNearbyApi", "updateNormalScanStatus delay 30s to stop");
            this.handler.removeMessages(2);
            this.handler.sendEmptyMessageDelayed(2, 30000L);
        }
    }

    public final boolean hasPullAliveConfig() { return this.hasScanConfig; }

    /**
     * Same as updateScanConfig, so it can block up to 1000 ms waiting for the client.
     */
    public final void refreshPullAliveConfig() { updateScanConfig(); }

    /**
     * Rebuilds all registrations. It waits for the client, clears the "FCD1" config and each
     * stored pull-alive id, then registers auto-connect keys, newest first. Finally it decides
     * whether message 1 and the normal scan stay armed. The method is synchronized on this,
     * together with isUnknownPullAliveId and updateNormalScanStatus.
     */
    public final synchronized void updateScanConfig() {
        if (!waitForSdkReady()) {
            return;
        }
        // This clear runs before the Bluetooth check, so it also happens when the rest of the
        // update is skipped.
        this.sdkHandle.clearNearbyScanConfigForCar("FCD1");
        if (this.btOn && !this.btHalfOff) {
            DigitalKeyStore evreZaStore = DigitalKeyStore.getInstance();
            ArrayList<String> pullAliveIdList = evreZaStore.getPullAliveIds();
            for (String oldPullAliveId : pullAliveIdList) {
                // A failed clear ends the whole update. The remaining stored ids, configUuids and
                // hasScanConfig are left as they were.
                if (this.sdkHandle.clearNearbyScanConfigForCar(oldPullAliveId)) {
                    util.ByteUtils.info("ICCOA2_BleMiNearbyApi", "updateScanConfig removePullAliveId oldId = " + oldPullAliveId);
                    MailboxInfoStore mailboxStore = evreZaStore.pullAliveIdPrefs;
                    if (mailboxStore != null) {
                        mailboxStore.remove(oldPullAliveId);
                    }
                } else {
                    util.ByteUtils.warn("ICCOA2_BleMiNearbyApi", "updateScanConfig clearNearbyScanConfig fail for :" + oldPullAliveId);
                    return;
                }
            }
            ArrayMap map = evreZaStore.getBleDeviceInfoMap();
            ArrayList<BleDeviceInfo> activeInfoList = new ArrayList<>();
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                BleDeviceInfo deviceInfo = (BleDeviceInfo) entry.getValue();
                if (deviceInfo.autoConnect) {
                    activeInfoList.add(deviceInfo);
                }
            }
            util.ByteUtils.info("ICCOA2_BleMiNearbyApi", "updateScanConfig activeInfoList size=" + activeInfoList.size());
            // Reset before registering, so afterwards both reflect only this pass.
            this.hasScanConfig = false;
            synchronized (this.configLock) {
                this.configUuids.clear();
            }
            // Sorted by updateTime, newest first, so the four slots go to the most recently
            // updated keys. Example: times 5, 9 and 7 are tried in the order 9, 7, 5.
            Collections.sort(activeInfoList, Comparator.comparingLong((BleDeviceInfo i) -> i.updateTime).reversed());
            BluetoothAdapter bluetoothAdapter = this.bluetoothManager.getAdapter();
            int setCount = 0;
            for (BleDeviceInfo info : activeInfoList) {
                // At most four nearby scan configs are registered
                if (setCount == 4) {
                    // Keys past the fourth are only logged. The loop still visits them.
                    util.ByteUtils.info("ICCOA2_BleMiNearbyApi", "updateScanConfig setNearbyScanConfig count max, ignore info : " + info);
                } else {
                    String pullAliveId = "FCD1_" + info.keyId;
                    int ret;
                    // The registration type depends on the key. A public address gets an
                    // address-bound config. A key with no bonded address, or one found when RPA
                    // scanning is unsupported, gets a UUID-only config. With RPA support, a
                    // still-bonded device gets an address-bound config on the bonded address;
                    // otherwise the key gets a UUID-only config. Only UUID-only successes set
                    // hasScanConfig and enter configUuids.
                    if (!TextUtils.isEmpty(info.publicAddress)) {
                        ret = this.sdkHandle.setNearbyScanConfigForCar(info.publicAddress, new ParcelUuid(BleConstants.serviceUuid), pullAliveId);
                    } else if (TextUtils.isEmpty(info.bondedAddress)) {
                        ret = this.sdkHandle.setNearbyScanConfig(new ParcelUuid(BleConstants.serviceUuid), pullAliveId);
                        if (ret == 0) {
                            this.hasScanConfig = true;
                            synchronized (this.configLock) {
                                this.configUuids.add(pullAliveId);
                            }
                        }
                    } else if (!this.rpaScanSupported) {
                        ret = this.sdkHandle.setNearbyScanConfig(new ParcelUuid(BleConstants.serviceUuid), pullAliveId);
                        if (ret == 0) {
                            this.hasScanConfig = true;
                            synchronized (this.configLock) {
                                this.configUuids.add(pullAliveId);
                            }
                        }
                    } else if (bluetoothAdapter.getRemoteDevice(info.bondedAddress).getBondState() == BluetoothDevice.BOND_BONDED) {
                        ret = this.sdkHandle.setNearbyScanConfigForCar(info.bondedAddress, new ParcelUuid(BleConstants.serviceUuid), pullAliveId);
                    } else {
                        ret = this.sdkHandle.setNearbyScanConfig(new ParcelUuid(BleConstants.serviceUuid), pullAliveId);
                        if (ret == 0) {
                            this.hasScanConfig = true;
                            synchronized (this.configLock) {
                                this.configUuids.add(pullAliveId);
                            }
                        }
                    }
                    util.ByteUtils.info("ICCOA2_BleMiNearbyApi", "updateScanConfig setNearbyScanConfig ret = " + ret + " for info:" + info + ", mIsNearbyRpaAddressScanSupported=" + this.rpaScanSupported);
                    // Result codes: 0 marks the id in the store with "1" and uses a slot. -2 ends
                    // the loop. -10 replaces the client. Any other value skips the key without
                    // using a slot.
                    if (ret == 0) {
                        MailboxInfoStore mailboxStore = evreZaStore.pullAliveIdPrefs;
                        if (mailboxStore != null) {
                            mailboxStore.set(pullAliveId, "1");
                        }
                        setCount++;
                    } else if (ret == -2) {
                        util.ByteUtils.info("ICCOA2_BleMiNearbyApi", "updateScanConfig setNearbyScanConfig config cannot add more");
                        break;
                    } else if (ret != -10) {
                        continue;
                    } else {
                        // SDK connection lost: rebind and restart shortly
                        this.sdkHandle.unbindService();
                        this.sdkHandle = new DiscoveryClient(this.context);
                        util.ByteUtils.info("ICCOA2_BleMiNearbyApi", "updateScanConfig setNearbyScanConfig ret -10, trigger restart after 500ms");
                        this.handler.removeMessages(1);
                        // The break leaves the rest of the keys unregistered in this pass. The
                        // task, run 500 ms later, takes over, and message 1 is cancelled first.
                        this.handler.postDelayed(new NearbyTask(this, 0), 500);
                        break;
                    }
                }
            }
            // Read again after the loop, which wrote each successful id to the store.
            if (!evreZaStore.getPullAliveIds().isEmpty()) {
                this.handler.removeMessages(1);
                // With UUID-only configs, message 1 is armed for 10000 ms. Otherwise the 30000 ms
                // stop set by updateNormalScanStatus(false) is replaced by an immediate message 2.
                if (this.hasScanConfig) {
                    this.handler.sendEmptyMessageDelayed(1, 10000L);
                } else {
                    updateNormalScanStatus(false);
                    if (this.handler.hasMessages(2)) {
                        util.ByteUtils.debug("ICCOA2_BleMiNearbyApi", "updateScanConfig stop normal scan immediately");
                        this.handler.removeMessages(2);
                        this.handler.sendEmptyMessage(2);
                    }
                }
            } else {
                updateNormalScanStatus(false);
                if (this.handler.hasMessages(2)) {
                    util.ByteUtils.debug("ICCOA2_BleMiNearbyApi", "updateScanConfig stop normal scan immediately");
                    this.handler.removeMessages(2);
                    this.handler.sendEmptyMessage(2);
                }
                this.handler.removeMessages(1);
                // pullAliveIdList is the list from before this pass. If ids were stored before but
                // none now, all configs are cleared and EvreZaService is asked to refresh with the
                // "refresh_scan_config" action.
                if (!pullAliveIdList.isEmpty()) {
                    util.ByteUtils.debug("ICCOA2_BleMiNearbyApi", "updateScanConfig no key clear");
                    this.sdkHandle.clearNearbyScanConfig();
                    Context context = this.context;
                    Intent intent = new Intent(context, EvreZaService.class);
                    intent.setAction("refresh_scan_config");
                    Log.i("DKF-Nearby", "notifyRefreshPullAlvie");
                    context.startService(intent);
                }
            }
            return;
        }
        // Reached only with Bluetooth off or half-off. The "FCD1" clear above has already run.
        util.ByteUtils.warn("ICCOA2_BleMiNearbyApi", "updateScanConfig ignore for mIsBtOn=" + this.btOn + ", mIsBtHalfOff=" + this.btHalfOff);
    }

    public final void updateScreenState(boolean isScreenOn) {
        // Everything in this block happens only while message 1 is pending. If Bluetooth is on and
        // UUID-only configs exist, each config's status is reset: 0 is sent, then 1 for keys that
        // are connected. Message 1 is then re-armed at 30000 ms instead of the usual 10000.
        if (this.handler.hasMessages(1)) {
            if (this.btOn && this.hasScanConfig) {
                util.ByteUtils.debug("ICCOA2_BleMiNearbyApi", "updateScreenState trigger MSG_RESET_TIMES_OF_NOTIFY now");
                this.lastResetTime = SystemClock.elapsedRealtime();
                synchronized (this.configLock) {
                    for (String configUuid : this.configUuids) {
                        this.sdkHandle.notifyConnectionStatus(0, configUuid);
                        // The lock order is configLock, then connectedLock, the same order
                        // NearbyScanCallback uses. Keep it to avoid deadlock.
                        synchronized (this.connectedLock) {
                            if (this.connectedIds.contains(configUuid.substring(5))) {
                                this.sdkHandle.notifyConnectionStatus(1, configUuid);
                            }
                        }
                    }
                }
            }
            this.handler.removeMessages(1);
            if (this.hasScanConfig) {
                this.handler.sendEmptyMessageDelayed(1, 30000L);
            }
        }
        if (isScreenOn) {
            util.ByteUtils.debug("ICCOA2_BleMiNearbyApi", "updateScreenState on");
            this.handler.removeMessages(3);
        } else {
            util.ByteUtils.debug("ICCOA2_BleMiNearbyApi", "updateScreenState off trigger MSG_SCREEN_OFF_CHECK after 5s");
            // Turning the screen off schedules message 3 for 5000 ms later. Turning it on cancels
            // any pending one.
            this.handler.removeMessages(3);
            this.handler.sendEmptyMessageDelayed(3, 5000L);
        }
    }
}
