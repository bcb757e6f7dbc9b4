/*
 * Drives UWB ranging sessions through the platform UwbManager and an NXP adapter. The constructor
 * looks up both managers, initialises the command queue and enables UWB on executor2. Each session
 * operation submits a Runnable to the shared commandQueue and then reads commandQueue.getResult,
 * which SessionCallback feeds through post from the platform callbacks. Sessions are keyed by the
 * unsigned int parsed from the session key's hex text. The maps used here but declared in
 * RangingManager track each session's data: sessions holds the RangingSession, listeners its
 * RangingState, ranges the last STS index, ids the SessionCallback, and states maps keyId to
 * session key bytes.
 */
package app.uwb;

import android.content.Context;
import android.os.PersistableBundle;
import android.util.Log;
import android.uwb.RangingSession;
import android.uwb.UwbManager;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import util.ByteUtils;
import app.ble.ConnectionManager;
import app.ble.DispatchRunnable;
import app.ble.UwbConfig;
import app.ble.UwbNotificationHandler;
import app.task.NxpUwbManager;
import app.task.ParameterTlv;
import app.params.ApduCommand;
import app.params.ApduCommandBuilder;
import app.params.ApduParamSet;
import app.params.ApduTlv;
import app.params.Defaults;
import app.params.RangingSessionHandler;
import app.params.SessionParamsBuilder;

public final class RangingService extends RangingManager {
    private static final String TAG = "DKF-NxpRangingService:";

    /**
     * Enables UWB only when it is off, blocking the calling thread for up to two seconds while
     * AdapterStateListener waits for a non-zero state. The listener is unregistered in finally
     * whatever happens. When UWB is already on, the listener path is skipped, so
     * registerNxpCallbacks is scheduled directly as ServiceCommand opcode 1.
     */
    public final void enableUwb() {
        boolean enabled;
        // A null uwbManager counts as disabled.
        if (uwbManager != null) {
            enabled = uwbManager.isUwbEnabled();
        } else {
            enabled = false;
        }

        if (!enabled) {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            AdapterStateListener adapterStateListener = new AdapterStateListener(this, countDownLatch);
            try {
                uwbManager.registerAdapterStateCallback(executor, adapterStateListener);
                Log.d(TAG, "handleUwbConfigCmd try enable uwb");
                uwbManager.setUwbEnabled(true);
                // await returns true when the listener counted down within two seconds and false
                // when the wait expired, so despite its name, true here is the non-timeout case.
                boolean enableTimeout = countDownLatch.await(2, TimeUnit.SECONDS);
                // The listener releases on any non-zero state, which does not have to mean
                // enabled, so isUwbEnabled is checked again.
                if (enableTimeout) {
                    enabled = false;
                    if (uwbManager != null) {
                        enabled = uwbManager.isUwbEnabled();
                    }
                    if (enabled) {
                        Log.d(TAG, "handleUwbConfigCmd uwb enable succ after wait");
                    } else {
                        Log.e(TAG, "handleUwbConfigCmd uwb enable fail after wait");
                    }
                } else {
                    Log.e(TAG, "handleUwbConfigCmd uwb enable timeout");
                }
            } catch (Exception e) {
                Log.e(TAG, "handleUwbConfigCmd uwb enable fail", e);
            } finally {
                if (uwbManager != null) {
                    uwbManager.unregisterAdapterStateCallback(adapterStateListener);
                }
            }
        } else {
            executor2.execute(new ServiceCommand(this, 1));
        }
    }

    /**
     * executor2 and commandQueue are created by their field initialisers before this body runs.
     * nxpAdapter is static, so each new instance replaces the shared adapter reference. enableUwb
     * runs on executor2 so that its two-second wait does not block the constructor.
     */
    public RangingService(Context context) {
        UwbCommandQueue commandQueue;
        uwbManager = context.getSystemService(UwbManager.class);
        nxpAdapter = NxpUwbManager.getInstance(context);
        commandQueue = this.commandQueue;
        commandQueue.init();
        executor2.execute(new ServiceCommand(this, 0));
    }

