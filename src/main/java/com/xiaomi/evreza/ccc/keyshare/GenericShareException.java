package com.xiaomi.evreza.ccc.keyshare;

/**
 *  general exception in share key.
 */
public final class GenericShareException extends Exception {
    /**
     *  general exception in share key.
     */
    public GenericShareException(String msg) {
        // The message is passed through unchanged, and the caller supplies the cause.
        super(msg);
    }
}
