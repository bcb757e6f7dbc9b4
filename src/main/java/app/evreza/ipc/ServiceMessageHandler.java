/*
 * Runs timeout and command handling on the looper given at construction, with the branch fixed by
 * type and owner cast to match it. Range-advertising timeouts stop BLE RSSI ranging for a key
 * under VehicleManager.proprietaryLock. Auth timeouts, under gattLock, reset the transport, wake
 * any thread waiting on the helper's condition, report a recorded session and clear the key being
 * authenticated. Command messages carry keyId in their Bundle and call the service's BLE and key
 * managers.
 */
package app.evreza.ipc;

import util.ByteUtils;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.evreza.iccoa.IccoaEvreZaService;
import nearby.ble.BleDeviceInfo;
import store.DigitalKeyStore;
import report.EventReporter;

import java.util.ArrayList;

/**
 * 单 Handler 处理多种消息类型。
 *
 * type=0: VehicleManager - 测距广播超时
 * type=1: BleLocalService2 - 认证超时 (MSG_AUTH_TIMEOUT)
 * 其他: IccoaEvreZaService - 命令路由 (含 MSG_KEY_LOST_IN_SE)
 */
public final class ServiceMessageHandler extends Handler {

    public final int type;
    public final Object owner;

    public ServiceMessageHandler(Object owner, Looper looper, int type) {
        super(looper);
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message message) {
        int msgType = this.type;
        BleLocalService2 helper;
        String keyId;
        switch (msgType) {
            case 0:
                // Only what 0 is handled; message.obj must hold the key id, and a null key id is
                // only logged.
                if (message.what == 0) {
                    keyId = (String) message.obj;
                    String TAG = "ICCOA2_VehicleManager";
                    ByteUtils.logInfo(TAG, "range adv timeout of keyId=" + keyId);
                    if (keyId != null) {
                        synchronized (((VehicleManager) this.owner).proprietaryLock) {
                            // Applies only to keys still in proprietaryKeys: the range key is
                            // removed, a stop command is sent with type 1 and status 8192, and the
                            // key leaves the set even if the send fails.
                            if (((VehicleManager) this.owner).proprietaryKeys.contains(keyId)) {
                                ((VehicleManager) this.owner).keyInfoStore.removeRangeKey(keyId);
                                byte[] stopCmd = {0x51, 1, 1};
                                boolean sent = ((VehicleManager) this.owner).bleConnection.sendDataType(keyId, 1, 8192, stopCmd);
                                if (!sent) {
                                    ByteUtils.logError(TAG, "range adv timeout sendData fail");
                                }
                                ((VehicleManager) this.owner).proprietaryKeys.remove(keyId);
                            } else {
                                ByteUtils.logError(TAG, "range adv timeout no BLE RSSI ranging of key:" + keyId);
                            }
                        }
                        return;
                    }
                    return;
                }
                return;

            case 1:
                // Any what other than 0 is ignored.
                if (message.what != 0) return;
                helper = (BleLocalService2) this.owner;
            synchronized (helper.gattLock) {
                ByteUtils.logDebug("ICCOA2_IccoaApduHelper", "MSG_AUTH_TIMEOUT mAuthingKeyId=" + helper.connectedKeyId);
                // If no key is being authenticated, the message does nothing.
                if (helper.connectedKeyId != null) {
                    if (helper.transport.isEnabled()) {
                        byte[] seed = ApduConfig.defaultSeed;
                        // For special keys the BLE encryption key is requested only if the key is
                        // in pendingRequests; the transport is reset either way.
                        if (BleConstants.isSpecialKeyId(helper.connectedKeyId)) {
                            if (helper.pendingRequests.contains(helper.connectedKeyId)) {
                                helper.requestBleEncryptionKey(helper.connectedKeyId);
                            } else {
                                ByteUtils.logWarn("ICCOA2_IccoaApduHelper", "MSG_AUTH_TIMEOUT mi not authed, ignore requestBleEncryptionKey");
                            }
                        }
                        helper.transport.reset();
                    }
                    // Signals under helper.lock to wake any waiters, then drops the condition so a
                    // later timeout cannot signal it again.
                    if (helper.condition != null) {
                        helper.lock.lock();
                        helper.condition.signalAll();
                        helper.lock.unlock();
                        helper.condition = null;
                    }
                    // For special keys the gattProviders entry is cast to RecordingSession. If it
                    // has events, a timeout event is added and the time since startTime is
                    // reported. The entry is removed whether or not it had events.
                    if (BleConstants.isSpecialKeyId(helper.connectedKeyId)) {
                        RecordingSession session = (RecordingSession) helper.gattProviders.get(helper.connectedKeyId);
                        if (session != null) {
                            ArrayList entries = session.events;
                            if (!entries.isEmpty()) {
                                entries.add(EventReporter.buildEvent("timeout", "0"));
                                long duration = SystemClock.elapsedRealtime() - session.startTime;
                                EventReporter.getReporter().report(
                                        helper.connectedKeyId, 1, duration, entries);
                            }
                            helper.gattProviders.remove(helper.connectedKeyId);
                        }
                    }
                    // Clearing the key makes a repeated timeout message a no-op.
                    helper.connectedKeyId = null;
                }
            } // synchronized (helper.gattLock)
            return;

            default:
                ByteUtils.logInfo("ICCOA2_DKService", "handleMessage " + message.what);
                IccoaEvreZaService svc = (IccoaEvreZaService) this.owner;
                // Codes handled: 1 initializes storage if present, 2 starts op scanning, 3
                // disconnects with reason 1 and removes the bond when scannedAddress is non-empty,
                // 4 disconnects with reason 6, and 6 handles a key lost in the SE. Other codes are
                // only logged.
                switch (message.what) {
                    case 1:
                        if (svc.storage != null) {
                            svc.storage.initialize();
                        }
                        break;
                    case 2:
                        keyId = message.getData().getString("keyId");
                        svc.bleManager.startOpScanning(keyId);
                        break;
                    case 3:
                        BaseBundle data = message.getData();
                        keyId = data.getString("keyId");
                        String scannedAddress = data.getString("scannedAddress");
                        svc.bleManager.disconnectKey(1, keyId);
                        if (!TextUtils.isEmpty(scannedAddress)) {
                            svc.bleManager.removeBond(keyId, scannedAddress);
                        }
                        break;
                    case 4:
                        keyId = message.getData().getString("keyId");
                        svc.bleManager.disconnectKey(6, keyId);
                        break;
                    case 6:
                        String keyId2 = message.getData().getString("keyId");
                        BleDeviceInfo deviceInfo = DigitalKeyStore.getInstance().getBleDeviceInfo(keyId2);
                        ByteUtils.logInfo("ICCOA2_DKService", "MSG_KEY_LOST_IN_SE target bleDeviceInfo=" + deviceInfo);
                        // The public address is read before any state changes; it is null when no
                        // device info is stored.
                        String address = deviceInfo != null ? deviceInfo.publicAddress : null;
                        svc.bleManager.handleKeyEvent(8193, keyId2);
                        boolean resumed = svc.keyManager.updateEvreZaStatus(8193, keyId2);
                        // Disconnect and bond removal happen only when updateEvreZaStatus returns
                        // true. Bond removal is also skipped for special keys and for keys with no
                        // stored address.
                        if (resumed) {
                            svc.bleManager.disconnectKey(1, keyId2);
                            if (!BleConstants.isSpecialKeyId(keyId2) && address != null) {
                                svc.bleManager.removeBond(keyId2, address);
                                break;
                            }
                        }
                        break;
                }
        }
    }
}
