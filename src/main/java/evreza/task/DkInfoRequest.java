/*
 * Request named getDkInfo that carries a key id, a vehicle OEM id and a flag. Equality uses only
 * the class and the name, so these fields never affect it.
 */
package evreza.task;

public final class DkInfoRequest extends EvreZaRequest {
    public final byte[] vehicleOemId;
    public final byte[] keyId;
    public final boolean enabled;

    public DkInfoRequest(boolean enabled, byte[] keyId, byte[] vehicleOemId) {
        super("getDkInfo");
        this.vehicleOemId = vehicleOemId;
        this.keyId = keyId;
        this.enabled = enabled;
    }
}
