/*
 * Coordinates local digital-key state: it turns key bundles from the service into stored BLE
 * device info and key data, applies status actions, and sends status reports. A four-thread pool
 * feeds an EvreZaWorker whose results come back on the main handler, and the task factory behind
 * it is picked once, in the constructor. Work for other components is handed on as numbered
 * Messages or delayed CallbackRunnables on that handler. Two locks guard shared state:
 * tempDataLock for the one pending server-custom-data entry, and removeLock for removals from
 * listenerMap.
 */
package app.evreza.ipc;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;

import com.xiaomi.evreza.iccoa.EvreZaData;
import com.xiaomi.evreza.iccoa.IccoaEvreZaService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import se.ApduChannel;
import app.task.CallbackRunnable;
import util.ByteUtils;
import evreza.task.EvreZaTaskFactory;
import evreza.task.DkMessageHandler;
import evreza.task.SEEvreZaTaskBuilder;
import evreza.task.ReportStatusRequest;
import app.uwb.LogHelper;
import store.DigitalKeyStore;
import nearby.ble.BleDeviceInfo;
import nearby.ble.BleDeviceInfoBuilder;
import report.EventReporter;

public final class EvreZaManager {
    public final Handler mainHandler;
    public final ApduChannel apduChannel;
    public final TsmClient tsmProxy;
    public final EvreZaTaskFactory taskFactory;
    public final EvreZaWorker worker;
    public final DigitalKeyStore keyStore;

    public final VehicleAuthCallback serviceConnectionListener;

    public final HashMap pendingMap = new HashMap<>();
    public final ArrayMap listenerMap = new ArrayMap<>();
    /**
     * Holds at most one pending custom-data entry; tempSaveServerCustomData writes it and
     * handleDkBundleData reads and clears it, both under tempDataLock.
     */
    public String tempKeyId;
    public String tempServerCustomData;
    /**
     * Taken from SystemClock.elapsedRealtime, so it keeps counting through deep sleep and ignores
     * wall-clock changes.
     */
    public long tempSaveTime;
    public final Object tempDataLock = new Object();
    public final Object removeLock = new Object();

    public EvreZaManager(Context context, ServiceMessageHandler handler, ApduChannel channel) {
        ExecutorService executor;
        EvreZaTaskFactory factory;
        ApduChannel apduChannel = channel;
        this.mainHandler = handler;
        this.apduChannel = apduChannel;
        // The worker receives this pool, so up to four submitted requests can run at once.
        executor = Executors.newFixedThreadPool(4);
        this.tsmProxy = new TsmClient(context, handler);
        // ApduConfig is read only here, so a later change to its ready flag does not switch the
        // factory of an existing manager.
        if (ApduConfig.getInstance().ready) {
            factory = new SEEvreZaTaskBuilder(apduChannel, this.tsmProxy);
        } else {
            factory = new DkMessageHandler(apduChannel, this.tsmProxy);
        }
        this.taskFactory = factory;
        this.worker = new EvreZaWorker(handler, executor, this.taskFactory);
        this.keyStore = DigitalKeyStore.getInstance();
        this.serviceConnectionListener = new VehicleAuthCallback(this, 0);
    }

