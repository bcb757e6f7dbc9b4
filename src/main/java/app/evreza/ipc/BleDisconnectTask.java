/*
 * Runs after a BLE connection state change and acts only on a disconnect. It drops the key's entry
 * and pending request from the owning BleLocalService2. For special key ids it reports the
 * recorded session events, with a final "disconnect" event and the elapsed time, then drops the
 * session. If the key was the one being authenticated, it cancels queued handler messages, closes
 * the transport, wakes any thread waiting on the owner's condition and clears connectedKeyId.
 */
package app.evreza.ipc;

import android.os.SystemClock;

import report.EventReporter;
import util.ByteUtils;

import java.util.ArrayList;

public final class BleDisconnectTask implements Runnable {
    private static final String TAG = "ICCOA2_IccoaApduHelper";

    public final VehicleAuthCallback helper;
    public final boolean connected;
    public final String keyId;

    public BleDisconnectTask(VehicleAuthCallback helper, boolean connected, String keyId) {
        this.helper = helper;
        this.connected = connected;
        this.keyId = keyId;
    }

    @Override
    public final void run() {
        VehicleAuthCallback helper = this.helper;
        boolean connected = this.connected;
        String keyId = this.keyId;
        // A connected event does nothing; all cleanup is for disconnects.
        if (!connected) {
            ByteUtils.logDebug(TAG, "onBleConnectionStateChange keyId:" + keyId + " disconnected");
            synchronized (((BleLocalService2) helper.owner).entryLock) {
                ((BleLocalService2) helper.owner).entries.remove(keyId);
            }

            synchronized (((BleLocalService2) helper.owner).pendingRequests) {
                ((BleLocalService2) helper.owner).pendingRequests.remove(keyId);
            }

            // gattLock is held across the session flush and the connectedKeyId checks, so other
            // code holding the same lock never sees those updates half done.
            synchronized (((BleLocalService2) helper.owner).gattLock) {
                boolean isKeylessEntry = BleConstants.isSpecialKeyId(keyId);
                if (isKeylessEntry) {
                    RecordingSession record = (RecordingSession) ((BleLocalService2) helper.owner).gattProviders.get(keyId);
                    if (record != null) {
                        ArrayList events = record.events;
                        // A report is sent only if events were recorded, but the session is
                        // removed either way.
                        if (!events.isEmpty()) {
                            events.add(EventReporter.buildEvent("disconnect", "0"));
                            // Example: startTime 1000 and elapsedRealtime 4500 give a duration of
                            // 3500 ms.
                            long duration = SystemClock.elapsedRealtime() - record.startTime;
                            int eventType = 1;
                            EventReporter.getReporter().report(keyId, eventType, duration, events);
                        }

                        ((BleLocalService2) helper.owner).gattProviders.remove(keyId);
                    }
                }

                // keyId must be non-null here, since equals is called on it.
                if (keyId.equals(((BleLocalService2) helper.owner).connectedKeyId)) {
                    ByteUtils.logDebug(TAG, "AuthingKeyId is disconnected, closeChannel");

                    ((BleLocalService2) helper.owner).handler.removeMessages(0);
                    if (((BleLocalService2) helper.owner).transport.isOpen()) {
                        ((BleLocalService2) helper.owner).transport.close();
                    }

                    // signalAll wakes threads blocked on the condition so they need not wait for
                    // their timeout. Nulling the condition afterwards makes a later disconnect
                    // skip this step.
                    if (((BleLocalService2) helper.owner).condition != null) {
                        ((BleLocalService2) helper.owner).lock.lock();
                        ((BleLocalService2) helper.owner).condition.signalAll();
                        ((BleLocalService2) helper.owner).lock.unlock();
                        ((BleLocalService2) helper.owner).condition = null;
                    }

                    ((BleLocalService2) helper.owner).connectedKeyId = null;
                }
            }

        }
    }
}
