/*
 * Per-session listener for both platform RangingSession events and NXP session notifications,
 * keyed by the unsigned int parsed from the session key's hex. Each lifecycle callback updates the
 * RangingService maps and then posts true or false to commandQueue. That post is how
 * RangingService's submit and getResult sequence learns the outcome. Vehicle ranging through
 * ConnectionManager is switched opposite to UWB: it is stopped on onStarted and onClosed and
 * started again on onStopped.
 */
package app.uwb;

import android.os.PersistableBundle;
import android.util.Log;
import android.util.Pair;
import android.uwb.RangingReport;
import android.uwb.RangingSession;

import app.task.RangingDataEvent;
import app.task.UwbSessionCallback;

import app.ble.ConnectionManager;
import app.ble.VehicleConnection;

import util.ByteUtils;
import app.params.StartStatus;

public final class SessionCallback implements RangingSession.Callback, UwbSessionCallback {
    private static final String TAG = "DKF-NxpRangingService:";

    /**
     * Holds the vehicle id given to setStepDetectIndex. The callbacks pass it to findVehicleById.
     */
    public int stsIndex;
    /**
     * Stays null until setStepDetectIndex runs, and while it is null every vehicle start or stop
     * step is skipped.
     */
    public ConnectionManager stepDetectCallback;
    public final RangingService service;
    public final byte[] sessionKey;
    public final int sessionId;

    public SessionCallback(RangingService service, byte[] sessionKey) {
        this.service = service;
        this.sessionKey = sessionKey;
        this.sessionId = Integer.parseUnsignedInt(ByteUtils.bytesToHex(sessionKey), 16);
    }

    @Override
    public final void onRangingData(RangingDataEvent data) {
    }

    public final void setStepDetectIndex(int index) {
        this.stsIndex = index;
        this.stepDetectCallback = ConnectionManager.instance;
    }

    @Override
    public final void onSessionStatus(Pair sessionPair, byte status) {
        Log.i(TAG, "session status ntf received session Id = " + sessionPair.second + "  SessionHandle = " + sessionPair.first + " state = " + status);
        // Stores session id (second) mapped to handle (first), which sendMessage reads to apply
        // the ext app config.
        service.sessionHandles.put((Integer) sessionPair.second, (Integer) sessionPair.first);
    }

    @Override
    public final void onSessionClosed() {
    }

    @Override
    public final void onClosed(int reason, PersistableBundle params) {
        // Clears the session from every map, including the static activeSessions, before posting
        // true for the waiting close.
        RangingManager.activeSessions.remove(sessionId);
        service.sessions.remove(sessionId);
        service.listeners.remove(sessionId);
        service.ranges.remove(sessionId);
        service.ids.remove(sessionId);
        if (stepDetectCallback != null) {
            Log.i(TAG, "unregister step detect callback");
            VehicleConnection vehicle = stepDetectCallback.findVehicleById(stsIndex);
            if (vehicle != null) {
                vehicle.stopRanging();
            }
        }
        service.commandQueue.post(true);
    }

    @Override
    public final void onOpenFailed(int reason, PersistableBundle params) {
        Log.i(TAG, "ranging session onOpenFailed, errorCode: " + reason);
        // The false post makes sendMessage's open result fail, so it returns before starting.
        service.commandQueue.post(false);
    }

    @Override
    public final void onOpened(RangingSession session) {
        Log.i(TAG, "ranging session onOpened");
        RangingManager.activeSessions.add(sessionId);
        service.sessions.put(sessionId, session);
        // The session stays IDLE until onStarted or sendMessage sets it to RANGING.
        service.listeners.put(sessionId, RangingState.IDLE);
        service.commandQueue.post(true);
    }

    @Override
    public final void onReconfigureFailed(int reason, PersistableBundle params) {
    }

    @Override
    public final void onReconfigured(PersistableBundle params) {
    }

    @Override
    public final void onReportReceived(RangingReport report) {
    }

    @Override
    public final void onStartFailed(int reason, PersistableBundle params) {
        Log.i(TAG, "ranging session onStartFailed, errorCode: " + reason);
        service.commandQueue.post(false);
    }

    @Override
    public final void onStarted(PersistableBundle params) {
        Log.i(TAG, "ranging session onStarted");
        service.listeners.put(sessionId, RangingState.RANGING);
        // The start STS index goes into ranges, where getSessionStatus and buildSessionParams read
        // it. Storing this callback in ids lets the resume methods update its vehicle id.
        StartStatus status = StartStatus.parse(params);
        service.ranges.put(sessionId, status.stsIndex);
        service.ids.put(sessionId, this);
        if (stepDetectCallback != null) {
            Log.i(TAG, "unregister step detect callback");
            VehicleConnection vehicle = stepDetectCallback.findVehicleById(stsIndex);
            if (vehicle != null) {
                vehicle.stopRanging();
                vehicle.uwbSessionId = sessionKey;
            }
        }
        Log.i(TAG, "ranging start, sts index: " + status.stsIndex);
        service.commandQueue.post(true);
    }

    @Override
    public final void onStopFailed(int reason, PersistableBundle params) {
        // Posts false and leaves the session state unchanged.
        service.commandQueue.post(false);
    }

    @Override
    public final void onStopped(int reason, PersistableBundle params) {
        service.listeners.put(sessionId, RangingState.IDLE);
        // PersistableBundle.getInt returns 0 when the key is absent. The value becomes the base
        // for buildSessionParams' next attempt.
        int lastStsIndex = params.getInt("last_sts_index");
        service.ranges.put(sessionId, lastStsIndex);
        if (stepDetectCallback != null) {
            Log.i(TAG, "register step detect callback");
            VehicleConnection vehicle = stepDetectCallback.findVehicleById(stsIndex);
            if (vehicle != null) {
                vehicle.startRanging();
            }
        }
        Log.i(TAG, "onStopped, last sts: " + lastStsIndex);
        service.commandQueue.post(true);
    }
}