    /**
     * Stores the BLE info and key data carried in the bundle, then notifies the callback and the
     * main handler. BLE info gets decryptState 0 when used as given or decrypted, 1 when the
     * channel answers busy (20001), and 2 on any other decryption failure; a state of 2, or a key
     * without BLE support, suppresses the final message 2.
     */
    public final void handleDkBundleData(IccoaCallback callback, Bundle bundle, int requestId) {
        final String keyId = bundle.getString("keyId");
        String bleBroadcastKey = bundle.getString("bleBroadcastKey");
        String bleIrk = bundle.getString("bleIrk");
        String bleAddress = bundle.getString("bleAddress");
        String vehiclePData = bundle.getString("vehicleProprietaryData");
        ByteUtils.logDebug("ICCOA2_EvreZaManager", "handleDkBundleData keyId=" + keyId + ", broadcastKey=" + (bleBroadcastKey != null ? "***" : null) + ", irk=" + (bleIrk != null ? "***" : null) + ", address=" + bleAddress + ", serverCustomData=" + vehiclePData);

        BleDeviceInfo result;
        // A 32-character broadcast key is stored as given without asking the APDU channel; a null
        // key or one of any other length goes through decryptBleDeviceInfo.
        if (bleBroadcastKey != null && bleBroadcastKey.length() == 32) {
            ByteUtils.logInfo("ICCOA2_EvreZaManager", "handleDkBundleData do not need decryptBleDeviceInfo, fallback use directly");
            BleDeviceInfoBuilder builder = new BleDeviceInfoBuilder(keyId);
            builder.setBroadcastKey(bleBroadcastKey);
            builder.setIrk(bleIrk);
            builder.setAddress(bleAddress);
            builder.decryptState = 0;
            builder.setServerCustomData(vehiclePData);
            result = builder.build();
        } else {
            Pair decResult = this.apduChannel.decryptBleDeviceInfo(keyId, bleBroadcastKey, bleIrk, bleAddress);
            if (((Integer) decResult.first).intValue() == 0 && decResult.second != null) {
                ByteUtils.logInfo("ICCOA2_EvreZaManager", "handleDkBundleData decryptBleDeviceInfo succ");
                BleDeviceInfo keyFromDec = (BleDeviceInfo) decResult.second;
                String serverCustomData = TextUtils.isEmpty(vehiclePData) ? null : vehiclePData;
                // Fields come from the decrypted info, combined with the bundle's custom data,
                // decryptState 0 and the current wall-clock time as the update time.
                result = new BleDeviceInfo(keyFromDec.keyId, keyFromDec.bleKey, keyFromDec.irk, keyFromDec.publicAddress, keyFromDec.bondedAddress, keyFromDec.autoConnect, serverCustomData, keyFromDec.suspended, 0, keyFromDec.keyRole, keyFromDec.keyExpired, keyFromDec.keyType, System.currentTimeMillis());
            } else if (((Integer) decResult.first).intValue() != 20001) {
                ByteUtils.logError("ICCOA2_EvreZaManager", "handleDkBundleData decryptBleDeviceInfo fail, record data");
                BleDeviceInfoBuilder builder = new BleDeviceInfoBuilder(keyId);
                builder.setBroadcastKey(bleBroadcastKey);
                builder.setIrk(bleIrk);
                builder.setAddress(bleAddress);
                builder.decryptState = 2;
                builder.setServerCustomData(vehiclePData);
                result = builder.build();
                // The failure event is reported only for key ids that BleConstants.isSpecialKeyId
                // accepts; the data is stored either way.
                if (BleConstants.isSpecialKeyId(keyId)) {
                    EventReporter.getInstance().reportEvent(20003, keyId, "DECRYPT_BLE", "decrypt ble fail when create", null);
                }
            } else {
                ByteUtils.logWarn("ICCOA2_EvreZaManager", "handleDkBundleData decryptBleDeviceInfo busy, record data");
                BleDeviceInfoBuilder builder = new BleDeviceInfoBuilder(keyId);
                builder.setBroadcastKey(bleBroadcastKey);
                builder.setIrk(bleIrk);
                builder.setAddress(bleAddress);
                builder.decryptState = 1;
                builder.setServerCustomData(vehiclePData);
                result = builder.build();
            }
        }

        // When the bundle has no custom data, data saved by tempSaveServerCustomData for the same
        // key within the last minute fills the gap. For example, data saved at elapsed 10,000 ms
        // and read at 65,000 ms gives 55,000 ≤ 60,000, so it is used; read at 75,000 ms it is
        // dropped.
        if (TextUtils.isEmpty(vehiclePData)) {
            synchronized (this.tempDataLock) {
                if (this.tempKeyId != null) {
                    if (this.tempKeyId.equals(keyId) && SystemClock.elapsedRealtime() - this.tempSaveTime <= 60000L) {
                        String savedData = TextUtils.isEmpty(this.tempServerCustomData) ? null : this.tempServerCustomData;
                        result = new BleDeviceInfo(result.keyId, result.bleKey, result.irk, result.publicAddress, result.bondedAddress, result.autoConnect, savedData, result.suspended, result.decryptState, result.keyRole, result.keyExpired, result.keyType, result.updateTime);
                        ByteUtils.logInfo("ICCOA2_EvreZaManager", "handleDkBundleData got temp save SeverCustomData: " + this.tempServerCustomData);
                    }
                    // The pending entry is cleared whenever one exists, even when it belongs to
                    // another key or has expired, so it is consumed at most once.
                    this.tempKeyId = null;
                    this.tempServerCustomData = null;
                    this.tempSaveTime = 0;
                }
            }
        }

        // BLE info is saved before the key data is parsed, so it is kept even when the bundle
        // lacks dkdata.
        this.keyStore.putBleDeviceInfo(keyId, result);
        this.keyStore.save();
        ByteUtils.logDebug("ICCOA2_EvreZaManager", "handleDkBundleData BleDeviceInfo=" + result);
        bundle.setClassLoader(EvreZaData.class.getClassLoader());
        // The untyped getParcelable is deprecated from API 33, so newer platforms read through
        // EvreZaUtils; setClassLoader above lets the bundle unparcel EvreZaData on both paths.
        EvreZaData evreZaData = (EvreZaData) (Build.VERSION.SDK_INT < 33 ? bundle.getParcelable("dkdata") : EvreZaUtils.getEvreZaData(bundle));
        if (evreZaData == null) {
            ByteUtils.logError("ICCOA2_EvreZaManager", "handleDkBundleData without dkData");
            // The placeholder has no vehicle id, so the duplicate search below is skipped; its
            // version field is bytesToHex of the four big-endian bytes 00 00 00 01, and its status
            // is 2.
            byte[] keyIdArray = ByteUtils.hexToBytes(keyId);
            evreZaData = new EvreZaData(null, keyIdArray, null, null, null, ByteUtils.bytesToHex(ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(1).array()), requestId, 2);
        }
        // Look for another key that is already bound to the same vehicle and not terminated
        String existingKeyId;
        if (evreZaData.vehicleId != null) {
            Iterator entries = this.keyStore.getEvreZaDataMap().entrySet().iterator();
            while (true) {
                // Running out of entries means no match, while a break leaves the matching key in
                // existingKeyId; entries with null data, the same key id or status 5 are passed
                // over.
                if (!entries.hasNext()) {
                    existingKeyId = null;
                    break;
                }
                Object entry = entries.next();
                existingKeyId = (String) ((Map.Entry) entry).getKey();
                EvreZaData existingData = (EvreZaData) ((Map.Entry) entry).getValue();
                if (existingData != null && !TextUtils.equals(existingKeyId, keyId) && Arrays.equals(evreZaData.vehicleId, existingData.vehicleId) && existingData.keyStatus != 5) {
                    break;
                }
            }
        } else {
            this.keyStore.getClass();
            existingKeyId = null;
        }
        // The older key for the same vehicle loses its BLE info and is marked status 5, the value
        // updateEvreZaStatus sets on TERMINATED; message 3 carries its key id and, when known, its
        // bonded address as scannedAddress.
        if (existingKeyId != null) {
            BleDeviceInfo existingInfo = this.keyStore.getBleDeviceInfo(existingKeyId);
            String address = existingInfo != null ? existingInfo.bondedAddress : null;
            ByteUtils.logWarn("ICCOA2_EvreZaManager", "handleDkBundleData vehicle id is existed : " + ByteUtils.bytesToHex(evreZaData.vehicleId) + ", clear existed info of keyId : " + existingKeyId + ", scannedAddress : " + address);
            this.keyStore.bleInfoTable.remove(existingKeyId);
            this.keyStore.miBleInfoPrefs.remove(existingKeyId);
            this.keyStore.save();
            EvreZaData existingData = this.keyStore.getEvreZaData(existingKeyId);
            this.keyStore.putEvreZaData(existingKeyId, new EvreZaData(existingData.vehicleId, existingData.keyId, existingData.keyName, existingData.startTime, existingData.endTime, existingData.protocolVersion, existingData.requestId, 5));
            Message message = this.mainHandler.obtainMessage(3);
            Bundle data = new Bundle();
            data.putString("keyId", existingKeyId);
            if (!TextUtils.isEmpty(address)) {
                data.putString("scannedAddress", address);
            }
            message.setData(data);
            message.sendToTarget();
        }

        ByteUtils.logDebug("ICCOA2_EvreZaManager", "handleDkBundleData " + evreZaData);
        // The new key's data is stored only after any older key for the vehicle has been marked,
        // and the caller's callback then receives this same object.
        this.keyStore.putEvreZaData(keyId, evreZaData);
        IccoaEvreZaService.postCallback(callback, evreZaData);
        // Message 2 is sent only for keys that support BLE and whose decryption did not fail; the
        // busy state 1 still sends it.
        if (!result.isNotBleSupportedKey() && result.decryptState != 2) {
            Message message = this.mainHandler.obtainMessage(2);
            Bundle data = new Bundle();
            data.putString("keyId", keyId);
            message.setData(data);
            message.sendToTarget();
            return;
        }
        ByteUtils.logInfo("ICCOA2_EvreZaManager", "handleDkBundleData isNotBleSupportedKey or bleInfoStatus=" + result.decryptState);
    }

