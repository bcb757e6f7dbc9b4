/*
 * Negotiates UWB ranging parameters with a vehicle over BLE and runs the per-key ranging session
 * lifecycle. A config command is parsed as TLVs and validated tag by tag, then narrowed to one
 * chosen value per parameter. The vehicle's config and the chosen config are stored per key id,
 * and the chosen one is answered as TLVs. Later range actions (start, stop, resume, suspend) need
 * that chosen config, check and update the key's RunningInfo status, and pass the session work to
 * OpenAndStartRangingTask or StopAndCloseTask on a three-thread pool. All per-key and per-session
 * maps are accessed under one lock, and static accessors expose them to those tasks. A step
 * detector is kept registered only while some session has status 4.
 */
package app.uwb.range;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PersistableBundle;
import android.util.ArrayMap;
import android.uwb.RangingSession;
import android.uwb.UwbManager;

import app.evreza.ipc.ApduConfig;
import app.evreza.ipc.BleConstants;
import app.evreza.ipc.CallbackDispatcher;
import app.evreza.ipc.ShareKeyCallback;
import com.xiaomi.evreza.carconnect.utils.DeviceFeatureUtils;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import app.uwb.LogHelper;
import app.task.NxpUwbManager;
import app.ble.BluetoothEventReceiver;
import report.EventReporter;
import sensor.StepDetector;
import util.ByteUtils;

/**
 * Instance state is reached from the calling thread and from tasks on rangingExecutor. Every
 * ArrayMap access in this class therefore takes lock; the step-detector flag and timestamp fields
 * are read and written without it.
 */
public final class UwbRangeManager {

    // Ranging responses mirror the vehicle's request TLVs: 0x50 request type (2 = UWB), 0x51 result
    // (the action now in force: 1 running, 2 stopped, 3 resume request, 4 suspended; 0xFF failed),
    // 0x53 UWB parameters {0x00 session id, 0x02 timeout}, 0x55 suspend/resume reason. A rejected config
    // command is answered with result 0xFE (value error) alone.
    public static final byte[] rangeRspFailValueError = {0x51, 0x01, (byte) 0xFE};

    /**
     * Sent by sendRangeFail for every rejected range action, including an unknown action byte and
     * a missing negotiated config.
     */
    public static final byte[] rangeRspFail = {0x50, 0x01, 0x02, 0x51, 0x01, (byte) 0xFF};

    /**
     * A prefix only: sendRangeSucc always appends a 0x53 parameter block carrying the session id
     * bytes.
     */
    public static final byte[] rangeRspSucc = {0x50, 0x01, 0x02, 0x51, 0x01, 0x01};

    /**
     * Sent unchanged by sendRangeStop.
     */
    public static final byte[] rangeRspStop = {0x50, 0x01, 0x02, 0x51, 0x01, 0x02};

    /**
     * sendRangeSuspend appends a 0x55 reason TLV, so reason 4 gives 50 01 02 51 01 04 55 01 04.
     */
    public static final byte[] rangeRspSuspend = {0x50, 0x01, 0x02, 0x51, 0x01, 0x04};

    public static final byte[] emptyPayload = {0x50, 0x01, 0x02, 0x51, 0x01, 0x03};

    /**
     * Guards all the ArrayMaps below, which are not thread-safe. It is held only around single
     * get, put or remove steps, never across a BLE send, a UWB call or a task submission.
     */
    public final Object lock = new Object();

    public boolean started = false;

    /**
     * Records what updateStepDetectorListener last did, not whether the sensor registration
     * succeeded; it decides whether the next call registers or unregisters.
     */
    public boolean stepDetectorRegistered = false;

    /**
     * Reset to 0 each time updateStepDetectorListener registers the step listener.
     */
    public long lastStepTimestamp = 0L;

    /** Config received from the vehicle, by key id. */
    public final ArrayMap<String, UwbRangeConfig> vehicleConfigs = new ArrayMap<>();

    /** Negotiated config sent back to the vehicle, by key id. */
    public final ArrayMap<String, UwbRangeConfig> finalConfigs = new ArrayMap<>();

    /**
     * One RunningInfo per key id, whose status decides which range action is accepted. START
     * refuses when an entry already exists, so a key has at most one entry at a time.
     */
    public final ArrayMap<String, RunningInfo> runningInfos = new ArrayMap<>();

    /**
     * The pending timeout broadcast per key id; a RESUME in status 2 cancels the old one before
     * storing its replacement.
     */
    public final ArrayMap<String, PendingIntent> timeoutIntents = new ArrayMap<>();

    /**
     * Keyed by UWB session id, not key id. An entry is created on START and reused on RESUME, and
     * stopAndCloseRanging submits nothing without one.
     */
    public final ArrayMap<Integer, SessionCallback> sessionCallbacks = new ArrayMap<>();

    /**
     * Keyed by session id; a RESUME from status 4 is refused unless the session is still here.
     */
    public final ArrayMap<Integer, RangingSession> rangingSessions = new ArrayMap<>();

    /**
     * Keyed by session id; a SUSPEND is refused unless a bundle for the session is here.
     */
    public final ArrayMap<Integer, PersistableBundle> runningBundles = new ArrayMap<>();

    // the same maps under the names the range tasks use
    public final ArrayMap<String, PendingIntent> timeoutAlarms = timeoutIntents;

    public final ArrayMap<Integer, SessionCallback> rangingCallbacks = sessionCallbacks;

    public final Context context;

    /**
     * Schedules the timeout broadcast whose action the receiver registered in the constructor
     * listens for.
     */
    public final AlarmManager alarmManager;

    /**
     * Three worker threads, so open and stop tasks for different sessions can run at the same
     * time.
     */
    public final ExecutorService rangingExecutor;

    /**
     * Single thread, so adapter-state callbacks are delivered one at a time and in order; the
     * temporary enable callback in handleUwbConfigCmd uses it too.
     */
    public final ExecutorService callbackExecutor;

    /**
     * Null when the platform offers no UWB service, which is why most paths test it before use.
     */
    public final UwbManager uwbManager;

    /**
     * Every reply to the vehicle goes through sendDataType; a false return is logged and never
     * retried.
     */
    public final CallbackDispatcher bleSender;

    /**
     * updateStepDetectorListener reads and writes this detector's sensor and sensorManager fields
     * directly, under the detector's own monitor.
     */
    public final StepDetector stepDetector;

    /**
     * Non-null only when the manager was built with mode 1.
     */
    public final NxpUwbManager nxpUwbManager;

    /**
     * The same reference as nxpUwbManager, under a second name.
     */
    public final NxpUwbManager secureChannel;

    /**
     * Chosen once per instance and sent as tag 6 in every config response from it.
     */
    public final byte[] deviceMacAddress;

    public UwbRangeManager(Context context, CallbackDispatcher bleSender, int mode) {
        this.context = context;
        // "alarm" is the Context.ALARM_SERVICE name; the cast works because that service is an
        // AlarmManager.
        this.alarmManager = (AlarmManager) context.getSystemService("alarm");
        // The receiver is given this manager and is registered only for the timeout action that
        // the PendingIntents in handleUwbRangeAction carry.
        BluetoothEventReceiver bluetoothEventReceiver = new BluetoothEventReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.xiaomi.evreza.iccoa.UWB_TIMEOUT");
        // Passing a broadcast permission means only senders holding it can deliver to this
        // receiver; the null handler runs it on the main thread.
        context.registerReceiver(bluetoothEventReceiver, intentFilter, "xiaomi.evreza.permission.ICCOA2_DKF", null);
        this.rangingExecutor = Executors.newFixedThreadPool(3);
        this.callbackExecutor = Executors.newSingleThreadExecutor();
        // getSystemService(Class) yields null when the service is absent, which leaves uwbManager
        // null for the whole lifetime.
        this.uwbManager = context.getSystemService(UwbManager.class);
        this.bleSender = bleSender;
        // The step detector reports through a ShareKeyCallback built on this manager.
        this.stepDetector = new StepDetector(context, new ShareKeyCallback(this));
        // Any mode other than 1 leaves both nxpUwbManager and secureChannel null.
        if (mode == 1) {
            this.nxpUwbManager = NxpUwbManager.getInstance(context);
        } else {
            this.nxpUwbManager = null;
        }
        this.secureChannel = this.nxpUwbManager;
        // Without a UWB service no adapter-state callback is registered at all.
        if (this.uwbManager != null) {
            this.uwbManager.registerAdapterStateCallback(this.callbackExecutor, new UwbAdapterStateCallback(this));
        }
        // random two-byte short address, never 0x0000
        byte[] address = new byte[2];
        // SecureRandom fills both bytes at once; the loop redraws only when both are zero, so 00
        // 01 or 01 00 is kept.
        SecureRandom secureRandom = new SecureRandom();
        do {
            secureRandom.nextBytes(address);
        } while (address[0] == 0 && address[1] == 0);
        this.deviceMacAddress = address;
    }

