package com.xiaomi.evreza.ccc.keyshare;

/**
 * Exception occurs in share key, with a message describing the cause.
 */
public final class ShareMessageException extends Exception {
    /**
     * Exception occurs in share key, with a message describing the cause.
     */
    public ShareMessageException(String msg) {
        super(msg);
    }
}
