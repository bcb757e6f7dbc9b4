package report;

import android.content.Context;

import com.xiaomi.onetrack.OneTrack;

import org.json.JSONArray;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import util.ByteUtils;

/** ICCOA analytics: builds OneTrack events (the steps of a BLE connection or APDU session, errors) and tracks them. */
public final class EventReporter {

    private static final EventReporter instance = new EventReporter();

    public final Object lock = new Object();
    public OneTrack oneTrack;
    public Context context;

    public static EventReporter getInstance() {
        return instance;
    }

    public static EventReporter getReporter() {
        return instance;
    }

    /** One step of a flow: its time and name=value. */
    public static HashMap<String, Object> createEvent(String name, String value) {
        HashMap<String, Object> event = new HashMap<>(2);
        event.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        event.put(name, value);
        return event;
    }

    public static HashMap<String, Object> buildEvent(String name, String value) { return createEvent(name, value); }
    public static HashMap<String, Object> makeEvent(String name, String value) { return createEvent(name, value); }
    public static HashMap<String, Object> createTrace(String name, String value) { return createEvent(name, value); }

    public static String toJson(List<?> events) {
        return events == null || events.isEmpty() ? null : new JSONArray(events).toString();
    }

    public void report(String event, HashMap<String, Object> params) {
        synchronized (this.lock) {
            if (this.oneTrack != null) {
                this.oneTrack.track(event, params);
            }
        }
    }

    /** A flow of one key (a connection, an APDU session) that ended with code after durationMs, with its steps. */
    public void report(String keyId, String event, int code, long durationMs, List<?> events) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("keyId", keyId);
        params.put("inner_code", code);
        params.put("inner_duration", durationMs);
        String info = toJson(events);
        if (info != null) {
            params.put("inner_info", info);
        }
        report(event, params);
    }

    public void report(String keyId, int result, long durationMs, List<?> events) {
        report(keyId, "inner_session", result, durationMs, events);
    }

    public void reportSession(String keyId, int result, long durationMs, List<?> events) { report(keyId, result, durationMs, events); }

    /** An error of a key at a stage; vehicleId (hex) is anonymized. */
    public void report(int code, String keyId, String stage, String message, String vehicleId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("keyId", keyId);
        params.put("inner_code", code);
        params.put("inner_stage", stage);
        params.put("inner_msg", message);
        if (vehicleId != null) {
            params.put("inner_vid", ByteUtils.anonymize(vehicleId));
        }
        report("inner_error", params);
    }

    public void reportError(int code, String keyId, String stage, String message, String vehicleId) { report(code, keyId, stage, message, vehicleId); }
    public void reportEvent(int code, String keyId, String stage, String message, String vehicleId) { report(code, keyId, stage, message, vehicleId); }
}