    /**
     * Static forms of instance members, used by the ranging tasks and callbacks, which hold the
     * manager as an argument.
     */
    public static void refreshStepListener(UwbRangeManager uwbRangeManager) {
        uwbRangeManager.updateStepDetectorListener();
    }

    /**
     * Only logs; no ranging-key command is sent anywhere.
     */
    public static void ignoreRangingKeyCmd(UwbRangeManager uwbRangeManager) {
        ByteUtils.logDebug("ICCOA2_UwbRangeManager", "sendRangingKeyCmdToApplet ignore");
    }

    /**
     * Returns nxpUwbManager, which is null unless the manager was built with mode 1.
     */
    public static NxpUwbManager getSecureChannel(UwbRangeManager uwbRangeManager) {
        return uwbRangeManager.nxpUwbManager;
    }

    public static ExecutorService getAdapterExecutor(UwbRangeManager uwbRangeManager) {
        return uwbRangeManager.callbackExecutor;
    }

    public static UwbManager getUwbManager(UwbRangeManager uwbRangeManager) {
        return uwbRangeManager.uwbManager;
    }

    public static ArrayMap<Integer, RangingSession> getRangingSessions(UwbRangeManager uwbRangeManager) {
        return uwbRangeManager.rangingSessions;
    }

    public static ArrayMap<Integer, PersistableBundle> getRunningBundles(UwbRangeManager uwbRangeManager) {
        return uwbRangeManager.runningBundles;
    }

    /**
     * Reorders the arguments to match sendRangeSucc(timeout, keyId, sessionIdBytes).
     */
    public static void relaySendRangeSucc(UwbRangeManager uwbRangeManager, String keyId, byte[] sessionIdBytes, int timeout) {
        uwbRangeManager.sendRangeSucc(timeout, keyId, sessionIdBytes);
    }

    public static ArrayMap<String, PendingIntent> getTimeoutAlarms(UwbRangeManager uwbRangeManager) {
        return uwbRangeManager.timeoutIntents;
    }

    public static AlarmManager getAlarmManager(UwbRangeManager uwbRangeManager) {
        return uwbRangeManager.alarmManager;
    }

    public static Context getContext(UwbRangeManager uwbRangeManager) {
        return uwbRangeManager.context;
    }

    /**
     * Replies with result 2 using the same type arguments as the other ranging replies; a failed
     * send is only logged.
     */
    public static void sendRangeStop(UwbRangeManager uwbRangeManager, String keyId) {
        byte[] payload = rangeRspStop;
        if (!uwbRangeManager.bleSender.sendDataType(keyId, 1, 8192, payload)) {
            ByteUtils.logError("ICCOA2_UwbRangeManager", "sendBleMsgUwbRangeStop sendData RANGE_REQUEST_RSP_STOP_UWB fail");
        }
    }

    /**
     * Builds the suspend reply with the reason as a one-byte 0x55 TLV; 85 is 0x55.
     */
    public static void sendRangeSuspend(UwbRangeManager uwbRangeManager, String keyId, byte reason) {
        byte[] payload = ByteUtils.concat(rangeRspSuspend, new byte[]{85, 1, reason});
        if (!uwbRangeManager.bleSender.sendDataType(keyId, 1, 8192, payload)) {
            ByteUtils.logError("ICCOA2_UwbRangeManager", "sendBleMsgUwbRangeSuspend sendData fail");
        }
    }

    /**
     * Delegates to the instance sendRangeFail.
     */
    public static void sendRangeFailFromKey(UwbRangeManager uwbRangeManager, String keyId) {
        uwbRangeManager.sendRangeFail(keyId);
    }

    public static Object getLock(UwbRangeManager uwbRangeManager) {
        return uwbRangeManager.lock;
    }

    public static ArrayMap<String, RunningInfo> getRunningInfos(UwbRangeManager uwbRangeManager) {
        return uwbRangeManager.runningInfos;
    }

    public static ArrayMap<Integer, SessionCallback> getRangingCallbacks(UwbRangeManager uwbRangeManager) {
        return uwbRangeManager.sessionCallbacks;
    }

    // the names the range tasks and the ICCOA service use for the members above
    public final void refreshStepListener() { updateStepDetectorListener(); }
    /**
     * Wraps the static sendRangeStop so callers need no manager argument.
     */
    public final void sendRangeStopRsp(String keyId) { sendRangeStop(this, keyId); }
    public final void ignoreRangingKeyCmd() { ignoreRangingKeyCmd(this); }
    public final void sendRangeSuspend(String keyId, byte reason) { sendRangeSuspend(this, keyId, reason); }
    /**
     * Routes a BLE disconnect to notifyBleDisconnected, which clears every piece of state held for
     * the key.
     */
    public final void onBleDisconnected(String keyId) { notifyBleDisconnected(keyId); }

    /** Encodes the final config as TLVs, only for the tags the vehicle asked for. */
    public static byte[] buildConfigResponse(ArrayList tags, UwbRangeConfig uwbRangeConfig) {
        // Each block appends one TLV: tag, one-byte length and value. The output order is fixed by
        // this method, not by the order of the vehicle's TLVs, and a value over 255 bytes would
        // wrap its length byte.
        byte[] response = new byte[]{};
        byte[] macAddress = uwbRangeConfig.deviceMacAddress;
        // The device address is written first whenever it is set, whether or not tags holds 6. The
        // negotiation always sets it, so its responses begin 06 02 followed by the two address
        // bytes.
        if (macAddress != null) {
            response = ByteUtils.concat(response, new byte[]{(byte) 0x06, (byte) macAddress.length}, macAddress);
        }
        // tags holds Byte objects, and contains((byte) 1) boxes to Byte; an Integer element would
        // never match. Each field read inside a block must be non-null, which holds because the
        // negotiation sets every field whose tag the vehicle sent.
        if (tags.contains((byte) 1)) {
            byte[] value = uwbRangeConfig.rangingRoundUsage;
            response = ByteUtils.concat(response, new byte[]{(byte) 0x01, (byte) value.length}, value);
        }
        if (tags.contains((byte) 2)) {
        }
        // The STS config TLV is appended whatever tags holds. The negotiation sets stsConfig in
        // every branch, so the array exists; for vehicle tags {1, 4} the output is 06 02 addr 01
        // 01 usage 02 01 sts 04 01 channel.
        byte[] stsConfig = uwbRangeConfig.stsConfig;
        byte[] result = ByteUtils.concat(response, new byte[]{(byte) 0x02, (byte) stsConfig.length}, stsConfig);
        if (tags.contains((byte) 4)) {
            byte[] value = uwbRangeConfig.channelNumber;
            result = ByteUtils.concat(result, new byte[]{(byte) 0x04, (byte) value.length}, value);
        }
        if (tags.contains((byte) 8)) {
            byte[] value = uwbRangeConfig.slotDuration;
            result = ByteUtils.concat(result, new byte[]{(byte) 0x08, (byte) value.length}, value);
        }
        if (tags.contains((byte) 11)) {
            byte[] value = uwbRangeConfig.macFcsType;
            result = ByteUtils.concat(result, new byte[]{(byte) 0x0b, (byte) value.length}, value);
        }
        if (tags.contains((byte) 18)) {
            byte[] value = uwbRangeConfig.rframeConfig;
            result = ByteUtils.concat(result, new byte[]{(byte) 0x12, (byte) value.length}, value);
        }
        if (tags.contains((byte) 20)) {
            byte[] value = uwbRangeConfig.preambleCodeIndex;
            result = ByteUtils.concat(result, new byte[]{(byte) 0x14, (byte) value.length}, value);
        }
        if (tags.contains((byte) 21)) {
            byte[] value = uwbRangeConfig.sfdId;
            result = ByteUtils.concat(result, new byte[]{(byte) 0x15, (byte) value.length}, value);
        }
        if (tags.contains((byte) 22)) {
            byte[] value = uwbRangeConfig.psduDataRate;
            result = ByteUtils.concat(result, new byte[]{(byte) 0x16, (byte) value.length}, value);
        }
        if (tags.contains((byte) 23)) {
            byte[] value = uwbRangeConfig.preambleDuration;
            result = ByteUtils.concat(result, new byte[]{(byte) 0x17, (byte) value.length}, value);
        }
        if (tags.contains((byte) 31)) {
            byte[] value = uwbRangeConfig.prfMode;
            result = ByteUtils.concat(result, new byte[]{(byte) 0x1f, (byte) value.length}, value);
        }
        if (tags.contains((byte) 35)) {
            byte[] value = uwbRangeConfig.keyRotation;
            result = ByteUtils.concat(result, new byte[]{(byte) 0x23, (byte) value.length}, value);
        }
        if (tags.contains((byte) 41)) {
            byte[] value = uwbRangeConfig.numberOfStsSegments;
            result = ByteUtils.concat(result, new byte[]{(byte) 0x29, (byte) value.length}, value);
        }
        if (tags.contains((byte) 49)) {
            byte[] value = uwbRangeConfig.bprfPhrDataRate;
            result = ByteUtils.concat(result, new byte[]{(byte) 0x31, (byte) value.length}, value);
        }
        if (tags.contains((byte) 53)) {
            byte[] value = uwbRangeConfig.stsLength;
            result = ByteUtils.concat(result, new byte[]{(byte) 0x35, (byte) value.length}, value);
        }
        if (tags.contains((byte) 74)) {
            byte[] value = uwbRangeConfig.secureRangingNefaLevel;
            result = ByteUtils.concat(result, new byte[]{(byte) 0x4a, (byte) value.length}, value);
        }
        // (byte) -28 is 0xE4, so the debug-session-key TLV comes last when requested; tags 5 and 7
        // are never echoed back.
        if (!tags.contains((byte) -28)) {
            return result;
        }
        byte[] value = uwbRangeConfig.useDebugSessionKey;
        return ByteUtils.concat(result, new byte[]{(byte) 0xe4, (byte) value.length}, value);
    }

