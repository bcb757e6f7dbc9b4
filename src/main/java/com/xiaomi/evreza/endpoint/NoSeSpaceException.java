/*
 * Checked exception raised when CA fetching reports too little secure element space.
 */
package com.xiaomi.evreza.endpoint;

public final class NoSeSpaceException extends Exception {
    public NoSeSpaceException() {
        super("get CA wrong, no enough SE space");
    }
}
