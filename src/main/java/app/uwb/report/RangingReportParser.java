package app.uwb.report;

import android.os.PersistableBundle;

/** Metadata of a ranging report: the session and the raw UCI range-data notification. */
public final class RangingReportParser {
    public final long sessionId;
    public final byte[] payload;

    public RangingReportParser(long sessionId, byte[] payload) {
        this.sessionId = sessionId;
        this.payload = payload;
    }

    public static RangingReportParser parse(PersistableBundle bundle) {
        int[] raw = bundle.getIntArray("raw_ntf_data");
        byte[] payload = null;
        if (raw != null) {
            payload = new byte[raw.length];
            for (int i = 0; i < raw.length; i++) {
                payload[i] = (byte) raw[i];
            }
        }
        return new RangingReportParser(bundle.getLong("session_id"), payload);
    }

    public final long getSessionId() {
        return sessionId;
    }

    public final byte[] getPayload() {
        return payload;
    }
}
