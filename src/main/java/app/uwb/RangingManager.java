/*
 * Picks one process-wide ranging implementation from the device codename and UWB chip feature
 * checks, and declares the session operations each implementation must supply. Subclasses keep
 * per-session state in shared concurrent maps. Several fields are second names for the same map
 * objects, so a write through either name is seen through both. Key-level events look up a key's
 * session id in the states map, then pass it to the abstract stop or suspend call.
 */
package app.uwb;

import android.content.Context;
import android.os.Build;
import android.uwb.RangingSession;

import app.ble.UwbConfig;
import com.xiaomi.evreza.carconnect.utils.DeviceFeatureUtils;
import com.xiaomi.evreza.carconnect.utils.VehicleSupportUtils;
import util.ByteUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class RangingManager {
    /**
     * Set lazily by getInstance. It stays null when no branch matches, so callers must handle a
     * null result.
     */
    public static RangingManager instance;

    /**
     * These codenames are checked only after the feature checks leave no instance. They map to
     * RangingService, while specialDevices map to QcomRangingService.
     */
    public static final List<String> legacyDevices = Arrays.asList("dijun");
    public static final List<String> specialDevices = Arrays.asList("nezha", "popsicle", "pandora");

    /**
     * This set is static, so it is shared by every instance. isAllowedId compares session ids with
     * it as ints.
     */
    public static final ConcurrentHashMap.KeySetView<Integer, Boolean> activeSessions = ConcurrentHashMap.newKeySet();
    public final ConcurrentHashMap<Integer, RangingSession> sessions = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, RangingState> listeners = new ConcurrentHashMap<>();

    public final ConcurrentHashMap<Integer, Integer> ranges = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, RangingSession.Callback> ids = new ConcurrentHashMap<>();

    /**
     * Maps a key identifier string to its session id bytes, which onSessionTerminated and
     * onSuspended read.
     */
    public final ConcurrentHashMap<String, byte[]> states = new ConcurrentHashMap<>();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    // the same maps under the names the Qcom service uses
    public final ConcurrentHashMap<Integer, RangingState> states2 = listeners;
    /**
     * These fields are aliases, not copies: each holds the same map or executor object as the
     * field it is assigned from.
     */
    public final ConcurrentHashMap<Integer, Integer> timeouts = ranges;
    public final ConcurrentHashMap<Integer, RangingSession.Callback> callbacks = ids;
    public final ConcurrentHashMap<String, byte[]> keySessions = states;
    public final ExecutorService callbackExecutor = executor;

    /**
     * The first null check avoids taking the lock once the instance is set. The check inside the
     * lock stops two threads from both constructing one. The odin codename is tested before either
     * feature check.
     */
    public static RangingManager getInstance(Context context) {
        if (instance == null) {

            synchronized (RangingManager.class) {
                if (instance == null) {
                    ConcurrentHashMap<?, ?> brands = VehicleSupportUtils.uwbBrandSupport;

                    if ("odin".equals(Build.DEVICE)) {
                        instance = new NxpRangingService(context);
                    } else if (DeviceFeatureUtils.isNxpUwbDevice()) {
                        instance = new RangingService(context);
                    } else if (DeviceFeatureUtils.isQcomUwbDevice()) {
                        instance = new QcomRangingService(context);
                    }
                }

                // Reached with a null instance only when no feature check matched. A codename in
                // neither list leaves the result null.
                if (instance == null) {

                    // Fall back to known device codenames
                    String model = Build.DEVICE;
                    ConcurrentHashMap<?, ?> brands = VehicleSupportUtils.uwbBrandSupport;
                    if (specialDevices.contains(model)) {
                        instance = new QcomRangingService(context);
                    } else if (legacyDevices.contains(model)) {
                        instance = new RangingService(context);
                    }
                }
            }
        }
        return instance;
    }

    public static boolean isAllowedId(byte[] id) {
        String hex = ByteUtils.bytesToHex(id);
        // Reads the hex as an unsigned 32-bit value, so bytes FF FF FF FF give -1 rather than
        // failing, and 00 00 01 02 give 258. More than eight hex digits throw
        // NumberFormatException.
        int value = Integer.parseUnsignedInt(hex, 16);
        return activeSessions.contains(value);
    }


    public abstract boolean resumeSessionWithOption(byte[] sessionId, int option, int vehicleId);

    public abstract boolean resumeSession(int vehicleId, byte[] sessionId);

    public abstract void stopSession(byte[] sessionId);

    public abstract void suspendSession(byte[] sessionId);

    public abstract int getSessionStatus(byte[] sessionId);

    public abstract byte[] buildMessage(UwbConfig config);

    public abstract void sendMessage(UwbConfig config, int sourceId);

    /** The vehicle was told the key's session ended: close it. */
    public final void onSessionTerminated(String keyId) {
        // An unknown key id gives null, and nothing is stopped.
        byte[] sessionId = states.get(keyId);
        if (sessionId != null) {
            stopSession(sessionId);
        }
    }

    /** Passive entry was switched off for the key: suspend its session. */
    public final void onSuspended(String keyId) {
        byte[] sessionId = states.get(keyId);
        if (sessionId != null) {
            suspendSession(sessionId);
        }
    }

}
