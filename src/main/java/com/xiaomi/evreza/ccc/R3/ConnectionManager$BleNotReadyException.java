/*
 * Checked exception that carries a message and the ConnectionManager given to it, so callers must
 * catch or declare it.
 */
package com.xiaomi.evreza.ccc.R3;

public class ConnectionManager$BleNotReadyException extends Exception {
    /**
     * Set once by the constructor; it is not checked, so it holds null if null is passed.
     */
    final ConnectionManager connectionManager;

    public ConnectionManager$BleNotReadyException(ConnectionManager connectionManager, String message) {
        super(message);
        this.connectionManager = connectionManager;
    }
}
