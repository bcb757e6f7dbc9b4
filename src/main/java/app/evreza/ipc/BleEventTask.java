/*
 * Runs one of three deferred BLE jobs, chosen by type: type 0 delivers an error result to an
 * IccoaCallback, type 1 applies a BLE connection-state change for a key to the VehicleManager
 * reached through a VehicleAuthCallback, and any other type retries a GATT connection for the
 * BleConnectionInfo behind a BleGattCallback. The target, code and extra fields hold different
 * objects per type and are cast in run, so constructor arguments must match the type they are
 * paired with. On a disconnect, the type 1 path tears down the key's ranging, random-number, auth,
 * registration and task state. It fails queued work for that key through
 * IccoaEvreZaService.postCommand with code -1.
 */
package app.evreza.ipc;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import app.ble.BleGattCallback;

import app.uwb.range.UwbRangeManager;

import com.xiaomi.evreza.iccoa.ConfigProvider;
import com.xiaomi.evreza.iccoa.IccoaEvreZaService;

import java.util.HashMap;
import java.util.Iterator;

import nearby.ble.BleConnectionInfo;

import report.EventReporter;

import util.ByteUtils;

public final class BleEventTask implements Runnable {
    public final int type;
    /**
     * Cast per type in run: IccoaCallback for type 0, VehicleAuthCallback for type 1,
     * BleGattCallback otherwise.
     */
    public final Object target;
    /**
     * Error code for type 0, connection state for type 1 (1 adds ranging for special keys, 0 runs
     * the teardown), GATT status otherwise.
     */
    public final int code;
    /**
     * Error message String for type 0, key id String for type 1, BluetoothGatt otherwise.
     */
    public final Object extra;

    /**
     * Always builds a type 0 task; the code comes first here, while the four-argument constructor
     * takes it third.
     */
    public BleEventTask(int code, IccoaCallback callback, String message) {
        this.type = 0;
        this.target = callback;
        this.code = code;
        this.extra = message;
    }

    /**
     * Argument order is target, extra, code, type; e.g. a disconnect for key K is new
     * BleEventTask(authCallback, K, 0, 1).
     */
    public BleEventTask(Object target, Object extra, int code, int type) {
        this.type = type;
        this.target = target;
        this.extra = extra;
        this.code = code;
    }