    /**
     * Closes the session for sessionKey with SessionCommand opcode 3 and reads the queued result.
     * Only a true result unregisters the NXP session callback. The keyId entry in states is
     * removed in every case, including a null key, an unknown session or a failed close.
     */
    public static void closeSessionByKey(RangingService service, byte[] sessionKey, String keyId) {
        UwbCommandQueue commandQueue;
        if (sessionKey != null) {
            Log.d(TAG, "close ranging session!");
            // The hex text is parsed as an unsigned 32-bit value and stored as an int: for example
            // "00000102" gives 258, and "FFFFFFFF" gives -1. Text longer than eight hex digits
            // makes parseUnsignedInt throw NumberFormatException.
            int sessionId = Integer.parseUnsignedInt(ByteUtils.bytesToHex(sessionKey), 16);
            RangingSession session = (RangingSession) service.sessions.get(sessionId);
            if (session == null) {
                Log.i(TAG, "close uwb session request, but ranging session is null, return");
            } else {
                Log.d(TAG, "close ranging");
                commandQueue = service.commandQueue;
                boolean success = commandQueue.submit(new SessionCommand(session, 3), "Close Session");
                // A failed submit, or a null or false result, leaves the NXP callback registered.
                Boolean result = (Boolean) commandQueue.getResult();
                if (success && result != null && result) {
                    nxpAdapter.unregisterSessionCallback(sessionId);
                    Log.d(TAG, "close ranging done!");
                }
            }
        }
        service.states.remove(keyId);
    }

    @Override
    public final boolean resumeSessionWithOption(byte[] sessionKey, int sessionType, int vehicleId) {
        Log.d(TAG, "configurable resume ranging session!");
        RangingSessionHandler params = buildSessionParams(sessionKey, true, sessionType, vehicleId);
        int sessionId = Integer.parseUnsignedInt(ByteUtils.bytesToHex(sessionKey), 16);
        RangingSession session = (RangingSession) sessions.get(sessionId);
        if (session == null) {
            Log.i(TAG, "ranging resume request, but ranging session is null, return false");
            return false;
        }
        ((SessionCallback) ids.get(sessionId)).setStepDetectIndex(vehicleId);
        RangingState state = (RangingState) listeners.get(sessionId);
        if (state == RangingState.SUSPEND) {
            RangingTask task = new RangingTask(session, params, 0);
            boolean success = commandQueue.submit(task, "resume ranging");
            Boolean result = (Boolean) commandQueue.getResult();
            if (!success || result == null || !result) {
                return false;
            }
        }
        listeners.put(sessionId, RangingState.RANGING);
        Log.d(TAG, "configurable resume ranging done!");
        return true;
    }

    @Override
    public final byte[] buildMessage(UwbConfig uwbConfig) {
        uwbManager.elapsedRealtimeResolutionNanos();
        return new byte[8];
    }

    @Override
    public final int getSessionStatus(byte[] sessionKey) {
        int sessionId = Integer.parseUnsignedInt(ByteUtils.bytesToHex(sessionKey), 16);
        return (Integer) ranges.getOrDefault(sessionId, 1000);
    }

    @Override
    public final boolean resumeSession(int vehicleId, byte[] sessionKey) {
        Log.d(TAG, "resume ranging session!");
        RangingSessionHandler params = buildSessionParams(sessionKey, false, -1, vehicleId);
        byte[] byteArray = sessionKey;
        int num_int = Integer.parseUnsignedInt(ByteUtils.bytesToHex(byteArray), 16);
        RangingSession session = (RangingSession) sessions.get(num_int);
        if (session == null) {
            Log.i(TAG, "ranging resume request, but ranging session is null, return false");
            return false;
        }
        ((SessionCallback) ids.get(num_int)).setStepDetectIndex(vehicleId);
        if (listeners.get(num_int) == RangingState.SUSPEND) {
            RangingTask task = new RangingTask(session, params, 1);
            boolean success = commandQueue.submit(task,"resume ranging");
            Boolean result = (Boolean) commandQueue.getResult();
            if (!success || result == null || !result) {
                return false;
            }
        }
        listeners.put(num_int, RangingState.RANGING);
        Log.d(TAG, "resume ranging done!");
        return true;
    }

