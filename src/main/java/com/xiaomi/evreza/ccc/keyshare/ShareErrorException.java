package com.xiaomi.evreza.ccc.keyshare;

/**
 * Exception for an error in share key, with a message describing the cause.
 */
public final class ShareErrorException extends Exception {
    /**
     * Exception for an error in share key, with a message describing the cause.
     */
    public ShareErrorException(String msg) {
        super(msg);
    }
}
