/*
 * Checked exception holding only a message, handed straight to Exception.
 */
package com.xiaomi.evreza.ccc;

public class Endpoint$EndpointExistException extends Exception {

    public Endpoint$EndpointExistException(String message) {
        super(message);
    }
}