    /** The vehicle's config TLVs: one-byte tag, one-byte length (tag 1F is PRF mode, not a BER two-byte tag). */
    private static ArrayList<ByteArrayPair> parseTlvList(byte[] data) {
        ArrayList<ByteArrayPair> list = new ArrayList<>();
        // The loop stops at the first TLV whose declared length runs past the end; & 0xFF reads
        // lengths 0x80 to 0xFF as 128 to 255, not negative. For 05 01 02 07 02 AB CD 01 it yields
        // tag 05 = 02 and tag 07 = AB CD, and the lone trailing 01 is dropped.
        for (int i = 0; i + 1 < data.length && i + 2 + (data[i + 1] & 0xFF) <= data.length; i += 2 + (data[i + 1] & 0xFF)) {
            // The tag is copied into a one-byte array so callers can compare it with
            // Arrays.equals; the value is a copy of the input bytes.
            list.add(new ByteArrayPair(new byte[]{data[i]}, Arrays.copyOfRange(data, i + 2, i + 2 + (data[i + 1] & 0xFF))));
        }
        return list;
    }

    /**
     * Runs the whole config exchange synchronously on the caller's thread: parse, validate,
     * negotiate, store, possibly enable UWB, then reply. The enable step can block for up to two
     * seconds. Exactly one reply is attempted on every path.
     */
    public final void handleUwbConfigCmd(String keyId, byte[] data) {
        ArrayList tlvList = parseTlvList(data);
        // An empty list also covers input shorter than one TLV or a truncated first TLV. This
        // reply uses different type arguments and an empty body, unlike the value-error reply
        // further down.
        if (tlvList.isEmpty()) {
            ByteUtils.logError("ICCOA2_UwbRangeManager", "handleUwbConfigCmd fail cmdDataTlvList empty");
            if (!this.bleSender.sendDataType(keyId, 9, 8196, new byte[0])) {
                ByteUtils.logError("ICCOA2_UwbRangeManager", "handleUwbConfigCmd sendData STATUS_TLV_INVALID fail");
            }
            return;
        }
        // The builder collects only values that pass validation, storing the value arrays as
        // given.
        UwbRangeConfigBuilder uwbRangeConfigBuilder = new UwbRangeConfigBuilder();
        Iterator it = tlvList.iterator();
        UwbRangeConfig build;
        // The loop ends either with build set after every TLV is accepted, or with build null
        // after the first rejected TLV; each continue means the current TLV was accepted.
        while (true) {
            if (!it.hasNext()) {
                build = uwbRangeConfigBuilder.build();
                break;
            }
            ByteArrayPair byteArrayPair = (ByteArrayPair) it.next();
            byte[] tag = byteArrayPair.first;
            byte[] value = byteArrayPair.second;
            String error;
            // Tag 5 must be exactly one byte from 1 to 8; the & 0xff means 0x80 and above are
            // rejected rather than read as negative.
            if (Arrays.equals(new byte[]{5}, tag)) {
                if (value.length != 1) {
                    error = "getUwbRangeConfigFromTlvList fail TAG_NUMBER_OF_CONTROLEE value length error";
                } else {
                    int count = value[0] & 0xff;
                    if (count >= 1 && count <= 8) {
                        uwbRangeConfigBuilder.setNumberOfControlee(value[0]);
                        continue;
                    }
                    error = "getUwbRangeConfigFromTlvList TAG_NUMBER_OF_CONTROLEE value error";
                }
            } else if (Arrays.equals(new byte[]{7}, tag)) {
                // Tag 7 takes 2 to 16 bytes in pairs, so one TLV holds at most eight addresses,
                // matching the controlee cap. Repeated tag 7 TLVs append to the same list, and the
                // later count check must match the total.
                if (value.length >= 2 && value.length <= 16 && value.length % 2 == 0) {
                    // two-byte short MAC addresses, one per controlee
                    ByteBuffer wrap = ByteBuffer.wrap(value);
                    while (wrap.hasRemaining()) {
                        byte[] address = {wrap.get(), wrap.get()};
                        // The builder has no setter for the address list here, so tag 7 is added
                        // to its tags by hand, once.
                        ArrayList builderTags = uwbRangeConfigBuilder.tags;
                        Byte macListTag = (byte) 7;
                        if (!builderTags.contains(macListTag)) {
                            builderTags.add(macListTag);
                        }
                        uwbRangeConfigBuilder.macAddressList.add(address);
                    }
                    continue;
                }
                error = "getUwbRangeConfigFromTlvList TAG_NUMBER_OF_CONTROLEE value length error";
            } else if (Arrays.equals(new byte[]{1}, tag)) {
                if (value.length < 1) {
                    error = "getUwbRangeConfigFromTlvList fail TAG_RANGING_ROUND_USAGE value length error";
                } else {
                    if ((value[0] & UwbRangeConfig.RANGING_ROUND_USAGE_MAX[0]) != 0) {
                        uwbRangeConfigBuilder.setRangingRoundUsage(value);
                        continue;
                    }
                    error = "getUwbRangeConfigFromTlvList fail TAG_RANGING_ROUND_USAGE value unknown";
                }
            } else if (Arrays.equals(new byte[]{2}, tag)) {
                // Zero is accepted explicitly because the mask test alone would reject an
                // all-clear STS config byte.
                if (value.length < 1) {
                    error = "getUwbRangeConfigFromTlvList fail TAG_STS_CONFIG value length error";
                } else {
                    byte stsConfig = value[0];
                    if (stsConfig == 0 || (stsConfig & UwbRangeConfig.STS_CONFIG_MASK[0]) != 0) {
                        uwbRangeConfigBuilder.setStsConfig(value);
                        continue;
                    }
                    error = "getUwbRangeConfigFromTlvList fail TAG_STS_CONFIG value unknown";
                }
            } else if (Arrays.equals(new byte[]{4}, tag)) {
                if (value.length < 1) {
                    error = "getUwbRangeConfigFromTlvList fail TAG_CHANNEL_NUMBER value length error";
                } else {
                    if ((value[0] & UwbRangeConfig.CHANNEL_NUMBER_MAX[0]) != 0) {
                        uwbRangeConfigBuilder.setChannelNumber(value);
                        continue;
                    }
                    error = "getUwbRangeConfigFromTlvList fail TAG_CHANNEL_NUMBER value unknown";
                }
            } else if (Arrays.equals(new byte[]{8}, tag)) {
                if (value.length < 1) {
                    error = "getUwbRangeConfigFromTlvList fail TAG_SLOT_DURATION value length error";
                } else {
                    if ((value[0] & UwbRangeConfig.SLOT_DURATION_MAX[0]) != 0) {
                        uwbRangeConfigBuilder.setSlotDuration(value);
                        continue;
                    }
                    error = "getUwbRangeConfigFromTlvList fail TAG_SLOT_DURATION value unknown";
                }
            } else if (Arrays.equals(new byte[]{11}, tag)) {
                if (value.length < 1) {
                    error = "getUwbRangeConfigFromTlvList fail TAG_MAC_FCS_TYPE value length error";
                } else {
                    if ((value[0] & UwbRangeConfig.MAC_FCS_TYPE_MAX[0]) != 0) {
                        uwbRangeConfigBuilder.setMacFcsType(value);
                        continue;
                    }
                    error = "getUwbRangeConfigFromTlvList fail TAG_MAC_FCS_TYPE value unknown";
                }
            } else if (Arrays.equals(new byte[]{18}, tag)) {
                if (value.length < 1) {
                    error = "getUwbRangeConfigFromTlvList fail TAG_RFRAME_CONFIG value length error";
                } else {
                    if ((value[0] & UwbRangeConfig.RFRAME_CONFIG_MAX[0]) != 0) {
                        uwbRangeConfigBuilder.setRframeConfig(value);
                        continue;
                    }
                    error = "getUwbRangeConfigFromTlvList fail TAG_RFRAME_CONFIG value unknown";
                }
            } else if (Arrays.equals(new byte[]{20}, tag)) {
                // The preamble code index needs at least four bytes and passes when any of the
                // first four shares a bit with the supported mask.
                if (value.length < 4) {
                    error = "getUwbRangeConfigFromTlvList fail TAG_PREAMBLE_CODE_INDEX value length error";
                } else {
                    byte[] supported = UwbRangeConfig.PREAMBLE_CODE_INDEX_MAX;
                    if ((value[0] & supported[0]) != 0 || (value[1] & supported[1]) != 0 || (value[2] & supported[2]) != 0
                            || (value[3] & supported[3]) != 0) {
                        uwbRangeConfigBuilder.setPreambleCodeIndex(value);
                        continue;
                    }
                    error = "getUwbRangeConfigFromTlvList fail TAG_PREAMBLE_CODE_INDEX value unknown";
                }
            } else if (Arrays.equals(new byte[]{21}, tag)) {
                if (value.length < 1) {
                    error = "getUwbRangeConfigFromTlvList fail TAG_SFD_ID value length error";
                } else {
                    if ((value[0] & UwbRangeConfig.SFD_ID_MAX[0]) != 0) {
                        uwbRangeConfigBuilder.setSfdId(value);
                        continue;
                    }
                    error = "getUwbRangeConfigFromTlvList fail TAG_SFD_ID value unknown";
                }
            } else if (Arrays.equals(new byte[]{22}, tag)) {
                if (value.length < 1) {
                    error = "getUwbRangeConfigFromTlvList fail TAG_PSDU_DATA_RATE value length error";
                } else {
                    if ((value[0] & UwbRangeConfig.PSDU_DATA_RATE_MAX[0]) != 0) {
                        uwbRangeConfigBuilder.setPsduDataRate(value);
                        continue;
                    }
                    error = "getUwbRangeConfigFromTlvList fail TAG_PSDU_DATA_RATE value unknown";
                }
            } else if (Arrays.equals(new byte[]{23}, tag)) {
                if (value.length < 1) {
                    error = "getUwbRangeConfigFromTlvList fail TAG_PREAMBLE_DURATION value length error";
                } else {
                    if ((value[0] & UwbRangeConfig.PREAMBLE_DURATION_MAX[0]) != 0) {
                        uwbRangeConfigBuilder.setPreambleDuration(value);
                        continue;
                    }
                    error = "getUwbRangeConfigFromTlvList fail TAG_PREAMBLE_DURATION value unknown";
                }
            } else if (Arrays.equals(new byte[]{31}, tag)) {
                if (value.length < 1) {
                    error = "getUwbRangeConfigFromTlvList fail TAG_PRF_MODE value length error";
                } else {
                    if ((value[0] & UwbRangeConfig.PRF_MODE_MAX[0]) != 0) {
                        uwbRangeConfigBuilder.setPrfMode(value);
                        continue;
                    }
                    error = "getUwbRangeConfigFromTlvList fail TAG_PRF_MODE value unknown";
                }
            } else if (Arrays.equals(new byte[]{35}, tag)) {
                // Key rotation must be one byte, 0 or 1 only, and is later passed through
                // unchanged.
                if (value.length != 1) {
                    error = "getUwbRangeConfigFromTlvList fail TAG_KEY_ROTATION value length error";
                } else {
                    byte keyRotation = value[0];
                    if (keyRotation == 0 || keyRotation == 1) {
                        uwbRangeConfigBuilder.setKeyRotation(value);
                        continue;
                    }
                    error = "getUwbRangeConfigFromTlvList fail TAG_KEY_ROTATION value error";
                }
            } else if (Arrays.equals(new byte[]{41}, tag)) {
                if (value.length < 1) {
                    error = "getUwbRangeConfigFromTlvList fail TAG_NUMBER_OF_STS_SEGMENTS value length error";
                } else {
                    if ((value[0] & UwbRangeConfig.NUMBER_OF_STS_SEGMENTS_MAX[0]) != 0) {
                        uwbRangeConfigBuilder.setNumberOfStsSegments(value);
                        continue;
                    }
                    error = "getUwbRangeConfigFromTlvList fail TAG_NUMBER_OF_STS_SEGMENTS value unknown";
                }
            } else if (Arrays.equals(new byte[]{49}, tag)) {
                if (value.length < 1) {
                    error = "getUwbRangeConfigFromTlvList fail TAG_BPRF_PHR_DATA_RATE value length error";
                } else {
                    if ((value[0] & UwbRangeConfig.BPRF_PHR_DATA_RATE_MAX[0]) != 0) {
                        uwbRangeConfigBuilder.setBprfPhrDataRate(value);
                        continue;
                    }
                    error = "getUwbRangeConfigFromTlvList fail TAG_BPRF_PHR_DATA_RATE value unknown";
                }
            } else if (Arrays.equals(new byte[]{53}, tag)) {
                if (value.length < 1) {
                    error = "getUwbRangeConfigFromTlvList fail TAG_STS_LENGTH value length error";
                } else {
                    if ((value[0] & UwbRangeConfig.STS_LENGTH_MAX[0]) != 0) {
                        uwbRangeConfigBuilder.setStsLength(value);
                        continue;
                    }
                    error = "getUwbRangeConfigFromTlvList fail TAG_STS_LENGTH value unknown";
                }
            } else if (Arrays.equals(new byte[]{74}, tag)) {
                if (value.length < 1) {
                    error = "getUwbRangeConfigFromTlvList fail TAG_SECURE_RANGING_NEFA_LEVEL value length error";
                } else {
                    if ((value[0] & UwbRangeConfig.SECURE_RANGING_NEFA_LEVEL_MAX[0]) != 0) {
                        uwbRangeConfigBuilder.setSecureRangingNefaLevel(value);
                        continue;
                    }
                    error = "getUwbRangeConfigFromTlvList fail TAG_SECURE_RANGING_NEFA_LEVEL value unknown";
                }
            } else {
                // (byte) -28 is tag 0xE4. Any other unknown tag is logged and skipped without
                // failing the command.
                if (!Arrays.equals(new byte[]{-28}, tag)) {
                    LogHelper.logHex(tag, new StringBuilder("getUwbRangeConfigFromTlvList unknown TAG, ignore : "),
                            "ICCOA2_UwbRangeManager");
                    continue;
                }
                if (value.length != 1) {
                    error = "getUwbRangeConfigFromTlvList fail TAG_USE_DEBUG_SESSION_KEY value length error";
                } else {
                    byte useDebugKey = value[0];
                    if (useDebugKey == 0 || useDebugKey == 1) {
                        uwbRangeConfigBuilder.setUseDebugSessionKey(value);
                        continue;
                    }
                    error = "getUwbRangeConfigFromTlvList fail TAG_USE_DEBUG_SESSION_KEY value error";
                }
            }
            // One bad TLV aborts the whole command with the value-error reply; values already
            // accepted are discarded with the builder, and nothing is stored.
            ByteUtils.logError("ICCOA2_UwbRangeManager", error);
            if (!this.bleSender.sendDataType(keyId, 9, 8192, rangeRspFailValueError)) {
                ByteUtils.logError("ICCOA2_UwbRangeManager", "sendRspValueError sendData RSP_FAIL_VALUE_ERROR fail");
            }
            build = null;
            break;
        }
        if (build == null) {
            return;
        }
        // Requires a nonzero controlee count equal to the address count. Tag 5 = 2 with one
        // four-byte tag 7 passes; with six bytes of addresses it fails.
        if (build.numberOfControlee != 0 && build.macAddressList.size() == build.numberOfControlee) {
            ByteUtils.logInfo("ICCOA2_UwbRangeManager", "handleUwbConfigCmd config from vehicle: " + build);
            // The vehicle's config is stored before negotiation and replaces any earlier config
            // for the same key.
            synchronized (lock) {
                this.vehicleConfigs.put(keyId, build);
            }
            // pick the preferred value if the vehicle supports it, else the lowest supported bit
            UwbRangeConfigBuilder uwbRangeConfigBuilder2 = new UwbRangeConfigBuilder();
            // The controlee count and address list are carried over unchanged; the list object
            // itself is shared with the vehicle config, not copied.
            uwbRangeConfigBuilder2.setNumberOfControlee(build.numberOfControlee);
            ArrayList arrayList = uwbRangeConfigBuilder2.tags;
            Byte macListTag = (byte) 7;
            if (!arrayList.contains(macListTag)) {
                arrayList.add(macListTag);
            }
            uwbRangeConfigBuilder2.macAddressList = build.macAddressList;
            // Tags 7 and 6 are added by hand, once each, because the addresses are assigned
            // directly rather than through setters.
            Byte deviceMacTag = (byte) 6;
            if (!arrayList.contains(deviceMacTag)) {
                arrayList.add(deviceMacTag);
            }
            uwbRangeConfigBuilder2.deviceMacAddress = this.deviceMacAddress;
            ArrayList tags = build.tags;
            // A parameter is negotiated only if the vehicle sent its tag. The fallback loop ends
            // because validation guaranteed a set bit in value[0]; for 0x0C it tries 1, 2, 4 and
            // picks 0x04.
            if (tags.contains((byte) 1)) {
                byte[] value = build.rangingRoundUsage;
                byte[] preferred = UwbRangeConfig.DEFAULT_RANGING_ROUND_USAGE;
                if ((value[0] & preferred[0]) != 0) {
                    uwbRangeConfigBuilder2.setRangingRoundUsage(preferred);
                } else {
                    byte bit;
                    for (bit = 1; (value[0] & bit) == 0; bit <<= 1) {
                    }
                    uwbRangeConfigBuilder2.setRangingRoundUsage(new byte[]{bit});
                }
            }
            // A vehicle STS value sharing a bit with the preferred one gets the preferred value,
            // and 0 stays 0. Any other value becomes 0 for special key ids and the preferred value
            // for the rest.
            if (tags.contains((byte) 2)) {
                byte[] value = build.stsConfig;
                byte[] preferred = UwbRangeConfig.DEFAULT_STS_CONFIG;
                if ((value[0] & preferred[0]) != 0) {
                    uwbRangeConfigBuilder2.setStsConfig(preferred);
                } else {
                    if (value[0] == 0) {
                        uwbRangeConfigBuilder2.setStsConfig(value);
                    } else {
                        ByteUtils.logWarn("ICCOA2_UwbRangeManager", "getFinalUwbRangeConfig force use static sts now");
                        if (BleConstants.isSpecialKeyId(keyId)) {
                            uwbRangeConfigBuilder2.setStsConfig(new byte[]{0});
                        } else {
                            uwbRangeConfigBuilder2.setStsConfig(preferred);
                        }
                    }
                }
            } else {
                // With no STS tag from the vehicle, static STS (0) is chosen, so the response
                // always carries an STS TLV.
                ByteUtils.logWarn("ICCOA2_UwbRangeManager", "getFinalUwbRangeConfig force use static sts now");
                uwbRangeConfigBuilder2.setStsConfig(new byte[]{0});
            }
            if (tags.contains((byte) 4)) {
                byte[] value = build.channelNumber;
                byte[] preferred = UwbRangeConfig.DEFAULT_CHANNEL_NUMBER;
                if ((value[0] & preferred[0]) != 0) {
                    uwbRangeConfigBuilder2.setChannelNumber(preferred);
                } else {
                    byte bit;
                    for (bit = 1; (value[0] & bit) == 0; bit <<= 1) {
                    }
                    uwbRangeConfigBuilder2.setChannelNumber(new byte[]{bit});
                }
            }
            // Slot duration is scanned downward from 0x04, picking the highest of bits 0x04, 0x02
            // and 0x01 that is set; 0x03 gives 0x02.
            if (tags.contains((byte) 8)) {
                byte[] value = build.slotDuration;
                byte[] preferred = UwbRangeConfig.DEFAULT_SLOT_DURATION;
                if ((value[0] & preferred[0]) != 0) {
                    uwbRangeConfigBuilder2.setSlotDuration(preferred);
                } else {
                    byte bit;
                    for (bit = 4; (value[0] & bit) == 0; bit >>= 1) {
                    }
                    uwbRangeConfigBuilder2.setSlotDuration(new byte[]{bit});
                }
            }
            if (tags.contains((byte) 11)) {
                byte[] value = build.macFcsType;
                byte[] preferred = UwbRangeConfig.DEFAULT_MAC_FCS_TYPE;
                if ((value[0] & preferred[0]) != 0) {
                    uwbRangeConfigBuilder2.setMacFcsType(preferred);
                } else {
                    byte bit;
                    for (bit = 1; (value[0] & bit) == 0; bit <<= 1) {
                    }
                    uwbRangeConfigBuilder2.setMacFcsType(new byte[]{bit});
                }
            }
            // RFRAME config is scanned downward from 0x08; a vehicle value of 0x05 gives 0x04.
            if (tags.contains((byte) 18)) {
                byte[] value = build.rframeConfig;
                byte[] preferred = UwbRangeConfig.DEFAULT_RFRAME_CONFIG;
                if ((value[0] & preferred[0]) != 0) {
                    uwbRangeConfigBuilder2.setRframeConfig(preferred);
                } else {
                    byte bit;
                    for (bit = 8; (value[0] & bit) == 0; bit >>= 1) {
                    }
                    uwbRangeConfigBuilder2.setRframeConfig(new byte[]{bit});
                }
            }
            if (tags.contains((byte) 20)) {
                byte[] value = build.preambleCodeIndex;
                byte[] preferred = UwbRangeConfig.DEFAULT_PREAMBLE_CODE_INDEX;
                // The preferred index is taken only when the vehicle's second byte shares a bit
                // with the preferred second byte. Otherwise the lowest set bit across bytes 0 to 3
                // is chosen as a one-hot four-byte value, so 00 00 10 00 gives 00 00 10 00.
                if ((value[1] & preferred[1]) == 0) {
                    // lowest supported index bit, scanning the four bytes in order
                    byte bit0 = 1;
                    boolean found0;
                    while (true) {
                        if ((value[0] & bit0) != 0) {
                            found0 = true;
                            break;
                        }
                        // Stopping at 0x80 (-128 as a byte) is needed because shifting a byte past
                        // 0x80 gives 0, and the test would then never succeed.
                        if (bit0 == -128) {
                            found0 = false;
                            break;
                        }
                        bit0 <<= 1;
                    }
                    if (found0) {
                        uwbRangeConfigBuilder2.setPreambleCodeIndex(new byte[]{bit0, 0, 0, 0});
                    } else {
                        byte bit1 = 1;
                        boolean found1;
                        while (true) {
                            if ((value[1] & bit1) != 0) {
                                found1 = true;
                                break;
                            }
                            if (bit1 == -128) {
                                found1 = false;
                                break;
                            }
                            bit1 <<= 1;
                        }
                        if (found1) {
                            uwbRangeConfigBuilder2.setPreambleCodeIndex(new byte[]{0, bit1, 0, 0});
                        } else {
                            byte bit2 = 1;
                            boolean found2;
                            while (true) {
                                if ((value[2] & bit2) != 0) {
                                    found2 = true;
                                    break;
                                }
                                if (bit2 == -128) {
                                    found2 = false;
                                    break;
                                }
                                bit2 <<= 1;
                            }
                            if (found2) {
                                uwbRangeConfigBuilder2.setPreambleCodeIndex(new byte[]{0, 0, bit2, 0});
                            } else {
                                byte bit3;
                                // No 0x80 guard is needed here. This loop runs only when bytes 0
                                // to 2 are zero, and validation then required byte 3 to share a
                                // bit with the mask.
                                for (bit3 = 1; (value[3] & bit3) == 0; bit3 <<= 1) {
                                }
                                uwbRangeConfigBuilder2.setPreambleCodeIndex(new byte[]{0, 0, 0, bit3});
                            }
                        }
                    }
                } else {
                    uwbRangeConfigBuilder2.setPreambleCodeIndex(preferred);
                }
            }
            if (tags.contains((byte) 21)) {
                byte[] value = build.sfdId;
                byte[] preferred = UwbRangeConfig.DEFAULT_SFD_ID;
                if ((value[0] & preferred[0]) != 0) {
                    uwbRangeConfigBuilder2.setSfdId(preferred);
                } else {
                    byte bit;
                    for (bit = 1; (value[0] & bit) == 0; bit <<= 1) {
                    }
                    uwbRangeConfigBuilder2.setSfdId(new byte[]{bit});
                }
            }
            if (tags.contains((byte) 22)) {
                byte[] value = build.psduDataRate;
                byte[] preferred = UwbRangeConfig.DEFAULT_PSDU_DATA_RATE;
                if ((value[0] & preferred[0]) != 0) {
                    uwbRangeConfigBuilder2.setPsduDataRate(preferred);
                } else {
                    byte bit;
                    for (bit = 1; (value[0] & bit) == 0; bit <<= 1) {
                    }
                    uwbRangeConfigBuilder2.setPsduDataRate(new byte[]{bit});
                }
            }
            if (tags.contains((byte) 23)) {
                byte[] value = build.preambleDuration;
                byte[] preferred = UwbRangeConfig.DEFAULT_PREAMBLE_DURATION;
                if ((value[0] & preferred[0]) != 0) {
                    uwbRangeConfigBuilder2.setPreambleDuration(preferred);
                } else {
                    byte bit;
                    for (bit = 1; (value[0] & bit) == 0; bit <<= 1) {
                    }
                    uwbRangeConfigBuilder2.setPreambleDuration(new byte[]{bit});
                }
            }
            if (tags.contains((byte) 31)) {
                byte[] value = build.prfMode;
                byte[] preferred = UwbRangeConfig.DEFAULT_PRF_MODE;
                if ((value[0] & preferred[0]) != 0) {
                    uwbRangeConfigBuilder2.setPrfMode(preferred);
                } else {
                    byte bit;
                    for (bit = 1; (value[0] & bit) == 0; bit <<= 1) {
                    }
                    uwbRangeConfigBuilder2.setPrfMode(new byte[]{bit});
                }
            }
            if (tags.contains((byte) 35)) {
                // Key rotation is copied as sent; validation already limited it to 0 or 1.
                uwbRangeConfigBuilder2.setKeyRotation(build.keyRotation);
            }
            if (tags.contains((byte) 41)) {
                // STS segments, PHR data rate, STS length and NEFA level use the same rule:
                // preferred if supported, else the lowest set bit.
                byte[] preferred = UwbRangeConfig.DEFAULT_NUMBER_OF_STS_SEGMENTS;
                if ((build.numberOfStsSegments[0] & preferred[0]) != 0) {
                    uwbRangeConfigBuilder2.setNumberOfStsSegments(preferred);
                } else {
                    byte bit;
                    for (bit = 1; (build.numberOfStsSegments[0] & bit) == 0; bit <<= 1) {
                    }
                    uwbRangeConfigBuilder2.setNumberOfStsSegments(new byte[]{bit});
                }
            }
            if (tags.contains((byte) 49)) {
                byte[] preferred = UwbRangeConfig.DEFAULT_BPRF_PHR_DATA_RATE;
                if ((build.bprfPhrDataRate[0] & preferred[0]) != 0) {
                    uwbRangeConfigBuilder2.setBprfPhrDataRate(preferred);
                } else {
                    byte bit;
                    for (bit = 1; (build.bprfPhrDataRate[0] & bit) == 0; bit <<= 1) {
                    }
                    uwbRangeConfigBuilder2.setBprfPhrDataRate(new byte[]{bit});
                }
            }
            if (tags.contains((byte) 53)) {
                byte[] preferred = UwbRangeConfig.DEFAULT_STS_LENGTH;
                if ((build.stsLength[0] & preferred[0]) != 0) {
                    uwbRangeConfigBuilder2.setStsLength(preferred);
                } else {
                    byte bit;
                    for (bit = 1; (build.stsLength[0] & bit) == 0; bit <<= 1) {
                    }
                    uwbRangeConfigBuilder2.setStsLength(new byte[]{bit});
                }
            }
            if (tags.contains((byte) 74)) {
                byte[] preferred = UwbRangeConfig.DEFAULT_SECURE_RANGING_NEFA_LEVEL;
                if ((build.secureRangingNefaLevel[0] & preferred[0]) != 0) {
                    uwbRangeConfigBuilder2.setSecureRangingNefaLevel(preferred);
                } else {
                    byte bit;
                    for (bit = 1; (build.secureRangingNefaLevel[0] & bit) == 0; bit <<= 1) {
                    }
                    uwbRangeConfigBuilder2.setSecureRangingNefaLevel(new byte[]{bit});
                }
            }
            if (tags.contains((byte) -28)) {
                // The debug-session-key flag is copied as sent, already limited to 0 or 1.
                uwbRangeConfigBuilder2.setUseDebugSessionKey(build.useDebugSessionKey);
            }
            // The final config is stored per key. handleUwbRangeAction reads it, and a START
            // without it fails.
            UwbRangeConfig build2 = uwbRangeConfigBuilder2.build();
            ByteUtils.logInfo("ICCOA2_UwbRangeManager", "handleUwbConfigCmd finalConfig: " + build2);
            synchronized (lock) {
                this.finalConfigs.put(keyId, build2);
            }
            UwbManager uwbManager = this.uwbManager;
            if (uwbManager == null || !uwbManager.isUwbEnabled()) {
                // In test mode a disabled adapter is left off, and the response is still sent
                // below.
                if (ApduConfig.isTestMode()) {
                    ByteUtils.logError("ICCOA2_UwbRangeManager", "handleUwbConfigCmd do not restart uwb now by force disable");
                } else {
                    CountDownLatch countDownLatch = new CountDownLatch(1);
                    AdapterStateLatch adapterStateLatch = new AdapterStateLatch(countDownLatch);
                    try {
                        // The temporary callback is registered before setUwbEnabled so that a
                        // state change caused by the call is not missed.
                        this.uwbManager.registerAdapterStateCallback(this.callbackExecutor, adapterStateLatch);
                        ByteUtils.logDebug("ICCOA2_UwbRangeManager", "handleUwbConfigCmd try enable uwb");
                        this.uwbManager.setUwbEnabled(true);
                        // await returns false after two seconds without a release. After a
                        // release, isUwbEnabled alone decides between the success and failure
                        // logs.
                        if (countDownLatch.await(2L, TimeUnit.SECONDS)) {
                            UwbManager uwbManager2 = this.uwbManager;
                            if (uwbManager2 != null && uwbManager2.isUwbEnabled()) {
                                ByteUtils.logDebug("ICCOA2_UwbRangeManager", "handleUwbConfigCmd uwb enable succ after wait");
                            } else {
                                ByteUtils.logError("ICCOA2_UwbRangeManager", "handleUwbConfigCmd uwb enable fail after wait");
                                // Events are reported for special key ids only; other keys just
                                // get a log line.
                                if (BleConstants.isSpecialKeyId(keyId)) {
                                    EventReporter.getInstance().report(20001, keyId, "", "UWB DISABLE, restart fail", null);
                                }
                            }
                        } else {
                            ByteUtils.logError("ICCOA2_UwbRangeManager", "handleUwbConfigCmd uwb enable timeout");
                            if (BleConstants.isSpecialKeyId(keyId)) {
                                EventReporter.getInstance().report(20001, keyId, "", "UWB DISABLE, restart timeout", null);
                            }
                        }
                    } catch (Exception e) {
                        ByteUtils.logThrowable("ICCOA2_UwbRangeManager", "handleUwbConfigCmd uwb enable fail", e);
                        if (BleConstants.isSpecialKeyId(keyId)) {
                            EventReporter.getInstance().report(20001, keyId, "", "UWB DISABLE, restart error", null);
                        }
                    } finally {
                        // The finally block removes the temporary callback on every path, leaving
                        // the constructor's callback as the only lasting one.
                        if (this.uwbManager != null) {
                            this.uwbManager.unregisterAdapterStateCallback(adapterStateLatch);
                        }
                    }
                }
            }
            // The reply is sent whatever the enable attempt did; a later START is refused while
            // UWB is off. The tags come from the vehicle's config, so only requested parameters
            // are answered.
            byte[] response = buildConfigResponse(build.tags, build2);
            ByteUtils.logInfo("ICCOA2_UwbRangeManager", "handleUwbConfigCmd finalConfig rsp format: " + ByteUtils.toHexString(response));
            // If the reply cannot be sent, both stored configs are dropped, so a later range
            // action for the key fails with no config found.
            if (!this.bleSender.sendDataType(keyId, 9, 8192, response)) {
                ByteUtils.logError("ICCOA2_UwbRangeManager", "handleUwbConfigCmd sendData rsp fail");
                synchronized (lock) {
                    this.vehicleConfigs.remove(keyId);
                    this.finalConfigs.remove(keyId);
                }
            }
            return;
        }
        // A count mismatch stores nothing and sends the same value-error reply as a bad TLV.
        ByteUtils.logError("ICCOA2_UwbRangeManager", "handleUwbConfigCmd fail numberOfControlee=" + ((int) build.numberOfControlee) + ", macAddressList.size=" + build.macAddressList.size());
        if (!this.bleSender.sendDataType(keyId, 9, 8192, rangeRspFailValueError)) {
            ByteUtils.logError("ICCOA2_UwbRangeManager", "sendRspValueError sendData RSP_FAIL_VALUE_ERROR fail");
        }
    }

