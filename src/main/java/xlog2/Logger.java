/*
 * Default logger that writes errors and warnings to standard output and has an empty type map. Its
 * static instance is an AndroidLogger instead when android.os.Build can be loaded.
 */
package xlog2;

import java.util.Collections;
import java.util.Map;

public class Logger {

    public static final Logger instance;

    // Uses the Android implementation when the Android framework is present.
    static {
        Logger logger;
        try {
            Class.forName("android.os.Build");
            logger = new AndroidLogger();
        } catch (ClassNotFoundException e) {
            logger = new Logger();
        }
        instance = logger;
    }

    /**
     * Returns an immutable empty map, so callers cannot register types here.
     */
    public Map getTypeMap() {
        return Collections.emptyMap();
    }

    public void logError(String msg) {
        System.out.println(msg);
    }

    public String getLineSeparator() {
        return System.lineSeparator();
    }

    public void logWarning(String msg) {
        System.out.println(msg);
    }
}
