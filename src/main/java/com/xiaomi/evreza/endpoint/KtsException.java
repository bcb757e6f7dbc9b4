package com.xiaomi.evreza.endpoint;

/** The secure element's applet (the AID given to DkSingleton.select) can't be reached. */
public final class KtsException extends Exception {
    public KtsException(String message) {
        super(message);
    }
}