    /**
     * Dispatches START (1), STOP (2), RESUME (3) and SUSPEND (4). An unknown action byte fails
     * before the config lookup, and every later rejection also sends rangeRspFail. Accepted
     * actions send no reply here, except a RESUME in status 2.
     */
    public final void handleUwbRangeAction(String keyId, byte rangeAction, byte[] sessionIdBytes, int sessionId, int timeout, int rangingDuration, int slotsPerRR) {
        StringBuilder sb;
        if (rangeAction == 1) {
            sb = new StringBuilder("handleUwbRangeAction keyId=");
            sb.append(keyId);
            sb.append(", rangeAction=START, uwbSessionIdBytes=0x");
            sb.append(ByteUtils.toHexString(sessionIdBytes));
            sb.append(", uwbSessionIdInt=");
            sb.append(sessionId);
            sb.append(", timeout=");
            sb.append(timeout);
            sb.append(", rangingDuration=");
            sb.append(rangingDuration);
            sb.append(", slotsPerRR=");
            sb.append(slotsPerRR);
        } else if (rangeAction == 3) {
            sb = new StringBuilder("handleUwbRangeAction keyId=");
            sb.append(keyId);
            sb.append(", rangeAction=RESUME, uwbSessionIdBytes=0x");
            sb.append(ByteUtils.toHexString(sessionIdBytes));
            sb.append(", uwbSessionIdInt=");
            sb.append(sessionId);
            sb.append(", timeout=");
            sb.append(timeout);
        } else if (rangeAction == 2) {
            sb = new StringBuilder("handleUwbRangeAction keyId=");
            sb.append(keyId);
            sb.append(", rangeAction=STOP, uwbSessionIdBytes=0x");
            sb.append(ByteUtils.toHexString(sessionIdBytes));
            sb.append(", uwbSessionIdInt=");
            sb.append(sessionId);
        } else if (rangeAction == 4) {
            sb = new StringBuilder("handleUwbRangeAction keyId=");
            sb.append(keyId);
            sb.append(", rangeAction=SUSPEND, uwbSessionIdBytes=0x");
            sb.append(ByteUtils.toHexString(sessionIdBytes));
            sb.append(", uwbSessionIdInt=");
            sb.append(sessionId);
        } else {
            ByteUtils.logInfo("ICCOA2_UwbRangeManager", "handleUwbRangeAction keyId=" + keyId + ", unknown rangeAction=" + (int) rangeAction);
            sendRangeFail(keyId);
            return;
        }
        ByteUtils.logInfo("ICCOA2_UwbRangeManager", sb.toString());
        UwbRangeConfig uwbRangeConfig;
        // The config and the RunningInfo are read under separate lock holds, so the maps can
        // change between the two reads.
        synchronized (lock) {
            uwbRangeConfig = this.finalConfigs.get(keyId);
        }
        if (uwbRangeConfig == null) {
            ByteUtils.logError("ICCOA2_UwbRangeManager", "handleUwbRangeAction, no config result found for keyId=" + keyId);
            sendRangeFail(keyId);
            return;
        }
        ByteUtils.logDebug("ICCOA2_UwbRangeManager", "handleUwbRangeAction config=" + uwbRangeConfig);
        RunningInfo uwbInfo;
        synchronized (lock) {
            uwbInfo = this.runningInfos.get(keyId);
        }
        // START needs UWB enabled and no RunningInfo for the key. Status 1 is stored before the
        // task is submitted, so a second START for the key is refused meanwhile.
        if (rangeAction == 1) {
            UwbManager uwbManager = this.uwbManager;
            if (uwbManager == null || !uwbManager.isUwbEnabled()) {
                ByteUtils.logError("ICCOA2_UwbRangeManager", "handleUwbRangeAction START but uwb is disabled");
                sendRangeFail(keyId);
                return;
            }
            if (uwbInfo != null) {
                ByteUtils.logError("ICCOA2_UwbRangeManager", "handleUwbRangeAction START but has uwbRunningInfo status=" + RunningInfo.getStatus(uwbInfo) + ", sessionId=" + RunningInfo.getSessionId(uwbInfo));
                sendRangeFail(keyId);
                return;
            }
            RunningInfo runningInfo = new RunningInfo();
            RunningInfo.setStatus(runningInfo, 1);
            RunningInfo.setSessionId(runningInfo, sessionId);
            RunningInfo.setData(runningInfo, sessionIdBytes);
            synchronized (lock) {
                this.runningInfos.put(keyId, runningInfo);
            }
            // resume is false, so openAndStartRanging creates and registers a fresh
            // SessionCallback for this session id.
            openAndStartRanging(keyId, sessionIdBytes, sessionId, timeout, rangingDuration, slotsPerRR, uwbRangeConfig, false);
        } else if (rangeAction == 2) {
            if (uwbInfo == null) {
                ByteUtils.logError("ICCOA2_UwbRangeManager", "handleUwbRangeAction STOP but no uwbRunningInfo info");
                sendRangeFail(keyId);
                return;
            }
            // STOP is accepted only in status 2 or 4 and only for the stored session id. Status 5
            // is set before the stop task is queued.
            if (RunningInfo.getStatus(uwbInfo) != 2 && RunningInfo.getStatus(uwbInfo) != 4) {
                ByteUtils.logError("ICCOA2_UwbRangeManager", "handleUwbRangeAction STOP but runningStatus is " + RunningInfo.getStatus(uwbInfo));
                sendRangeFail(keyId);
                return;
            }
            if (RunningInfo.getSessionId(uwbInfo) != sessionId) {
                ByteUtils.logError("ICCOA2_UwbRangeManager", "handleUwbRangeAction STOP but sessionId not match, info session=" + RunningInfo.getSessionId(uwbInfo));
                sendRangeFail(keyId);
                return;
            }
            RunningInfo.setStatus(uwbInfo, 5);
            // The stored session id bytes are used rather than the request's, and stop mode is
            // passed with reason 0.
            stopAndCloseRanging(keyId, RunningInfo.getData(uwbInfo), sessionId, false, (byte) 0);
        } else if (rangeAction == 3) {
            if (uwbInfo == null) {
                ByteUtils.logError("ICCOA2_UwbRangeManager", "handleUwbRangeAction RESUME but no session info");
                sendRangeFail(keyId);
                return;
            }
            // A RESUME in status 2 does not touch the session. It only re-arms the timeout alarm
            // and replies at once with the new timeout.
            if (RunningInfo.getStatus(uwbInfo) == 2) {
                ByteUtils.logDebug("ICCOA2_UwbRangeManager", "handleUwbRangeAction RESUME in running status, delay timeout begin");
                PendingIntent pendingIntent;
                synchronized (lock) {
                    pendingIntent = this.timeoutIntents.remove(keyId);
                }
                if (pendingIntent != null) {
                    ByteUtils.logDebug("ICCOA2_UwbRangeManager", "handleUwbRangeAction remove old timeout alarm");
                    // The old alarm is cancelled before a new one is set, so at most one timeout
                    // alarm per key is left pending.
                    this.alarmManager.cancel(pendingIntent);
                }
                Intent intent = new Intent("com.xiaomi.evreza.iccoa.UWB_TIMEOUT");
                // setPackage limits delivery to that package, and the keyId extra tells the
                // receiver which key timed out.
                intent.setPackage("com.xiaomi.evreza");
                intent.putExtra("keyId", keyId);
                // The session id is the request code, and the flags are passed as a literal value.
                PendingIntent broadcast = PendingIntent.getBroadcast(this.context, sessionId, intent, 335544320);
                // The multiplication is done in long, so a large timeout in seconds cannot
                // overflow int; timeout 30 fires 30000 ms from now.
                long triggerAt = System.currentTimeMillis() + timeout * 1000L;
                this.alarmManager.setExactAndAllowWhileIdle(0, triggerAt, broadcast);
                synchronized (lock) {
                    this.timeoutIntents.put(keyId, broadcast);
                }
                sendRangeSucc(timeout, keyId, sessionIdBytes);
                ByteUtils.logDebug("ICCOA2_UwbRangeManager", "handleUwbRangeAction RESUME in running status, delay timeout done, new timeout=" + timeout);
                return;
            }
            // Apart from status 2 handled above, RESUME is accepted only from status 4.
            if (RunningInfo.getStatus(uwbInfo) != 4) {
                ByteUtils.logError("ICCOA2_UwbRangeManager", "handleUwbRangeAction RESUME but session status=" + RunningInfo.getStatus(uwbInfo));
                sendRangeFail(keyId);
                return;
            }
            RangingSession rangingSession;
            synchronized (lock) {
                rangingSession = this.rangingSessions.get(sessionId);
            }
            // Resuming from status 4 needs both the kept RangingSession and its callback; either
            // one missing fails the action.
            if (rangingSession == null) {
                ByteUtils.logError("ICCOA2_UwbRangeManager", "handleUwbRangeAction SUSPEND but rangingSession null for session id:" + sessionId);
                sendRangeFail(keyId);
                return;
            }
            SessionCallback rangingSessionCallback;
            synchronized (lock) {
                rangingSessionCallback = this.sessionCallbacks.get(sessionId);
            }
            if (rangingSessionCallback == null) {
                ByteUtils.logError("ICCOA2_UwbRangeManager", "handleUwbRangeAction SUSPEND but rangingSessionCallback null for session id:" + sessionId);
                sendRangeFail(keyId);
                return;
            }
            // Status goes back to 1, and the task runs with resume true, reusing the stored
            // callback.
            RunningInfo.setStatus(uwbInfo, 1);
            openAndStartRanging(keyId, sessionIdBytes, sessionId, timeout, rangingDuration, slotsPerRR, uwbRangeConfig, true);
        } else if (rangeAction == 4) {
            if (uwbInfo == null) {
                ByteUtils.logError("ICCOA2_UwbRangeManager", "handleUwbRangeAction SUSPEND but no session info");
                sendRangeFail(keyId);
                return;
            }
            // SUSPEND is accepted only in status 2 and only if a running bundle for the session
            // exists.
            if (RunningInfo.getStatus(uwbInfo) != 2) {
                ByteUtils.logError("ICCOA2_UwbRangeManager", "handleUwbRangeAction SUSPEND but session status=" + RunningInfo.getStatus(uwbInfo));
                sendRangeFail(keyId);
                return;
            }
            PersistableBundle persistableBundle;
            synchronized (lock) {
                persistableBundle = this.runningBundles.get(sessionId);
            }
            if (persistableBundle == null) {
                ByteUtils.logError("ICCOA2_UwbRangeManager", "handleUwbRangeAction SUSPEND but runningBundle null for session id:" + sessionId);
                sendRangeFail(keyId);
                return;
            }
            // Status 3 is set before the task is queued; suspend mode is passed with reason byte
            // 4.
            RunningInfo.setStatus(uwbInfo, 3);
            stopAndCloseRanging(keyId, RunningInfo.getData(uwbInfo), sessionId, true, (byte) 4);
        }
    }

