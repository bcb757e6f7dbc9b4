/*
 * Checked exception that holds only a message and keeps no KeyShare reference.
 */
package com.xiaomi.evreza.ccc.keyshare;

public class KeyShare$KeyShareCanceledByOwnerException extends Exception {
    public KeyShare$KeyShareCanceledByOwnerException(String message) {
        super(message);
    }
}
