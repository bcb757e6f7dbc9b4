package app.params;

import android.os.PersistableBundle;

/** What RangingSession.Callback.onStarted reports for a CCC session. */
public final class StartStatus {
    public final int stsIndex;

    public StartStatus(int stsIndex) {
        this.stsIndex = stsIndex;
    }

    public static StartStatus parse(PersistableBundle bundle) {
        return new StartStatus(bundle.getInt("starting_sts_index"));
    }
}