    /**
     * Logs keyStatus as two uppercase hex digits (5 becomes 05, 26 becomes 1A) and queues a
     * ReportStatusRequest on the worker; StatusReportCallback(0) receives the result on the main
     * handler.
     */
    public final void reportMiLocalEvreZaStatus(int keyStatus, byte[] keyId) {
        StringBuilder builder = new StringBuilder("reportMiLocalEvreZaStatus keyId=");
        LogHelper.appendEncodedBytes(keyId, builder, ", keyStatus=0x");
        ByteUtils.logInfo("ICCOA2_EvreZaManager", builder.append(String.format("%02x", new Object[]{Integer.valueOf(keyStatus)}).toUpperCase()).toString());
        this.worker.submit(new ReportStatusRequest(keyStatus, keyId), new StatusReportCallback(0));
    }

    /**
     * Remembers one key's custom data for handleDkBundleData; a second call replaces the first,
     * since only one entry is kept.
     */
    public final void tempSaveServerCustomData(String keyId, String bleVehicleProprietaryData) {
        synchronized (this.tempDataLock) {
            this.tempKeyId = keyId;
            this.tempServerCustomData = bleVehicleProprietaryData;
            this.tempSaveTime = SystemClock.elapsedRealtime();
            ByteUtils.logInfo("ICCOA2_EvreZaManager", "tempSaveServerCustomData keyId:" + keyId + ", data:" + bleVehicleProprietaryData);
        }
    }