    /**
     * Clears the key's vehicle config, final config and RunningInfo in one lock hold, so later
     * range actions for the key fail until a new config arrives.
     */
    public final void notifyBleDisconnected(String keyId) {
        RunningInfo runningInfo;
        synchronized (lock) {
            this.vehicleConfigs.remove(keyId);
            this.finalConfigs.remove(keyId);
            runningInfo = this.runningInfos.remove(keyId);
        }
        // The step listener is recomputed after the removal, since a status-4 entry may just have
        // left the map.
        updateStepDetectorListener();
        if (runningInfo != null) {
            int sessionId = runningInfo.sessionId;
            int status = runningInfo.status;
            // Only statuses 2 and 4 get a stop task, using the stored session id bytes; entries in
            // statuses 1, 3 and 5 are dropped without one.
            if (status == 2 || status == 4) {
                ByteUtils.logInfo("ICCOA2_UwbRangeManager", "notifyBleDisconnected keyId=" + keyId + ", running session=" + sessionId + ", stop it");
                stopAndCloseRanging(keyId, runningInfo.data, sessionId, false, (byte) 0);
            }
        }
    }

    /**
     * Prepares the session callback and queues OpenAndStartRangingTask; the task itself runs on
     * rangingExecutor, not on the caller's thread.
     */
    public final void openAndStartRanging(String keyId, byte[] sessionIdBytes, int sessionId, int timeout, int rangingDuration, int slotsPerRR, UwbRangeConfig uwbRangeConfig, boolean resume) {
        SessionCallback sessionCallback;
        if (!resume) {
            // On START a new callback replaces any existing one under the same session id.
            sessionCallback = new SessionCallback(this, sessionId);
            synchronized (lock) {
                this.sessionCallbacks.put(sessionId, sessionCallback);
            }
        } else {
            synchronized (lock) {
                sessionCallback = this.sessionCallbacks.get(sessionId);
            }
            // On RESUME without a stored callback, the method logs and returns without submitting
            // a task.
            if (sessionCallback == null) {
                ByteUtils.logError("ICCOA2_UwbRangeManager", "openAndStartRanging resume lost rangingSessionCallback");
                return;
            }
        }
        this.rangingExecutor.execute(new OpenAndStartRangingTask(this, keyId, sessionCallback, sessionIdBytes, sessionId, uwbRangeConfig, rangingDuration, slotsPerRR, timeout, resume));
    }

