package protocol;

import android.os.PersistableBundle;

public final class ProtocolChecker {
    /** Whether a UWB callback bundle belongs to the named protocol ("fira", "ccc"). */
    public static boolean isProtocol(PersistableBundle bundle, String protocol) {
        return bundle != null && protocol.equals(bundle.getString("protocol_name"));
    }
}
