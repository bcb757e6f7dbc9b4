package app.params;

import android.os.PersistableBundle;

/** CCC start-ranging parameters, handed to RangingSession.start as a bundle. */
public final class RangingSessionHandler {
    public final int sessionId;
    public final int ranMultiplier;
    public final int stsIndex;
    public final int initiationTimeMs;

    public RangingSessionHandler(SessionParamsBuilder builder) {
        this.sessionId = builder.sessionId;
        this.ranMultiplier = builder.ranMultiplier;
        this.stsIndex = builder.attempt;
        this.initiationTimeMs = builder.flags;
    }

    public final PersistableBundle toBundle() {
        PersistableBundle b = new PersistableBundle();
        b.putString("protocol_name", "ccc");
        b.putInt("bundle_version", 1);
        b.putInt("session_id", sessionId);
        b.putInt("ran_multiplier", ranMultiplier);
        b.putInt("sts_index", stsIndex);
        b.putLong("initiation_time_ms", initiationTimeMs);
        return b;
    }
}
