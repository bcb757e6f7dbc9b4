/*
 * Holds a key id with its key string converted once to bytes by ByteUtils.toByteArray; both are
 * exposed through getters.
 */
package app.ble;

import util.ByteUtils;

public final class KeyData {
    public final String keyId;
    public final byte[] keyBytes;

    public KeyData(String keyId, String keyString) {
        this.keyId = keyId;
        this.keyBytes = ByteUtils.toByteArray(keyString);
    }

    public final byte[] getKeyBytes() {
        return this.keyBytes;
    }

    public final String getKeyId() {
        return this.keyId;
    }
}
