/*
 * Forwards BLE events from the service to a listener and writes outbound data to a key's BLE
 * connection. Each event method casts listener to VehicleAuthCallback and posts a task on the
 * owner's thread: VehicleManager.callbackThread for most events, BleLocalService2.handler for auth
 * results and received data. The callback therefore runs on that thread, not the caller's.
 * onControlFlow updates the host's failure counts and block times under scanLock and marks the
 * connection authed under lock. deliverData, sendDataType and isKeyAuthed read gattProviders under
 * host.lock and then act outside it.
 */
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
    /**
     * Set by the first constructor; the String constructor always stores 0. unregisterReceiver
     * behaves the same whatever the value.
     */
    public final int mode;
    /**
     * Null means every event method drops its event. When not null it must be a
     * VehicleAuthCallback, because each event method casts it.
     */
    public Object listener;
    public final BleLocalService host;

    /**
     * Leaves listener null, so events are dropped until a listener is assigned.
     */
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
        // Every mode logs the same message and clears listener, so later events are ignored.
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

    /**
     * BleNotifyTask takes tag 1 here and tag 0 in onDeviceInfo; the tag is the only thing that
     * tells the two events apart.
     */
    public final void onDeviceUpdate(String keyId, BleDataPacket packet) {
        if (this.listener != null) {
            VehicleAuthCallback callback = (VehicleAuthCallback) this.listener;
            ((VehicleManager) callback.owner).callbackThread.post(new BleNotifyTask(callback, keyId, packet, 1));
        }
    }

    /**
     * VehicleCommandTask tags by method: primary 0, secondary 1, tertiary 2, quaternary 3,
     * encrypted 4, range 5, lost 6.
     */
    public final void onEncryptedData(String keyId, byte[] data) {
        if (this.listener != null) {
            VehicleAuthCallback callback = (VehicleAuthCallback) this.listener;
            ((VehicleManager) callback.owner).callbackThread.post(new VehicleCommandTask(callback, keyId, data, 4));
        }
    }

    public final void onRangeData(String keyId, byte[] data) {
        if (this.listener != null) {
            VehicleAuthCallback callback = (VehicleAuthCallback) this.listener;
            ((VehicleManager) callback.owner).callbackThread.post(new VehicleCommandTask(callback, keyId, data, 5));
        }
    }

    public final void onLostData(String keyId, byte[] data) {
        if (this.listener != null) {
            VehicleAuthCallback callback = (VehicleAuthCallback) this.listener;
            ((VehicleManager) callback.owner).callbackThread.post(new VehicleCommandTask(callback, keyId, data, 6));
        }
    }

    public final void onDeviceInfo(String keyId, BleDataPacket packet) {
        if (this.listener != null) {
            VehicleAuthCallback callback = (VehicleAuthCallback) this.listener;
            ((VehicleManager) callback.owner).callbackThread.post(new BleNotifyTask(callback, keyId, packet, 0));
        }
    }

    public final void onQuaternaryData(String keyId, byte[] data) {
        if (this.listener != null) {
            VehicleAuthCallback callback = (VehicleAuthCallback) this.listener;
            ((VehicleManager) callback.owner).callbackThread.post(new VehicleCommandTask(callback, keyId, data, 3));
        }
    }

    public final void onTertiaryData(String keyId, byte[] data) {
        if (this.listener != null) {
            VehicleAuthCallback callback = (VehicleAuthCallback) this.listener;
            ((VehicleManager) callback.owner).callbackThread.post(new VehicleCommandTask(callback, keyId, data, 2));
        }
    }

    public final void onPrimaryData(String keyId, byte[] data) {
        if (this.listener != null) {
            VehicleAuthCallback callback = (VehicleAuthCallback) this.listener;
            ((VehicleManager) callback.owner).callbackThread.post(new VehicleCommandTask(callback, keyId, data, 0));
        }
    }

    public final void onSecondaryData(String keyId, byte[] data) {
        if (this.listener != null) {
            VehicleAuthCallback callback = (VehicleAuthCallback) this.listener;
            ((VehicleManager) callback.owner).callbackThread.post(new VehicleCommandTask(callback, keyId, data, 1));
        }
    }

    /**
     * Unlike most events, this one casts the owner to BleLocalService2 and posts on its handler.
     */
    public final void onAuthResult(String keyId, boolean authed) {
        VehicleAuthCallback cb = (VehicleAuthCallback) this.listener;
        if (cb != null) {
            ((BleLocalService2) cb.owner).handler.post(new BleDisconnectTask(cb, authed, keyId));
        }
    }

    /**
     * The status is passed through unchanged, with BleEventTask tag 1.
     */
    public final void onStatusChanged(int status, String keyId) {
        if (this.listener != null) {
            VehicleAuthCallback callback = (VehicleAuthCallback) this.listener;
            ((VehicleManager) callback.owner).callbackThread.post(new BleEventTask(callback, keyId, status, 1));
        }
    }

    /**
     * Takes the same BleLocalService2 handler path as onAuthResult, using DispatchRunnable tag 5.
     */
    public final void onDataReceived(String keyId, byte[] data) {
        VehicleAuthCallback cb = (VehicleAuthCallback) this.listener;
        if (cb == null) return;
        BleLocalService2 helper = (BleLocalService2) cb.owner;
        helper.handler.post(new DispatchRunnable(cb, keyId, data, 5));
    }

    /**
     * The host's owner is told about every type. Types -2 and 99 stop there. Other types also go
     * to the scan tracker's listener and then update failure counts or the authed flag.
     */
    public final void onControlFlow(String keyId, byte type, byte data) {
        this.host.owner.onKeyAuthResult(keyId, type, data);
        if (type == -2 || type == 99) return;

        VehicleAuthCallback cb = (VehicleAuthCallback) this.host.scanTracker.listener;
        if (cb != null) cb.onKeyAuthResult(keyId, type, data);

        BleLocalService service = this.host;

        // Example of a key failing standard auth or the cert check three times: the count goes 1,
        // 2, 3, and at 3 the key is blocked. The count keeps growing after 3, so each later
        // failure stores a fresh block time and, unless the key is special, disconnects again.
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
                    // Stores the current elapsedRealtime value, from a monotonic clock, as the
                    // moment of blocking.
                    service.blockedUntil.put(keyId, SystemClock.elapsedRealtime());
                    if (!BleConstants.isSpecialKeyId(keyId)) {
                        service.disconnectKey(1, keyId);
                    }
                }
            }
        } else if (type == 0 && (data == 1 || data == 2)) {
            // A passed auth clears the failure count, so the next failure starts again at 1.
            synchronized (service.scanLock) {
                service.sessionKeys.remove(keyId);
            }
            // standard or fast auth passed: the key's BLE session is authenticated (isKeyAuthed)
            synchronized (service.lock) {
                // Only an existing connection entry is marked. A key with no entry stays unauthed
                // for isKeyAuthed.
                BleConnectionInfo authedInfo = (BleConnectionInfo) service.gattProviders.get(keyId);
                if (authedInfo != null) {
                    authedInfo.authed = true;
                }
            }
        }
    }

    /**
     * Returns false when the key has no connection or it is not ready; otherwise it writes with
     * data type 0 and returns true.
     */
    public final boolean deliverData(int status, String keyId, byte[] data) {
        BleConnectionInfo ble;
        synchronized (this.host.lock) {
            ble = (BleConnectionInfo) this.host.gattProviders.get(keyId);
        }
        if (ble != null && ble.ready) {
            ble.writeData(data, 0, status);
            return true;
        }
        return false;
    }

    public final boolean sendDataType(String keyId, int type, int status, byte[] payload) {
        BleConnectionInfo ble;
        synchronized (this.host.lock) {
            ble = (BleConnectionInfo) this.host.gattProviders.get(keyId);
        }
        if (ble != null && ble.ready) {
            // Only types 1, 2, 3, 4, 7, 8, 9 and 10 are passed to writeData unchanged. Any other
            // type, for example 5, returns false without writing, just like a missing or not-ready
            // connection.
            if (type == 2) {
                ble.writeData(payload, 2, status);
            } else if (type == 3) {
                ble.writeData(payload, 3, status);
            } else if (type == 4) {
                ble.writeData(payload, 4, status);
            } else if (type == 1) {
                ble.writeData(payload, 1, status);
            } else if (type == 7) {
                ble.writeData(payload, 7, status);
            } else if (type == 8) {
                ble.writeData(payload, 8, status);
            } else if (type == 9) {
                ble.writeData(payload, 9, status);
            } else if (type == 10) {
                ble.writeData(payload, 10, status);
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    /** 该 keyId 的 BLE 连接是否已认证成功 */
    public final boolean isKeyAuthed(String keyId) {
        // True only after onControlFlow has marked this key's connection authed. An unknown key
        // gives false.
        BleConnectionInfo info;
        synchronized (this.host.lock) {
            info = (BleConnectionInfo) this.host.gattProviders.get(keyId);
        }
        return info != null && info.authed;
    }
}
