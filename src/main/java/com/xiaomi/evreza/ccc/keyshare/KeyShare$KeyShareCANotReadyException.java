/*
 * Checked exception that pairs a detail message with the KeyShare instance passed to its
 * constructor.
 */
package com.xiaomi.evreza.ccc.keyshare;

public class KeyShare$KeyShareCANotReadyException extends Exception {
    /**
     * Final and package-private; it is not checked and may hold null.
     */
    final KeyShare keyShare;

    public KeyShare$KeyShareCANotReadyException(KeyShare keyShare, String message) {
        super(message);
        this.keyShare = keyShare;
    }
}
