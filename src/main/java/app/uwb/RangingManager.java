package app.uwb;

import android.content.Context;
import android.os.Build;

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
    public static RangingManager instance;

    public static final List<String> legacyDevices = Arrays.asList("dijun");
    public static final List<String> specialDevices = Arrays.asList("nezha", "popsicle", "pandora");

    public static final ConcurrentHashMap.KeySetView<Integer, Boolean> activeSessions = ConcurrentHashMap.newKeySet();
    public final ConcurrentHashMap<String, RangingManagerCallback> sessions = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, UwbUpdateListener> listeners = new ConcurrentHashMap<>();

    public final ConcurrentHashMap<String, RangingState> ranges = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, byte[]> ids = new ConcurrentHashMap<>();

    public final ConcurrentHashMap<String, Boolean> states = new ConcurrentHashMap<>();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static RangingManager getInstance(Context context) {
        if (instance == null) {

            synchronized (RangingManager.class) {
                if (instance == null) {
                    ConcurrentHashMap<?, ?> brands = VehicleSupportUtils.uwbBrandSupport;

                    if ("odin".equals(Build.DEVICE)) {
                        instance = new BleStateCallback(context);
                    } else if (DeviceFeatureUtils.isNxpUwbDevice()) {
                        instance = new AdapterStateListener(context);
                    } else if (DeviceFeatureUtils.isQcomUwbDevice()) {
                        instance = new PairingState(context);
                    }
                }

                if (instance == null) {

                    // Fall back to known device codenames
                    String model = Build.DEVICE;
                    ConcurrentHashMap<?, ?> brands = VehicleSupportUtils.uwbBrandSupport;
                    if (specialDevices.contains(model)) {
                        instance = new PairingState(context);
                    } else if (legacyDevices.contains(model)) {
                        instance = new AdapterStateListener(context);
                    }
                }
            }
        }
        return instance;
    }

    public static boolean isAllowedId(byte[] id) {
        String hex = ByteUtils.bytesToHex(id);
        int value = Integer.parseUnsignedInt(hex, 16);
        return activeSessions.contains(value);
    }


    public abstract boolean processData(byte[] data, int offset, int length);

    public abstract boolean handleEvent(int eventType, byte[] uniqueId);

    public abstract void onReceive(byte[] data);

    public abstract void onResponse(byte[] data);

    public abstract int parseCode(byte[] data);

    public abstract byte[] buildMessage(UwbConfig config);

    public abstract void sendMessage(UwbConfig config, int sourceId);

}
