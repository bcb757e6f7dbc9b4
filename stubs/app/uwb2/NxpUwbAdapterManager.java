// Stand-in for NXP's legacy UWB SDK extension manager (app.uwb2.NxpUwbAdapterManager, part of the proprietary SDK
// of the "odin" phone) together with the chip behind it: it answers raw UCI commands, keeps the debug, CCC and
// extended configurations set per session, and reads the device clock.
package app.uwb2;

import android.os.Parcel;
import android.os.SystemClock;

import app.task.UwbAdapter;

import com.ralvelor.uwb.UwbConfigParameterReturnStatus;
import com.ralvelor.uwb.UwbParameterTLV;
import com.ralvelor.uwb.extension.NxpUwbDeviceTimeStamp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NxpUwbAdapterManager {
    private static NxpUwbAdapterManager instance;
    public final UwbAdapter adapter;
    /** Configurations by kind ("debug", "ccc", "ext") and session id, then parameter name. */
    public final Map<String, Map<String, UwbParameterTLV>> configs = new HashMap<>();

    private NxpUwbAdapterManager(UwbAdapter adapter) {
        this.adapter = adapter;
    }

    public static synchronized NxpUwbAdapterManager getInstance(UwbAdapter adapter) {
        if (instance == null || instance.adapter != adapter) {
            instance = new NxpUwbAdapterManager(adapter);
        }
        return instance;
    }

    /** UCI response to a UCI command: MT response, same GID/OID, status 0 (OK) or 3 (syntax error) if the length is wrong. */
    public final byte[] sendRawUci(byte[] command) {
        if (command == null || command.length < 4) {
            return new byte[]{0x40, 0x00, 0x00, 0x01, 0x03};
        }
        byte status = (byte) ((command[3] & 0xFF) == command.length - 4 ? 0x00 : 0x03);
        return new byte[]{(byte) (0x40 | (command[0] & 0x0F)), (byte) (command[1] & 0x3F), 0x00, 0x01, status};
    }

    public final UwbConfigParameterReturnStatus setDebugConfigurations(int sessionId, List params) {
        return store("debug", sessionId, params);
    }

    public final UwbConfigParameterReturnStatus setCccConfigurations(int sessionId, List params) {
        return store("ccc", sessionId, params);
    }

    public final UwbConfigParameterReturnStatus setExtConfigurations(int sessionId, List params) {
        return store("ext", sessionId, params);
    }

    /** Keeps each well-formed parameter; the status is 0 unless some parameter was rejected (listed in the result). */
    private synchronized UwbConfigParameterReturnStatus store(String kind, int sessionId, List params) {
        Map<String, UwbParameterTLV> session = configs.computeIfAbsent(kind + ":" + sessionId, k -> new HashMap<>());
        ArrayList<UwbParameterTLV> rejected = new ArrayList<>();
        for (Object o : params) {
            UwbParameterTLV tlv = (UwbParameterTLV) o;
            if (tlv.type == null || tlv.value == null || tlv.value.length != tlv.length) {
                tlv.paramStatus = 0x04;
                rejected.add(tlv);
            } else {
                session.put(tlv.type, tlv);
            }
        }
        return new UwbConfigParameterReturnStatus(rejected.isEmpty() ? 0 : 1, rejected);
    }

    /** The UWB device time: whole seconds and the microseconds within them. */
    public final NxpUwbDeviceTimeStamp getUwbDeviceTimeStamp() {
        long micros = SystemClock.elapsedRealtimeNanos() / 1000L;
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInt((int) (micros / 1000000L));
            parcel.writeInt((int) (micros % 1000000L));
            parcel.setDataPosition(0);
            return new NxpUwbDeviceTimeStamp(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
