package evreza.task;

/**
 * Create owner key request: sent to the TSM as activateEvreZa (4097)
 */
public final class CreateKeyRequest extends EvreZaRequest {
    public final byte[] typeCode;
    public final byte[] vehicleId;
    public final String sessionId;
    public final String friendlyName;
    public final String ownerId;
    public final String deviceName;

    public CreateKeyRequest(byte[] typeCode, byte[] vehicleId, String sessionId, String friendlyName,
                            String ownerId, String deviceName) {
        super("createDk");
        this.typeCode = typeCode;
        this.vehicleId = vehicleId;
        this.sessionId = sessionId;
        this.friendlyName = friendlyName;
        this.ownerId = ownerId;
        this.deviceName = deviceName;
    }
}
