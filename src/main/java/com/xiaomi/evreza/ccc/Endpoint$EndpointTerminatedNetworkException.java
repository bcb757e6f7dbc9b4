/*
 * Checked exception that stores the related Endpoint along with a message for the caller.
 */
package com.xiaomi.evreza.ccc;

public class Endpoint$EndpointTerminatedNetworkException extends Exception {

    final Endpoint endpoint;

    public Endpoint$EndpointTerminatedNetworkException(Endpoint endpoint, String message) {
        super(message);
        this.endpoint = endpoint;
    }
}
