/*
 * Stops a ranging session and then closes it, or only stops it when suspending, and clears the
 * manager's records for it. It reads the running bundle and the RangingSession under manager.lock,
 * sets its own latches on the SessionCallback, and waits up to 4 seconds for each callback. With
 * suspend set, it keeps the session open, sets the RunningInfo status to 4, cancels the timeout
 * alarm and sends a suspend message. Otherwise it closes the session, removes it from the
 * manager's maps, cancels the alarm and sends a stop response. If the session object is missing,
 * it skips the close.
 */
package app.uwb.range;

import android.app.PendingIntent;
import android.os.PersistableBundle;
import android.uwb.RangingSession;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import util.ByteUtils;

public final class StopAndCloseTask implements Runnable {
    public final int sessionId;
    public final String sessionKey;
    public final UwbRangeManager manager;
    public final CountDownLatch stopLatch, closeLatch;
    public final SessionCallback callback;
    public final boolean suspend;
    public final byte suspendReason;

    /**
     * Each task creates fresh one-count latches, so one task is needed for each stop attempt.
     */
    public StopAndCloseTask(UwbRangeManager iccoa2UwbRangeManager, String sessionKey, byte[] data, int sessionId, SessionCallback sessionCallback, boolean suspend, byte suspendReason) {
        this.manager = iccoa2UwbRangeManager;
        this.stopLatch = new CountDownLatch(1);
        this.closeLatch = new CountDownLatch(1);
        this.sessionKey = sessionKey;
        this.sessionId = sessionId;
        this.callback = sessionCallback;
        this.suspend = suspend;
        this.suspendReason = suspendReason;
    }

