package se;

import android.util.Pair;

/** The channel to the digital-key applet (eSE through OMAPI, or the TEE fallback). */
public interface ApduChannel {
    /** Connects the channel's service; sent once after the service starts. */
    void initialize();

    void release();

    /** Selects the applet; its full response (data + status word). */
    byte[] getSelectResponse();

    default byte[] openChannel() {
        return getSelectResponse();
    }

    default byte[] selectApplet() {
        return getSelectResponse();
    }

    /** Full response APDU, or null. */
    byte[] transmit(byte[] apdu);

    void close();

    default void reset() {
        close();
    }

    boolean isBusy();

    boolean isChannelOpen();

    default boolean isOpen() {
        return isChannelOpen();
    }

    boolean isEnabled();

    void setForceNotUsingApplet(boolean force);

    /** first: 0 ok, 20001 busy, else failed; second: the signature. */
    Pair<Integer, byte[]> signAttestation(String keyId, byte[] data, boolean isLc);

    /** first: 0 ok, 20001 busy, else failed; second: the decrypted BleDeviceInfo. */
    Pair<Integer, Object> decryptBleDeviceInfo(String keyId, String broadcastKey, String irk, String address);

    default Pair<Integer, Object> decryptInfo(String keyId, String broadcastKey, String irk, String address) {
        return decryptBleDeviceInfo(keyId, broadcastKey, irk, address);
    }
}
