/*
 * Checked exception that pairs a message with the KeyShare instance passed to it.
 */
package com.xiaomi.evreza.ccc.keyshare;

public class KeyShare$KeyShareException extends Exception {
    /**
     * Final and package-private; it is not checked and may hold null.
     */
    final KeyShare keyShare;

    public KeyShare$KeyShareException(KeyShare keyShare, String message) {
        super(message);
        this.keyShare = keyShare;
    }
}