    @Override
    public final void run() {
        ByteUtils.logInfo("ICCOA2_UwbRangeManager", "StopAndCloseRangingTask begin, isTargetSuspend=" + this.suspend);
        PersistableBundle persistableBundle;
        RangingSession rangingSession;
        synchronized (this.manager.lock) {
            // Both lookups are made in one locked block so they reflect the same moment; the
            // blocking calls below run without the lock.
            persistableBundle = (PersistableBundle) this.manager.runningBundles.get(this.sessionId);
            rangingSession = (RangingSession) this.manager.rangingSessions.get(this.sessionId);
        }
        // Set before stop() so that onStopped or onStopFailed releases this task's latch.
        SessionCallback.setStopAndCloseLatches(callback, stopLatch, closeLatch);
        String message;
        if (persistableBundle != null) {
            // A bundle without a session object leaves nothing to stop, so state is cleared and a
            // stop response is sent. The task then ends here even when suspend is set.
            if (rangingSession == null) {
                message = "StopAndCloseRangingTask got runningBundle but rangingSession null just clear status";
                ByteUtils.logWarn("ICCOA2_UwbRangeManager", message);
                manager.sendRangeStopRsp(this.sessionKey);
                if (manager.secureChannel != null) {
                    manager.secureChannel.unregisterSessionCallback(this.sessionId);
                }
                synchronized (this.manager.lock) {
                    this.manager.runningInfos.remove(this.sessionKey);
                    this.manager.rangingCallbacks.remove(this.sessionId);
                    // runningBundles is cleared here because this branch knows a bundle exists; by
                    // the later lost-session path the bundle is already absent or removed.
                    this.manager.runningBundles.remove(this.sessionId);
                }
                this.manager.refreshStepListener();
                UwbRangeManager iccoa2UwbRangeManager = manager;
                ByteUtils.noteSessionKey(this.sessionKey);
                iccoa2UwbRangeManager.ignoreRangingKeyCmd();
                return;
            }
            try {
                // stop() may throw IllegalStateException; the task logs it and continues with the
                // same cleanup.
                rangingSession.stop();
                try {
                    // A timeout is only logged and the task continues as if the session had
                    // stopped, so a late callback can arrive after the later steps.
                    if (!stopLatch.await(4, TimeUnit.SECONDS)) {
                        ByteUtils.logError("ICCOA2_UwbRangeManager", "StopAndCloseRangingTask await session stop timeout");
                    }
                } catch (InterruptedException e) {}
            } catch (IllegalStateException e) {
                ByteUtils.logException("ICCOA2_UwbRangeManager", "StopAndCloseRangingTask rangingSession stop error", e);
            }
            synchronized (manager.lock) {
                // Removed after the stop attempt whatever its outcome, so the session no longer
                // counts as running.
                manager.runningBundles.remove(this.sessionId);
            }
        } else {
            // With no bundle, ranging was never recorded as started, so no stop is sent.
            message = suspend ? "StopAndCloseRangingTask no runningBundle, just as suspend" : "StopAndCloseRangingTask no runningBundle, just close session";
            ByteUtils.logWarn("ICCOA2_UwbRangeManager", message);
        }
        PendingIntent pendingIntent;
        // Suspend leaves the RangingSession and its rangingSessions and rangingCallbacks entries
        // in place.
        if (suspend) {
            RunningInfo runningInfo;
            synchronized (manager.lock) {
                runningInfo = (RunningInfo) manager.runningInfos.get(this.sessionKey);
                // The alarm is taken out of the map under the lock but cancelled after the lock is
                // released, keeping the AlarmManager call outside the locked block.
                pendingIntent = (PendingIntent) manager.timeoutAlarms.remove(this.sessionKey);
            }
            if (runningInfo != null) {
                RunningInfo.setStatus(runningInfo, 4);
            } else {
                ByteUtils.logError("ICCOA2_UwbRangeManager", "StopAndCloseRangingTask no uwbRunningInfo after stop finish");
            }
            this.manager.refreshStepListener();
            manager.sendRangeSuspend(this.sessionKey, this.suspendReason);
            if (pendingIntent != null) {
                manager.alarmManager.cancel(pendingIntent);
            }
            ByteUtils.logInfo("ICCOA2_UwbRangeManager", "StopAndCloseRangingTask end for suspend");
            return;
        }
        // Reached only without suspend. A missing session object leaves nothing to close, so the
        // task only clears state and sends the stop response.
        if (rangingSession == null) {
            message = "StopAndCloseRangingTask lost rangingSession, just clear";
            ByteUtils.logWarn("ICCOA2_UwbRangeManager", message);
            manager.sendRangeStopRsp(this.sessionKey);
            if (manager.secureChannel != null) {
                manager.secureChannel.unregisterSessionCallback(this.sessionId);
            }
            synchronized (manager.lock) {
                manager.runningInfos.remove(this.sessionKey);
                manager.rangingCallbacks.remove(this.sessionId);
            }
            this.manager.refreshStepListener();
            UwbRangeManager iccoa2UwbRangeManager = manager;
            ByteUtils.noteSessionKey(this.sessionKey);
            iccoa2UwbRangeManager.ignoreRangingKeyCmd();
            return;
        }
        // close() is called only after stop has finished or timed out; onClosed releases
        // closeLatch.
        rangingSession.close();
        try {
            if (!closeLatch.await(4, TimeUnit.SECONDS)) {
                ByteUtils.logError("ICCOA2_UwbRangeManager", "StopAndCloseRangingTask await session close timeout");
            }
        } catch (InterruptedException e) {}
        if (manager.secureChannel != null) {
            manager.secureChannel.unregisterSessionCallback(this.sessionId);
        }
        // All four removals happen in one locked block, so readers holding the lock never see the
        // session half-removed.
        synchronized (manager.lock) {
            manager.rangingSessions.remove(this.sessionId);
            manager.rangingCallbacks.remove(this.sessionId);
            manager.runningInfos.remove(this.sessionKey);
            pendingIntent = (PendingIntent) manager.timeoutAlarms.remove(this.sessionKey);
        }
        this.manager.refreshStepListener();
        // The stop response goes out after the maps are cleared, so code reacting to it finds the
        // session gone.
        manager.sendRangeStopRsp(this.sessionKey);
        if (pendingIntent != null) {
            manager.alarmManager.cancel(pendingIntent);
        }
        UwbRangeManager iccoa2UwbRangeManager = manager;
        // This pair runs at the end of each non-suspend exit path and is never called on the
        // suspend path.
        ByteUtils.noteSessionKey(this.sessionKey);
        iccoa2UwbRangeManager.ignoreRangingKeyCmd();
        ByteUtils.logInfo("ICCOA2_UwbRangeManager", "StopAndCloseRangingTask end");
    }
}
