/*
 * Reacts to step-sensor events by notifying UWB ranging sessions. The listener reaches its
 * UwbRangeManager through a chain of objects: the StepDetector's listener is a ShareKeyCallback,
 * and that callback's own callback is the manager. Events are throttled using the manager's
 * lastStepTimestamp. The manager's runningInfos map is then walked under its lock, and each entry
 * whose status is 4 gets a BLE message keyed by its id.
 */
package app.uwb.range;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;

import app.evreza.ipc.ShareKeyCallback;
import util.ByteUtils;
import sensor.StepDetector;

import java.util.Arrays;
import java.util.Map;

public final class StepDetectorListener implements SensorEventListener {
    public final StepDetector owner;

    public StepDetectorListener(StepDetector o) {
        this.owner = o;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Only events from sensor type 33171047 are handled; all others are ignored.
        if (sensorEvent.sensor.getType() == 33171047) {
            ByteUtils.logInfo("ICCOA2_DeviceStepDetector", "onSensorChanged one step" + Arrays.toString(sensorEvent.values));
            // Both casts assume that object chain. Any other type at either step throws
            // ClassCastException.
            UwbRangeManager owner = (UwbRangeManager) ((ShareKeyCallback) this.owner.listener).callback;
            long jElapsedRealtime = SystemClock.elapsedRealtime();
            // Example: if the last notification was at 5000 ms, an event at 12000 gives 7000 and
            // is dropped, while one at 16000 gives 11000 and goes through.
            long j = jElapsedRealtime - owner.lastStepTimestamp;
            // Notify at most once every 10 seconds
            if (j < 10000) {
                return;
            }
            ByteUtils.logInfo("ICCOA2_UwbRangeManager", "notifyDeviceStepDetector currentTime=" + jElapsedRealtime);
            // The timestamp is updated before any send, so sends that fail still open a fresh
            // 10-second window.
            owner.lastStepTimestamp = jElapsedRealtime;
            synchronized (owner.lock) {
                for (Map.Entry entry : owner.runningInfos.entrySet()) {
                    String key = (String) entry.getKey();
                    if (((RunningInfo) entry.getValue()).status == 4) {
                        ByteUtils.logInfo("ICCOA2_UwbRangeManager", "notifyDeviceStepDetector notify keyId=" + key);
                        // The payload is emptyPayload followed by three fixed bytes, and it is
                        // rebuilt for every matching entry.
                        byte[] bArrC0 = ByteUtils.concat(UwbRangeManager.emptyPayload, new byte[]{0x55, (byte) 0x01, (byte) 0x02});
                        // A failed send is only logged, and the loop carries on with the next key.
                        if (!owner.bleSender.sendDataType(key, 1, 8192, bArrC0)) {
                            ByteUtils.logWarn("ICCOA2_UwbRangeManager", "sendBleMsgUwbRangeResumeNotify sendData fail");
                        }
                    }
                }
            }
        }
    }
}
