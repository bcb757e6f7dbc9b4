package status;

import android.os.PersistableBundle;

/** The status code a FiRa callback bundle reports. */
public final class StatusDecoder {
    public final int status;

    public StatusDecoder(int status) {
        this.status = status;
    }

    public static StatusDecoder fromBundle(PersistableBundle bundle) {
        return new StatusDecoder(bundle.getInt("status_code"));
    }
}
