/*
 * Reacts to UWB adapter state changes on behalf of the manager. When the adapter is disabled it
 * sends a stop message for each running key and clears the manager's four ranging maps under its
 * lock. It then unregisters the secure channel's OEM callback if one was registered. When the
 * adapter is enabled, active or inactive, and nothing is registered yet, it registers again
 * through the secure channel. The manager's started flag records whether that registration is in
 * place.
 */
package app.uwb.range;

import android.uwb.UwbManager;
import util.ByteUtils;

import java.util.Map;

public final class UwbAdapterStateCallback implements UwbManager.AdapterStateCallback {
    private static final String TAG = "ICCOA2_UwbRangeManager";

    public final UwbRangeManager manager;

    public UwbAdapterStateCallback(UwbRangeManager uwbRangeManager) {
        this.manager = uwbRangeManager;
    }

    @Override
    public final void onStateChanged(int state, int reason) {
        UwbRangeManager uwbRangeManager = this.manager;

        // Local result written back to started; it stays false on the disabled path, so a finished
        // unregister leaves started false.
        boolean mIsNxpCallbackRegistered = false;
        if (state == UwbManager.AdapterStateCallback.STATE_DISABLED) {
            ByteUtils.logInfo(TAG, "UWB STATE_DISABLED");
            synchronized (uwbRangeManager.lock) {
                // Stop messages go out for every running key before the maps are cleared; a failed
                // send is only logged and does not stop the clearing.
                for (Map.Entry<String, RunningInfo> entry : uwbRangeManager.runningInfos.entrySet()) {
                    if (!uwbRangeManager.bleSender.sendDataType(entry.getKey(), 1, 8192, UwbRangeManager.rangeRspStop)) {
                        ByteUtils.logError(TAG, "sendBleMsgUwbRangeStop sendData RANGE_REQUEST_RSP_STOP_UWB fail");
                    }
                }
                uwbRangeManager.runningInfos.clear();
                uwbRangeManager.rangingCallbacks.clear();
                uwbRangeManager.rangingSessions.clear();
                uwbRangeManager.runningBundles.clear();
            }
            // With no secure channel or no registration there is nothing to unregister, and
            // started is left unchanged.
            if (uwbRangeManager.secureChannel == null || !uwbRangeManager.started) {
                return;
            }
            try {
                uwbRangeManager.secureChannel.unregisterOemCallback();
            } catch (IllegalArgumentException e) {
                ByteUtils.logException(TAG, "NxpUwbAdapter unregisterCallbacks error", e);
            } catch (Throwable th) {
                uwbRangeManager.started = false;
                throw th;
            }
        } else if (state == UwbManager.AdapterStateCallback.STATE_ENABLED_ACTIVE
                || state == UwbManager.AdapterStateCallback.STATE_ENABLED_INACTIVE) {
            if (uwbRangeManager.secureChannel == null) {
                ByteUtils.logInfo(TAG, "UWB STATE_ENABLED, state=" + state);
                return;
            }
            ByteUtils.logInfo(TAG, "UWB STATE_ENABLED, state=" + state + ", mIsNxpCallbackRegistered=" + uwbRangeManager.started);
            if (uwbRangeManager.started) {
                return;
            }
            // Unregistering first clears any earlier registration; any exception from it is logged
            // and registration continues.
            try {
                uwbRangeManager.secureChannel.unregisterOemCallback();
            } catch (Exception e2) {
                ByteUtils.logException(TAG, "NxpUwbAdapter unregisterCallbacks before register error", e2);
            }
            // started becomes true whether initCoreDeviceInfo returns normally or throws
            // IllegalArgumentException; other throwables also set it before propagating.
            try {
                uwbRangeManager.secureChannel.initCoreDeviceInfo();
                mIsNxpCallbackRegistered = true;
            } catch (IllegalArgumentException e) {
                mIsNxpCallbackRegistered = true;
                ByteUtils.logException(TAG, "NxpUwbAdapter registerCallbacks error", e);
            } catch (Throwable th) {
                uwbRangeManager.started = true;
                throw th;
            }
            uwbRangeManager.started = mIsNxpCallbackRegistered;
            return;
        } else {
            return;
        }
        uwbRangeManager.started = mIsNxpCallbackRegistered;
    }
}
