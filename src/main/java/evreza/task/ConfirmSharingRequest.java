package evreza.task;

import android.os.Bundle;

/**
 * Accept a shared key request: sent to the TSM as provisionEvreZa (4102)
 */
public final class ConfirmSharingRequest extends EvreZaRequest {
    public final byte[] typeCode;
    public final byte[] vehicleId;
    public final String sessionId;
    public final String friendlyName;
    public final String ownerId;
    public final String recipientId;
    public final String deviceName;
    public final Bundle extras;

    public ConfirmSharingRequest(byte[] typeCode, byte[] vehicleId, String sessionId, String friendlyName,
                                 String ownerId, String recipientId, String deviceName, Bundle extras) {
        super("confirmDkSharing");
        this.typeCode = typeCode;
        this.vehicleId = vehicleId;
        this.sessionId = sessionId;
        this.friendlyName = friendlyName;
        this.ownerId = ownerId;
        this.recipientId = recipientId;
        this.deviceName = deviceName;
        this.extras = extras;
    }
}
