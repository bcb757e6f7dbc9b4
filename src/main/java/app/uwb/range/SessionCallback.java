/*
 * Receives ranging session lifecycle callbacks for one session id and passes them to
 * UwbRangeManager and to waiting threads. On open it stores the RangingSession in rangingSessions,
 * and on start it stores the returned bundle in runningBundles, both under manager.lock. Each
 * success or failure callback counts down its latch if one is set, so a blocked caller resumes
 * however the operation ends. Latches must be set through the static setters before the operation
 * starts. Otherwise the callback finds a null latch and releases nothing.
 */
package app.uwb.range;

import android.os.PersistableBundle;
import android.util.Pair;
import android.uwb.RangingReport;
import android.uwb.RangingSession;

import java.util.concurrent.CountDownLatch;

import util.ByteUtils;
import app.task.RangingDataEvent;
import app.task.UwbSessionCallback;
import protocol.ProtocolChecker;
import status.StatusDecoder;

public final class SessionCallback implements RangingSession.Callback, UwbSessionCallback {
    public final int mSessionId;
    public final UwbRangeManager manager;
    public int sessionHandle;
    /**
     * Set by the static helpers and read on callback threads; while a latch is null, its
     * count-down is skipped.
     */
    public CountDownLatch openLatch, startLatch, stopLatch, closeLatch;

    public SessionCallback(UwbRangeManager iccoa2UwbRangeManager, int sessionId) {
        this.manager = iccoa2UwbRangeManager;
        this.mSessionId = sessionId;
    }

    /**
     * Sets both latches in one step; they must be in place before open and start are called,
     * because the callbacks read them when they fire.
     */
    public static void setOpenAndStartLatches(SessionCallback callback, CountDownLatch openLatch, CountDownLatch startLatch) {
        callback.openLatch = openLatch;
        callback.startLatch = startLatch;
    }

    public static int getSessionHandle(SessionCallback callback) {
        return callback.sessionHandle;
    }

    /**
     * StopAndCloseTask calls this before stopping, so onStopped, onStopFailed and onClosed release
     * that task's own latches.
     */
    public static void setStopAndCloseLatches(SessionCallback callback, CountDownLatch stopLatch, CountDownLatch closeLatch) {
        callback.stopLatch = stopLatch;
        callback.closeLatch = closeLatch;
    }

    @Override
    public final void onRangingData(RangingDataEvent rangingDataEvent) { }

    @Override
    public final void onSessionStatus(Pair pair, byte b) {
        // The first element of the pair must be an Integer or the cast throws; it replaces any
        // earlier handle and is later read through getSessionHandle.
        this.sessionHandle = (Integer) pair.first;
        ByteUtils.logInfo("ICCOA2_UwbRangeManager", "RangingSessionCallback sessionHandle=" + this.sessionHandle + " for mSessionId=" + this.mSessionId);
    }

    @Override
    public final void onSessionClosed() { }

    @Override
    public final void onClosed(int reason, PersistableBundle parameters) {
        ByteUtils.logInfo("ICCOA2_UwbRangeManager", "RangingSessionCallback onClosed mSessionId=" + mSessionId);
        if (closeLatch != null) {
            closeLatch.countDown();
        }
    }

    @Override
    public final void onOpenFailed(int reason, PersistableBundle parameters) {
        String onOpenFailedLog;
        // Only "fira" bundles are decoded into a status; other protocols get a generic message.
        if (ProtocolChecker.isProtocol(parameters, "fira")) {
            StatusDecoder statusDecoder = StatusDecoder.fromBundle(parameters);
            onOpenFailedLog = "RangingSessionCallback onOpenFailed mSessionId=" + mSessionId + ", status=" + statusDecoder.status;
        } else {
            onOpenFailedLog = "RangingSessionCallback onOpenFailed mSessionId=" + mSessionId + "unknown protocol and reason";
        }
        ByteUtils.logError("ICCOA2_UwbRangeManager", onOpenFailedLog);
        // The latch is also released on failure, so the waiter cannot tell failure from success by
        // the latch alone; after a failure rangingSessions gets no entry.
        if (openLatch != null) {
            openLatch.countDown();
        }
    }

    @Override
    public final void onOpened(RangingSession session) {
        ByteUtils.logInfo("ICCOA2_UwbRangeManager", "RangingSessionCallback onOpened mSessionId=" + mSessionId);
        synchronized (manager.lock) {
            // The session is stored before the latch is released, so a thread woken by openLatch
            // finds it in the map.
            manager.rangingSessions.put(mSessionId, session);
        }
        if (openLatch != null) {
            openLatch.countDown();
        }
    }

    @Override
    public final void onReconfigureFailed(int reason, PersistableBundle parameters) { }

    @Override
    public final void onReconfigured(PersistableBundle parameters) { }

    @Override
    public final void onReportReceived(RangingReport rangingReport) { }

    @Override
    public final void onStartFailed(int reason, PersistableBundle parameters) {
        String onStartFailedLog;
        if (ProtocolChecker.isProtocol(parameters, "fira")) {
            StatusDecoder statusDecoder = StatusDecoder.fromBundle(parameters);
            onStartFailedLog = "RangingSessionCallback onStartFailed mSessionId=" + mSessionId + ", status=" + statusDecoder.status;
        } else {
            onStartFailedLog = "RangingSessionCallback onStartFailed mSessionId=" + mSessionId + "unknown protocol and reason";
        }
        ByteUtils.logError("ICCOA2_UwbRangeManager", onStartFailedLog);
        if (startLatch != null) {
            startLatch.countDown();
        }
    }

    @Override
    public final void onStarted(PersistableBundle parameters) {
        ByteUtils.logInfo("ICCOA2_UwbRangeManager", "RangingSessionCallback onStarted mSessionId=" + mSessionId);
        synchronized (manager.lock) {
            // The bundle is stored before startLatch is released. StopAndCloseTask later treats
            // its presence as the sign that ranging was started.
            manager.runningBundles.put(mSessionId, parameters);
        }
        if (startLatch != null) {
            startLatch.countDown();
        }
    }

    @Override
    public final void onStopFailed(int reason, PersistableBundle parameters) {
        String onStopFailedLog;
        if (ProtocolChecker.isProtocol(parameters, "fira")) {
            StatusDecoder statusDecoder = StatusDecoder.fromBundle(parameters);
            onStopFailedLog = "RangingSessionCallback onStartFailed mSessionId=" + mSessionId + ", status=" + statusDecoder.status;
        } else {
            onStopFailedLog = "RangingSessionCallback onStartFailed mSessionId=" + mSessionId + "unknown protocol and reason";
        }
        ByteUtils.logError("ICCOA2_UwbRangeManager", onStopFailedLog);
        // The stop latch is released on failure too, so StopAndCloseTask moves on to the close
        // step either way.
        if (stopLatch != null) {
            stopLatch.countDown();
        }
    }

    @Override
    public final void onStopped(int reason, PersistableBundle parameters) {
        ByteUtils.logInfo("ICCOA2_UwbRangeManager", "RangingSessionCallback onStopped mSessionId=" + mSessionId);
        // This is the latch StopAndCloseTask waits on after calling stop().
        if (stopLatch != null) {
            stopLatch.countDown();
        }
    }
}