    /**
     * Retries the GATT connection behind the BleGattCallback target; on failure it may report the
     * attempt and then drops the connection state to 0.
     */
    private final void retryConnect() {
        BleGattCallback bleGattCallback = (BleGattCallback) this.target;
        BluetoothGatt bluetoothGatt = (BluetoothGatt) this.extra;
        int status = this.code;
        BleConnectionInfo owner = (BleConnectionInfo) bleGattCallback.owner;
        // Replaces any pending message 0 so only one stays queued, due 10000 ms after this retry
        // starts.
        owner.handler.removeMessages(0);
        owner.handler.sendEmptyMessageDelayed(0, 10000);
        // The connect_fail duration below is measured from this timestamp, so it covers only this
        // retry.
        owner.connectStartTime = SystemClock.elapsedRealtime();
        // BluetoothGatt.connect only reports whether the reconnect was started; the link outcome
        // arrives later through the GATT callback.
        if (bluetoothGatt.connect()) {
            ByteUtils.logD("ICCOA2_BleGattProvider", "onConnectionStateChange status error 0x3E, ScannedRssi=" + owner.scannedRssi + ", retry connect trigger succ, retry times=" + owner.retryCount + ", AndroidW retry!");
            // Trace events are buffered under eventLock so a later report can send and clear them
            // together.
            if (owner.dkfEnabled) {
                HashMap createTrace = EventReporter.createTrace("connect_trigger", "11");
                synchronized (owner.eventLock) {
                    owner.events.add(createTrace);
                }
                return;
            }
            return;
        }
        ByteUtils.logE("ICCOA2_BleGattProvider", "onConnectionStateChange status error 0x3E, ScannedRssi=" + owner.scannedRssi + ", retry connect trigger fail, retry times=" + owner.retryCount + ", AndroidW retry fail finally!!!");
        if (owner.dkfEnabled) {
            // Failure is reported unless the scan result was fake and the state is not 5; e.g.
            // fakeScanResult true with state 3 skips the report.
            if (!owner.fakeScanResult || owner.state == 5) {
                synchronized (owner.eventLock) {
                    EventReporter eventReporter = EventReporter.getInstance();
                    // Reporting and clearing share one eventLock block, so no trace added in
                    // between is lost or sent twice.
                    eventReporter.report(owner.keyId, "connect_fail", status, SystemClock.elapsedRealtime() - owner.connectStartTime, owner.events);
                    owner.events.clear();
                }
            }
        }
        // Runs on both the reported and the unreported failure paths.
        owner.updateState(0);
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                IccoaCallback callback = (IccoaCallback) this.target;
                int errorCode = this.code;
                String errorMsg = (String) this.extra;
                Handler serviceHandler = IccoaEvreZaService.mainHandler;
                // onError is a binder call; a RemoteException means the caller's process could not
                // be reached, and the error is then only logged.
                try {
                    callback.onError(ByteUtils.buildErrorResult(errorCode, null, errorMsg));
                } catch (RemoteException e) {
                    ByteUtils.logE("ICCOA2_DKService", "onError exception occur " + e);
                }
                return;
            }
            case 1: {
                VehicleAuthCallback authCallback = (VehicleAuthCallback) this.target;
                String keyId = (String) this.extra;
                int state = this.code;
                VehicleManager vehicleManager = (VehicleManager) authCallback.owner;
                // getClass throws NullPointerException at once if the callback has no owner.
                vehicleManager.getClass();
                ByteUtils.logD("ICCOA2_VehicleManager", "handleNotifyBleConnectionStateChange keyId=" + keyId + ", state=" + state);
                // Any state other than 1 is forwarded with null payloads; state 1 instead
                // registers a special key as a ranging key.
                if (state != 1) {
                    vehicleManager.notifyConnectionStatus(keyId, null, null);
                } else if (BleConstants.isSpecialKeyId(keyId)) {
                    // proprietaryKeys records keys added here, so the disconnect path removes only
                    // range keys it added.
                    synchronized (vehicleManager.proprietaryLock) {
                        ByteUtils.logD("ICCOA2_VehicleManager", "handleNotifyBleConnectionStateChange mi car addRangeKey");
                        vehicleManager.keyInfoStore.addRangeKey(keyId);
                        vehicleManager.proprietaryKeys.add(keyId);
                    }
                }
                // State 0 is a disconnect; each block below takes and releases its own lock in
                // turn, and no two locks are held together.
                if (state == 0) {
                    synchronized (vehicleManager.proprietaryLock) {
                        if (vehicleManager.proprietaryKeys.contains(keyId)) {
                            ByteUtils.logE("ICCOA2_VehicleManager", "range adv ble disconnected of ranging key:" + keyId);
                            vehicleManager.keyInfoStore.removeRangeKey(keyId);
                            // Drops queued handler messages with what 0 whose obj is this key id.
                            vehicleManager.messageHandler.removeMessages(0, keyId);
                            vehicleManager.proprietaryKeys.remove(keyId);
                        }
                    }
                    // The UWB manager may be absent; it is told of the disconnect only when
                    // present.
                    UwbRangeManager uwbRangeManager = vehicleManager.mailboxStore;
                    if (uwbRangeManager != null) {
                        uwbRangeManager.onBleDisconnected(keyId);
                    }
                    byte[] randomNum;
                    synchronized (vehicleManager.statusLock) {
                        // Removed under statusLock; the log below fires only if a number was
                        // stored.
                        randomNum = vehicleManager.randomNums.remove(keyId);
                    }
                    if (randomNum != null) {
                        ByteUtils.logD("ICCOA2_VehicleManager", "VehicleRkeRandomNum is removed for ble disconnection of keyId:" + keyId);
                    }
                    int notifyAuthChange;
                    synchronized (vehicleManager.authLock) {
                        boolean removedAuthed = vehicleManager.authedKeys.remove(keyId);
                        boolean removedAuthing = vehicleManager.pendingAuthKeys.remove(keyId);
                        vehicleManager.passiveEntryKeys.remove(keyId);
                        // 1 when the key was in either the authed or the pending set; e.g. a key
                        // only pending auth still triggers the RetryTask.
                        notifyAuthChange = !removedAuthed && !removedAuthing ? 0 : 1;
                        // The global authorized flag is cleared once no authed key remains,
                        // whether or not this key was authed.
                        if (vehicleManager.authedKeys.isEmpty() || !vehicleManager.hasAuthedKey()) {
                            boolean previousAuthed = ConfigProvider.authorized;
                            Log.d("ConfigProvider", "setAuthed: false");
                            ConfigProvider.authorized = false;
                        }
                    }
                    if (notifyAuthChange != 0) {
                        // The RetryTask of type 0 is posted to the callback thread after authLock
                        // is released.
                        vehicleManager.callbackThread.post(new RetryTask(vehicleManager, keyId, 0));
                    }
                    synchronized (vehicleManager.registerLock) {
                        vehicleManager.registeredKeyIds.remove(keyId);
                        // Mode 2 matches items by KeyIdentity.keyId.
                        vehicleManager.registeredKeys.removeIf(new EntryKeyPredicate(keyId, 2));
                    }
                    synchronized (vehicleManager.taskLock) {
                        KeyedTask currentRke = vehicleManager.rkeTask;
                        // A running task for this key is only flagged, not removed.
                        if (currentRke != null && currentRke.keyId.equals(keyId)) {
                            RkeTask rkeTask = vehicleManager.rkeTask;
                            rkeTask.getClass();
                            ByteUtils.logD("ICCOA2_VehicleManager", "RkeTask notifyBleDisconnected");
                            rkeTask.bleDisconnected = true;
                            if (BleConstants.isSpecialKeyId(rkeTask.keyId)) {
                                // Condition.signal must be called while holding its lock; it wakes
                                // a thread waiting on rkeCmdResultCondition so that thread can see
                                // bleDisconnected.
                                rkeTask.lock.lock();
                                rkeTask.rkeCmdResultCondition.signal();
                                rkeTask.lock.unlock();
                            }
                        }
                        KeyedTask currentStatus = vehicleManager.requestStatusTask;
                        if (currentStatus != null && currentStatus.keyId.equals(keyId)) {
                            RequestStatusTask statusTask = vehicleManager.requestStatusTask;
                            statusTask.getClass();
                            ByteUtils.logD("ICCOA2_VehicleManager", "RequestStatusTask notifyBleDisconnected");
                            statusTask.bleDisconnected = true;
                        }
                        // Tasks are removed through the iterator, which avoids
                        // ConcurrentModificationException, and each one's callback is failed with
                        // code -1.
                        if (!vehicleManager.rkeTaskQueue.isEmpty()) {
                            Iterator iterator = vehicleManager.rkeTaskQueue.iterator();
                            while (iterator.hasNext()) {
                                KeyedTask task = (KeyedTask) iterator.next();
                                if (task.keyId.equals(keyId)) {
                                    ByteUtils.logD("ICCOA2_VehicleManager", "waiting RkeTaskBase is removed for ble disconnected");
                                    IccoaCallback taskCallback;
                                    String message;
                                    if (task instanceof RkeTask) {
                                        taskCallback = ((RkeTask) task).callback;
                                        message = "RkeTask waiting removed for ble disconnected ";
                                        IccoaEvreZaService.postCommand(-1, taskCallback, message);
                                    } else if (task instanceof ConsecutiveRkeTask) {
                                        taskCallback = ((ConsecutiveRkeTask) task).callback;
                                        // Only ConsecutiveRkeTask callbacks are null-checked; the
                                        // task is removed either way.
                                        if (taskCallback != null) {
                                            message = "ConsecutiveRkeTask waiting removed for ble disconnected";
                                            IccoaEvreZaService.postCommand(-1, taskCallback, message);
                                        }
                                    } else if (task instanceof RequestStatusTask) {
                                        taskCallback = ((RequestStatusTask) task).callback;
                                        message = "RequestStatusTask waiting removed for ble disconnected";
                                        IccoaEvreZaService.postCommand(-1, taskCallback, message);
                                    }
                                    // A task of any other KeyedTask type is removed without a
                                    // callback.
                                    iterator.remove();
                                }
                            }
                        }
                        if (!vehicleManager.proprietaryTaskQueue.isEmpty()) {
                            Iterator iterator = vehicleManager.proprietaryTaskQueue.iterator();
                            while (iterator.hasNext()) {
                                RequestProprietaryDataTask task = (RequestProprietaryDataTask) iterator.next();
                                if (task.keyId.equals(keyId)) {
                                    ByteUtils.logD("ICCOA2_VehicleManager", "waiting RequestProprietaryDataTask is removed for ble disconnected");
                                    IccoaEvreZaService.postCommand(-1, task.callback, "ble disconnected");
                                    iterator.remove();
                                }
                            }
                        }
                    }
                }
                return;
            }
            // Any type other than 0 and 1 is treated as a GATT retry.
            default:
                retryConnect();
                return;
        }
    }
}
