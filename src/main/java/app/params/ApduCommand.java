package app.params;

import android.os.PersistableBundle;

/** CCC open-ranging-session parameters, handed to UwbManager.openRangingSession as a bundle. */
public final class ApduCommand {
    public final PersistableBundle bundle;

    public ApduCommand(PersistableBundle bundle) {
        this.bundle = bundle;
    }

    public final PersistableBundle toBundle() {
        return new PersistableBundle(bundle);
    }
}
