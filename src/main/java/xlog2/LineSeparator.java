/*
 * Caches the line separator from Logger.instance once, at class initialization.
 */
package xlog2;

public abstract class LineSeparator {

    public static final String lineSeparator;

    static {
        lineSeparator = Logger.instance.getLineSeparator();
    }
}