    /**
     * Applies a status action in two stages: first the BLE side (remove info, set or clear
     * suspended, or schedule a report), then the stored key status. It returns false only when no
     * key data exists, and by then the BLE step has already run; an unchanged status returns true
     * without touching listeners.
     */
    public final boolean updateEvreZaStatus(int action, String keyId) {
        if (action == 8193) {
            ByteUtils.logInfo("ICCOA2_EvreZaManager", "updateEvreZaStatus action=TERMINATED keyId=" + keyId);
            this.keyStore.bleInfoTable.remove(keyId);
            this.keyStore.miBleInfoPrefs.remove(keyId);
            this.keyStore.save();
        } else if (action == 8194) {
            ByteUtils.logInfo("ICCOA2_EvreZaManager", "updateEvreZaStatus action=SUSPEND keyId=" + keyId);
            BleDeviceInfo bleDeviceInfo = this.keyStore.getBleDeviceInfo(keyId);
            if (bleDeviceInfo != null) {
                // Suspending keeps the old update time; resuming below stamps the current
                // wall-clock time.
                this.keyStore.putBleDeviceInfo(keyId, new BleDeviceInfo(bleDeviceInfo.keyId, bleDeviceInfo.bleKey, bleDeviceInfo.irk, bleDeviceInfo.publicAddress, bleDeviceInfo.bondedAddress, bleDeviceInfo.autoConnect, bleDeviceInfo.deviceName, true, bleDeviceInfo.decryptState, bleDeviceInfo.keyRole, bleDeviceInfo.keyExpired, bleDeviceInfo.keyType, bleDeviceInfo.updateTime));
                this.keyStore.save();
            }
        } else if (action == 8195) {
            ByteUtils.logInfo("ICCOA2_EvreZaManager", "updateEvreZaStatus action=RESUME keyId=" + keyId);
            BleDeviceInfo bleDeviceInfo = this.keyStore.getBleDeviceInfo(keyId);
            if (bleDeviceInfo != null) {
                this.keyStore.putBleDeviceInfo(keyId, new BleDeviceInfo(bleDeviceInfo.keyId, bleDeviceInfo.bleKey, bleDeviceInfo.irk, bleDeviceInfo.publicAddress, bleDeviceInfo.bondedAddress, bleDeviceInfo.autoConnect, bleDeviceInfo.deviceName, false, bleDeviceInfo.decryptState, bleDeviceInfo.keyRole, bleDeviceInfo.keyExpired, bleDeviceInfo.keyType, System.currentTimeMillis()));
                this.keyStore.save();
            }
        } else if (action == 8196) {
            ByteUtils.logInfo("ICCOA2_EvreZaManager", "updateEvreZaStatus action=ACTIVATE keyId=" + keyId + ", delay 3s to reportEvreZaStatus");
            // This is posted before the key data is checked, so the delayed report is scheduled
            // even when this call later returns false.
            this.mainHandler.postDelayed(new CallbackRunnable(this, keyId, 9), 3000L);
        }
        EvreZaData currentData = this.keyStore.getEvreZaData(keyId);
        if (currentData == null) {
            ByteUtils.logError("ICCOA2_EvreZaManager", "can not found EvreZaData for key " + keyId);
            return false;
        }
        int keyStatus = currentData.keyStatus;
        ByteUtils.logDebug("ICCOA2_EvreZaManager", "updateEvreZaStatus of EvreZaData previous status=" + keyStatus + ", action=0x" + Integer.toHexString(action).toUpperCase());
        // Transitions: TERMINATED always gives 5, SUSPEND moves 3 to 4, RESUME moves 4 to 3, and
        // ACTIVATE always gives 3. For example, SUSPEND on a key already at 4 leaves it at 4 and
        // returns true at once.
        int newKeyStatus = keyStatus;
        if (action == 8193) {
            newKeyStatus = 5;
        } else if (action == 8194) {
            if (keyStatus == 3) {
                newKeyStatus = 4;
            }
        } else if ((action == 8195 && keyStatus == 4) || action == 8196) {
            newKeyStatus = 3;
        }
        if (newKeyStatus == keyStatus) {
            return true;
        }
        ByteUtils.logInfo("ICCOA2_EvreZaManager", "updateEvreZaStatus of EvreZaData new status " + newKeyStatus);
        // Any status change drops this key's listener entries that match either EntryKeyPredicate
        // mode, under removeLock.
        synchronized (this.removeLock) {
            this.listenerMap.entrySet().removeIf(new EntryKeyPredicate(keyId, 0));
            this.listenerMap.entrySet().removeIf(new EntryKeyPredicate(keyId, 1));
        }
        // A copy with only the status changed is stored, and one second later the main handler
        // runs the kind-10 callback with it.
        EvreZaData newEvreZaData = new EvreZaData(currentData.vehicleId, currentData.keyId, currentData.keyName, currentData.startTime, currentData.endTime, currentData.protocolVersion, currentData.requestId, newKeyStatus);
        this.keyStore.putEvreZaData(keyId, newEvreZaData);
        this.mainHandler.postDelayed(new CallbackRunnable(this, newEvreZaData, 10), 1000L);
        return true;
    }
}
