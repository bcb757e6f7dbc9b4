package app.secure.storage;

import android.util.Log;
import android.util.Pair;

import java.io.File;

import se.ApduChannel;

public final class TeeSecureHardwareClient implements StorageBackend, ApduChannel {
    @Override
    public int getLevel() {
        return 9;
    }

    @Override
    public void initialize() {
        Log.d("ICCOA2_TEESecureHardwareClient", "initialize");
    }

    @Override
    public void destroy() {
        Log.d("ICCOA2_TEESecureHardwareClient", "destroy");
    }

    @Override
    public void setDebug(boolean debug) {

    }

    @Override
    public Pair<byte[], Integer> sendCommand(String s, byte[] bytes, boolean isLc) {
        Log.d("ICCOA2_TEESecureHardwareClient", "not implements");
        return null;
    }

    @Override
    public byte[] getStatusWord() {

        return new byte[]{(byte) (0x9000 >> 8 & 0xff), (byte) (0x9000 & 0xff)};
    }

    @Override
    public Pair<byte[], Integer> exchangeKeys(String s, String s1, String s2, String s3) {
        Log.d("ICCOA2_TEESecureHardwareClient", "not implements");
        return null;
    }

    @Override
    public byte[] transform(byte[] bytes) {
        return null;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isOversized(File file) {
        return file.length() > 5 * 1024 * 1024L;
    }

    @Override
    public String backupName(int index, String name) {
        return name + ".bak." + index;
    }
}