    /**
     * Sends the fixed failure reply; a failed send is only logged.
     */
    public final void sendRangeFail(String keyId) {
        byte[] payload = rangeRspFail;
        if (!this.bleSender.sendDataType(keyId, 1, 8192, payload)) {
            ByteUtils.logError("ICCOA2_UwbRangeManager", "sendBleMsgUwbRangeFail sendData RANGE_REQUEST_RSP_FAIL_UWB fail");
        }
    }

    /**
     * With timeout > 0 the block is 0x0A long: session id 00 04 id, then 02 02 and the timeout low
     * byte first. Ids 00 00 12 34 and timeout 300 give ... 53 0A 00 04 00 00 12 34 02 02 2C 01.
     * Timeout 0 gives 53 06 00 04 id. Both lengths assume a four-byte id, and only the low 16 bits
     * of the timeout are sent.
     */
    public final void sendRangeSucc(int timeout, String keyId, byte[] sessionIdBytes) {
        byte[] payload = timeout > 0 ? ByteUtils.concat(rangeRspSucc, new byte[]{0x53, 0x0A, 0x00, 0x04}, sessionIdBytes, new byte[]{0x02, 0x02, (byte) timeout, (byte) (timeout >> 8)}) : ByteUtils.concat(rangeRspSucc, new byte[]{0x53, 0x06, 0x00, 0x04}, sessionIdBytes);
        if (!this.bleSender.sendDataType(keyId, 1, 8192, payload)) {
            ByteUtils.logError("ICCOA2_UwbRangeManager", "sendBleMsgUwbRangeSucc sendData RANGE_REQUEST_RSP_SUCC_UWB fail");
        }
    }

