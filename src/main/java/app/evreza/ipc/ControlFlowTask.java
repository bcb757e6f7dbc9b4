/*
 * Applies a control-flow notification to VehicleManager's auth sets and, in some cases, posts a
 * RetryTask on callbackThread. Type 0 with result 1 or 2 moves the key into authedKeys and out of
 * pendingAuthKeys. Type 1 with result 1 or 2 moves it into pendingAuthKeys and out of authedKeys.
 * Type -1 with result -1 adds it to passiveEntryKeys only if it is already in one of those sets.
 * All set changes happen under authLock, and the task is posted after the lock is released.
 */
package app.evreza.ipc;

import util.ByteUtils;
import android.os.Handler;
import android.util.Log;

import com.xiaomi.evreza.iccoa.ConfigProvider;

public final class ControlFlowTask implements Runnable {
    public final VehicleAuthCallback authCallback;
    public final String keyId;
    public final byte flowType;
    public final byte flowResult;

    public ControlFlowTask(VehicleAuthCallback authCallback, String keyId, byte flowType, byte flowResult) {
        this.authCallback = authCallback;
        this.keyId = keyId;
        this.flowType = flowType;
        this.flowResult = flowResult;
    }

    @Override
    public final void run() {
        VehicleAuthCallback service = this.authCallback;
        String keyId = this.keyId;
        byte flowType = this.flowType;
        byte status = this.flowResult;
        VehicleManager manager = (VehicleManager) service.owner;

        String TAG = "ICCOA2_VehicleManager";
        ByteUtils.logInfo(TAG, "handleNotifyControlFlow keyId=" + keyId + ", p1=" + flowType + ", p2=" + status);

        Handler callbackThread;
        RetryTask retryTask;
        if (flowType == 0) {
            if (status == 1 || status == 2) {
                synchronized (manager.authLock) {
                    // Removing before adding keeps one entry per key even if the collection allows
                    // duplicates.
                    manager.authedKeys.remove(keyId);
                    manager.authedKeys.add(keyId);
                    manager.pendingAuthKeys.remove(keyId);
                    if (BleConstants.isSpecialKeyId(keyId)) {
                        Log.d("ConfigProvider", "setAuthed: true");
                        ConfigProvider.authorized = true;
                    }
                }
                // Special keys set ConfigProvider.authorized and get no RetryTask. Other keys get
                // RetryTask mode 1.
                if (BleConstants.isSpecialKeyId(keyId)) return;
                callbackThread = manager.callbackThread;
                retryTask = new RetryTask(manager, keyId, 1);
            } else {
                return;
            }
        } else if (flowType == 1) {
            if (status == 1 || status == 2) {
                synchronized (manager.authLock) {
                    manager.authedKeys.remove(keyId);
                    manager.pendingAuthKeys.remove(keyId);
                    manager.pendingAuthKeys.add(keyId);
                }
                // Special keys get no RetryTask here; other keys get mode 2.
                if (BleConstants.isSpecialKeyId(keyId)) return;
                callbackThread = manager.callbackThread;
                retryTask = new RetryTask(manager, keyId, 2);
            } else {
                return;
            }
        } else if (flowType == -1 && status == -1) {
            synchronized (manager.authLock) {
                if (manager.authedKeys.contains(keyId) || manager.pendingAuthKeys.contains(keyId)) {
                    manager.passiveEntryKeys.remove(keyId);
                    manager.passiveEntryKeys.add(keyId);
                }
            }
            // The reverse of the two branches above: only special keys get a RetryTask, with mode
            // 3.
            if (!BleConstants.isSpecialKeyId(keyId)) return;
            callbackThread = manager.callbackThread;
            retryTask = new RetryTask(manager, keyId, 3);
        } else {
            return;
        }

        callbackThread.post(retryTask);
    }

}
