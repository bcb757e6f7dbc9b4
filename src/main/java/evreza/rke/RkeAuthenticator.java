/*
 * Builds the framed messages of a remote keyless-entry exchange: key-id lists and ranges, an
 * authentication request, and the signed response. Each message is nested tag-length-value blocks
 * under a 3-byte header, which is 5 followed by a two-byte protocol tag. DkmParser.buildFrame then
 * frames it with a type pair. buildAuthRequest stores the challenge and secret that
 * buildAuthResponse later hashes with the peer's data, so a request must come before the response
 * on the same instance, and signingKey must be set before the response is built.
 */
package evreza.rke;

import android.util.Log;

import util.ByteUtils;

import app.ble.DkmParser;
import app.uwb.LogHelper;

import com.xiaomi.evreza.carconnect.utils.DataBlock;
import com.xiaomi.evreza.carconnect.utils.VehicleProtocolConstants;
import com.xiaomi.evreza.endpoint.EndpointManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public final class RkeAuthenticator {
    public static RkeAuthenticator instance;
    public byte[] signingKey;
    public byte[] challenge;
    public byte[] secret;

    /**
     * Each id becomes a 0x80 TLV holding its low 16 bits, so 70000 is sent as 4464. The list is
     * wrapped in a 0x30 block and followed by the empty 0x86 block (tag 0x86, length 0); with no
     * ids, only the 0x86 block goes under the header.
     */
    public static byte[] encodeKeyIds(int[] keyIds) {
        byte[] header = new byte[3];
        header[0] = 5;
        System.arraycopy(VehicleProtocolConstants.keyIdListTag, 0, header, 1, 2);

        byte[] encodedData = null;
        for (int keyId : keyIds) {
            byte[] prefix = {(byte) 0x80};
            byte[] tlv = ByteUtils.encodeTlv(prefix, ByteUtils.shortToBytes((short) keyId));

            if (encodedData == null) {
                encodedData = tlv;
            } else {
                encodedData = ByteUtils.concat(encodedData, tlv);
            }
        }

        byte[] finalData;
        if (encodedData != null) {
            byte[] tagWrapped = ByteUtils.encodeTlv(new byte[]{0x30}, encodedData);
            byte[] footer = {(byte) 0x86, 0x0};
            byte[] payload = ByteUtils.concat(tagWrapped, footer);
            finalData = ByteUtils.encodeTlv(header, payload);
        } else {
            byte[] footer = {(byte) 0x86, 0x0};
            finalData = ByteUtils.encodeTlv(header, footer);
        }

        return DkmParser.buildFrame((byte) 0x3, (byte) 0x11, finalData);
    }

    public static byte[] encodeKeyRange(int[] keyIds, boolean includeTail) {
        byte[] header;
        byte[] midPart;

        // keyIds must hold at least one element; an empty array throws at keyIds[0].
        int start = keyIds[0];
        int end = keyIds[0];

        // Only the minimum and maximum are sent: {7, 3, 9} gives start 3 and end 9, encoded as
        // 0x84 and 0x85 TLVs inside a 0x30 block.
        for (int key : keyIds) {
            if (key < start)
                start = key;
            else if (key > end)
                end = key;
        }

        header = new byte[3];
        header[0] = 5;
        System.arraycopy(VehicleProtocolConstants.keyRangeTag, 0, header, 1, 2);

        byte[] startBlock = ByteUtils.encodeTlv(new byte[]{(byte) 0x84}, ByteUtils.shortToBytes((short) start));
        byte[] endBlock = ByteUtils.encodeTlv(new byte[]{(byte) 0x85}, ByteUtils.shortToBytes((short) end));

        startBlock = ByteUtils.concat(startBlock, endBlock);
        midPart = ByteUtils.encodeTlv(new byte[]{0x30}, startBlock);

        // Here the trailing empty 0x86 block is optional, while encodeKeyIds always appends it.
        if (includeTail) {
            byte[] footer = {(byte) 0x86, 0x0};
            midPart = ByteUtils.concat(midPart, footer);
        }

        byte[] payload = ByteUtils.encodeTlv(header, midPart);

        return DkmParser.buildFrame((byte) 0x3, (byte) 0x11, payload);
    }

    public final byte[] buildAuthRequest(int keyId, int rand) {
        // Keeps only the low byte of rand and the low 16 bits of keyId; each call overwrites both
        // fields.
        secret = new byte[1];
        secret[0] = (byte) rand;
        challenge = ByteUtils.shortToBytes((short) keyId);

        byte[] msg = new byte[11];
        msg[0] = 5;
        System.arraycopy(VehicleProtocolConstants.authRequestTag, 0, msg, 1, 2);

        // Length byte for the seven bytes that follow: the 0x80 TLV with two challenge bytes, then
        // the 0x81 TLV with one secret byte.
        msg[3] = 0x7;
        msg[4] = (byte) 0x80;
        msg[5] = 0x2;

        System.arraycopy(challenge, 0, msg, 6, 2);

        msg[8] = (byte) 0x81;
        msg[9] = 0x1;
        msg[10] = secret[0];

        return DkmParser.buildFrame((byte) 0x3, (byte) 0x11, msg);
    }

    public final byte[] buildAuthResponse(byte[] input) {
        byte[] frame = null;
        byte[] sign = null;
        byte[] signature = null;
        byte[] signer = null;

        // An input under 16 bytes gets a two-byte zero array rather than null, so callers can tell
        // it apart from a signing failure.
        if (input.length < 16) {
            Log.e("DKF-RKE:", "RKE_Auth_RQ: Wrong data ");
            frame = new byte[2];
            return frame;
        }

        // The digest is SHA-256 over input, then challenge, then secret. Without a prior
        // buildAuthRequest, secret is null, no digest is made and the method returns null.
        if (this.secret != null) {
            // message digest
            byte[] c = this.challenge;
            if (c != null) {
                byte[] orig = input;
                input = ByteUtils.concat(orig, c);
                input = ByteUtils.concat(input, this.secret);
                try {
                    c = MessageDigest.getInstance("SHA-256").digest(input);
                    sign = c;
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
        }

        // sign
        if (sign != null) {
            // Selects the applet before signing the digest with signingKey, and fetches
            // notification data afterwards.
            EndpointManager main = EndpointManager.getInstance();
            main.selectApplet();
            frame = this.signingKey;
            byte[] signed = main.signData(frame, sign);
            main.fetchNotificationData();
            frame = signed;
        }

        if (frame == null) {
            Log.e("DKF-RKE:", "RKE_Auth_RQ: FATAL, sign fail!");
            return null;
        }

        // blocks parse loop
        List<DataBlock> blksList = LogHelper.parseTlv(10, frame).blocks;

        for (DataBlock blk : blksList) {
            if (ByteUtils.bytesEqual(blk.header, VehicleProtocolConstants.signatureTag)) {
                signature = blk.payload;
            }

            if (ByteUtils.bytesEqual(blk.header, VehicleProtocolConstants.signerTag)) {
                signer = blk.payload;
            }
        }

        // structure frame
        frame = null;

        if (signature != null && signer != null) {
            byte[] fixed = ByteUtils.hexToBytes("FC6F4C17");

            byte[] headerPrefix = VehicleProtocolConstants.authResponseTag;

            // This order fixes the response layout: a 0x41 block holding 1, the signer,
            // signingKey, the digest, the fixed four bytes, then the signature.
            DataBlock[] arr = new DataBlock[]{
                    new DataBlock(new byte[]{0x41}, new byte[]{0x1}),
                    new DataBlock(VehicleProtocolConstants.signerTag, signer),
                    new DataBlock(new byte[]{0x5D}, signingKey),
                    new DataBlock(VehicleProtocolConstants.digestTag, sign),
                    new DataBlock(new byte[]{(byte) 0x93}, fixed),
                    new DataBlock(VehicleProtocolConstants.signatureTag, signature)
            };

            List<DataBlock> dataBlocks = Arrays.asList(arr);

            byte[] payload = new byte[0];

            for (DataBlock blk : dataBlocks) {
                payload = ByteUtils.concat(payload, blk.toBytes());
            }

            // protocol frame
            byte[] msg = ByteUtils.encodeTlv(headerPrefix, payload);

            Log.e("DKF-RKE:", "rke_rsp new:" + ByteUtils.toHex(msg));

            // Responses are framed with 0x5 and 0x15, while the other messages use 0x3 and 0x11.
            frame = DkmParser.buildFrame((byte) 0x5, (byte) 0x15, msg);
        } else {
            Log.e("DKF-RKE:", "RKE_Auth_RQ: FATAL, sign fail!");
        }

        return frame;
    }
}
