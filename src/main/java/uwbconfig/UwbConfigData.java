package uwbconfig;

import android.os.PersistableBundle;

/** FiRa open-session parameters of an ICCOA UWB session, handed to UwbManager as a bundle. */
public final class UwbConfigData {
    public final PersistableBundle bundle;

    public UwbConfigData(PersistableBundle bundle) {
        this.bundle = bundle;
    }

    public final PersistableBundle toBundle() {
        return bundle;
    }
}
