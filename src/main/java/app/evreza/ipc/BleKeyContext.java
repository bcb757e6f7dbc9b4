/*
 * Bundles the manager, key id, listener and caller for one BLE key operation, and creates a
 * DeathRecipient tied to this context with the value 1.
 */
package app.evreza.ipc;

/**
 * State holder for a single BLE key operation.
 */
public final class BleKeyContext {
    public final VehicleManager manager;
    public final String caller;
    public final String keyId;
    public final DeathRecipient taskHandler;
    public final IBleService listener;

    public BleKeyContext(VehicleManager manager, String keyId, IBleService listener, String caller) {
        this.manager = manager;
        this.taskHandler = new DeathRecipient(this, 1);
        this.keyId = keyId;
        this.listener = listener;
        this.caller = caller;
    }
}
