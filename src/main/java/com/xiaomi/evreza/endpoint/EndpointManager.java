/*
 * Drives a digital-key applet on a secure element by building command APDUs as byte arrays and
 * sending them through the DkSingleton channel, treating the bytes before the two trailing status
 * bytes of each reply as either a length or a payload. High-level operations select the applet,
 * issue a command that reports how many bytes are ready, pull those bytes with chunked READ BUFFER
 * commands, and deselect; the lower-level builders send on whatever the secureElement field
 * already holds, so a selecting method must have run first. Key termination combines a locally
 * produced attestation with a TsmProxy request, then removes Bluetooth pairing through
 * ConnectionManager and stored settings through EPConfig. Endpoint settings from EPConfig are
 * serialized as one 7F27 TLV, and private or confidential mailbox data is read and written at
 * offsets in bounded chunks.
 */
package com.xiaomi.evreza.endpoint;

import android.content.Context;
import android.util.Log;

import com.xiaomi.evreza.ccc.api.EvreZaData;
import com.xiaomi.evreza.carconnect.utils.VehicleProtocolConstants;
import com.xiaomi.evreza.carconnect.utils.VehicleSupportUtils;

import cert.CipherSession;
import app.ble.ConnectionManager;
import tlv.TlvParser;
import util.ByteUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared through getInstance; every method works on the same secureElement, server and config
 * fields, so interleaved calls from several threads would share one selection state except where
 * createEncryption takes createLock.
 */
public final class EndpointManager {

    /**
     * Lazily created single instance returned by getInstance.
     */
    public static EndpointManager instance = null;
    public byte[] cachedData = null;
    /**
     * Refreshed from TsmProxy.instance at the start of each termination method;
     * terminateKeyViaServer treats null as a network error.
     */
    public TsmProxy server;
    /**
     * Channel to the secure element; many methods reassign it from DkSingleton.getInstance(),
     * while the command builders (createEp, getStatus, sendTerminate, readBuffer and others) use
     * it as is and need it set beforehand.
     */
    public DkSingleton secureElement;
    /**
     * Endpoint settings; getEpDataLength and encodeConfig dereference it directly, so it must be
     * non-null (for example via getConfig) before they run, while setupEndpoint falls back to
     * defaults when it is null.
     */
    public EPConfig config;
    /**
     * P1 byte sent by setupEndpoint; stays 0 until setMode changes it.
     */
    public byte mode = 0;
    public final DeviceKeyManager cache = DeviceKeyManager.getInstance();
    /**
     * Serializes createEncryption so its select, create, read and deselect steps from different
     * threads do not interleave.
     */
    public static final Object createLock = new Object();
    public static final Object seLock = new Object();

    /**
     * Double-checked creation: the unsynchronized test skips locking once the instance exists, and
     * the second test inside the lock stops two racing threads from each creating one.
     */
    public static EndpointManager getInstance() {
        if (instance == null) {
            synchronized (EndpointManager.class) {
                if (instance == null) {
                    instance = new EndpointManager();
                }
            }
        }
        return instance;
    }

    /**
     * Sends CLA 80 INS 7E with P1 P2 zero and Lc 25, whose body is the key-id TLV 50 14 (20 bytes)
     * followed by 82 01 status; 5 header bytes plus 25 give the 30-byte array, and the reply is
     * discarded.
     */
    public final void sendStatusCommand(byte status, byte[] keyId) {
        byte[] data = new byte[30];
        data[0] = (byte) 0x80;
        data[1] = (byte) 0x7e;
        data[2] = 0;
        data[3] = 0;
        data[4] = (byte) 25;
        //data[5-26]: TAG - Value
        data[5] = 0x50;
        data[6] = 20;
        // Copies exactly 20 bytes, so keyId must hold at least 20 or arraycopy throws.
        System.arraycopy(keyId, 0, data, 7, 20);
        data[27] = (byte) 0x82;
        data[28] = 1;
        data[29] = status;
        secureElement.transmit(data, false);
    }

    /**
     * Terminates the digital key with the given key id.
     */
    public final boolean terminateKey(String keyId) {
        // Terminates locally: select, obtain a termination attestation, read it, record it with
        // the key id in EPConfig, then send the terminate command; true only when the terminate
        // reply's status begins with 90.
        Log.e("DKF-Endpoint:", "terminate for key_id: " + keyId);
        server = TsmProxy.instance;
        byte[] keyIdBytes = ByteUtils.hexToBytes(keyId);
        //1. select aka
        secureElement = DkSingleton.getInstance();
        // selectApplet retries the select up to 100 times and returns null only if every attempt
        // failed.
        byte[] selectResponser = selectApplet();
        if (selectResponser == null) {
            Log.e("DKF-Endpoint:", "unable to select aka, return");
            return false;
        }
        // The reply to the attestation command gives the attestation length; 0 skips the whole
        // terminate step and the method returns false.
        int dataLen = sendTerminationAttestation(keyIdBytes);
        boolean status = false;
        if (dataLen > 0) {
            byte[] attestationData = readBuffer(dataLen);
            Log.e("DKF-Endpoint:", "terminate Attestation : " + ByteUtils.bytesToHex(attestationData));
            // The attestation is stored before the terminate command is sent, so it is kept in the
            // config even when termination then fails.
            getConfig().setDuplicateVehicleIdKeyId(ByteUtils.hexToBytes(keyId));
            getConfig().setDuplicateVehicleIdTerminationAttestation(attestationData);
            //Send terminate command
            byte[] terminatResp = sendTerminate(keyIdBytes);
            // Checks only the first status byte, so any 90xx reply counts as success; a reply
            // shorter than two bytes counts as failure.
            if (terminatResp.length >= 2 && terminatResp[terminatResp.length-2] == (byte)0x90) {
                status = true;
            } else {
                // Only the failure path deselects here; on success the applet stays selected.
                secureElement.deselect();
            }
        }
        return status;
    }

