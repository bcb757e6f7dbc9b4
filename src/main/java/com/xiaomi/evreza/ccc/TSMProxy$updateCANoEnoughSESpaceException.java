/*
 * Checked exception that stores its TSMProxy instance and passes the message to Exception.
 */
package com.xiaomi.evreza.ccc;

public class TSMProxy$updateCANoEnoughSESpaceException extends Exception {

    final TSMProxy tsmProxy;

    public TSMProxy$updateCANoEnoughSESpaceException(TSMProxy tsmProxy, String message) {
        super(message);
        this.tsmProxy = tsmProxy;
    }
}