    @Override
    public final void sendMessage(UwbConfig config, int vehicleId) {
        UwbCommandQueue commandQueue;
        byte[] byteArray = config.getSessionKey();
        int sessionId = Integer.parseUnsignedInt(ByteUtils.bytesToHex(config.getSessionKey()), 16);
        String keyId = ConnectionManager.getInstance().findVehicleById(vehicleId).getKeyId();
        boolean isAllowedId = RangingManager.isAllowedId(byteArray);
        RangingSessionHandler params;
        if (!isAllowedId) {
            ConcurrentHashMap concurrentHashMap = states;
            byte[] oldSessionKey = (byte[]) concurrentHashMap.get(keyId);
            if (oldSessionKey != null) {
                Log.d(TAG, "close same key's other uwb session if any");
                // The old session's close runs on executor2, and this method does not wait for it
                // before opening the new session.
                executor2.execute(new DispatchRunnable(this, oldSessionKey, keyId, 1));
            } else {
                Log.d(TAG, "no old session for keyId: " + keyId);
            }
            Log.d(TAG, "open ranging session!");
            // The header must hold at least four bytes for the hop key int below. Masking each
            // byte with 0xFF prevents sign extension: for example {0x81,0,0,1} gives 0x81000001,
            // which is -2130706431 as an int.
            byte[] hopKey = config.getHeaderBytes();
            // big-endian int from the first four bytes of the hop mode key
            int hopKeyInt = (hopKey[0] & 0xFF) << 24 | (hopKey[1] & 0xFF) << 16 | (hopKey[2] & 0xFF) << 8 | (hopKey[3] & 0xFF);

            Object dkfConfigFields;
            // This text is only logged. StsIndex, RANMultiplier, uwb init time and PulseShapeCombo
            // are fixed text here, not values read from config.
            dkfConfigFields = "channel number: " + (int) config.getTypeCode() + "\nhopping config mode: " + config.getDeviceRole() + "\nhopping sequence: " + config.getAntennaIndex() + "\nuwb init time: " + 0 + "\nStsIndex: 1000\nNumChapsPerSlot: " + (int) config.chapsPerSlot + "\nNumResponder: " + (int) config.getControllerNum() + "\nSlotPerRound: " + (int) config.slotsPerRound + "\nRANMultiplier: 3\nSessionId: " + ByteUtils.bytesToHex(config.sessionKey) + "\nSYNCCodeIndex: " + (int) config.getPreambleIndex() + "\nUwbConfigId: " + (int) config.getShortValue() + "\nHopModeKey: " + ByteUtils.bytesToHex(hopKey) + "\nHopModeKeyInt: " + hopKeyInt + "\nPulseShapeCombo: " + 0;
            Log.i(TAG, (String) dkfConfigFields);
            ApduCommandBuilder builder = new ApduCommandBuilder();
            builder.setSessionId(Integer.parseUnsignedInt(ByteUtils.bytesToHex(config.sessionKey), 16));
            builder.setChannel(config.getTypeCode());
            builder.setHoppingMode(config.getDeviceRole());
            builder.setHoppingSequence(config.getAntennaIndex());

            builder.pulseShapeCombo = 0;
            builder.setNumChapsPerSlot(config.chapsPerSlot);
            builder.setNumResponders(config.getControllerNum());
            builder.setSlotPerRound(config.slotsPerRound);
            // Defaults.params is added and applyDefaults runs before the sync code index, config
            // id, hop key and the second setSessionId, so those setters are applied after the
            // defaults.
            ApduParamSet defaultParams = Defaults.params;
            builder.params.add(defaultParams);
            builder.applyDefaults();
            builder.setSessionId(ByteUtils.bytesToInt(config.sessionKey));
            builder.setSyncCodeIndex(config.getPreambleIndex());
            builder.setUwbConfigId(config.getShortValue());
            builder.hopModeKeyInt = hopKeyInt;

            ApduTlv apduTlv = ApduTlv.of(new byte[]{0});
            builder.tlvs.add(apduTlv);
            ApduCommand apduCommand = builder.build();
            // The callback is registered with the NXP adapter before the open is queued, so its
            // onSessionStatus, which fills sessionHandles, is in place before the open runs.
            SessionCallback sessionCallback = new SessionCallback(this, byteArray);
            nxpAdapter.registerSessionCallback(sessionId, sessionCallback);
            sessionCallback.setStepDetectIndex(vehicleId);
            UwbCommandQueue commandQueue2 = this.commandQueue;
            // The open is queued as DispatchRunnable opcode 2 carrying the command and callback.
            // SessionCallback posts true from onOpened and false from onOpenFailed.
            boolean success = commandQueue2.submit(new DispatchRunnable(this, apduCommand, sessionCallback, 2), "open ranging session");
            Boolean result = (Boolean) commandQueue2.getResult();
            Log.i(TAG, "open ranging session: " + success + " , " + result);
            // On failure the method returns here, so states is not updated and no start is
            // attempted.
            if (success && result != null && result) {
                Log.i(TAG, "set antenna, sessionId: " + sessionId);
                // sessionHandles maps session id to the handle that onSessionStatus reported for
                // it.
                int sessionHandleRaw = (Integer) sessionHandles.get(sessionId);
                Log.i(TAG, "set antenna, sessionHandle: " + sessionHandleRaw);
                // Ext app configuration for the new session: RX antennas 1, 2 and 3, TX antenna 2,
                // and an RFRAME_LOG_NTF TLV with value 0, set as state and also added through
                // addOrReplace.
                UwbNotificationHandler handler = new UwbNotificationHandler(4);
                handler.setAntennasConfigRx(new byte[]{1, 2, 3});
                handler.setAntennasConfigTx(new byte[]{2});
                ParameterTlv tlv = new ParameterTlv(1, "RFRAME_LOG_NTF", new byte[]{0});
                handler.state = tlv;
                handler.addOrReplace(tlv);
                StringBuilder logBuilder = new StringBuilder("setAOSPSupportLibExcludedParams before setExt mSessionHandle = ");
                logBuilder.append(sessionHandleRaw);
                Log.d(TAG, logBuilder.toString());
                String mapping;
                // A status of 0 counts as success. Either outcome is only logged, and the flow
                // continues to the start.
                if ((byte) nxpAdapter.setExtAppConfigurations((List) handler.payload, sessionHandleRaw).status == 0) {
                    Log.d(TAG, "set ext config success");
                    mapping = "setAOSPSupportLibExcludedParams: nothing excluded no sendRawUci required";
                } else {
                    mapping = "set ext config failed";
                }
                Log.d(TAG, mapping);
            } else {
                return;
            }
            // keyId maps to this key only after a successful open. The next sendMessage for the
            // same keyId reads this entry to close the session.
            concurrentHashMap.put(keyId, byteArray);
            // Start params for a freshly opened session use session type 3 and a fixed attempt of
            // 1000, instead of the STS-derived attempt that buildSessionParams computes.
            SessionParamsBuilder sessionParamsBuilder = new SessionParamsBuilder();
            sessionParamsBuilder.setSessionId(Integer.parseUnsignedInt(ByteUtils.bytesToHex(config.sessionKey), 16));
            sessionParamsBuilder.setSessionType(3);
            sessionParamsBuilder.attempt = 1000;
            params = sessionParamsBuilder.build();
            commandQueue = this.commandQueue;
            Log.d(TAG, "open ranging session done!");
        } else {
            commandQueue = this.commandQueue;
            params = buildSessionParams(byteArray, false, -1, vehicleId);
            Log.d(TAG, "session already exists, start it directly/resume it");
        }
        // For a fresh open, onOpened has already put the session into sessions. On the
        // accepted-key path it must already be there from an earlier open.
        RangingSession session = (RangingSession) sessions.get(sessionId);
        RangingTask task = new RangingTask(session, params, 2);
        boolean startSuccess = commandQueue.submit(task, "start ranging");
        Boolean result = (Boolean) commandQueue.getResult();
        if (startSuccess && result != null && result) {
            listeners.put(sessionId, RangingState.RANGING);
            Log.d(TAG, "start ranging done!");
        }
    }

