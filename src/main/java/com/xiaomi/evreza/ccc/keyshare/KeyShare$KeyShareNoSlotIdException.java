/*
 * Checked exception that holds only a message and keeps no KeyShare reference.
 */
package com.xiaomi.evreza.ccc.keyshare;

public class KeyShare$KeyShareNoSlotIdException extends Exception {
    public KeyShare$KeyShareNoSlotIdException(String message) {
        super(message);
    }
}
