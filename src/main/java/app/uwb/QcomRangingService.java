/*
 * Drives UWB ranging sessions for vehicle keys through the platform UwbManager, keyed by an int
 * session id parsed from the session-key bytes. Each session operation (open, start, stop, close,
 * suspend, resume) is wrapped in a command object and handed to the single UwbCommandQueue.
 * Callers that need the outcome then read getResult and accept only a Boolean true together with a
 * true submit return. Shared inherited maps hold the RangingSession per id, its RangingState, the
 * session key per keyId and a per-id timeout. A single-thread executor receives the platform open
 * callbacks and runs background dispatch tasks.
 */
package app.uwb;

import util.ByteUtils;
import android.content.Context;
import android.os.PersistableBundle;
import android.util.Log;
import android.uwb.RangingSession;
import android.uwb.UwbManager;
import app.ble.ConnectionManager;
import app.ble.UwbConfig;
import app.task.DispatchRunnable;
import app.params.ApduCommand;
import app.params.ApduCommandBuilder;
import app.params.ApduTlv;
import app.params.Defaults;
import app.params.RangingSessionHandler;
import app.params.SessionParamsBuilder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class QcomRangingService extends RangingManager {
    public final UwbManager uwbManager;
    public final ExecutorService executor3;
    /**
     * Serialises session commands. Results are read with getResult immediately after the matching
     * submit, so the two calls belong together.
     */
    public final UwbCommandQueue opQueue;

    public QcomRangingService(Context context) {
        // The executor and queue are created before the queue is started and before the first task
        // is posted to the executor, so both exist by the time that task runs.
        this.executor3 = Executors.newSingleThreadExecutor();
        this.opQueue = new UwbCommandQueue();
        this.uwbManager = context.getSystemService(UwbManager.class);
        this.opQueue.start();
        this.executor3.execute(new DispatchRunnable(this, 2));
    }

    public static void startSession(RangingSession session, RangingSessionHandler handler) {
        session.start(handler.toBundle());
    }

    public static void stopSession(RangingSession session) {
        session.stop();
    }

    /**
     * Drops the keySessions entry for keyId in every case, even when sessionIdBytes is null or no
     * session is found. That frees the key for a fresh open.
     */
    public static void closeSession(QcomRangingService qcomRangingService, byte[] sessionIdBytes, String keyId) {
        if (sessionIdBytes != null) {
            Log.d("DKF-QcomRangingService:", "close ranging session!");
            // The id is the key bytes read as unsigned hex, so hex text 00000102 gives 258 and
            // FFFFFFFF gives -1. A value above 0xFFFFFFFF throws NumberFormatException.
            int sessionId = Integer.parseUnsignedInt(ByteUtils.toHex(sessionIdBytes), 16);
            RangingSession rangingSession = qcomRangingService.sessions.get(sessionId);
            if (rangingSession == null) {
                Log.i("DKF-QcomRangingService:", "close uwb session request, but ranging session is null, return");
            } else {
                Log.d("DKF-QcomRangingService:", "close ranging");
                UwbCommandQueue queue = qcomRangingService.opQueue;
                boolean success = queue.submit(new SessionCommand(rangingSession, 7), "Close Session");
                Boolean b = (Boolean) queue.getResult();
                if (success && b != null && b) {
                    Log.d("DKF-QcomRangingService:", "close ranging done!");
                }
            }
        }
        qcomRangingService.keySessions.remove(keyId);
    }

    /**
     * Open results are delivered on executor3 to the given ResponseRecord, not to the calling
     * thread.
     */
    public static void openRangingSession(QcomRangingService qcomRangingService, ApduCommand cmd, ResponseRecord response) {
        PersistableBundle bundle = cmd.toBundle();
        qcomRangingService.uwbManager.openRangingSession(bundle, qcomRangingService.executor3, response);
    }

    public static void startRanging(RangingSession session, RangingSessionHandler handler) {
        session.start(handler.toBundle());
    }

    public static void closeSession(RangingSession session) {
        session.close();
    }

    public static void restartSession(RangingSession session, RangingSessionHandler handler) {
        session.start(handler.toBundle());
    }

    public static void closeRanging(RangingSession session) {
        session.close();
    }

    public static void stopRanging(RangingSession session) {
        session.stop();
    }

    @Override
    public final byte[] buildMessage(UwbConfig config) {
        // The resolution value is discarded; the method returns a new 8-byte array of zeros.
        this.uwbManager.elapsedRealtimeResolutionNanos();
        return new byte[8];
    }

    @Override
    public final int getSessionStatus(byte[] buffer) {
        // Falls back to 1000 when no timeout is stored for the id.
        return this.timeouts.getOrDefault(Integer.parseUnsignedInt(ByteUtils.toHex(buffer), 16), 1000).intValue();
    }

    @Override
    public final void suspendSession(byte[] sessionIdBytes) {
        Log.d("DKF-QcomRangingService:", "suspend ranging session!");
        int sessionId = Integer.parseUnsignedInt(ByteUtils.toHex(sessionIdBytes), 16);
        RangingSession rangingSession = this.sessions.get(sessionId);
        Log.i("DKF-QcomRangingService:", "ranging status " + this.states2.get(Integer.valueOf(sessionId)));
        if (rangingSession == null) {
            Log.i("DKF-QcomRangingService:", "suspend ranging request, but ranging session is null, return");
        } else if (this.states2.get(sessionId) == RangingState.RANGING) {
            this.opQueue.submit(new SessionCommand(rangingSession, 6), "suspend Ranging");
            this.states2.put(sessionId, RangingState.SUSPEND);
            Log.d("DKF-QcomRangingService:", "suspend ranging done!");
        } else {
            Log.e("DKF-QcomRangingService:", "suspend ranging called but is ranging is false");
        }
    }

    @Override
    public final boolean resumeSessionWithOption(byte[] cmd, int callback, int controllerId) {
        Log.d("DKF-QcomRangingService:", "configurable resume ranging session!");
        // With isDynamic true, callback is used as the session type instead of the fixed value 3.
        RangingSessionHandler handler = buildSessionParams(cmd, true, callback, controllerId);
        int sessionId = Integer.parseUnsignedInt(ByteUtils.toHex(cmd), 16);
        RangingSession session = this.sessions.get(sessionId);
        if (session == null) {
            Log.i("DKF-QcomRangingService:", "ranging resume request, but ranging session is null, return false");
            return false;
        }
        ((ResponseRecord) this.callbacks.get(sessionId)).bindStepDetect(controllerId);
        // If the state is not SUSPEND (for example already RANGING or never set), nothing is
        // queued and the method still marks RANGING and returns true.
        if (this.states2.get(sessionId) == RangingState.SUSPEND) {
            RangingTask task = new RangingTask(session, handler, 3);
            UwbCommandQueue queue = this.opQueue;
            boolean success = queue.submit(task, "resume ranging");
            Boolean b = (Boolean) queue.getResult();
            if (!success || b == null || !b) {
                return false;
            }
        }
        this.states2.put(sessionId, RangingState.RANGING);
        Log.d("DKF-QcomRangingService:", "configurable resume ranging done!");
        return true;
    }

    @Override
    public final boolean resumeSession(int callback, byte[] cmd) {
        Log.d("DKF-QcomRangingService:", "resume ranging session!");
        // Passing false makes buildSessionParams ignore the -1 and use session type 3.
        RangingSessionHandler handler = buildSessionParams(cmd, false, -1, callback);
        int sessionId = Integer.parseUnsignedInt(ByteUtils.toHex(cmd), 16);
        RangingSession session = this.sessions.get(sessionId);
        if (session == null) {
            Log.i("DKF-QcomRangingService:", "ranging resume request, but ranging session is null, return false");
            return false;
        }
        ((ResponseRecord) this.callbacks.get(sessionId)).bindStepDetect(callback);
        if (this.states2.get(sessionId) == RangingState.SUSPEND) {
            // Same path as resumeSessionWithOption except for the command code and the fixed
            // session type.
            RangingTask task = new RangingTask(session, handler, 4);
            UwbCommandQueue queue = this.opQueue;
            boolean success = queue.submit(task, "resume ranging");
            Boolean b = (Boolean) queue.getResult();
            if (!success || b == null || !b) {
                return false;
            }
        }
        this.states2.put(sessionId, RangingState.RANGING);
        Log.d("DKF-QcomRangingService:", "resume ranging done!");
        return true;
    }

    @Override
    public final void sendMessage(UwbConfig controller2, final int controllerId) {
        RangingSessionHandler handler;
        byte[] controller1 = controller2.getSessionKey();
        // Same unsigned-hex conversion as elsewhere; this id is used for the final start step on
        // both branches.
        final int sessionId = Integer.parseUnsignedInt(ByteUtils.toHex(controller2.getSessionKey()), 16);
        ConnectionManager.getInstance();
        final String keyId = ConnectionManager.findVehicleById(controllerId).getKeyId();
        // An allowed id skips opening entirely and goes straight to starting with parameters from
        // buildSessionParams.
        if (RangingManager.isAllowedId(controller1)) {
            handler = buildSessionParams(controller1, false, -1, controllerId);
            Log.d("DKF-QcomRangingService:", "session already exists, start it directly");
        } else {
            ConcurrentHashMap concurrentHashMap = this.keySessions;
            final byte[] oldSession = (byte[]) concurrentHashMap.get(keyId);
            // Another session already recorded for this keyId is closed asynchronously on
            // executor3 while this open continues on the calling thread.
            if (oldSession != null) {
                Log.d("DKF-QcomRangingService:", "close same key's other uwb session if any");
                this.executor3.execute(new app.ble.DispatchRunnable(this, oldSession, keyId, 3));
            } else {
                Log.d("DKF-QcomRangingService:", "no old session for keyId: " + keyId);
            }
            Log.d("DKF-QcomRangingService:", "open ranging session!");
            final byte[] headerBytes = controller2.getHeaderBytes();
            // big-endian int from the first four key bytes
            final int i = headerBytes[0] << 24 | (headerBytes[1] & 0xff) << 16 | (headerBytes[2] & 0xff) << 8 | (headerBytes[3] & 0xff);
            Log.i("DKF-QcomRangingService:", "channel number: " + ((int) controller2.getTypeCode()) + "\nhopping config mode: " + controller2.getDeviceRole() + "\nhopping sequence: " + controller2.getAntennaIndex() + "\nuwb init time: 0\nStsIndex: 1000\nNumChapsPerSlot: " + ((int) controller2.chapsPerSlot) + "\nNumResponder: " + ((int) controller2.getControllerNum()) + "\nSlotPerRound: " + ((int) controller2.slotsPerRound) + "\nRANMultiplier: 3\nSessionId: " + ByteUtils.toHex(controller2.sessionKey) + "\nSYNCCodeIndex: " + ((int) controller2.getPreambleIndex()) + "\nUwbConfigId: " + ((int) controller2.getShortValue()) + "\nHopModeKey: " + ByteUtils.toHex(headerBytes) + "\nHopModeKeyInt: " + i + "\nPulseShapeCombo: 0");
            // The values logged above are those fed to the builder. The constants in the log (init
            // time 0, StsIndex 1000, multiplier 3, pulse shape 0) are not taken from the config.
            ApduCommandBuilder builder = new ApduCommandBuilder();
            builder.setSessionId(Integer.parseUnsignedInt(ByteUtils.toHex(controller2.sessionKey), 16));
            builder.setChannel(controller2.getTypeCode());
            builder.setHoppingMode(controller2.getDeviceRole());
            builder.setHoppingSequence(controller2.getAntennaIndex());
            builder.pulseShapeCombo = 0;
            builder.setNumChapsPerSlot(controller2.chapsPerSlot);
            builder.setNumResponders(controller2.getControllerNum());
            builder.setSlotPerRound(controller2.slotsPerRound);
            builder.params.add(Defaults.params);
            builder.applyDefaults();
            builder.setSessionId(ByteUtils.toInt(controller2.sessionKey));
            builder.setSyncCodeIndex(controller2.getPreambleIndex());
            builder.setUwbConfigId(controller2.getShortValue());
            builder.hopModeKeyInt = i;
            builder.tlvs.add(ApduTlv.of(new byte[]{0}));
            // The built command carries the defaults parameter set and a single-byte TLV of 0
            // alongside the config values.
            ApduCommand command2 = builder.build();
            ResponseRecord responseRecord = new ResponseRecord(this, controller1);
            responseRecord.bindStepDetect(controllerId);
            // The open runs through the queue like other commands, and the ResponseRecord receives
            // the platform callbacks.
            boolean success = this.opQueue.submit(new app.ble.DispatchRunnable(this, command2, responseRecord, 4), "open ranging session");
            Boolean b = (Boolean) this.opQueue.getResult();
            Log.i("DKF-QcomRangingService:", "open ranging session: " + success + " , " + b);
            // On a failed open, nothing is recorded in keySessions and no start is attempted.
            if (!success || b == null || !b) {
                return;
            }
            // The key is recorded only after a confirmed open, so a later open for the same keyId
            // can find and close it.
            this.keySessions.put(keyId, controller1);
            SessionParamsBuilder builder2 = new SessionParamsBuilder();
            builder2.setSessionId(Integer.parseUnsignedInt(ByteUtils.toHex(controller2.sessionKey), 16));
            // A new session starts with type 3 and attempt 1000, unlike the timeout-derived
            // attempt used for existing sessions.
            builder2.setSessionType(3);
            builder2.attempt = 1000;
            handler = builder2.build();
            Log.d("DKF-QcomRangingService:", "open ranging session done!");
        }
        // The session is read from sessions after the open step. The state becomes RANGING only
        // when the queue reports true for the start.
        RangingSession session2 = this.sessions.get(sessionId);
        boolean success2 = this.opQueue.submit(new RangingTask(session2, handler, 5), "start ranging");
        Boolean b2 = (Boolean) this.opQueue.getResult();
        if (success2 && b2 != null && b2) {
            this.states2.put(sessionId, RangingState.RANGING);
            Log.d("DKF-QcomRangingService:", "start ranging done!");
        }
    }

    @Override
    public final void stopSession(byte[] sessionIdBytes) {
        if (sessionIdBytes == null) {
            return;
        }
        Log.d("DKF-QcomRangingService:", "stop ranging session!");
        int sessionId = Integer.parseUnsignedInt(ByteUtils.toHex(sessionIdBytes), 16);
        RangingSession rangingSession = this.sessions.get(sessionId);
        if (rangingSession == null) {
            Log.i("DKF-QcomRangingService:", "stop ranging request, but ranging session is null, return");
        } else if (this.states2.get(sessionId) == RangingState.RANGING) {
            UwbCommandQueue queue = this.opQueue;
            queue.submit(new SessionCommand(rangingSession, 4), "stop Ranging");
            Log.d("DKF-QcomRangingService:", "close ranging");
            boolean success = queue.submit(new SessionCommand(rangingSession, 5), "Close Session");
            Boolean b = (Boolean) queue.getResult();
            if (success && b != null && b) {
                Log.d("DKF-QcomRangingService:", "stop ranging done!");
            }
        } else {
            Log.e("DKF-QcomRangingService:", "stop ranging called but is ranging is false");
        }
    }

    /**
     * Returns at once when the manager is absent or UWB is already on; otherwise it tries to
     * enable UWB and waits for confirmation.
     */
    public final void enableUwb() {
        if (uwbManager == null || uwbManager.isUwbEnabled()) {
            return;
        }
        // The latch is given to the state listener, which lets await return before the 2-second
        // limit once the adapter reports.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        final AdapterStateListener2 stateCallback = new AdapterStateListener2(countDownLatch);
        try {
            this.uwbManager.registerAdapterStateCallback(this.callbackExecutor, stateCallback);
            Log.d("DKF-QcomRangingService:", "handleUwbConfigCmd try enable uwb");
            this.uwbManager.setUwbEnabled(true);
            // A false await means two seconds passed without a callback. A true await is still
            // followed by a fresh isUwbEnabled check, because the callback alone does not prove
            // the adapter is on.
            if (countDownLatch.await(2, TimeUnit.SECONDS)) {
                if (uwbManager == null ? false : uwbManager.isUwbEnabled()) {
                    Log.d("DKF-QcomRangingService:", "handleUwbConfigCmd uwb enable succ after wait");
                } else {
                    Log.e("DKF-QcomRangingService:", "handleUwbConfigCmd uwb enable fail after wait");
                }
            } else {
                Log.e("DKF-QcomRangingService:", "handleUwbConfigCmd uwb enable timeout");
            }
        } catch (Exception e) {
            Log.e("DKF-QcomRangingService:", "handleUwbConfigCmd uwb enable fail", e);
        } finally {
            // Unregistering in finally removes the listener on success, timeout and exception
            // alike.
            uwbManager.unregisterAdapterStateCallback(stateCallback);
        }
    }

    /**
     * Builds start or resume parameters for the id parsed from cmd. The session type is slot only
     * when isDynamic is true, and 3 otherwise.
     */
    public final RangingSessionHandler buildSessionParams(byte[] cmd, boolean isDynamic, int slot, int controllerId) {
        ConnectionManager.getVehicleInfoById(controllerId);
        if (!isDynamic) {
            slot = 3;
        }
        int sessionId = Integer.parseUnsignedInt(ByteUtils.toHex(cmd), 16);
        // The attempt is the stored timeout plus one, kept only when it reaches 5. Stored 0 or
        // none gives 1, so attempt 0; stored 3 gives 4, so attempt 0; stored 4 gives 5, so attempt
        // 5.
        int timeout = this.timeouts.getOrDefault(sessionId, 0).intValue() + 1;
        SessionParamsBuilder builder = new SessionParamsBuilder();
        builder.setSessionId(sessionId);
        builder.setSessionType(slot);
        builder.attempt = timeout < 5 ? 0 : timeout;
        builder.flags = 0;
        return new RangingSessionHandler(builder);
    }
}
