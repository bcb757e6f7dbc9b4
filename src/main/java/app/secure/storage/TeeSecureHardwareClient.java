/*
 * Backend and APDU channel whose signing and decryption return code -1 with null, and whose
 * transmit returns null. A single volatile flag tracks whether the channel is open.
 * getSelectResponse sets the flag, while close and release clear it, and isBusy and isChannelOpen
 * both report it. isEnabled always returns true.
 */
package app.secure.storage;

import android.util.Log;
import android.util.Pair;

import java.io.File;

import se.ApduChannel;

public final class TeeSecureHardwareClient implements StorageBackend, ApduChannel {
    /**
     * Volatile so that a flag set or cleared on one thread is seen by the other threads that read
     * it.
     */
    private volatile boolean opened;

    @Override
    public int getLevel() {
        return 9;
    }

    @Override
    public void initialize() {
        Log.d("ICCOA2_TEESecureHardwareClient", "initialize");
    }

    @Override
    public void release() {
        Log.d("ICCOA2_TEESecureHardwareClient", "destroy");
        opened = false;
    }

    @Override
    public void setForceNotUsingApplet(boolean force) {

    }

    @Override
    public Pair<Integer, byte[]> signAttestation(String keyId, byte[] data, boolean isLc) {
        Log.d("ICCOA2_TEESecureHardwareClient", "not implements");
        return new Pair<>(-1, null);
    }

    @Override
    public byte[] getSelectResponse() {
        opened = true;
        // 0x9000 >> 8 & 0xff gives 0x90 and 0x9000 & 0xff gives 0x00, so the reply is two bytes:
        // 0x90 then 0x00.
        return new byte[]{(byte) (0x9000 >> 8 & 0xff), (byte) (0x9000 & 0xff)};
    }

    @Override
    public Pair<Integer, Object> decryptBleDeviceInfo(String keyId, String broadcastKey, String irk, String address) {
        Log.d("ICCOA2_TEESecureHardwareClient", "not implements");
        return new Pair<>(-1, null);
    }

    @Override
    public byte[] transmit(byte[] bytes) {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void close() {
        opened = false;
    }

    @Override
    public boolean isBusy() {
        return opened;
    }

    @Override
    public boolean isChannelOpen() {
        return opened;
    }

    @Override
    public boolean isOversized(File file) {
        // 5 * 1024 * 1024L is 5,242,880 bytes, computed as a long because of the L suffix.
        return file.length() > 5 * 1024 * 1024L;
    }

    @Override
    public String backupName(int index, String name) {
        // For example, index 2 with name "keys" gives "keys.bak.2".
        return name + ".bak." + index;
    }
}
