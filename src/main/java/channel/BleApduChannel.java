package channel;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.xiaomi.evreza.endpoint.DkSingleton;
import com.xiaomi.evreza.endpoint.KtsException;

import applet.AppletConstants;
import se.ApduChannel;

/** The ICCOA applet on the eSE, through its own secure-element wrapper (one logical channel at a time). */
public final class BleApduChannel implements ApduChannel {
    private static final String TAG = "ICCOA2_SEClient";
    private final Context context;
    private DkSingleton se;
    private volatile boolean opened;
    private volatile boolean forceNotUsingApplet;

    public BleApduChannel(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void initialize() {
        if (se == null) {
            se = new DkSingleton(context);
        }
    }

    @Override
    public void release() {
        close();
    }

    /** Opens a channel to the applet; 6A82 when it can't be selected. */
    @Override
    public byte[] getSelectResponse() {
        initialize();
        try {
            byte[] rsp = se.select(AppletConstants.AID);
            opened = true;
            return rsp;
        } catch (KtsException e) {
            Log.e(TAG, "select fail: " + e.getMessage());
            return new byte[]{0x6A, (byte) 0x82};
        }
    }

    @Override
    public byte[] transmit(byte[] apdu) {
        return opened ? se.transmit(apdu, false) : null;
    }

    @Override
    public synchronized void close() {
        if (se != null) {
            se.deselect();
        }
        opened = false;
    }

    /** Busy while a channel is open or the TSM is using the applet. */
    @Override
    public boolean isBusy() {
        return opened || forceNotUsingApplet;
    }

    @Override
    public boolean isChannelOpen() {
        return opened;
    }

    @Override
    public boolean isEnabled() {
        return opened;
    }

    @Override
    public void setForceNotUsingApplet(boolean force) {
        forceNotUsingApplet = force;
    }

    // The applet commands for attestation signing and BLE info decryption are not in this program.
    @Override
    public Pair<Integer, byte[]> signAttestation(String keyId, byte[] data, boolean isLc) {
        Log.e(TAG, "signAttestation not supported by the applet commands known here");
        return new Pair<>(isBusy() ? 20001 : -1, null);
    }

    @Override
    public Pair<Integer, Object> decryptBleDeviceInfo(String keyId, String broadcastKey, String irk, String address) {
        Log.e(TAG, "decryptBleDeviceInfo not supported by the applet commands known here");
        return new Pair<>(isBusy() ? 20001 : -1, null);
    }
}
