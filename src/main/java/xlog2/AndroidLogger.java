/*
 * Android variant of Logger, chosen by Logger's static initializer. Errors and warnings go to
 * logcat under tag XLog, and Bundle and Intent map to FieldKind 3 and 4 in a read-only map.
 */
package xlog2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import format.FieldKind;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AndroidLogger extends Logger {

    public static final Map typeMap;

    static {
        HashMap map = new HashMap<>();
        map.put(Bundle.class, new FieldKind(3));
        map.put(Intent.class, new FieldKind(4));
        typeMap = Collections.unmodifiableMap(map);
    }

    @Override
    public final Map getTypeMap() {
        return AndroidLogger.typeMap;
    }

    @Override
    public final void logError(String msg) {
        Log.e("XLog", msg);
    }

    @Override
    public final String getLineSeparator() {
        return System.lineSeparator();
    }

    @Override
    public final void logWarning(String msg) {
        Log.w("XLog", msg);
    }
}