    /**
     * Needs the session's callback; without one it logs and returns, and no stop task runs.
     */
    public final void stopAndCloseRanging(String keyId, byte[] sessionIdBytes, int sessionId, boolean suspend, byte reason) {
        SessionCallback sessionCallback;
        synchronized (lock) {
            sessionCallback = this.sessionCallbacks.get(sessionId);
        }
        if (sessionCallback == null) {
            ByteUtils.logError("ICCOA2_UwbRangeManager", "stopAndCloseRanging lost rangingSessionCallback");
            return;
        }
        this.rangingExecutor.execute(new StopAndCloseTask(this, keyId, sessionIdBytes, sessionId, sessionCallback, suspend, reason));
    }

    /** Registers the step detector while any session is suspended, unregisters it otherwise. */
    public final void updateStepDetectorListener() {
        boolean suspend;
        // Scans every RunningInfo under lock; one entry with status 4 is enough to want the step
        // listener.
        synchronized (lock) {
            suspend = false;
            Iterator it = this.runningInfos.entrySet().iterator();
            while (it.hasNext()) {
                if (((RunningInfo) ((Map.Entry) it.next()).getValue()).status == 4) {
                    suspend = true;
                }
            }
        }
        ByteUtils.logDebug("ICCOA2_UwbRangeManager", "updateDeviceStepDetectorListenerStatus mIsDeviceStepDetectorRegistered=" + this.stepDetectorRegistered + ", isSuspend" + suspend);
        boolean registered = this.stepDetectorRegistered;
        // Acts only on a change. It registers when not yet registered and some session is
        // suspended, unregisters in the opposite case, and otherwise does nothing.
        if (!registered && suspend) {
            this.lastStepTimestamp = 0L;
            StepDetector detector = this.stepDetector;
            // The detector's monitor guards its sensor and sensorManager fields, which are changed
            // directly here.
            synchronized (detector) {
                String message;
                if (!DeviceFeatureUtils.isStepDetectorUwbDevice()) {
                    message = "registerStepListener unknown device sensor id";
                    ByteUtils.logError("ICCOA2_DeviceStepDetector", message);
                } else if (detector.sensor != null) {
                    message = "registerStepListener already has mSensor";
                    ByteUtils.logError("ICCOA2_DeviceStepDetector", message);
                } else if (detector.sensorManager == null
                        && (detector.sensorManager = (SensorManager) detector.context.getSystemService("sensor")) == null) {
                    message = "registerStepListener lost mSensorManager";
                    ByteUtils.logError("ICCOA2_DeviceStepDetector", message);
                } else {
                    // The sensor type is passed as a literal number; a null result is logged and
                    // leaves sensor null.
                    Sensor defaultSensor = detector.sensorManager.getDefaultSensor(33171047);
                    detector.sensor = defaultSensor;
                    if (defaultSensor != null) {
                        if (!detector.sensorManager.registerListener(detector.stepListener, defaultSensor, 3)) {
                            ByteUtils.logError("ICCOA2_DeviceStepDetector", "registerStepListener registerListener fail");
                            // After a failed registration the sensor is cleared, so a later
                            // unregister pass finds none.
                            detector.sensor = null;
                        } else {
                            ByteUtils.logDebug("ICCOA2_DeviceStepDetector", "registerStepListener registerListener succ");
                        }
                    } else {
                        message = "registerStepListener sensor get fail";
                        ByteUtils.logError("ICCOA2_DeviceStepDetector", message);
                    }
                }
            }
            // The flag is set whatever happened above, so a failed registration is not retried
            // until an unregister pass has reset it.
            this.stepDetectorRegistered = true;
        } else if (registered && !suspend) {
            StepDetector detector = this.stepDetector;
            synchronized (detector) {
                String message;
                // With no sensor there is nothing to unregister; the flag is still cleared below.
                if (detector.sensor == null) {
                    message = "unregisterStepListener no mSensor";
                    ByteUtils.logError("ICCOA2_DeviceStepDetector", message);
                } else if (detector.sensorManager != null
                        || (detector.sensorManager = (SensorManager) detector.context.getSystemService("sensor")) != null) {
                    detector.sensorManager.unregisterListener(detector.stepListener);
                    detector.sensor = null;
                } else {
                    message = "unregisterStepListener lost mSensorManager";
                    ByteUtils.logError("ICCOA2_DeviceStepDetector", message);
                }
            }
            this.stepDetectorRegistered = false;
        }
    }

}
