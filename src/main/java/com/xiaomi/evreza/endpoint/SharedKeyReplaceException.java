/*
 * Checked exception with a fixed message; its constructor takes no arguments.
 */
package com.xiaomi.evreza.endpoint;

public final class SharedKeyReplaceException extends Exception {
    public SharedKeyReplaceException() {
        super("shared key unable to replace owner key");
    }
}
