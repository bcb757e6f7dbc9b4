package flags;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.xiaomi.evreza.endpoint.OnHostService;

/** Turns the NFC owner-pairing service (OnHostService) on and off while the secure element is busy. */
public final class KeyFlagManager {
    public static KeyFlagManager instance;
    public final Context context;

    public KeyFlagManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized KeyFlagManager getInstance(Context context) {
        if (instance == null) {
            instance = new KeyFlagManager(context);
        }
        return instance;
    }

    public final void setFlag(boolean enabled) {
        Log.i("DKF-KeyFlag", "host card emulation enabled: " + enabled);
        this.context.getPackageManager().setComponentEnabledSetting(new ComponentName(this.context, OnHostService.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public final void setEnabled(boolean enabled) {
        setFlag(enabled);
    }
}
