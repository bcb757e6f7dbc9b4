/*
 * Checked exception with a fixed message and no constructor arguments.
 */
package com.xiaomi.evreza.endpoint;

public final class DuplicateVehicleException extends Exception {
    public DuplicateVehicleException() {
        super("duplicate vehicle id deleted via server fail");
    }
}
