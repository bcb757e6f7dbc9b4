/*
 * Checked exception whose fixed message reports that Bluetooth Low Energy is not ready.
 */
package app.ble;

public final class BleNotReadyException extends Exception {
    public BleNotReadyException() {
        super("ble not ready");
    }
}
