package app.evreza.ipc;

import util.ByteUtils;
import android.os.SystemClock;
import android.util.Log;
import app.ble.DispatchRunnable;
import nearby.ble.BleConnectionInfo;
import nearby.ble.BleDataPacket;

/**
 * Forwards BLE events to the registered VehicleAuthCallback and writes data
 * to a key's BLE connection.
 */
public final class CallbackDispatcher {
    public final int mode;
    public Object listener;
    public final BleLocalService host;

    public CallbackDispatcher(BleLocalService host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    public CallbackDispatcher(BleLocalService host, String itag) {
        this.mode = 0;
        this.host = host;
        this.listener = itag;
    }

    /** 反注册当前 listener */
    public final void unregisterReceiver() {
        switch (mode) {
            case 1 -> {
                Log.d("ICCOA2_BleLocalService", "unRegisterDataReceiver ");
                this.listener = null;
            }
            default -> {
                Log.d("ICCOA2_BleLocalService", "unRegisterDataReceiver ");
                this.listener = null;
            }
        }
    }

    public final void onDeviceUpdate(String lostKeyId, BleDataPacket advertisingMode) {
        if (this.listener != null) {
            VehicleAuthCallback stats = (VehicleAuthCallback) this.listener;
            ((VehicleManager) stats.owner).callbackThread.post(new BleNotifyTask(stats, lostKeyId, advertisingMode, 1));
        }
    }

    public final void onEncryptedData(String Id, byte[] targetKey) {
        if (this.listener != null) {
            VehicleAuthCallback stats = (VehicleAuthCallback) this.listener;
            ((VehicleManager) stats.owner).callbackThread.post(new VehicleCommandTask(stats, Id, targetKey, 4));
        }
    }

    public final void onRangeData(String Id, byte[] targetKey) {
        if (this.listener != null) {
            VehicleAuthCallback stats = (VehicleAuthCallback) this.listener;
            ((VehicleManager) stats.owner).callbackThread.post(new VehicleCommandTask(stats, Id, targetKey, 5));
        }
    }

    public final void onLostData(String Id, byte[] targetKey) {
        if (this.listener != null) {
            VehicleAuthCallback stats = (VehicleAuthCallback) this.listener;
            ((VehicleManager) stats.owner).callbackThread.post(new VehicleCommandTask(stats, Id, targetKey, 6));
        }
    }

    public final void onDeviceInfo(String keyId, BleDataPacket advertisingMode) {
        if (this.listener != null) {
            VehicleAuthCallback stats = (VehicleAuthCallback) this.listener;
            ((VehicleManager) stats.owner).callbackThread.post(new BleNotifyTask(stats, keyId, advertisingMode, 0));
        }
    }

    public final void onQuaternaryData(String Id, byte[] targetKey) {
        if (this.listener != null) {
            VehicleAuthCallback stats = (VehicleAuthCallback) this.listener;
            ((VehicleManager) stats.owner).callbackThread.post(new VehicleCommandTask(stats, Id, targetKey, 3));
        }
    }

    public final void onTertiaryData(String keyId, byte[] data) {
        if (this.listener != null) {
            VehicleAuthCallback stats = (VehicleAuthCallback) this.listener;
            ((VehicleManager) stats.owner).callbackThread.post(new VehicleCommandTask(stats, keyId, data, 2));
        }
    }

    public final void onPrimaryData(String keyId, byte[] data) {
        if (this.listener != null) {
            VehicleAuthCallback stats = (VehicleAuthCallback) this.listener;
            ((VehicleManager) stats.owner).callbackThread.post(new VehicleCommandTask(stats, keyId, data, 0));
        }
    }

    public final void onSecondaryData(String keyId, byte[] data) {
        if (this.listener != null) {
            VehicleAuthCallback stats = (VehicleAuthCallback) this.listener;
            ((VehicleManager) stats.owner).callbackThread.post(new VehicleCommandTask(stats, keyId, data, 1));
        }
    }

    public final void onAuthResult(String keyId, boolean authed) {
        VehicleAuthCallback cb = (VehicleAuthCallback) this.listener;
        if (cb != null) {
            ((BleLocalService2) cb.owner).handler.post(new BleDisconnectTask(cb, authed, keyId));
        }
    }

    public final void onStatusChanged(int status, String keyId) {
        if (this.listener != null) {
            VehicleAuthCallback stats = (VehicleAuthCallback) this.listener;
            ((VehicleManager) stats.owner).callbackThread.post(new BleEventTask(stats, keyId, status, 1));
        }
    }

    public final void onDataReceived(String keyId, byte[] data) {
        VehicleAuthCallback cb = (VehicleAuthCallback) this.listener;
        if (cb == null) return;
        BleLocalService2 helper = (BleLocalService2) cb.owner;
        helper.handler.post(new DispatchRunnable(cb, keyId, data, 5));
    }

    public final void onControlFlow(String keyId, byte type, byte data) {
        this.host.owner.onKeyAuthResult(keyId, type, data);
        if (type == -2 || type == 99) return;

        VehicleAuthCallback cb = (VehicleAuthCallback) this.host.scanTracker.listener;
        if (cb != null) cb.onKeyAuthResult(keyId, type, data);

        BleLocalService service = this.host;

        if (type == 1 && data == 1 || type == 1 && data == 3) {
            synchronized (service.scanLock) {
                Integer count = (Integer) service.sessionKeys.get(keyId);
                int times;
                if (count == null) {
                    service.sessionKeys.put(keyId, 1);
                    times = 1;
                } else {
                    times = count.intValue() + 1;
                    service.sessionKeys.put(keyId, times);
                }
                ByteUtils.logDebug("ICCOA2_BleLocalService",
                        "handleControlFlow record std_auth or cert_check fail times="
                                + times + " of keyId=" + keyId);
                if (times >= 3) {
                    ByteUtils.logDebug("ICCOA2_BleLocalService",
                            "handleControlFlow got std_auth or cert_check fail reach "
                                    + "BLOCK times, add to BLE temp block list for keyId="
                                    + keyId);
                    service.blockedUntil.put(keyId, SystemClock.elapsedRealtime());
                    if (!BleConstants.isSpecialKeyId(keyId)) {
                        service.disconnectKey(1, keyId);
                    }
                }
            }
        } else if (type == 0 && (data == 1 || data == 2)) {
            synchronized (service.scanLock) {
                service.sessionKeys.remove(keyId);
            }
            // standard or fast auth passed: the key's BLE session is authenticated (isKeyAuthed)
            synchronized (service.lock) {
                BleConnectionInfo authedInfo = (BleConnectionInfo) service.gattProviders.get(keyId);
                if (authedInfo != null) {
                    authedInfo.authed = true;
                }
            }
        }
    }

    public final boolean deliverData(int type, String keyId, byte[] data) {
        BleConnectionInfo ble;
        synchronized (this.host.lock) {
            ble = (BleConnectionInfo) this.host.gattProviders.get(keyId);
        }
        if (ble != null && ble.ready) {
            ble.writeData(data, 0, type);
            return true;
        }
        return false;
    }

    public final boolean sendDataType(String keyId, int nv, int seq, byte[] payload) {
        BleConnectionInfo ble;
        synchronized (this.host.lock) {
            ble = (BleConnectionInfo) this.host.gattProviders.get(keyId);
        }
        if (ble != null && ble.ready) {
            if (nv == 2) {
                ble.writeData(payload, 2, seq);
            } else if (nv == 3) {
                ble.writeData(payload, 3, seq);
            } else if (nv == 4) {
                ble.writeData(payload, 4, seq);
            } else if (nv == 1) {
                ble.writeData(payload, 1, seq);
            } else if (nv == 7) {
                ble.writeData(payload, 7, seq);
            } else if (nv == 8) {
                ble.writeData(payload, 8, seq);
            } else if (nv == 9) {
                ble.writeData(payload, 9, seq);
            } else if (nv == 10) {
                ble.writeData(payload, 10, seq);
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    /** 该 keyId 的 BLE 连接是否已认证成功 */
    public final boolean isKeyAuthed(String keyId) {
        BleConnectionInfo info;
        synchronized (this.host.lock) {
            info = (BleConnectionInfo) this.host.gattProviders.get(keyId);
        }
        return info != null && info.authed;
    }
}
