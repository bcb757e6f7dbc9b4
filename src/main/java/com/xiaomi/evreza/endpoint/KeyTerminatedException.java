/*
 * Checked exception carrying a fixed message; the constructor takes no arguments.
 */
package com.xiaomi.evreza.endpoint;

public final class KeyTerminatedException extends Exception {
    public KeyTerminatedException() {
        super("key terminated");
    }
}
