/*
 * Checked exception that keeps the Endpoint it concerns together with its message.
 */
package com.xiaomi.evreza.ccc;

public class Endpoint$EndpointTerminatedException extends Exception {

    final Endpoint endpoint;

    public Endpoint$EndpointTerminatedException(Endpoint endpoint, String message) {
        super(message);
        this.endpoint = endpoint;
    }
}