    @Override
    public final void stopSession(byte[] sessionKey) {
        byte[] byteArray = sessionKey;
        if (byteArray == null) {
            return;
        }
        Log.d(TAG, "stop ranging session!");
        int sessionId = Integer.parseUnsignedInt(ByteUtils.bytesToHex(byteArray), 16);
        RangingSession session = (RangingSession) sessions.get(sessionId);
        if (session == null) {
            Log.i(TAG, "stop ranging request, but ranging session is null, return");
            return;
        }
        int sId = sessionId;
        RangingState state = (RangingState) listeners.get(sId);
        if (state != RangingState.RANGING) {
            Log.e(TAG, "stop ranging called but is ranging is false");
            return;
        }
        SessionCommand stopCommand = new SessionCommand(session, 1);
        UwbCommandQueue commandQueue = this.commandQueue;
        commandQueue.submit(stopCommand, "stop Ranging");
        Log.d(TAG, "close ranging");
        boolean success = commandQueue.submit(new SessionCommand(session, 2), "Close Session");
        Boolean result = (Boolean) commandQueue.getResult();
        if (success && result != null && result) {
            nxpAdapter.unregisterSessionCallback(sId);
            Log.d(TAG, "stop ranging done!");
        }
    }

    @Override
    public final void suspendSession(byte[] sessionKey) {
        Log.d(TAG, "suspend ranging session!");
        int s_id = Integer.parseUnsignedInt(ByteUtils.bytesToHex(sessionKey), 16);
        RangingSession session = (RangingSession) sessions.get(s_id);
        ConcurrentHashMap concurrentHashMap = listeners;
        Object currentState = (concurrentHashMap.get(s_id));

        String str = "ranging status " + currentState;
        Log.i(TAG, str);
        if (session == null) {
            Log.i(TAG, "suspend ranging request, but ranging session is null, return");
            return;
        }
        int sid_uwb = s_id;
        RangingState state = (RangingState) concurrentHashMap.get(sid_uwb);
        if (state != RangingState.RANGING) {
            Log.e(TAG, "suspend ranging called but is ranging is false");
            return;
        }
        SessionCommand suspendAction = new SessionCommand(session, 0);  // stopSession
        commandQueue.submit(suspendAction, "suspend Ranging");
        concurrentHashMap.put(sid_uwb, RangingState.SUSPEND);
        Log.d(TAG, "suspend ranging done!");
    }

