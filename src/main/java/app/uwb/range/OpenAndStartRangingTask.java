/*
 * Brings up one UWB ranging session for a key and reports the outcome to the owning manager. The
 * run converts the range config into a platform parameter bundle, opens a new session unless
 * resuming one the owner already holds, and starts it. After each step it blocks up to 4 seconds
 * on a latch it gave the session callback, then checks the owner's maps for the result. Every read
 * or write of the owner's shared maps here happens under the owner's lock. A failure at any step
 * reports a range failure for the key and removes the entries tied to it; success marks the key's
 * running info, relays the success and may arm a timeout alarm.
 */
package app.uwb.range;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.PersistableBundle;
import android.uwb.RangingSession;
import util.ByteUtils;
import app.evreza.ipc.ApduConfig;
import app.ble.UwbNotificationHandler;
import uwbconfig.UwbConfigData;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class OpenAndStartRangingTask implements Runnable {
    private static final String TAG = "ICCOA2_UwbRangeManager";

    /**
     * One-shot latches created per task and passed to the session callback before anything is
     * opened, so each run waits only on its own signals.
     */
    public final CountDownLatch openLatch;
    public final CountDownLatch sessionStartLatch;
    /**
     * Key under which the owner's running info and timeout alarm are filed and the fail or success
     * reports are sent.
     */
    public final String keyId;
    public final SessionCallback sessionCallback;
    public final byte[] sessionKey;
    /**
     * Used as the key into the owner's session, callback and bundle maps, and as the request code
     * of the timeout alarm's PendingIntent.
     */
    public final int sessionId;
    public final UwbRangeConfig params;
    public final int rangingMode;
    public final int sessionType;
    /**
     * Seconds until the timeout alarm fires; zero or less means no alarm is set.
     */
    public final int timeoutSeconds;
    /**
     * When true the open step is skipped and a session already stored under sessionId is started
     * again.
     */
    public final boolean isResume;
    public final UwbRangeManager owner;

    public OpenAndStartRangingTask(UwbRangeManager owner, String str, SessionCallback sessionCallback
            , byte[] sessionKey, int sessionId, UwbRangeConfig params, int rangingMode
            , int sessionType, int timeoutSeconds, boolean isResume) {
        this.owner = owner;
        this.openLatch = new CountDownLatch(1);
        this.sessionStartLatch = new CountDownLatch(1);
        this.keyId = str;
        this.sessionCallback = sessionCallback;
        this.sessionKey = sessionKey;
        this.sessionId = sessionId;
        this.params = params;
        this.rangingMode = rangingMode;
        this.sessionType = sessionType;
        this.timeoutSeconds = timeoutSeconds;
        this.isResume = isResume;
    }

    @Override
    public final void run() {
        ByteUtils.logDebug(TAG, "OpenAndStartRangingTask begin, sessionId=" + this.sessionId + ", isResume=" + this.isResume);
        PersistableBundle fiRAParameters;
        // An IllegalArgumentException from building or converting the config ends the run before
        // any latch is handed out or any session is opened, so only the running info and callback
        // entries need removing.
        try {
            UwbConfigData converter = UwbConfigBuilder.buildConfig(this.sessionId, this.params, this.rangingMode, this.sessionType);
            fiRAParameters = converter.toBundle();
        } catch (IllegalArgumentException iae) {
            ByteUtils.logError(TAG, "OpenAndStartRangingTask convertConfigToFiraSessionParams fail");
            UwbRangeManager.sendRangeFailFromKey(this.owner, this.keyId);
            synchronized (UwbRangeManager.getLock(this.owner)) {
                UwbRangeManager.getRunningInfos(this.owner).remove(this.keyId);
                UwbRangeManager.getRangingCallbacks(this.owner).remove(Integer.valueOf(this.sessionId));
            }
            UwbRangeManager.refreshStepListener(this.owner);
            return;
        }
        // Must come before openRangingSession and start, so the callback already holds these
        // latches when it is invoked.
        SessionCallback.setOpenAndStartLatches(this.sessionCallback, this.openLatch, this.sessionStartLatch);
        RangingSession sessionX = null;
        if (!this.isResume) {
            ByteUtils.checkNotNull(this.keyId);
            UwbRangeManager.ignoreRangingKeyCmd(this.owner);

            // The session callback is registered with the secure channel before the session opens,
            // and each later failure path unregisters it again.
            if (UwbRangeManager.getSecureChannel(this.owner) != null) {
                UwbRangeManager.getSecureChannel(this.owner).registerSessionCallback(this.sessionId, this.sessionCallback);
            }

            try {
                // A SecurityException here undoes the same state as the timeout path below; other
                // exceptions are not caught.
                UwbRangeManager.getUwbManager(this.owner).openRangingSession(fiRAParameters, UwbRangeManager.getAdapterExecutor(this.owner), this.sessionCallback);
            } catch (SecurityException se) {
                ByteUtils.logException(TAG, "OpenAndStartRangingTask openRangingSession SecurityException", se);
                UwbRangeManager.sendRangeFailFromKey(this.owner, this.keyId);
                if (UwbRangeManager.getSecureChannel(this.owner) != null) {
                    UwbRangeManager.getSecureChannel(this.owner).unregisterSessionCallback(this.sessionId);
                }
                synchronized (UwbRangeManager.getLock(this.owner)) {
                    UwbRangeManager.getRunningInfos(this.owner).remove(this.keyId);
                    UwbRangeManager.getRangingCallbacks(this.owner).remove(Integer.valueOf(this.sessionId));
                }
                UwbRangeManager.refreshStepListener(this.owner);
                ByteUtils.checkNotNull(this.keyId);
                UwbRangeManager.ignoreRangingKeyCmd(this.owner);
                return;
            }

            // Waits at most 4 seconds for the open signal and fails the key on timeout; an
            // interrupted wait falls through to the session lookup below.
            try {
                if (!this.openLatch.await(4L, TimeUnit.SECONDS)) {
                    ByteUtils.logError(TAG, "OpenAndStartRangingTask await openRangingSession timeout");
                    UwbRangeManager.sendRangeFailFromKey(this.owner, this.keyId);
                    if (UwbRangeManager.getSecureChannel(this.owner) != null) {
                        UwbRangeManager.getSecureChannel(this.owner).unregisterSessionCallback(this.sessionId);
                    }
                    synchronized (UwbRangeManager.getLock(this.owner)) {
                        UwbRangeManager.getRunningInfos(this.owner).remove(this.keyId);
                        UwbRangeManager.getRangingCallbacks(this.owner).remove(Integer.valueOf(this.sessionId));
                    }
                    UwbRangeManager.refreshStepListener(this.owner);
                    ByteUtils.checkNotNull(this.keyId);
                    UwbRangeManager.ignoreRangingKeyCmd(this.owner);
                    return;
                }
            } catch (InterruptedException e) {
            }

            // A released latch is not enough: the open only counts as successful if a session is
            // now stored under sessionId in the owner's session map.
            synchronized (UwbRangeManager.getLock(this.owner)) {
                sessionX = UwbRangeManager.getRangingSessions(this.owner).get(this.sessionId);
            }
            if (sessionX == null) {
                ByteUtils.logError(TAG, "OpenAndStartRangingTask openRangingSession fail");
                UwbRangeManager.sendRangeFailFromKey(this.owner, this.keyId);
                if (UwbRangeManager.getSecureChannel(this.owner) != null) {
                    UwbRangeManager.getSecureChannel(this.owner).unregisterSessionCallback(this.sessionId);
                }
                synchronized (UwbRangeManager.getLock(this.owner)) {
                    UwbRangeManager.getRunningInfos(this.owner).remove(this.keyId);
                    UwbRangeManager.getRangingCallbacks(this.owner).remove(Integer.valueOf(this.sessionId));
                }
                UwbRangeManager.refreshStepListener(this.owner);
                ByteUtils.checkNotNull(this.keyId);
                UwbRangeManager.ignoreRangingKeyCmd(this.owner);
                return;
            }

            ByteUtils.logDebug(TAG, "OpenAndStartRangingTask openRangingSession succ");
            // With a secure channel present, extra app configurations built from ApduConfig's seed
            // and tag are pushed for the session handle the callback recorded; a non-zero status
            // is only logged and ranging still proceeds.
            if (UwbRangeManager.getSecureChannel(this.owner) != null) {
                int sessionHandle = SessionCallback.getSessionHandle(this.sessionCallback);
                UwbNotificationHandler appConfig = new UwbNotificationHandler(4);
                appConfig.setAntennasConfigRx(ApduConfig.getInstance().getSeed());
                appConfig.setAntennasConfigTx(ApduConfig.getInstance().getTag());
                ByteUtils.logDebug(TAG, "OpenAndStartRangingTask setExtAppConfigurations for sessionId" + this.sessionId + ", sessionHandle=" + sessionHandle);
                if (UwbRangeManager.getSecureChannel(this.owner).setExtAppConfigurations(appConfig.getList(), sessionHandle).getStatus() != 0) {
                    ByteUtils.logError(TAG, "OpenAndStartRangingTask setExtAppConfigurations fail");
                }
            }
        } else {
            // On resume the session must already be in the owner's map; if it is missing, only a
            // failure is reported and no map entries are removed.
            synchronized (UwbRangeManager.getLock(this.owner)) {
                sessionX = UwbRangeManager.getRangingSessions(this.owner).get(this.sessionId);
            }
            if (sessionX == null) {
                ByteUtils.logError(TAG, "OpenAndStartRangingTask RESUME but rangingSession null for session id:" + this.sessionId);
                UwbRangeManager.sendRangeFailFromKey(this.owner, this.keyId);
                ByteUtils.logDebug(TAG, "OpenAndStartRangingTask end");
                return;
            }
        }

        // The same bundle used to open the session is passed to start; both the fresh and the
        // resumed path reach here with a non-null session.
        sessionX.start(fiRAParameters);
        ByteUtils.logDebug(TAG, "OpenAndStartRangingTask call session start trigger");

        try {
            // Cleanup after a start timeout also closes the session and drops it from the session
            // map, unlike the open-stage failures, because the session is open by now.
            if (!this.sessionStartLatch.await(4L, TimeUnit.SECONDS)) {
                ByteUtils.logError(TAG, "OpenAndStartRangingTask await session start timeout");
                UwbRangeManager.sendRangeFailFromKey(this.owner, this.keyId);
                sessionX.close();
                if (UwbRangeManager.getSecureChannel(this.owner) != null) {
                    UwbRangeManager.getSecureChannel(this.owner).unregisterSessionCallback(this.sessionId);
                }
                synchronized (UwbRangeManager.getLock(this.owner)) {
                    UwbRangeManager.getRangingSessions(this.owner).remove(Integer.valueOf(this.sessionId));
                    UwbRangeManager.getRunningInfos(this.owner).remove(this.keyId);
                    UwbRangeManager.getRangingCallbacks(this.owner).remove(Integer.valueOf(this.sessionId));
                }
                UwbRangeManager.refreshStepListener(this.owner);
                ByteUtils.checkNotNull(this.keyId);
                UwbRangeManager.ignoreRangingKeyCmd(this.owner);
                return;
            }
        } catch (InterruptedException e) {
        }

        // Start success is judged by an entry for sessionId in the owner's running bundles;
        // fiRAParameters is reused to hold that lookup.
        synchronized (UwbRangeManager.getLock(this.owner)) {
            fiRAParameters = UwbRangeManager.getRunningBundles(this.owner).get(this.sessionId);
        }
        if (fiRAParameters == null) {
            ByteUtils.logError(TAG, "OpenAndStartRangingTask session start fail");
            UwbRangeManager.sendRangeFailFromKey(this.owner, this.keyId);
            sessionX.close();
            if (UwbRangeManager.getSecureChannel(this.owner) != null) {
                UwbRangeManager.getSecureChannel(this.owner).unregisterSessionCallback(this.sessionId);
            }
            synchronized (UwbRangeManager.getLock(this.owner)) {
                UwbRangeManager.getRangingSessions(this.owner).remove(Integer.valueOf(this.sessionId));
                UwbRangeManager.getRunningInfos(this.owner).remove(this.keyId);
                UwbRangeManager.getRangingCallbacks(this.owner).remove(Integer.valueOf(this.sessionId));
            }
            UwbRangeManager.refreshStepListener(this.owner);
            ByteUtils.checkNotNull(this.keyId);
            UwbRangeManager.ignoreRangingKeyCmd(this.owner);
            return;
        }

        ByteUtils.logDebug(TAG, "OpenAndStartRangingTask session start succ");

        // Status 2 is applied whether or not an entry existed, so after success the key's running
        // info always carries it; a missing entry is rebuilt from this task's sessionId and
        // sessionKey.
        RunningInfo uwbRunningInfo;
        synchronized (UwbRangeManager.getLock(this.owner)) {
            uwbRunningInfo = UwbRangeManager.getRunningInfos(this.owner).get(this.keyId);
        }
        if (uwbRunningInfo != null) {
            RunningInfo.setStatus(uwbRunningInfo, 2);
        } else {
            ByteUtils.logWarn(TAG, "OpenAndStartRangingTask succ but no UwbRunningInfo");
            uwbRunningInfo = new RunningInfo();
            RunningInfo.setSessionId(uwbRunningInfo, this.sessionId);
            RunningInfo.setData(uwbRunningInfo, this.sessionKey);
            RunningInfo.setStatus(uwbRunningInfo, 2);
            synchronized (UwbRangeManager.getLock(this.owner)) {
                UwbRangeManager.getRunningInfos(this.owner).put(this.keyId, uwbRunningInfo);
            }
        }
        // The step listener is refreshed on every exit that changes the running infos, including
        // each failure cleanup above.
        UwbRangeManager.refreshStepListener(this.owner);
        UwbRangeManager.relaySendRangeSucc(this.owner, this.keyId, this.sessionKey, this.timeoutSeconds);
        // Multiplying by a long keeps large values from overflowing int; 30 seconds gives 30000
        // ms, while 0 or a negative value skips the alarm.
        long timeoutMillis = this.timeoutSeconds * 1000L;
        if (timeoutMillis > 0) {
            ByteUtils.logDebug(TAG, "OpenAndStartRangingTask set timeout to " + this.timeoutSeconds + " for keyId=" + this.keyId);
            PendingIntent pendingIntent = null;
            // Any alarm already stored for this key is taken out and cancelled first, so at most
            // one timeout alarm per key is tracked.
            synchronized (UwbRangeManager.getLock(this.owner)) {
                pendingIntent = UwbRangeManager.getTimeoutAlarms(this.owner).remove(this.keyId);
            }
            if (pendingIntent != null) {
                UwbRangeManager.getAlarmManager(this.owner).cancel(pendingIntent);
            }
            // The broadcast carries keyId as an extra and is limited to one package.
            Intent alarmIntent = new Intent("com.xiaomi.evreza.iccoa.UWB_TIMEOUT");
            alarmIntent.setPackage("com.xiaomi.evreza");
            alarmIntent.putExtra("keyId", this.keyId);
            pendingIntent = PendingIntent.getBroadcast(UwbRangeManager.getContext(this.owner), this.sessionId, alarmIntent, 335544320);

            // The trigger is an absolute wall-clock time: now plus the timeout.
            long whenToTrigger = System.currentTimeMillis() + timeoutMillis;
            UwbRangeManager.getAlarmManager(this.owner).setExactAndAllowWhileIdle(0, whenToTrigger, pendingIntent);
            synchronized (UwbRangeManager.getLock(this.owner)) {
                UwbRangeManager.getTimeoutAlarms(this.owner).put(this.keyId, pendingIntent);
            }
        } else {
            ByteUtils.logDebug(TAG, "OpenAndStartRangingTask ignore timeout set for keyId=" + this.keyId);
        }

        ByteUtils.logDebug(TAG, "OpenAndStartRangingTask end");
    }
}
