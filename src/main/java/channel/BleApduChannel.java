package channel;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.xiaomi.evreza.endpoint.DkSingleton;
import com.xiaomi.evreza.endpoint.KtsException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import apdu.ApduCommand;
import apdu.ApduResponse;
import applet.AppletConstants;
import nearby.ble.BleDeviceInfoBuilder;
import tlv.TlvEntry;
import tlv.TlvTag;
import util.ByteUtils;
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

    /**
     * The applet's attestation-signing and BLE-info decryption commands: not in the first commit, so named here and
     * shared with the applet stand-in. Same style as INS 80/86: CLA 80, P2 0, TLVs with the key id under 89.
     */
    public static final int INS_SIGN_ATTESTATION = 0x87, INS_DECRYPT_BLE_INFO = 0x88;
    public static final byte TAG_DATA = 0x57, TAG_SIGNATURE = (byte) 0x9E, TAG_BLE_KEY = (byte) 0x8B, TAG_IRK = (byte) 0x8C, TAG_ADDRESS = (byte) 0x8D;

    /** One command on a channel of its own: (0, answer TLVs by tag) on 9000, (20001, null) when busy, else (-1, null). */
    private synchronized Pair<Integer, Map<Byte, byte[]>> exchange(int ins, String keyId, byte[] data) {
        if (isBusy()) {
            return new Pair<>(20001, null);
        }
        ApduResponse select = ApduResponse.parse(getSelectResponse());
        ApduCommand command = new ApduCommand(ins, 0);
        command.data = ByteUtils.concat(new TlvEntry(new TlvTag((byte) 0x89), ByteUtils.hexToBytes(keyId)).encode(), data);
        ApduResponse rsp = select != null && select.sw == 0x9000 ? ApduResponse.parse(transmit(command.build().toBytes())) : null;
        close();
        if (rsp == null || rsp.sw != 0x9000) {
            Log.e(TAG, "command " + Integer.toHexString(ins) + " fail, rsp=" + (rsp == null ? null : Integer.toHexString(rsp.sw)));
            return new Pair<>(-1, null);
        }
        Map<Byte, byte[]> tlvs = new HashMap<>();
        for (TlvEntry entry : ByteUtils.parseTlv(rsp.getData())) {
            tlvs.put(entry.tag.bytes[0], entry.value);
        }
        return new Pair<>(0, tlvs);
    }

    @Override
    public Pair<Integer, byte[]> signAttestation(String keyId, byte[] data, boolean isLc) {
        Pair<Integer, Map<Byte, byte[]>> rsp = exchange(INS_SIGN_ATTESTATION, keyId, new TlvEntry(new TlvTag(TAG_DATA), data).encode());
        return new Pair<>(rsp.first, rsp.second == null ? null : rsp.second.get(TAG_SIGNATURE));
    }

    @Override
    public Pair<Integer, Object> decryptBleDeviceInfo(String keyId, String broadcastKey, String irk, String address) {
        Pair<Integer, Map<Byte, byte[]>> rsp = exchange(INS_DECRYPT_BLE_INFO, keyId, ByteUtils.concat(
                new TlvEntry(new TlvTag(TAG_BLE_KEY), ByteUtils.hexToBytes(broadcastKey)).encode(),
                new TlvEntry(new TlvTag(TAG_IRK), ByteUtils.hexToBytes(irk)).encode(),
                new TlvEntry(new TlvTag(TAG_ADDRESS), ByteUtils.hexToBytes(address)).encode()));
        if (rsp.second == null) {
            return new Pair<>(rsp.first, null);
        }
        BleDeviceInfoBuilder builder = new BleDeviceInfoBuilder(keyId);
        builder.setBroadcastKey(ByteUtils.toHex(rsp.second.get(TAG_BLE_KEY)));
        builder.setIrk(ByteUtils.toHex(rsp.second.get(TAG_IRK)));
        builder.setAddress(new String(rsp.second.get(TAG_ADDRESS), StandardCharsets.UTF_8));
        return new Pair<>(0, builder.build());
    }
}
