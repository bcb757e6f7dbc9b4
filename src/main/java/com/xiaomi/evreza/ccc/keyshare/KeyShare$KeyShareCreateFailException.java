/*
 * Checked exception that pairs a detail message with the KeyShare instance passed to its
 * constructor.
 */
package com.xiaomi.evreza.ccc.keyshare;

public class KeyShare$KeyShareCreateFailException extends Exception {
    /**
     * Final and package-private; it is not checked and may hold null.
     */
    final KeyShare keyShare;

    public KeyShare$KeyShareCreateFailException(KeyShare keyShare, String message) {
        super(message);
        this.keyShare = keyShare;
    }
}
