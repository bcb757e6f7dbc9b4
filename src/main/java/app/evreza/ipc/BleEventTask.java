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
    public final Object target;
    public final int code;
    public final Object extra;

    public BleEventTask(int i, IccoaCallback iccoaCallback, String str) {
        this.type = 0;
        this.target = iccoaCallback;
        this.code = i;
        this.extra = str;
    }

    public BleEventTask(Object obj, Object obj2, int i, int i2) {
        this.type = i2;
        this.target = obj;
        this.extra = obj2;
        this.code = i;
    }

    private final void retryConnect() {
        BleGattCallback bleGattCallback = (BleGattCallback) this.target;
        BluetoothGatt bluetoothGatt = (BluetoothGatt) this.extra;
        int i = this.code;
        bleGattCallback.owner.handler.removeMessages(0);
        bleGattCallback.owner.handler.sendEmptyMessageDelayed(0, 10000);
        bleGattCallback.owner.lastConnectTime = SystemClock.elapsedRealtime();
        if (bluetoothGatt.connect()) {
            ByteUtils.logD("ICCOA2_BleGattProvider", "onConnectionStateChange status error 0x3E, ScannedRssi=" + bleGattCallback.owner.scannedRssi + ", retry connect trigger succ, retry times=" + bleGattCallback.owner.retryTimes + ", AndroidW retry!");
            if (bleGattCallback.owner.reportEnabled) {
                HashMap createTrace = EventReporter.createTrace("connect_trigger", "11");
                synchronized (bleGattCallback.owner.traceLock) {
                    bleGattCallback.owner.traceList.add(createTrace);
                }
                return;
            }
            return;
        }
        ByteUtils.logE("ICCOA2_BleGattProvider", "onConnectionStateChange status error 0x3E, ScannedRssi=" + bleGattCallback.owner.scannedRssi + ", retry connect trigger fail, retry times=" + bleGattCallback.owner.retryTimes + ", AndroidW retry fail finally!!!");
        BleConnectionInfo bleConnectionInfo = bleGattCallback.owner;
        if (bleConnectionInfo.reportEnabled) {
            if (!bleConnectionInfo.autoConnect || bleConnectionInfo.connectState == 5) {
                synchronized (bleConnectionInfo.traceLock) {
                    EventReporter eventReporter = EventReporter.getInstance();
                    BleConnectionInfo bleConnectionInfo2 = bleGattCallback.owner;
                    eventReporter.report(bleConnectionInfo2.keyId, "connect_fail", i, SystemClock.elapsedRealtime() - bleGattCallback.owner.connectStartTime, bleConnectionInfo2.traceList);
                    bleGattCallback.owner.traceList.clear();
                }
            }
        }
        bleGattCallback.owner.updateState(0);
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                IccoaCallback callback = (IccoaCallback) this.target;
                int errorCode = this.code;
                String errorMsg = (String) this.extra;
                Handler serviceHandler = IccoaEvreZaService.serviceHandler;
                try {
                    callback.onComplete(ByteUtils.buildErrorResult(errorCode, null, errorMsg));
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
                vehicleManager.getClass();
                ByteUtils.logD("ICCOA2_VehicleManager", "handleNotifyBleConnectionStateChange keyId=" + keyId + ", state=" + state);
                if (state != 1) {
                    vehicleManager.resetKeySession(keyId, null, null);
                } else if (VehicleTypeChecker.isRangingVehicle(keyId)) {
                    synchronized (vehicleManager.rangeLock) {
                        ByteUtils.logD("ICCOA2_VehicleManager", "handleNotifyBleConnectionStateChange mi car addRangeKey");
                        vehicleManager.rangeKeyManager.addRangeKey(keyId);
                        vehicleManager.rangingKeys.add(keyId);
                    }
                }
                if (state == 0) {
                    synchronized (vehicleManager.rangeLock) {
                        if (vehicleManager.rangingKeys.contains(keyId)) {
                            ByteUtils.logE("ICCOA2_VehicleManager", "range adv ble disconnected of ranging key:" + keyId);
                            vehicleManager.rangeKeyManager.removeRangeKey(keyId);
                            vehicleManager.rangeHandler.removeMessages(0, keyId);
                            vehicleManager.rangingKeys.remove(keyId);
                        }
                    }
                    UwbRangeManager uwbRangeManager = vehicleManager.uwbRangeManager;
                    if (uwbRangeManager != null) {
                        uwbRangeManager.onBleDisconnected(keyId);
                    }
                    byte[] randomNum;
                    synchronized (vehicleManager.rkeRandomLock) {
                        randomNum = (byte[]) vehicleManager.rkeRandomNums.remove(keyId);
                    }
                    if (randomNum != null) {
                        ByteUtils.logD("ICCOA2_VehicleManager", "VehicleRkeRandomNum is removed for ble disconnection of keyId:" + keyId);
                    }
                    int notifyAuthChange;
                    synchronized (vehicleManager.authLock) {
                        boolean removedAuthed = vehicleManager.authedKeys.remove(keyId);
                        boolean removedAuthing = vehicleManager.authingKeys.remove(keyId);
                        vehicleManager.authData.remove(keyId);
                        notifyAuthChange = !removedAuthed && !removedAuthing ? 0 : 1;
                        if (vehicleManager.authedKeys.isEmpty() || !vehicleManager.hasAuthedKey()) {
                            boolean previousAuthed = ConfigProvider.authed;
                            Log.d("ConfigProvider", "setAuthed: false");
                            ConfigProvider.authed = false;
                        }
                    }
                    if (notifyAuthChange != 0) {
                        vehicleManager.callbackThread.post(new AuthStateNotifyTask(vehicleManager, keyId, 0));
                    }
                    synchronized (vehicleManager.listenerLock) {
                        vehicleManager.statusListeners.remove(keyId);
                        vehicleManager.listenerIdentities.removeIf(new EntryKeyPredicate(keyId, 2));
                    }
                    synchronized (vehicleManager.taskLock) {
                        RkeTaskBase currentRke = vehicleManager.currentRkeTask;
                        if (currentRke != null && currentRke.keyId.equals(keyId)) {
                            RkeTask rkeTask = vehicleManager.currentRkeTask;
                            rkeTask.getClass();
                            ByteUtils.logD("ICCOA2_VehicleManager", "RkeTask notifyBleDisconnected");
                            rkeTask.bleDisconnected = true;
                            if (VehicleTypeChecker.isRangingVehicle(rkeTask.keyId)) {
                                rkeTask.lock.lock();
                                rkeTask.condition.signal();
                                rkeTask.lock.unlock();
                            }
                        }
                        RkeTaskBase currentStatus = vehicleManager.currentStatusTask;
                        if (currentStatus != null && currentStatus.keyId.equals(keyId)) {
                            RequestStatusTask statusTask = vehicleManager.currentStatusTask;
                            statusTask.getClass();
                            ByteUtils.logD("ICCOA2_VehicleManager", "RequestStatusTask notifyBleDisconnected");
                            statusTask.bleDisconnected = true;
                        }
                        if (!vehicleManager.waitingTasks.isEmpty()) {
                            Iterator iterator = vehicleManager.waitingTasks.iterator();
                            while (iterator.hasNext()) {
                                RkeTaskBase task = (RkeTaskBase) iterator.next();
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
                                        if (taskCallback != null) {
                                            message = "ConsecutiveRkeTask waiting removed for ble disconnected";
                                            IccoaEvreZaService.postCommand(-1, taskCallback, message);
                                        }
                                    } else if (task instanceof RequestStatusTask) {
                                        taskCallback = ((RequestStatusTask) task).callback;
                                        message = "RequestStatusTask waiting removed for ble disconnected";
                                        IccoaEvreZaService.postCommand(-1, taskCallback, message);
                                    }
                                    iterator.remove();
                                }
                            }
                        }
                        if (!vehicleManager.waitingProprietaryTasks.isEmpty()) {
                            Iterator iterator = vehicleManager.waitingProprietaryTasks.iterator();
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
            default:
                retryConnect();
                return;
        }
    }
}
