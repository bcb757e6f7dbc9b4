package com.xiaomi.evreza.ccc.keyshare;

/**
 * Exception occurs in sharing when the sharing is canceled by owner.
 */
public final class SharingCancelledException extends Exception {
    /**
     * Exception occurs in sharing when the sharing is canceled by owner.
     */
    public SharingCancelledException() {
        super("sharing cancel by owner");
    }
}