    /**
     * Builds start params. The session type is fixedRole when useConfigMode is true and 3
     * otherwise. flags is always 0.
     */
    public final RangingSessionHandler buildSessionParams(byte[] sessionKey, boolean useConfigMode, int fixedRole, int vehicleId) {
        UwbConfig hopSessionParam = ConnectionManager.instance.getVehicleInfoById(vehicleId);
        if (!useConfigMode) {
            fixedRole = 3;
        }

        int sessionId = Integer.parseUnsignedInt(ByteUtils.bytesToHex(sessionKey), 16);
        // attempt is the stored STS index plus one. For example, a stored 9 gives 10, a stored 3
        // gives 4 and becomes 0, and no stored value gives 1 and becomes 0.
        int attempts = (Integer) ranges.getOrDefault(sessionId, 0) + 1;
        // below five the index is left at 0
        if (attempts < 5) {
            attempts = 0;
        }

        SessionParamsBuilder builder = new SessionParamsBuilder();
        builder.setSessionId(sessionId);
        builder.setSessionType(fixedRole);
        builder.attempt = attempts;

        builder.flags = 0;
        return new RangingSessionHandler(builder);
    }

    /**
     * Runs at most once per instance. It unregisters any OEM callback first, logging and ignoring
     * errors, then calls initCoreDeviceInfo. The flag is set in finally, so an
     * IllegalArgumentException, or any other exception as it propagates, still marks registration
     * done and later calls skip it.
     */
    public final void registerNxpCallbacks() {
        if (!callbacksRegistered) {
            Log.i(TAG, "registerNxpCallbacks");
            try {
                nxpAdapter.unregisterOemCallback();
            } catch (Exception e) {
                Log.e(TAG, "NxpUwbAdapter unregisterCallbacks before register error", e);
            }
            try {
                nxpAdapter.initCoreDeviceInfo();
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "NxpUwbAdapter registerCallbacks error", e);
            } finally {
                callbacksRegistered = true;
            }
        }
    }

    /**
     * Two threads run enableUwb, registerNxpCallbacks and DispatchRunnable work, and also serve as
     * the callback executor for opened sessions. enableUwb can hold one thread for up to two
     * seconds.
     */
    public final ExecutorService executor2 = Executors.newFixedThreadPool(2);
    public final UwbCommandQueue commandQueue = new UwbCommandQueue();
    public final UwbManager uwbManager;
    public boolean callbacksRegistered = false;
    /**
     * Session id to session handle, written by SessionCallback.onSessionStatus and read when
     * sendMessage applies the ext app config.
     */
    public final HashMap sessionHandles = new HashMap();
    /**
     * Static, so the NXP adapter is shared by every RangingService and by the static helpers such
     * as closeSessionByKey.
     */
    public static NxpUwbManager nxpAdapter;

    /**
     * executor2 is passed as the callback executor, so SessionCallback's platform callbacks for
     * this session run on it.
     */
    public static void openRangingSession(RangingService service, ApduCommand command, SessionCallback callback) {
        PersistableBundle bundle = command.toBundle();
        ExecutorService executor = service.executor2;
        service.uwbManager.openRangingSession(bundle, executor, callback);
    }

    /**
     * The start wrappers convert the handler to a PersistableBundle for RangingSession.start.
     */
    public static void startSessionTask(RangingSession session, RangingSessionHandler handler) {
        session.start(handler.toBundle());
    }

    /**
     * SessionCommand opcodes 3 and 2 map to closeResumedSession and closeSession, and both just
     * close the session. Opcodes 1 and 0 map to stopResumedSession and stopSession, and both just
     * stop it.
     */
    public static void closeResumedSession(RangingSession session) {
        session.close();
    }

    public static void stopResumedSession(RangingSession session) {
        session.stop();
    }

    public static void resumeSessionTask(RangingSession session, RangingSessionHandler handler) {
        session.start(handler.toBundle());
    }

    public static void stopSession(RangingSession session) {
        session.stop();
    }

    public static void closeSession(RangingSession session) {
        session.close();
    }

    public static void startRangingSession(RangingSession session, RangingSessionHandler handler) {
        session.start(handler.toBundle());
    }

}
