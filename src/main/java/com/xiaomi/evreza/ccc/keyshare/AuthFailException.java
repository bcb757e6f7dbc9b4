package com.xiaomi.evreza.ccc.keyshare;

/**
 * Exception for a failed authentication.
 */
public final class AuthFailException extends Exception {
    /**
     * Exception for a failed authentication.
     */
    public AuthFailException() {
        // The message is fixed, so only the exception type identifies this failure.
        super("auth fail");
    }
}
