package evreza.task;

import android.os.Bundle;

/**
 * Share key request: sent to the TSM as shareEvreZa (4101)
 */
public final class ShareKeyRequest extends EvreZaRequest {
    public final byte[] keyId;
    public final String ownerId;
    public final String recipientId;
    public final String keyName;
    public final int permission;
    public final String expiry;
    public final Bundle extras;

    public ShareKeyRequest(byte[] keyId, String ownerId, String recipientId, String keyName, int permission,
                           String expiry, Bundle extras) {
        super("shareDk");
        this.keyId = keyId;
        this.ownerId = ownerId;
        this.recipientId = recipientId;
        this.keyName = keyName;
        this.permission = permission;
        this.expiry = expiry;
        this.extras = extras;
    }
}
