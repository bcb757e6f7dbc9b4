/*
 * Checked exception that pairs a detail message with the KeyShare instance passed in at
 * construction.
 */
package com.xiaomi.evreza.ccc.keyshare;

public class KeyShare$KeyShareQueryDeletedMailboxException extends Exception {
    /**
     * Final and package-private; it is not checked and may hold null.
     */
    final KeyShare keyShare;

    public KeyShare$KeyShareQueryDeletedMailboxException(KeyShare keyShare, String message) {
        super(message);
        this.keyShare = keyShare;
    }
}