    /**
     * Server-side termination: obtain and read the attestation, deselect, then ask the server;
     * success comes from an OK reply, or from a specific server error code after which the key is
     * terminated on the local SE. Any failure, including a swallowed KtsException, leaves status
     * false and ends in DuplicateVehicleException; success triggers Bluetooth cleanup and removal
     * of the stored long-term config.
     */
    public final void terminateKeyViaServer(Context context, String keyId) throws DuplicateVehicleException {
        Log.i("DKF-Endpoint:", "terminate via server for key_id: " + keyId);
        server = TsmProxy.instance;
        byte[] keyIdBytes = ByteUtils.hexToBytes(keyId);
        //1. select aka
        secureElement = DkSingleton.getInstance();
        boolean status = false;
        try {
            // A KtsException from this select jumps to the outer catch, leaving status false so
            // the method throws.
            secureElement.select(VehicleProtocolConstants.selectAidBytes);
            int dataLen = sendTerminationAttestation(keyIdBytes);
            if (dataLen > 0) {
                byte[] attestationData = readBuffer(dataLen);
                // Deselects before the network call so the SE is not held while waiting on the
                // server.
                secureElement.deselect();
                if (server == null) {
                    Log.e("DKF-Endpoint:", "Network Error!");
                } else {
                    // The request carries only the decoded key id; the attestation is not part of
                    // it and is stored in the config only on the OK path below.
                    byte[] serverRespnser = server.requestSession(ByteUtils.hexToBytes(keyId));
                    // On an OK reply no terminate command is sent to the SE here; the attestation
                    // and key id are saved and the removal counts as done.
                    if (ByteUtils.isEqual(serverRespnser, VehicleProtocolConstants.responseOkBytes)) {
                        Log.i("DKF-Endpoint:", "terminate Attestation before kts: " + ByteUtils.bytesToHex(attestationData));
                        getConfig().setDuplicateVehicleIdKeyId(ByteUtils.hexToBytes(keyId));
                        getConfig().setDuplicateVehicleIdTerminationAttestation(attestationData);
                        status = true;

                    } else if (serverRespnser.length > 2
                            && ByteUtils.isEqual(ByteUtils.subBytes(serverRespnser, serverRespnser.length-2, 2),
                                    new byte[]{0x03, 0x03})){

                        // Drops the trailing 03 03 marker; the rest is parsed as TLV, looking for
                        // BF11 and then BF20 inside it.
                        byte[] data = ByteUtils.subBytes(serverRespnser, 0, serverRespnser.length - 2);
                        Log.i("DKF-Endpoint:", "payload: " + ByteUtils.bytesToHex(data));
                        byte[] errorTag = new byte[]{(byte) 0xbf, (byte) 0x11};
                        // A missing BF11 container or BF20 code leaves status false, so the method
                        // throws.
                        byte[] errInfo = TlvParser.findTag(data,errorTag);
                        if(errInfo == null) {
                            status = false;
                        } else {
                            byte[] errCodeTag = new byte[]{(byte) 0xbf, (byte) 0x20};
                            byte[] errCode = TlvParser.findTag(errInfo, errCodeTag);
                            Log.i("DKF-Endpoint:", "tsm err code: " + ByteUtils.bytesToHex(errCode));
                            // The error code bytes are compared as text ignoring case; only this
                            // exact code leads to the local-termination fallback.
                            if (errCode != null && new String(errCode).equalsIgnoreCase("1050110")) {
                                //duplicate id is not existed in tsm, terminate it in local
                                Log.i("DKF-Endpoint:", "digital key not exist in kts, delete it " +
                                        "in local se");
                                try {
                                    // Reselects because the applet was deselected before the
                                    // server call; success again needs a terminate reply whose
                                    // status starts with 90.
                                    secureElement.select(VehicleProtocolConstants.selectAidBytes);
                                    byte[] terminatResp = sendTerminate(keyIdBytes);
                                    if (terminatResp.length >= 2 &&
                                            terminatResp[terminatResp.length-2] == (byte)0x90) {
                                        status = true;
                                    } else {
                                        secureElement.deselect();
                                    }
                                } catch (KtsException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } else {
                secureElement.deselect();
            }
        } catch (KtsException e) {
            e.printStackTrace();
        }
        // Reached on every path; status is true only via the server OK reply or a successful local
        // fallback.
        if (!status) {
            Log.e("DKF-Endpoint:","Fatal! duplicate vehicle id can not be deleted via server");
            throw new DuplicateVehicleException();
        } else {
            Log.e("DKF-Endpoint:","rempve duplicate success, unpair bluetooth device for previous duplicate vehilce id key");
            // Cleanup is skipped when no ConnectionManager exists, but the long-term config is
            // still removed below.
            ConnectionManager connectionManager = ConnectionManager.instance;
            if (connectionManager != null) {
                if (ConnectionManager.isPaired(keyId)) {
                    ConnectionManager.disconnectVehicle(keyId);
                }
                connectionManager.startSyncTask(keyId);
                connectionManager.removePairing(keyId);
            }
            // Removes the stored per-key configuration using the key id bytes decoded from hex.
            getConfig().removeLongTermConf(context, ByteUtils.hexToBytes(keyId));
        }
    }

    /**
     * Selects with the short AID, then sends 80 F0 with P1 1 and P2 set from installed (1 or 0),
     * carrying the full 13-byte applet AID in a 4F TLV; true only when the reply equals the OK
     * response bytes.
     */
    public final boolean verifyCrs(boolean installed) {
        //1. select crs
        secureElement = DkSingleton.getInstance();
        byte[] selectResponser = null;
        try {
            selectResponser = secureElement.select(VehicleProtocolConstants.selectAidShortBytes);
        } catch (KtsException e) {
            e.printStackTrace();
        }

        if (selectResponser == null) {
            Log.e("DKF-Endpoint:", "FATAL: unable to select CRS");
            return false;
        }

        // 5 header bytes plus Lc 15 (4F, 0D and 13 AID bytes) give the 20-byte array; the AID
        // constant must hold at least 13 bytes.
        byte[] data = new byte[20];
        //data[5-19]: TAG - Value
        data[0] = (byte) 0x80;
        data[1] = (byte) 0xf0;
        data[2] = 1;
        data[3] = (byte) (installed ? 1 : 0);
        data[4] = 15;
        data[5] = 0x4f;
        data[6] = 13;
        System.arraycopy(VehicleProtocolConstants.selectAidBytes, 0, data, 7, 13);
        byte[] responser = secureElement.transmit(data, false);
        secureElement.deselect();
        // The deselect above runs whatever the reply, so the CRS selection is released before the
        // result is checked.
        if (ByteUtils.isEqual(VehicleProtocolConstants.responseOkBytes,
                responser)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Computes the byte count of the 7F27 value that encodeConfig writes, summing tag, length and
     * value sizes of each field; the fixed and variable parts added here total exactly what
     * encodeConfig writes, so its array is filled with no gap or overflow. Example: 8-byte EP id,
     * 8-byte CA id, 13-byte validity dates and no optional fields give 138.
     */
    public final int getEpDataLength() {
        int totalLen = 10 + config.getEpId().length;
        totalLen += 3 + config.getInstanceCAId().length;
        // Fixed parts, including the 2 version bytes and the 65-byte vehicle public key with its
        // tag and length.
        totalLen += 2 + 1 + 2 + 1 + 2 + 2 + 2 + 65 + 2;
        totalLen += config.getNotBefore().length + 2;
        totalLen += config.getNotAfter().length + 2;
        // The auth key's length is encoded with TlvParser.encodeLength, so its header grows with
        // long-form lengths exactly as encodeConfig writes it.
        if (config.getAuthPk() != null) {
            int len = config.getAuthPk().length;
            byte[] lenBytes = TlvParser.encodeLength(len);
            totalLen += 1 + lenBytes.length + len;
        }
        // Each mailbox size adds 4 bytes (tag, length 02 and two value bytes); the count limit
        // adds 6 (tag, 04 and four bytes).
        if (config.getPrivMbxSize() != null) {
            totalLen += 4;
        }
        if (config.getConfMbxSize() != null) {
            totalLen += 4;
        }
        if (config.getKeyslot() != null) {
            totalLen += 2 + config.getKeyslot().length;
        }
        if (config.getCountLimit() != null) {
            totalLen += 6;
        }
        return totalLen;
    }

    /**
     * Serializes the endpoint config as a 7F27 TLV: tag, a BER-style length for getEpDataLength's
     * total, then the fields in fixed order with optional ones appended only when present. Every
     * write must match getEpDataLength, since the array is sized from it.
     */
    public final byte[] encodeConfig() {
        int epIdLen = config.getEpId().length;
        int caIdLen = config.getInstanceCAId().length;
        //calc total length
        int totalLen = getEpDataLength();

        byte[] lengthBytes = null;
        byte lenTag = 0;
        //offset of the first tag: 2 bytes for tag 7f27 plus the length bytes
        int offset = 3;
        // Short form up to 127, 81 xx up to 255, 82 xx xx up to 65535; offset moves by one per
        // extra length byte. Example: total 138 gives 7F 27 81 8A, first field at offset 4, array
        // of 142 bytes.
        if (totalLen <= 127) {
            lenTag = 1;
            lengthBytes = new byte[1];
            lengthBytes[0] = (byte) totalLen;
        } else if (totalLen <= 255) {
            lengthBytes = new byte[2];
            lenTag = 2;
            lengthBytes[0] = (byte) 0x81;
            lengthBytes[1] = (byte) totalLen;
            offset++;
        } else if (totalLen <= 65535) {
            lengthBytes = new byte[3];
            lenTag = 3;
            lengthBytes[0] = (byte) 0x82;
            lengthBytes[1] = (byte) ((totalLen & 0xFF00) >> 8);
            lengthBytes[2] = (byte) (totalLen & 0xFF);
            offset += 2;
        } else {
            lenTag = 1;
        }

        // The array holds only the header and value; getVehicleId must supply 8 bytes and
        // getVehiclePK 65, or arraycopy throws.
        byte[] epData = new byte[offset + totalLen];
        //1. add 2 bytes
        epData[0] = 0x7f;
        epData[1] = 0x27;
        //2.add length bytes
        if (lenTag == 1) {
            epData[2] = (byte) totalLen;
        } else if (lenTag == 2) {
            epData[2] = lengthBytes[0];
            epData[3] = lengthBytes[1];
        } else if (lenTag == 3) {
            epData[2] = lengthBytes[0];
            epData[3] = lengthBytes[1];
            epData[4] = lengthBytes[2];
        }
        // index walks forward through each field; each block advances it by tag, length and value
        // size.
        int index = offset;
        //vehicle id: 4d-08-vvvvvvvv
        epData[index] = 0x4D;
        epData[index + 1] = 0x08;
        System.arraycopy(config.getVehicleId(), 0, epData, index + 2, 8);
        index += 2 + 8;
        //EP id: 5f20-xx-xxxxxxxx
        epData[index] = (byte) 0x5F;
        epData[index + 1] = (byte) 0x20;
        epData[index + 2] = (byte) epIdLen;
        System.arraycopy(config.getEpId(), 0, epData, index + 3, epIdLen);
        index += 3 + epIdLen;
        //EP instance CA ID: 42-xx-xxxxxxxx
        epData[index] = 0x42;
        epData[index + 1] = (byte) caIdLen;
        System.arraycopy(config.getInstanceCAId(), 0, epData, index + 2, caIdLen);
        index += 2 + caIdLen;
        //tag46
        epData[index] = 0x46;
        epData[index + 1] = (byte) 0x01;
        epData[index + 2] = config.getTag46();
        index += 3;
        //tag47
        epData[index] = 0x47;
        epData[index + 1] = (byte) 0x01;
        epData[index + 2] = config.getTag47();
        index += 3;
        //tag version
        epData[index] = 0x5C;
        epData[index + 1] = (byte) 0x02;
        epData[index + 2] = config.getVersion()[0];
        epData[index + 3] = config.getVersion()[1];
        index += 4;

        //tag: 5B vehicle public key
        epData[index] = (byte) 0x5B;
        epData[index + 1] = (byte) 65;
        System.arraycopy(config.getVehiclePK(), 0, epData, index + 2, 65);
        index += 2 + 65;
        //tag: 51 c not before
        epData[index] = 0x51;
        epData[index + 1] = (byte) config.getNotBefore().length;
        System.arraycopy(config.getNotBefore(), 0, epData, index + 2,
                config.getNotBefore().length);
        //tag: 52 c not after
        index += 2 + config.getNotBefore().length;
        epData[index] = 0x52;
        epData[index + 1] = (byte) config.getNotAfter().length;
        System.arraycopy(config.getNotAfter(), 0, epData, index + 2,
                config.getNotAfter().length);

        index += 2 + config.getNotAfter().length;
        // Optional fields follow in order: auth key 49, confidential mailbox size 4A, private
        // mailbox size 4B, keyslot 4E, count limit 57; the mailbox and count-limit blocks read
        // fixed 2 and 4 bytes from their arrays.
        if (config.getAuthPk() != null) {
            // calc length for authpk
            int authPkLen = config.getAuthPk().length;
            byte[] authPkLenEncoded = TlvParser.encodeLength(authPkLen);
            int authBufLen = authPkLenEncoded.length;
            epData[index] = 0x49;
            index++;
            System.arraycopy(authPkLenEncoded, 0, epData, index, authBufLen);
            index += authBufLen;
            System.arraycopy(config.getAuthPk(), 0, epData, index, config.getAuthPk().length);
            index += config.getAuthPk().length;
        }

        if (config.getConfMbxSize() != null) {
            epData[index] = 0x4A;
            index += 1;
            epData[index] = 0x02;
            index += 1;
            epData[index] = config.getConfMbxSize()[0];
            index += 1;
            epData[index] = config.getConfMbxSize()[1];
            index += 1;
        }

        if (config.getPrivMbxSize() != null) {
            epData[index] = 0x4B;
            index += 1;
            epData[index] = 0x02;
            index += 1;
            epData[index] = config.getPrivMbxSize()[0];
            index += 1;
            epData[index] = config.getPrivMbxSize()[1];
            index += 1;
        }


        if (config.getKeyslot() != null) {
            int keyslotLen = config.getKeyslot().length;
            epData[index] = 0x4E;
            index += 1;
            epData[index] = (byte) keyslotLen;
            index += 1;
            System.arraycopy(config.getKeyslot(), 0, epData, index, keyslotLen);
            index += keyslotLen;
        }

        if (config.getCountLimit() != null) {
            epData[index] = 0x57;
            index += 1;
            epData[index] = (byte) 0x04;
            index += 1;
            System.arraycopy(config.getCountLimit(), 0, epData, index, 4);
            index += 4;
        }

        return epData;

    }

    /**
     * Sends the 80 70 command with no body; the reply's data before the status bytes is read as an
     * integer length, and a reply of two bytes or fewer gives 0.
     */
    public final int createEp() {
        Log.e("DKF-Endpoint:", "SE Crete EP");
        byte[] testData = {(byte) 0x80, (byte) 0x70, 0x00, 0x00, 0x00};
        byte[] responser = secureElement.transmit(testData, false);
        Log.e("DKF-Endpoint:", "create EP responser " + ByteUtils.bytesToHex(responser));
        Log.e("DKF-Endpoint:", "create EP response len: " + responser.length);
        int dataLen = 0;
        // The name sw holds the response data, not the status word; those two trailing bytes are
        // excluded.
        if (responser.length > 2) {
            byte[] sw = new byte[responser.length - 2];
            System.arraycopy(responser, 0, sw, 0, responser.length - 2);
            Log.e("DKF-Endpoint:", "rsp data: " + ByteUtils.bytesToHex(sw));
            dataLen = ByteUtils.bytesToInt(sw);
        }

        Log.e("DKF-Endpoint:", "create EP datalen is " + dataLen);
        return dataLen;
    }

    /**
     * Sends a caller-built APDU unchanged and returns the raw reply, status included; a
     * NullPointerException during the transmit is logged and yields null.
     */
    public final byte[] buildPayload(byte[] data) {
        byte[] responser = null;
        secureElement = DkSingleton.getInstance();
        try {
            responser = secureElement.transmit(data, false);
        } catch (NullPointerException ne) {
            Log.e("DKF-Endpoint:", "se might conflict!");
        }
        return responser;
    }

    /**
     * Selects the applet by its AID, retrying on a null reply; a KtsException counts as a null
     * reply.
     */
    public final byte[] selectApplet() {
        byte[] responser = null;
        secureElement = DkSingleton.getInstance();
        ConcurrentHashMap cacheMap = VehicleSupportUtils.uwbBrandSupport;
        // At most 100 attempts, each failure waiting 50 ms, deselecting and waiting 50 ms more, so
        // a persistent failure costs about 10 seconds of sleep before null is returned.
        for (int i = 0; i < 100; i++) {

            try {
                responser = secureElement.select(VehicleProtocolConstants.selectAidBytes);
            } catch (KtsException e) {
                e.printStackTrace();
            }
            Log.e("DKF-Endpoint:", "select resp: " + ByteUtils.bytesToHex(responser));
            if (responser == null) {
                Log.e("DKF-Endpoint:", "select fail, retry: " + i);
                try {
                    Thread.sleep(50);
                    secureElement.deselect();
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            } else {
                break;
            }
        }
        return responser;
    }

    /**
     * Sends 80 A0 with one TLV 80 01 slot and returns the raw reply; uses secureElement as already
     * set.
     */
    public final byte[] getStatus(byte slot) {
        byte[] data = new byte[8];
        data[0] = (byte) 0x80;  //CLA
        data[1] = (byte) 0xA0;  //INS
        data[2] = 0x00; //P1
        data[3] = 0x00; //p2
        data[4] = (byte) 0x03; //lc     //Tag length - value
        data[5] = (byte) 0x80; //Tag
        data[6] = 0x01;        //length
        data[7] = slot;
        return secureElement.transmit(data, false);
    }

    /**
     * Only deselects the applet on a freshly fetched channel.
     */
    public final void fetchNotificationData() {
        secureElement = DkSingleton.getInstance();
        Log.e("DKF-Endpoint:", "deslect se ");
        secureElement.deselect();
    }

    /**
     * Gets the data length of the given view level for the key.
     */
    public final int getViewLength(int level, byte[] keyId) throws KeyTerminatedException, IOException {
        // Maps level to P1: 1→01, 2→04, 3→84, 4→85, 5→02; any other level leaves P1 00. Level 5 is
        // used for certificates and level 2 for the status byte elsewhere in this class.
        int viewLelTag = 0;
        if (level == 1) {
            viewLelTag = 1;
        } else if(level == 2) {
            viewLelTag = 4;
        } else if(level == 3) {
            viewLelTag = 0x84;
        } else if(level == 4) {
            viewLelTag = 0x85;
        } else if(level == 5) {
            viewLelTag = 0x2;
        }
        byte[] data = new byte[26]; //header(5) + key id(20) + le
        data[0] = (byte) 0x80;
        data[1] = 0x76;
        data[2] = (byte) viewLelTag;
        data[3] = 0x0;
        //key id length
        data[4] = (byte) 20;
        System.arraycopy(keyId, 0, data, 5, 20);
        data[25] = 0x00;

        // A reply longer than two bytes is read as the length ready for readBuffer; a plain 6A88
        // throws KeyTerminatedException; any other two-byte status gives 0.
        byte[] responser = secureElement.transmit(data, false);
        if (responser == null) {
            throw new IOException(" IO excetion");
        }
        int len = 0;
        if (responser.length > 2) {
            byte[] sw = new byte[responser.length - 2];
            System.arraycopy(responser, 0, sw, 0, responser.length - 2);
            len = ByteUtils.bytesToInt(sw);
        } else if (ByteUtils.isEqual(responser, new byte[]
                {(byte) 0x6a, (byte) 0x88})) {
            //6a88: key is already terminated
            throw new KeyTerminatedException();
        }

        Log.e("DKF-Endpoint:", "view EP len is: " + len);
        return len;
    }

    /**
     * Selects the applet, asks for the level-5 view length and reads that many bytes; a 0 length
     * returns null before the deselect, and exceptions from select or getViewLength propagate.
     */
    public final byte[] getCertificate(byte[] keyId) throws KeyTerminatedException, KtsException, IOException {
        secureElement = DkSingleton.getInstance();
        secureElement.select(VehicleProtocolConstants.selectAidBytes);
        int bufferLen = getViewLength(5, keyId);
        if (bufferLen == 0) {
            Log.e("DKF-Endpoint:", "fatal! not certificate for the keyid ");
            return null;
        }
        byte[] data = readBuffer(bufferLen);
        secureElement.deselect();
        return data;
    }

    /**
     * Walks all key ids on the SE: keys that report terminated are terminated again and cleaned
     * up, unreadable ones are skipped, and the first key whose certificate vehicle id matches the
     * new vehicleId (hex, ignoring case) is terminated and cleaned up, ending the search.
     */
    public final void removeDuplicateVehicle(Context context, byte[] vehicleId) throws SharedKeyReplaceException {
        ArrayList<String> keyIds = listKeyIds();
        if (keyIds.size() == 0) {
            Log.e("DKF-Endpoint:", "empty, no keys exist! ");
        } else {
            //find if already have same vehicleId
            String targetId = ByteUtils.bytesToHex(vehicleId);
            // Each viewCertificate call selects the applet again, so the list, which already
            // deselected, does not need to keep it selected.
            for (String id : keyIds) {
                CipherSession entry = null;
                try {
                    entry = viewCertificate(id);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (KeyTerminatedException ex) {
                    Log.e("DKF-Endpoint:", "The key termniated, deleted anyway" + id);
                    // Pairing and config cleanup runs only when terminateKey returns true;
                    // otherwise the key is left as is.
                    if (terminateKey(id)) {
                        Log.e("DKF-Endpoint:", "unpair bluetooth device for terminated key");
                        ConnectionManager connectionManager = ConnectionManager.instance;
                        if (connectionManager != null) {
                            if (ConnectionManager.isPaired(id)) {
                                ConnectionManager.disconnectVehicle(id);
                            }
                            connectionManager.startSyncTask(id);
                            connectionManager.removePairing(id);
                        }
                        getConfig().removeLongTermConf(context, ByteUtils.hexToBytes(id));
                    }
                    continue;
                }
                // Null comes from a failed select, a zero-length certificate, or a swallowed IO or
                // certificate exception.
                if (entry == null) {
                    Log.e("DKF-Endpoint:", "wrong keyId, skipp " + id);
                    continue;
                }
                String duplicateId = entry.vehicleId;
                Log.e("DKF-Endpoint:", "find vehicleId " + duplicateId);
                Log.e("DKF-Endpoint:", "to be created vehicleId " + targetId);
                // Only the first match is removed; later keys with the same vehicle id are not
                // checked.
                if (duplicateId.equalsIgnoreCase(targetId)) {
                    Log.e("DKF-Endpoint:","find duplicate vehilce id, remove it before create new one ");
                    if (terminateKey(id)) {
                        Log.e("DKF-Endpoint:","unpair bluetooth device for previous duplicate vehilce id key");
                        ConnectionManager connectionManager = ConnectionManager.instance;
                        if (connectionManager != null) {
                            if (ConnectionManager.isPaired(id)) {
                                ConnectionManager.disconnectVehicle(id);
                            }
                            connectionManager.startSyncTask(id);
                            connectionManager.removePairing(id);
                        }
                        getConfig().removeLongTermConf(context, ByteUtils.hexToBytes(id));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Builds 7F2E { 50 14 keyId, 91 10 sixteen fresh random bytes } and sends it with 80 72;
     * returns the length of attestation data ready to read, or 0 when the reply carries only a
     * status.
     */
    public final int sendTerminationAttestation(byte[] keyId) {
        byte[] data = new byte[5];
        //TAG value
        byte[] tagvl = new byte[22];
        tagvl[0] = 0x50;
        tagvl[1] = 20;
        System.arraycopy(keyId, 0, tagvl, 2, 20);

        byte[] random = new byte[18];
        random[0] = (byte) 0x91;
        random[1] = 16;
        byte[] rand = ByteUtils.randomBytes(16);
        System.arraycopy(rand, 0, random, 2, 16);
        // 22 bytes of key-id TLV plus 18 of random TLV give a 40-byte value; with 7F 2E 28 it is
        // 43 bytes, which becomes Lc, giving a 48-byte APDU.
        byte[] totalValue = ByteUtils.concat(tagvl, random);

        byte[] tag7f2e = new byte[3];
        tag7f2e[0] = 0x7f;
        tag7f2e[1] = 0x2e;
        tag7f2e[2] = (byte) totalValue.length;
        // The single length byte holds values up to 127, which 40 fits.
        totalValue = ByteUtils.concat(tag7f2e, totalValue);
        //command apdu
        data[0] = (byte) 0x80;
        data[1] = 0x72;
        data[2] = 0x00;
        data[3] = 0x00;
        data[4] = (byte) totalValue.length;
        data = ByteUtils.concat(data, totalValue);

        // The reply is dereferenced directly, so a null reply throws NullPointerException here.
        byte[] responser = secureElement.transmit(data, false);
        Log.e("DKF-Endpoint:", "terminate rsp data : " + ByteUtils.bytesToHex(responser));
        int dataLen = 0;
        if (responser.length > 2) {
            byte[] sw = new byte[responser.length - 2];
            System.arraycopy(responser, 0, sw, 0, responser.length - 2);
            dataLen = ByteUtils.bytesToInt(sw);
        }
        Log.e("DKF-Endpoint:", "terminate datalen is " + dataLen);
        return dataLen;
    }

    /**
     * Sends 80 74 with Lc 22 holding only the key-id TLV and returns the raw reply; callers judge
     * success from the 90 status byte.
     */
    public final byte[] sendTerminate(byte[] keyId) {
        byte[] data = new byte[27];
        //command apdu
        data[0] = (byte) 0x80;
        data[1] = 0x74;
        data[2] = 0x00;
        data[3] = 0x00;
        data[4] = 0x16;
        //TAG value
        data[5] = 0x50;
        data[6] = 20;
        System.arraycopy(keyId, 0, data, 7, 20);
        byte[] responser = secureElement.transmit(data, false);
        Log.e("DKF-Endpoint:", "terminate rsp data : " + ByteUtils.bytesToHex(responser));
        return responser;
    }

    /**
     * Same layout as sendTerminate but with INS 8A; returns the raw reply, whose data bytes
     * createEncryption reads as a length.
     */
    public final byte[] createEncryptionKey(byte[] keyId) {
        byte[] data = new byte[27];
        //TAG value
        //command apdu
        data[0] = (byte) 0x80;
        data[1] = (byte) 0x8a;
        data[2] = 0x00;
        data[3] = 0x00;
        data[4] = 0x16;
        data[5] = 0x50;
        data[6] = 20;
        System.arraycopy(keyId, 0, data, 7, 20);
        byte[] responser = secureElement.transmit(data, false);
        Log.e("DKF-Endpoint:", "create_encryption_key rsp: " + ByteUtils.bytesToHex(responser));
        return responser;

    }

    /** P1 of the SETUP ENDPOINT command: 1 changes only the given settings of an existing endpoint. */
    public final void setMode(byte mode) {
        this.mode = mode;
    }

    /**
     * Sends 80 7E with P1 from mode, starting from the key-id TLV and appending optional TLVs from
     * config; Lc is filled last from the running total. Returns true only when the reply equals
     * the OK response bytes.
     */
    public final boolean setupEndpoint(byte[] keyId) {
        byte[] data = new byte[27];
        //TAG value
        //command apdu
        data[0] = (byte) 0x80;
        data[1] = 0x7e;
        data[2] = mode;
        data[3] = 0x00;
        //data[4] : total length, filled in below
        data[5] = 0x50;
        data[6] = 20;
        System.arraycopy(keyId, 0, data, 7, 20);
        byte[] auth1ConfidentialMB = null, auth1PrivateMB = null, keyslot = null;
        // 31 marks "not set": a visibility TLV is appended only when its value is 0 or 1, so
        // defaults and any other value add nothing.
        byte visibilityWiredVolatile = 31, visibilityWiredPersist = 31,
                visibilityWlVolatile = 31, visibilityWlPersist = 31;
        byte[] transactionCodeWired = null, transactionCodeCl = null;
        if (config != null) {
            auth1ConfidentialMB = config.getAuth1ConfidentialMB();
            auth1PrivateMB = config.getAuth1PrivateMB();
            keyslot = config.getKeyslot();
            visibilityWiredVolatile = config.getVisibilityWiredVolatile();
            visibilityWiredPersist = config.getVisibilityWiredPersist();
            visibilityWlVolatile = config.getVisibilityWlVolatile();
            visibilityWlPersist = config.getVisibilityWlPersist();
            transactionCodeWired = config.getTransactionCodeWired();
            transactionCodeCl = config.getTransactionCodeCl();
        }

        // Starts at 22 for the key-id TLV and grows by each appended TLV's length. With no config
        // nothing is appended, so Lc is 22 and the APDU is 27 bytes.
        int index = 22;
        //add total length
        if (auth1ConfidentialMB != null) {
            byte[] tlv4a = {0x4a};
            byte[] tlvVlue = ByteUtils.buildTlv(tlv4a, auth1ConfidentialMB);
            data = ByteUtils.concat(data, tlvVlue);
            index += tlvVlue.length;
        }
        if (auth1PrivateMB != null) {
            byte[] tlv4a = {0x4b};
            byte[] tlvVlue = ByteUtils.buildTlv(tlv4a, auth1PrivateMB);
            data = ByteUtils.concat(data, tlvVlue);
            index += tlvVlue.length;
        }
        if (keyslot != null) {
            byte[] tlv4a = {0x4e};
            byte[] tlvVlue = ByteUtils.buildTlv(tlv4a, keyslot);
            data = ByteUtils.concat(data, tlvVlue);
            index += tlvVlue.length;
        }
        //wired volatile
        if (visibilityWiredVolatile == 0x01
            || visibilityWiredVolatile == 0x00) {
            byte[] tlv4a = {(byte) 0x9c};
            byte[] tlvVlue = ByteUtils.buildTlv(tlv4a, new byte[]{visibilityWiredVolatile});
            data = ByteUtils.concat(data, tlvVlue);
            index += tlvVlue.length;
        }
        //wired persitent
        if (visibilityWiredPersist == 0x01
                || visibilityWiredPersist == 0x00) {
            byte[] tlv4a = {(byte) 0x9b};
            byte[] tlvVlue = ByteUtils.buildTlv(tlv4a, new byte[]{visibilityWiredPersist});
            data = ByteUtils.concat(data, tlvVlue);
            index += tlvVlue.length;
        }
        //wireless volatile
        if (visibilityWlVolatile == 0x01
                || visibilityWlVolatile == 0x00) {
            byte[] tlv4a = {(byte) 0x83};
            byte[] tlvVlue = ByteUtils.buildTlv(tlv4a, new byte[]{visibilityWlVolatile});
            data = ByteUtils.concat(data, tlvVlue);
            index += tlvVlue.length;
        }
        //wireless persistent
        if (visibilityWlPersist == 0x01
                || visibilityWlPersist == 0x00) {
            byte[] tlv4a = {(byte) 0x82};
            byte[] tlvVlue = ByteUtils.buildTlv(tlv4a, new byte[]{visibilityWlPersist});
            data = ByteUtils.concat(data, tlvVlue);
            index += tlvVlue.length;
        }
        //tlv tag 85  transactionCodeWired
        if (transactionCodeWired != null) {
            byte[] tlv8b = {(byte) 0x85};
            byte[] tlvVlue = ByteUtils.buildTlv(tlv8b, transactionCodeWired);
            data = ByteUtils.concat(data, tlvVlue);
            index += tlvVlue.length;
        }
        //tlv tag 84  transactionCodeCl
        if (transactionCodeCl != null) {
            byte[] tlv8b = {(byte) 0x84};
            byte[] tlvVlue = ByteUtils.buildTlv(tlv8b, transactionCodeCl);
            data = ByteUtils.concat(data, tlvVlue);
            index += tlvVlue.length;
        }
        //fill values
        data[4] = (byte) index;
        byte[] responser = secureElement.transmit(data, false);
        Log.e("DKF-Endpoint:", "SETUP ENDPOINT RSP: " + ByteUtils.bytesToHex(responser));
        if (ByteUtils.isEqual(VehicleProtocolConstants.responseOkBytes, responser)) {
            return true;
        }
        return false;
    }

    /**
     * Sends 80 78 with the 16-bit offset in P1 P2 and a body of the key-id TLV plus 80 01 size;
     * returns the reply without its status bytes, or null for a null or status-only reply.
     */
    public final byte[] getPrivateData(byte[] keyId, int offset, int size) {
        byte[] data = new byte[30];
        data[0] = (byte) 0x80;
        data[1] = 0x78;
        data[2] = (byte) ((offset & 0xFF00) >> 8);
        data[3] = (byte) (offset & 0xFF);
        data[4] = 25;
        //Tag-value
        data[5] = 0x50;
        data[6] = 20;
        System.arraycopy(keyId, 0, data, 7, 20);
        //Tag-value
        data[27] = (byte) 0x80;
        data[28] = 1;
        // Only the low byte of size is sent, so callers keep size at 255 or below.
        data[29] = (byte) (size & 0xFF);
        byte[] responser = secureElement.transmit(data, false);
        if (responser == null || responser.length <= 2) {
            return null;
        } else {
            Log.e("DKF-Endpoint:", "get priv rsp: " + ByteUtils.bytesToHex(responser));
            return ByteUtils.subBytes(responser, 0, responser.length - 2);
        }
    }

    /**
     * Reads the key attestation stored in private data at an offset kept in the config: first 5
     * bytes to parse the TLV tag and length, then the whole TLV in chunks of up to 255 bytes.
     * Returns null when the header cannot be read.
     */
    public final byte[] getKeyAtt(Context context, byte[] keyId) {
        secureElement = DkSingleton.getInstance();
        byte[] keyAttOffset = getConfig().getKeyAttOffset(context, keyId);
        int offset = ByteUtils.bytesToInt(keyAttOffset);
        int dataTotalLen = 0;
        // Five bytes cover the longest header handled here: two tag bytes plus an 82 length with
        // two bytes.
        int size = 5;
        byte[] totalPriv = null;
        byte[] priv = getPrivateData(keyId, offset, size);
        Log.e("DKF-Endpoint:", "private data TL: " + ByteUtils.bytesToHex(priv));
        if (priv != null && priv.length >= 2) {
             // As in BER-TLV, a first tag byte whose low five bits are all set continues into a
             // second tag byte; only one extra byte is considered.
             int tsmTlvTagLen = (0x1F & priv[0]) == 0x1F ? 2 : 1;

            //find TL (tag + length size) len
            byte[] tsmTlvTag = new byte[tsmTlvTagLen];
            System.arraycopy(priv, 0, tsmTlvTag, 0, tsmTlvTagLen);
            int len = priv[tsmTlvTagLen];
            //check if one byte is length byte, max len 127
            int valueLenFlag = len & 0xFF;
            int lenSize = 1;
            if (valueLenFlag <= 0x7F) { // length byte is 1
                len = priv[tsmTlvTagLen];
                lenSize = 1;
            } else if (valueLenFlag == 0x81) {
                len = 0xFF & priv[tsmTlvTagLen + 1];
                lenSize = 2;
            } else if (valueLenFlag == 0x82) {
                byte[] lenBytes = new byte[]{priv[tsmTlvTagLen + 1], priv[tsmTlvTagLen + 2]};
                len = ByteBuffer.wrap(lenBytes).getShort();
                lenSize = 3;
            }
            // Example: header 7F 21 82 01 2C gives tag 2, length field 3 and value 300, so 305
            // bytes are read from the offset.
            dataTotalLen = tsmTlvTagLen + lenSize + len;

        }
        //if data is more than 255, get by segments
        int hasSize = 0;
        int leftLen = dataTotalLen;
        // Continuing the example, 305 bytes are read as 255 at offset and 50 at offset+255,
        // concatenated in order.
        while (leftLen > 0) {
            if (leftLen > 255) {
                size = 255;
            } else {
                size = leftLen;
            }
            priv = getPrivateData(keyId, offset + hasSize, size);
            hasSize += size;
            leftLen = dataTotalLen - hasSize;
            if (totalPriv == null) {
                totalPriv = priv;
            } else {
                totalPriv = ByteUtils.concat(totalPriv, priv);
            }
        }
        Log.e("DKF-Endpoint:", "keyatt : " + ByteUtils.bytesToHex(totalPriv));
        return totalPriv;
    }

    /**
     * Writes data into private data starting at offset with setPrivateData, in chunks of at most
     * 219 bytes at increasing offsets; returns the reply to the last write only.
     */
    public final byte[] writeKeyAttSignature(int offset, byte[] keyId, byte[] data) {
        Log.e("DKF-Endpoint:", "write_KeyAtt_sig offset: " + offset);
        byte[] responser = null;
        Log.e("DKF-Endpoint:", "write_KeyAtt_sig data: " + ByteUtils.bytesToHex(data));
        int leftLen = data.length;
        // With 219 bytes of data setPrivateData's Lc is 22+2+1+219 = 244, which fits the one-byte
        // Lc.
        int byteWrite = leftLen > 219 ? 219 : data.length;
        //write in original way
        if (leftLen - byteWrite == 0) {
            responser = setPrivateData(offset, keyId, data);
        } else {
            //write by buffers which can be pagination
            int hasWrite = 0;
            // Example: 500 bytes go out as 219 at offset, 219 at offset+219 and 62 at offset+438.
            while (leftLen > 0) {
                if (leftLen > 219) {
                    byteWrite = 219;
                } else {
                    byteWrite = leftLen;
                }
                byte[] buf = ByteUtils.subBytes(data, hasWrite, byteWrite);
                responser = setPrivateData(offset, keyId, buf);

                offset += byteWrite;
                hasWrite += byteWrite;
                leftLen = leftLen - byteWrite;
            }
        }

        return responser;
    }

    /**
     * Sends data to the SE buffer with 80 D0 commands, each carrying up to 239 bytes with its
     * start offset in P1 P2; returns the last reply, or null when data is empty.
     */
    public final byte[] writeBuffer(byte[] data) {
        byte[] responser = null;

        int offset = 0;
        int totalLen = data.length;
        int lenLeft = totalLen;
        while (lenLeft > 0) {
            // Example: 300 bytes are sent as 239 at offset 0 and 61 at offset 239.
            int writeLen = 239;
            if (lenLeft <= 239) {
                writeLen = lenLeft;
            }
            byte[] dt = new byte[5 + writeLen];
            Log.e("DKF-Endpoint:", "remaining_len " + lenLeft);
            dt[0] = (byte) 0x80;
            dt[1] = (byte) 0xd0;
            dt[2] = (byte) ((offset >> 8) & 0xFF);
            dt[3] = (byte) (offset & 0xFF);
            dt[4] = (byte) writeLen;
            System.arraycopy(data, offset, dt, 5, writeLen);
            offset += writeLen;
            lenLeft = totalLen - offset;
            responser = secureElement.transmit(dt, false);
            Log.e("DKF-Endpoint:", "write buffer responser " + ByteUtils.bytesToHex(responser));

        }
        Log.e("DKF-Endpoint:", "return rsp " + ByteUtils.bytesToHex(responser));
        return responser;
    }

    /**
     * Reads dataLen bytes from the SE buffer with 80 B0 commands, each asking for up to 239 bytes
     * at the offset in P1 P2 via the TLV 80 01 size; chunks are placed back to back in the result.
     */
    public final byte[] readBuffer(int dataLen) {
        Log.e("DKF-Endpoint:", "SE read buff: " + dataLen);
        int offset = 0;
        int len = 8;
        int lenLe = 239;
        // Example: 500 bytes are read as 239, 239 and 22 at offsets 0, 239 and 478. A dataLen of 0
        // skips the loop and returns an empty array.
        if (dataLen <= 239) {
            lenLe = dataLen;
        }
        byte[] data = new byte[len];
        byte[] totalData = new byte[dataLen];
        int hasGetData = 0;
        while (dataLen > 0) {
            data[0] = (byte) 0x80;
            //INS: read_buffer
            data[1] = (byte) 0xb0;
            //p1p2 - offset for read
            data[2] = (byte) ((offset >> 8) & 0xff);
            data[3] = (byte) (offset & 0xff);
            //tag length - value  - 3
            data[4] = 3;
            //Tag-value 80 - 01 - size
            data[5] = (byte) 0x80;
            data[6] = 1;
            data[7] = (byte) lenLe;
            byte[] responser = secureElement.transmit(data, false);
            Log.e("DKF-Endpoint:", "read_buffer response " + ByteUtils.bytesToHex(responser));
            // Copies the reply minus its two status bytes at hasGetData; a reply longer than the
            // requested chunk plus status would overrun totalData.
            System.arraycopy(responser, 0, totalData, hasGetData, responser.length - 2);
            dataLen = dataLen - lenLe;
            offset += lenLe;
            hasGetData += lenLe;
            // Exits once everything is requested; otherwise the next chunk is 239 or whatever
            // remains.
            if (dataLen == 0) {
                break;
            }
            if (dataLen > 239) {
                lenLe = 239;
            } else {
                lenLe = dataLen;
            }
        }

        Log.e("DKF-Endpoint:", "read_buffer data " + ByteUtils.bytesToHex(totalData));
        return totalData;
    }

    /**
     * Sends 80 30 with P1 1 and a body of the key-id TLV and 58 20 with the first 32 bytes of
     * data; returns the reply data without status, or null for a status-only or null reply.
     */
    public final byte[] signData(byte[] keyId, byte[] data) {
        Log.e("DKF-Endpoint:", "data to be signed: " + ByteUtils.bytesToHex(data));
        byte[] sequence = new byte[61];
        sequence[0] = (byte) 0x80;
        sequence[1] = (byte) 0x30;
        sequence[2] = 1;
        sequence[3] = 0;
        sequence[4] = (byte) 56;
        //TAG value
        sequence[5] = 0x50; //tag
        sequence[6] = (byte) 20;//tag value len
        System.arraycopy(keyId, 0, sequence, 7, 20);
        sequence[27] = 0x58;
        sequence[28] = 0x20;
        // data must hold at least 32 bytes; bytes past 32 are ignored.
        System.arraycopy(data, 0, sequence, 29, 32);
        byte[] responser = secureElement.transmit(sequence, false);

        if (responser == null || responser.length <= 2) {
            return null;
        } else {
            Log.e("DKF-Endpoint:", "get sign rsp: " + ByteUtils.bytesToHex(responser));
            return ByteUtils.subBytes(responser, 0, responser.length - 2);
        }
    }

    /**
     * Sends 80 7A with the 16-bit offset in P1 P2 and a body of the key-id TLV followed by a 4B
     * TLV carrying data; returns the raw reply.
     */
    public final byte[] setPrivateData(int offset, byte[] keyId, byte[] data) {
        Log.e("DKF-Endpoint:", "setpriv offset: " + offset + " data: " + ByteUtils.bytesToHex(data));
        int tagValueSzie = 22;
        byte[] dt = new byte[tagValueSzie + 5];
        int ext = 0;
        if (data.length > 0x7F) {
            ext = 1;
        }
        dt[0] = (byte) 0x80;
        dt[1] = (byte) 0x7a;
        dt[2] = (byte) (((offset & 0xFF00) >> 8) & 0xFF);
        dt[3] = (byte) (offset & 0xFF);
        // Lc counts the 22-byte key-id TLV, tag and one length byte (2), one more length byte when
        // data exceeds 127 bytes, and the data: 10 bytes give 34, 200 bytes give 225.
        dt[4] = (byte) (tagValueSzie + 2 + ext +  data.length); //Tag-value 
        dt[5] = 0x50;
        dt[6] = (byte) 0x14; // key id len
        System.arraycopy(keyId, 0, dt, 7, tagValueSzie - 2);
        byte[] tag4bvalue = ByteUtils.buildTlv(new byte[]{(byte) 0x4b}, data);
        dt = ByteUtils.concat(dt, tag4bvalue);
        byte[] responser = secureElement.transmit(dt, false);
        Log.e("DKF-Endpoint:", "setpriv rsp: " + ByteUtils.bytesToHex(responser));
        return responser;
    }

    /**
     * Read-modify-write of one private-data byte: reads the byte at offset, sets the given bit and
     * writes it back with setPrivateData.
     */
    public final boolean setPrivateMailboxBit(byte[] keyId, int bitOffset, int offset) {
        int size = 1;
        byte[] priv = getPrivateData(keyId, offset, size);
        if (priv == null) {
            Log.e("DKF-Endpoint:", "Fatal get_privateData null!");
            return false;
        }
        byte data = priv[0];
        Log.e("DKF-Endpoint:", "before set: Data: " + data);
        //set 1
        data |= (byte) (1 << bitOffset);
        byte[] dt = new byte[1];
        dt[0] = data;
        byte[] responser = setPrivateData(offset, keyId, dt);
        Log.e("DKF-Endpoint:", "setPrivateMailboxBit rsp: " + ByteUtils.bytesToHex(responser));
        // true means only that the read succeeded; the write reply is logged but not checked.
        return true;
    }

    /**
     * Builds TLV 97 with offsetBytes followed by TLV 4A with key, stages it in the SE buffer with
     * writeBuffer, then sends 80 7C with only the key-id TLV; returns that second reply.
     */
    public final byte[] setConfidentialData(byte[] keyId, byte[] offsetBytes, byte[] key) {

        //TLV values
        byte[] tag9a = {(byte) 0x97};
        ArrayList<byte[]> value = new ArrayList<>();
        byte[] tlv9a = ByteUtils.buildTlv(tag9a, offsetBytes);
        byte[] tag8b = {(byte) 0x4A};
        value = new ArrayList<>();
        byte[] tlv8b = ByteUtils.buildTlv(tag8b, key);
        byte[] tlv67 = ByteUtils.concat(tlv9a, tlv8b);
        Log.e("DKF-Endpoint:", "getPayloadForConfidentialMB rsp: " + ByteUtils.bytesToHex(tlv67));
        //write by buffers which can be pagination
        byte[] responser = writeBuffer(tlv67);
        Log.e("DKF-Endpoint:", "writedata rsp: " + ByteUtils.bytesToHex(responser));

        // 5 header bytes plus Lc 22 for the key-id TLV give 27.
        byte[] data = new byte[27];
        //TAG value
        //command apdu
        data[0] = (byte) 0x80;
        data[1] = 0x7c;
        data[2] = (byte) 0;
        data[3] = (byte) 0;
        data[4] = 0x16; //lc len
        data[5] = 0x50;
        data[6] = 20;
        System.arraycopy(keyId, 0, data, 7, 20);
        responser = secureElement.transmit(data, false);
        Log.e("DKF-Endpoint:", "setConfidentialData rsp: " + ByteUtils.bytesToHex(responser));
        return responser;

    }

    /**
     * Builds a key's display data: select, read the level-5 view as a certificate, fill validity
     * times, vehicle id and a friendly name from the subject CN, then read the level-2 view for
     * the status. A 0 certificate length returns early with status dk_terminated.
     */
    public final EvreZaData getEvreZa(String kid) throws KeyTerminatedException,
            KtsException, IOException, CertificateException {
        byte[] keyId = ByteUtils.hexToBytes(kid);
        Log.e("DKF-Endpoint:", "view for key_id: " + ByteUtils.bytesToHex(keyId));
        EvreZaData keyData = new EvreZaData();
        secureElement = DkSingleton.getInstance();
        //1. select applet
        secureElement.select(VehicleProtocolConstants.selectAidBytes);
        //2. get bufferLen
        int bufferLen = getViewLength(5, keyId);
        // This early return skips the deselect at the end of the method.
        if (bufferLen == 0) {
            keyData.setEvreZaId(kid);
            keyData.setStatus("dk_terminated");
            return keyData;
        }
        //3. read certificate
        byte[] data = readBuffer(bufferLen);
        //4. parse certificate
        CipherSession cert = new CipherSession(0, data);
        keyData.setNotBeforeTime(((X509Certificate) cert.certificate).getNotBefore());
        keyData.setNotAfterTime(((X509Certificate) cert.certificate).getNotAfter());
        keyData.setVehicleId(cert.vehicleId);
        String subCN = cert.getSubjectCn();
        Log.e("DKF-EndpointCertificate:", "subCN: " + subCN);
        // The friendly name is the text after the two-character sequence backslash and equals in
        // the subject CN.
        int index = subCN.indexOf("\\=");
        keyData.set_friendly_name(cert.getSubjectCn().substring(index + 2));
        //5. package digital key data result
        keyData.setEvreZaId(kid);
        // The level-2 view supplies the status byte read at index 0.
        bufferLen = getViewLength(2, keyId);
        data = readBuffer(bufferLen);
        // 1 gives dk_active, 0 gives dk_terminated, and any other value leaves the status unset.
        if (data[0] == 1) {
            keyData.setStatus("dk_active");
        }
        if (data[0] == 0) {
            keyData.setStatus("dk_terminated");
        }
        //6. deselect
        secureElement.deselect();
        return keyData;
    }

    /**
     * Returns the parsed certificate for a key, or null when the select fails or the level-5 view
     * length is 0; KeyTerminatedException, IO and certificate exceptions propagate.
     */
    public final CipherSession viewCertificate(String kid) throws KeyTerminatedException, IOException, CertificateException {
        byte[] keyId = ByteUtils.hexToBytes(kid);
        Log.e("DKF-Endpoint:", "view for key_id: " + ByteUtils.bytesToHex(keyId));
        CipherSession cert = null;
        EvreZaData keyData = new EvreZaData();
        secureElement = DkSingleton.getInstance();
        //1. select applet
        try {
            secureElement.select(VehicleProtocolConstants.selectAidBytes);
        } catch (KtsException e) {
            e.printStackTrace();
            return cert;
        }

        //2. get bufferLen
        int bufferLen = getViewLength(5, keyId);
        // Like the select failure above, this return skips any deselect.
        if (bufferLen == 0) {
            return cert;
        }
        //3. read certificate
        byte[] data = readBuffer(bufferLen);
        //4. parse certificate
        cert = new CipherSession(0, data);
        return cert;
    }

    /**
     * Under createLock: select, send the create-encryption-key command, and if its reply reports a
     * non-zero length read that many bytes from the buffer; the read data is returned, otherwise
     * the raw reply with its status bytes, and null when the select fails.
     */
    public final byte[] createEncryption(byte[] keyId) {
        synchronized (createLock) {
            secureElement = DkSingleton.getInstance();
            //1. select applet
            try {
                secureElement.select(VehicleProtocolConstants.selectAidBytes);
            } catch (KtsException e) {
                e.printStackTrace();
                return null;
            }
            byte[] rsp = createEncryptionKey(keyId);
            Log.e("DKF-Endpoint:", "create_encryption rsp: " + ByteUtils.bytesToHex(rsp));
            // Example: a reply of 00 41 90 00 gives 65, so 65 buffer bytes are returned; a reply
            // of 90 00 alone is returned as is.
            int len = 0;
            if (rsp.length > 2) {
                byte[] dt = new byte[rsp.length - 2];
                System.arraycopy(rsp, 0, dt, 0, rsp.length - 2);
                len = ByteUtils.bytesToInt(dt);
            }
            if (len != 0) {
                rsp = readBuffer(len);
            }
            secureElement.deselect();
            return rsp;
        }
    }

    /**
     * Selects the applet, asks with 80 76 and no body for the list length, reads the list and
     * splits it into hex key ids; a failed select returns an empty list.
     */
    public final ArrayList<String> listKeyIds() {
        secureElement = DkSingleton.getInstance();
        ArrayList<String> keys = new ArrayList<>();
        try {
            secureElement.select(VehicleProtocolConstants.selectAidBytes);
        } catch (KtsException e) {
            e.printStackTrace();
            return keys;
        }

        // Same INS 76 as getViewLength, but with P1 00 and no key id it reports the length of the
        // key list.
        byte[] data = new byte[5];
        //command apdu
        data[0] = (byte) 0x80;
        data[1] = 0x76;
        data[2] = 0x00;
        data[3] = 0x00;
        data[4] = 0x00;

        byte[] responser = secureElement.transmit(data, false);
        int len = 0;
        if (responser.length > 2) {
            byte[] sw = new byte[responser.length - 2];
            System.arraycopy(responser, 0, sw, 0, responser.length - 2);
            len = ByteUtils.bytesToInt(sw);
        }
        Log.e("DKF-Endpoint:", "list data len is " + len);
        data = readBuffer(len);
        byte[] keyId = new byte[20];
        // Records are 21 bytes: one leading byte, skipped, then the 20-byte key id. 63 bytes give
        // 3 ids; a length not divisible by 21 gives an empty list.
        if (data.length % 21 == 0) {
            int keyCount = data.length / 21;
            for (int i = 0; i < keyCount; i++) {
                System.arraycopy(data, 21 * i + 1, keyId, 0, 20);
                keys.add(ByteUtils.bytesToHex(keyId));
                Log.e("DKF-Endpoint:", "list key id: " + ByteUtils.bytesToHex(keyId));
            }
        }
        secureElement.deselect();
        return keys;
    }

    /**
     * Creates an empty EPConfig on first use and reuses it after, without locking.
     */
    public final EPConfig getConfig() {
        if (config == null) {
            config = new EPConfig();
        }
        return config;
    }
}
