/*
 * Construction throws IllegalStateException unless the shared ByteUtils initialized flag has been
 * set.
 */
package xlog;

import util.ByteUtils;

public final class InitChecker {
    public String tag;

    public InitChecker() {
        if (!ByteUtils.initialized) {
            throw new IllegalStateException("Do you forget to initialize XLog?");
        }
    }
}
