/*
 * Runs the device side of owner pairing with a vehicle, turning each raw command frame into the
 * full response bytes. enterPairingMode and handleBrandResponse start a password-based key
 * exchange whose scrypt-derived scalars and curve points live in the shared CryptoState singleton.
 * handleKeyExchange then checks the vehicle's confirmation and installs session keys into
 * ResponseBuilder, which checks MACs on, decrypts and wraps later commands such as GetData and
 * WriteData. handleWriteData gathers the vehicle's encrypted data over several frames and passes
 * it to parseCertificates, which fills EPConfig and verifies the vehicle certificate chain.
 * handleVehicleStatus and onCreateResult react to key creation, and handleGetData with
 * handleGetResp send device certificates back in 239-byte pieces. Each handler records its step
 * through OwnerPairingFlow stages, and most state sits in static fields shared by every caller.
 */
package com.xiaomi.evreza.endpoint;

import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.xiaomi.evreza.ccc.api.EvreZaData;
import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.carconnect.utils.BrandInfo;
import com.xiaomi.evreza.carconnect.utils.DataBlock;
import com.xiaomi.evreza.carconnect.utils.DkTimer;
import com.xiaomi.evreza.carconnect.utils.VehicleProtocolConstants;
import com.xiaomi.evreza.carconnect.utils.VehicleSupportUtils;

import app.ble.ConnectionManager;
import app.ble.UwbNotificationHandler;
import cert.CipherSession;
import cert.PkCertificate;
import util.ByteUtils;
import flags.KeyFlagManager;
import app.uwb.LogHelper;
import tlv.TlvParser;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.SCrypt;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Handlers do not check the current stage before running, except that enterPairingMode reports
 * only from stage 1 and parseCertificates treats the completion tag differently at stage 9.
 */
public final class PairingController {
    /**
     * Created lazily by getInstance; the constructor binds the CryptoState, ResponseBuilder and
     * DeviceKeyManager singletons, so every handler works on the same key material.
     */
    public static PairingController instance;
    /**
     * Decrypted plaintext gathered by handleWriteData until the final-frame marker arrives;
     * handleKeyExchange and handleWriteData set it back to null so a new transfer starts empty.
     */
    public static byte[] writeBuffer = null;
    /**
     * Bytes still to send after a 239-byte piece; splitChunk and handleGetResp replace it, and
     * pendingLength reports its size for the status trailer.
     */
    public static byte[] pendingData = null;
    /**
     * Passphrase fed to scrypt in handleBrandResponse; it and friendlyName must both be set for
     * enterPairingMode to announce credentials and for handleBrandResponse to go on to the key
     * exchange.
     */
    public static byte[] pairingKey = null;
    /**
     * Sent by handleGetData under the friendly-name tag with a one-byte length, so the name must
     * stay under 256 bytes to fit that field.
     */
    public static byte[] friendlyName = null;
    /**
     * Key under which DeviceKeyManager loads the OEM and instance certificates; parseCertificates
     * also stores it into EPConfig once the vehicle chain verifies.
     */
    public static String vehicleOemId = null;
    /**
     * Brand chosen on the device, held as hex; handleBrandResponse refuses to pair unless the
     * vehicle's brand bytes equal its decoded value.
     */
    public static String selectedBrandId = null;
    /**
     * Set by onCreateResult on success and cleared at the start of every handleWriteData call;
     * handleGetData serves certificates only while this is true and createFailed is false.
     */
    public static boolean epReady = false;
    public static boolean createFailed = false;
    /**
     * Bitmask of the items parseCertificates found, one bit per required field; 0x7FF means all
     * eleven bits are set.
     */
    public static int verifyFlags = 0;
    public Context context = null;
    /**
     * Receives message 1001 from handleVehicleStatus and 0x03EA from handleBrandResponse; what
     * those messages trigger lives in EvreZaHandler.
     */
    public final EvreZaHandler hdr = new EvreZaHandler(this, 0);
    /**
     * Scalars, points, transcript tags and key arrays written by handleBrandResponse and read by
     * handleKeyExchange.
     */
    public final CryptoState cryptoState;
    /**
     * Checks MACs, decrypts and wraps responses with the keys handleKeyExchange places in
     * ResponseBuilder's static fields.
     */
    public final ResponseBuilder secureChannel;
    /**
     * ownerCert checks the vehicle chain, instanceCert and vehicleCert are sent through GetData,
     * and deviceCert keeps the EP attestation.
     */
    public final DeviceKeyManager certStore;
    /**
     * Identifier read from the endpoint certificate in onCreateResult; handleVehicleStatus uses it
     * to terminate the key and drop its long-term config after a vehicle error.
     */
    public byte[] instanceKeyId;

    public PairingController() {
        cryptoState = CryptoState.getInstance();
        secureChannel = ResponseBuilder.getInstance();
        certStore = DeviceKeyManager.getInstance();
        instanceKeyId = null;
    }

    /**
     * Copies data and adds a two-byte trailer: 0x61 plus the count of bytes still pending, capped
     * at 0xEF, or 0x90 0x00 when nothing is pending. Status 122 gives 0x61 0x7A, status 361 gives
     * 0x61 0xEF, and zero or a negative value gives 0x90 0x00.
     */
    public static byte[] appendStatus(int status, byte[] data) {
        byte[] result = new byte[data.length + 2];
        System.arraycopy(data, 0, result, 0, data.length);
        if (status > 0) {
            result[data.length] = 0x61;
            if (status > 0xEF) {
                result[data.length + 1] = (byte) 0xEF;
            } else {
                result[data.length + 1] = (byte) status;
            }
        } else {
            result[data.length] = (byte) 0x90;
            result[data.length + 1] = 0;
        }
        return result;
    }

    /**
     * Returns the first 239 bytes and keeps the rest in pendingData for handleGetResp; input of
     * 239 bytes or less is returned as is and clears pendingData. A null input returns
     * EMPTY_RESPONSE and leaves pendingData untouched. For 600 bytes it returns 239 and keeps 361.
     */
    public static byte[] splitChunk(byte[] data) {
        if (data == null) {
            return VehicleProtocolConstants.EMPTY_RESPONSE;
        }
        int length = data.length;
        byte[] chunk;
        if (length <= 239) {
            chunk = data;
            pendingData = null;
        } else {
            chunk = new byte[239];
            byte[] remaining = new byte[length - 239];
            System.arraycopy(data, 0, chunk, 0, 239);
            System.arraycopy(data, 239, remaining, 0, length - 239);
            pendingData = remaining;
        }
        return chunk;
    }

    /**
     * Creates the controller on first call, rechecking inside the class lock before constructing
     * it.
     */
    public static PairingController getInstance() {
        if (instance == null) {
            synchronized (PairingController.class) {
                if (instance == null) { instance = new PairingController(); }
            }
        }
        return instance;
    }

    /**
     * Count used for the status trailer; zero once pendingData is null.
     */
    public static int pendingLength() {
        int n = 0;
        if (pendingData != null) {
            n = pendingData.length;
        }
        return n;
    }

    /**
     * Reads the wireless capability TLVs from the vehicle properties and sets each radio found on
     * EPConfig. Inside the BLE block, the nested one-byte markers select the value: -48 the IRK,
     * -47 the Bluetooth address, -46 the LE long-range flag, -45 the out-of-band key and -44 the
     * intro key.
     */
    public static void parseCapabilities(byte[] data) {
        boolean uwbFound = false;
        boolean bleFound = false;
        TlvParser parser = LogHelper.parseTlv(0x0a, data);
        List<DataBlock> blocks = parser.blocks;
        for (DataBlock block : blocks) {
            if (ByteUtils.arrayEquals(block.header, VehicleProtocolConstants.TAG_NFC_CAPABILITY)) {
                EndpointManager.getInstance().getConfig().setNFCCapability(true);
            }
            if (ByteUtils.arrayEquals(block.header, VehicleProtocolConstants.TAG_UWB_CAPABILITY)) {
                EndpointManager.getInstance().getConfig().setUWBCapability(true);
                uwbFound = true;
            }
            if (ByteUtils.arrayEquals(block.header, VehicleProtocolConstants.TAG_BLE_CAPABILITY)) {
                bleFound = true;
                EndpointManager.getInstance().getConfig().setBLECapability(true);
                byte[] blePayload = block.payload;
                TlvParser bleParser = new TlvParser(0x0a);
                bleParser.parse(blePayload);
                for (DataBlock bleBlock : bleParser.blocks) {
                    byte marker = bleBlock.header[0];
                    byte[] bleData = bleBlock.payload;
                    if (marker == -48) {
                        EndpointManager.getInstance().getConfig().getBrandId();
                        EndpointManager.getInstance().getConfig().setIRK(bleData);
                    }
                    if (bleBlock.header[0] == -47) {
                        EndpointManager.getInstance().getConfig().setBTADDR(bleData);
                    }
                    if (bleBlock.header[0] == -46) {
                        EndpointManager.getInstance().getConfig().setLELR(true);
                    }
                    if (bleBlock.header[0] == -45) {
                        EndpointManager.getInstance().getConfig().setKBleOob(bleData);
                    }
                    if (bleBlock.header[0] == -44) {
                        EndpointManager.getInstance().getConfig().setKBleIntro(bleData);
                    }
                }
            }
        }
        // The richest radio decides the level: a UWB block gives WCC3 even without BLE, BLE alone
        // gives WCC2, and NFC only or nothing gives WCC1.
        EPConfig config = EndpointManager.getInstance().getConfig();
        String capStr;
        if (uwbFound) {
            capStr = "WCC3";
        } else {
            if (bleFound) {
                capStr = "WCC2";
            } else {
                capStr = "WCC1";
            }
        }
        config.setVehicleWirelessCapabilities(capStr);
        Log.i("", "VehicleWirelessCapabilities: " + config.getVehicleWirelessCapabilities());
    }

    /**
     * Decrypts the requested tag and returns the matching certificate or name, wrapped by the
     * secure channel; anything over 239 bytes is left for handleGetResp.
     */
    public final byte[] handleGetData(byte[] data) {
        boolean success;
        // Frames shorter than four bytes are rejected before any MAC work; a MAC mismatch also
        // resets the flow to stage 1, so pairing has to start again.
        if (data == null || data.length < 4) {
            success = false;
        } else if (!this.secureChannel.verifyMac(data)) {
            Log.i("", "GetData: Wrong mac");
            notifyPairingStatus(5, null);
            OwnerPairingFlow.getInstance(this.context).setStage(1);
            return VehicleProtocolConstants.STATUS_WRONG_MAC;
        } else {
            success = true;
        }
        if (!success) {
            return VehicleProtocolConstants.STATUS_INVALID;
        }
        // data[4] is the frame's length byte; decryption gets data[4] minus 8 bytes starting right
        // after the five-byte header, so the last eight bytes it counts are not decrypted. A
        // length of 40 decrypts bytes 5 to 36.
        byte[] tag = this.secureChannel.decrypt(ByteUtils.subBytes(data, 5, data[4] - 8));
        LogHelper.logBytes(tag, new StringBuilder("Get TAG: "), "");
        if (tag == null) {
            Log.i("", "GetData: empty Tag");
            notifyPairingStatus(22, null);
            return VehicleProtocolConstants.STATUS_INVALID;
        }

        // Certificates are served only after onCreateResult succeeded and no handleWriteData call
        // has cleared epReady since.
        if (!createFailed && epReady) {
            boolean isOemCert = ByteUtils.arrayEquals(tag, VehicleProtocolConstants.TAG_DEVICE_OEM_CA);
            int remaining = 0;
            byte[] chunk;
            if (isOemCert) {
                Log.e("", "GetData: Device OEM CA ");
                // Each certificate branch goes through splitChunk, so remaining becomes the count
                // of bytes left for later GetResponse calls.
                chunk = splitChunk(DeviceKeyManager.loadCertificate(vehicleOemId, "Dev_oem"));
                remaining = pendingLength();
            } else if (ByteUtils.arrayEquals(tag, VehicleProtocolConstants.TAG_INSTANCE_CA)) {
                Log.e("", "GetData: Instance CA ");
                try {
                    byte[] instanceCert = this.certStore.getInstanceCertificate(vehicleOemId);
                    chunk = splitChunk(instanceCert);
                    remaining = pendingLength();
                } catch (CertificateException e) {
                    e.printStackTrace();
                    return VehicleProtocolConstants.STATUS_INVALID;
                }
            } else if (ByteUtils.arrayEquals(tag, VehicleProtocolConstants.TAG_EP_CERTIFICATE)) {
                Log.e("", "GetData: EP certificate ");
                // A missing endpoint certificate is only logged; splitChunk then returns
                // EMPTY_RESPONSE and pendingData keeps what it held.
                if (this.certStore.vehicleCert == null) {
                    Log.e("DKF-DevConf:", "FATAL: not EP CA in instance");
                }
                chunk = splitChunk(this.certStore.vehicleCert);
                remaining = pendingLength();
            } else if (ByteUtils.arrayEquals(tag, VehicleProtocolConstants.TAG_FRIENDLY_NAME)) {
                Log.e("", "GetData: Friendly name ");
                byte[] name;
                if (friendlyName != null) {
                    name = friendlyName;
                } else {
                    name = "".getBytes();
                }
                // The name goes out as a one-byte tag, a one-byte length and the name bytes
                // without chunking, so remaining stays 0 and the trailer is 0x90 0x00.
                chunk = new byte[name.length + 2];
                chunk[0] = -45;
                chunk[1] = (byte) name.length;
                System.arraycopy(name, 0, chunk, 2, name.length);
            } else {
                Log.i("", "GetData: wrong Tag");
                return VehicleProtocolConstants.STATUS_INVALID;
            }

            // Moving to stage 9 starts a 10-second EP verification timer. The timer is built once
            // and reused, and a running timer is left alone, so repeated GetData calls do not
            // restart it. handleVehicleStatus cancels it when the vehicle reports the chain
            // received.
            byte[] response = this.secureChannel.wrap(appendStatus(remaining, chunk));
            OwnerPairingFlow.getInstance(this.context).setStage(9);
            OwnerPairingFlow flow = OwnerPairingFlow.getInstance(this.context);
            Log.e("DKF-OwnerParingFlow:", "startWaitEPVerificationTimer");
            if (flow.pollingTimer == null) {
                flow.pollingTimer = new DkTimer(new OwnerPairingTimeoutListener(flow, 2), 10000L);
            }
            if (!flow.pollingTimer.isRunning()) {
                flow.pollingTimer.start();
            } else {
                Log.e("DKF-OwnerParingFlow:", "EP verification timer already triggered, just wait");
            }
            return response;
        }
        // Reached when creation failed or no success has been recorded yet; createFailed is
        // cleared so the failure is reported only once, and the flow returns to stage 1.
        createFailed = false;
        Log.i("", "GetData: EP create fail");
        OwnerPairingFlow.getInstance(this.context).setStage(1);
        return VehicleProtocolConstants.STATUS_CREATE_FAILED;
    }

    /**
     * Serves the next piece of pendingData after a reply announced more bytes, taking at most 239
     * bytes each call. With 361 bytes pending it sends 239 with trailer 0x61 0x7A, and the next
     * call sends the last 122 with 0x90 0x00.
     */
    public final byte[] handleGetResp(byte[] data) {
        boolean success;
        if (data == null || data.length < 4) {
            success = false;
        } else if (!this.secureChannel.verifyMac(data)) {
            Log.i("", "GetResp: Wrong mac");
            notifyPairingStatus(3, null);
            return VehicleProtocolConstants.STATUS_WRONG_MAC;
        } else {
            success = true;
        }
        if (!success) {
            return VehicleProtocolConstants.STATUS_INVALID;
        }
        byte[] data_chunk;
        // No pending data means the vehicle asked for more than was announced; this is reported as
        // status 3.
        byte[] pending = pendingData;
        if (pending == null) {
            Log.i("", "FATAL! GetResp: No data!");
            notifyPairingStatus(3, null);
            return VehicleProtocolConstants.STATUS_NO_DATA;
        }
        if (pending.length <= 239) {
            data_chunk = new byte[pending.length];
            System.arraycopy(pending, 0, data_chunk, 0, pending.length);
            pendingData = null;
        } else {
            data_chunk = new byte[239];
            byte[] remaining = new byte[pending.length - 239];
            System.arraycopy(pending, 0, data_chunk, 0, 239);
            System.arraycopy(pending, 239, remaining, 0, remaining.length);
            pendingData = remaining;
        }
        return this.secureChannel.wrap(appendStatus(pendingLength(), data_chunk));
    }

    /**
     * Reacts to vehicle status notifications keyed by data[2] and data[3]; data must hold at least
     * four bytes because both are read before any check. Unrecognised codes and the renew case
     * fall through to STATUS_OK.
     */
    public final byte[] handleVehicleStatus(byte[] data) {
        byte status2 = data[2];
        byte status3 = data[3];
        // The five values parseCertificates stores must all be present before the flow moves to
        // stage 6 and posts message 1001 twenty milliseconds later.
        if (status2 == 0x10 && status3 == 1) { // 16 1
            Log.i("", "key creation data transmitted to device");
            EndpointManager mgr = EndpointManager.getInstance();
            boolean valid = mgr.config.getVehicleId() != null && mgr.config.getVersion() != null
                    && mgr.config.getVehiclePK() != null && mgr.config.getNotBefore() != null
                    && mgr.config.getNotAfter() != null;
            if (valid) {
                OwnerPairingFlow.getInstance(this.context).setStage(6);
                hdr.sendEmptyMessageDelayed(1001, 20L);
                return VehicleProtocolConstants.STATUS_OK;
            } else {
                Log.i("", "Fatal! miss some data");
                OwnerPairingFlow.getInstance(this.context).setStage(1);
                return VehicleProtocolConstants.STATUS_INVALID;
            }
        }
        // The vehicle accepted the certificate chain, which ends the wait handleGetData started,
        // so the EP verification timer is cancelled.
        if (status2 == 0x10 && status3 == 2) { // 16 2
            Log.i("", "key certificate chain received by vehicle");
            EndpointManager.getInstance().verifyCrs(true);
            OwnerPairingFlow flow = OwnerPairingFlow.getInstance(this.context);
            Log.e("DKF-OwnerParingFlow:", "cancleEPVerificationTimer");
            DkTimer timer = flow.pollingTimer;
            if (timer != null) {
                timer.cancel();
            }
            return VehicleProtocolConstants.STATUS_OK;
        }
        // Only refreshes the overall pairing timer while the user confirms on the vehicle, and is
        // skipped when context is null.
        if (status2 == 0x10 && status3 == 3 && this.context != null) { // 16 3
            Log.i("", "Notify user confirm on Vehicle UI");
            Log.i("", "Renew timer");
            OwnerPairingFlow.getInstance(this.context).renewOverallTimer();
        }
        // Reports outcome 2 and resets the ResponseBuilder keys installed by handleKeyExchange.
        if (status2 == 0x11 && status3 == 0x11) { // 17 17
            notifyPairingStatus(2, null);
            if (this.secureChannel != null) {
                ResponseBuilder.resetKeys();
            }
        }
        // Error report: resets the channel keys and terminates the key created in this session if
        // onCreateResult recorded one, removing its long-term config only when termination
        // succeeds. It then stops the overall timer and maps the error code in data[3] to a
        // pairing status.
        if (status2 == 0x12) { // 18
            if (this.secureChannel != null) {
                ResponseBuilder.resetKeys();
            }
            Log.i("", "enable dka in case err!");
            EndpointManager mgr = EndpointManager.getInstance();
            if (this.instanceKeyId != null) {
                String hex = ByteUtils.toHex(this.instanceKeyId);
                boolean terminated = mgr.terminateKey(hex);
                if (terminated) {
                    mgr.getConfig().removeLongTermConf(this.context, this.instanceKeyId);
                }
            }
            mgr.verifyCrs(true);
            OwnerPairingFlow.getInstance(this.context).cancelOverallTimer();
            // Code 6 becomes status 0x10 and 0x7f becomes 0x16; codes 0 and 2 both report 3, 1 and
            // 9 both report 6, and unlisted codes report nothing.
            if (data[3] == 0) {
                notifyPairingStatus(3, null);
            }
            if (data[3] == 1) {
                notifyPairingStatus(6, null);
            }
            if (data[3] == 2) {
                notifyPairingStatus(3, null);
            }
            if (data[3] == 3) {
                notifyPairingStatus(7, null);
            }
            if (data[3] == 4) {
                notifyPairingStatus(8, null);
            }
            if (data[3] == 5) {
                notifyPairingStatus(9, null);
            }
            if (data[3] == 6) {
                notifyPairingStatus(0x10, null);
            }
            if (data[3] == 7) {
                notifyPairingStatus(0x11, null);
            }
            if (data[3] == 8) {
                notifyPairingStatus(0x12, null);
            }
            if (data[3] == 9) {
                notifyPairingStatus(6, null);
            }
            if (data[3] == 10) {
                notifyPairingStatus(0x13, null);
            }
            if (data[3] == 11) {
                notifyPairingStatus(4, null);
            }
            if (data[3] == 0x0c) {
                notifyPairingStatus(0x14, null);
            }
            if (data[3] == 0x0d) {
                notifyPairingStatus(0x15, null);
            }
            if (data[3] == 0x7f) {
                notifyPairingStatus(0x16, null);
            }
            // DelayedTask runs on its own thread, so the response returns without waiting for it.
            new Thread(new DelayedTask(this, 0)).start();
        }
        return VehicleProtocolConstants.STATUS_OK;
    }

    /**
     * Builds the pairing-mode answer: a fixed header, a 0x5C TLV listing supported versions, a tag
     * telling whether credentials are ready, then STATUS_OK.
     */
    public final byte[] enterPairingMode(int pairState) {
        byte[] body = new byte[0];
        body = ByteUtils.concat(body, ByteUtils.PAIRING_MODE_HEADER);
        body = ByteUtils.concat(body, ByteUtils.tlvEncode(new byte[]{(byte) 0x5C}, ByteUtils.SUPPORTED_VERSIONS));
        Log.i("", "Device enter paring mode!!");
        byte[] status;
        // 根据 pairingKey 和 friendlyName 是否存在选择不同的标签
        if (pairingKey == null || friendlyName == null) {
            status = VehicleProtocolConstants.PAIRING_MODE_TAG;
        } else {
            status = VehicleProtocolConstants.PAIRING_MODE_TAG_WITH_CREDENTIALS;
        }
        byte[] response = ByteUtils.concat(body, status);
        response = ByteUtils.concat(response, VehicleProtocolConstants.STATUS_OK);
        OwnerPairingFlow flow = OwnerPairingFlow.getInstance(this.context);
        // Only a flow still at stage 1 reports status 0 to the app; pairState 1 selects the UWB
        // status string, and any other value first stops a running owner-pairing BLE scan and its
        // timeout.
        if (flow.stage == 1) {
            EvreZaData data = new EvreZaData();
            String statusStr = "dk_before_create";
            if (pairState == 1) {
                statusStr = "dk_before_create_uwb";
            } else {
                ConnectionManager cm = ConnectionManager.instance;
                if (cm != null) {
                    if (cm.isBluetoothReady()) {
                        Log.e("DKF-ConnectionManager:", "Cancel OP scan if any");
                        // 检查当前是否存在进行中的 BLE 扫描回调
                        ScanCallback scanCallback = cm.opScanCallback;
                        if (scanCallback != null) {
                            cm.scanner.stopScan(scanCallback);
                            DkTimer scanTimeout = cm.scanTimeout;
                            if (scanTimeout != null) {
                                scanTimeout.cancel();
                            }
                        }
                    } else {
                        Log.e("DKF-ConnectionManager:", "BT not ready");
                    }
                }
            }
            data.setStatus(statusStr);
            data.setEvreZaId("00000000000000000000");
            notifyPairingStatus(0, data);
        }
        // Stage 2 is set on every call, whatever stage the flow was in; pendingStage keeps
        // pairState for later steps.
        flow.setStage(2);
        flow.pendingStage = pairState;
        return response;
    }

    /**
     * Stores the transcript tags, brand and scrypt parameters from the vehicle's reply, checks
     * credentials and brand, then derives two scalars and returns this side's key-exchange point.
     */
    public final byte[] handleBrandResponse(byte[] data) {
    byte[] brandCode = null;
    boolean valid = false;

    // Skips a five-byte command header before TLV parsing.
    byte[] tlvData = ByteUtils.skipBytes(5, data);
    TlvParser parser = LogHelper.parseTlv(0x0a, tlvData);
    List<DataBlock> blocks = parser.blocks;
    for (DataBlock block : blocks) {
        byte marker = block.header[0];
        byte[] blockData = block.payload;
        // Tags 0x5B and 0x5C are kept re-encoded as tag, length and value because
        // handleKeyExchange feeds them into the confirmation-key derivation; the one-byte length
        // holds only values under 256 bytes.
        if (marker == 0x5b) {
            byte[] tag91 = new byte[blockData.length + 2];
            this.cryptoState.tag91 = tag91;
            tag91[0] = 0x5b;
            tag91[1] = (byte) blockData.length;
            System.arraycopy(blockData, 0, tag91, 2, blockData.length);
        }
        if (block.header[0] == 0x5c) {
            byte[] tag92 = new byte[blockData.length + 2];
            this.cryptoState.tag92 = tag92;
            tag92[0] = 0x5c;
            tag92[1] = (byte) blockData.length;
            System.arraycopy(blockData, 0, tag92, 2, blockData.length);
        }
        // Brand bytes are stored on the config and kept as brandCode for the checks below; a brand
        // name is set only for codes VehicleProtocolConstants knows.
        if (block.header[0] == -42) {
            EndpointManager.getInstance().getConfig().setBrandId(blockData);
            BrandInfo info = VehicleProtocolConstants.findByCodeBytes(blockData);
            if (info != null) {
                EndpointManager.getInstance().getConfig().setBrandName(info.brandName);
            }
            brandCode = blockData;
        }
        // The two-byte header 7F 50 wraps the scrypt inputs by sub-marker: -64 becomes the salt,
        // and -63, -62 and -61 become the third, fourth and fifth arguments of SCrypt.generate
        // below.
        if (block.header[0] == 0x7f && block.header[1] == 0x50) {
            TlvParser subParser = LogHelper.parseTlv(0x0a, blockData);
            List<DataBlock> subBlocks = subParser.blocks;
            for (DataBlock subBlock : subBlocks) {
                byte subMarker = subBlock.header[0];
                byte[] subValue = subBlock.payload;
                if (subMarker == -64) {
                    this.cryptoState.tagC0 = subValue;
                }
                if (subMarker == -63) {
                    this.cryptoState.tagC1 = subValue;
                }
                if (subMarker == -62) {
                    this.cryptoState.tagC2 = subValue;
                }
                if (subMarker == -61) {
                    this.cryptoState.tagC3 = subValue;
                }
            }
        }
    }

    // 检查证书和密钥是否就绪
    if (this.certStore != null) {
        // The owner certificate is loaded on first need and cached in certStore.ownerCert. valid
        // becomes true only with that certificate, a parsable instance certificate and both
        // credentials; a parse exception leaves it false.
        try {
            // 确保 OEM 证书可用
            X509Certificate certX509 = null;
            X509Certificate instanceX509 = null;
            if (this.certStore.ownerCert != null) {
                certX509 = ByteUtils.parseCertificate(this.certStore.ownerCert);
            } else {
                this.certStore.ownerCert = DeviceKeyManager.loadCertificate(vehicleOemId, "Vehicle_J");
                if (this.certStore.ownerCert != null) {
                    certX509 = ByteUtils.parseCertificate(this.certStore.ownerCert);
                }
            }
            if (certX509 != null) {
                this.certStore.getInstanceCertificate(vehicleOemId);
                if (this.certStore.instanceCert != null) {
                    instanceX509 = ByteUtils.parseCertificate(this.certStore.instanceCert);
                }
                if (instanceX509 != null && pairingKey != null && friendlyName != null) {
                    valid = true;
                }
            }
        } catch (CertificateException e) {
            e.printStackTrace();
        }
    }

    // Without ready credentials, the brand code as hex goes to the handler as message 0x03EA after
    // 150 ms, and an empty response replaces the key-exchange point.
    if (!valid) {
        Message msg = Message.obtain();
        msg.what = 0x03EA;
        msg.obj = ByteUtils.toHex(brandCode);
        hdr.sendMessageDelayed(msg, 150L);
        return VehicleProtocolConstants.EMPTY_RESPONSE;
    }

    // Pairing stops with status 0x13 when no brand was selected or the vehicle's bytes differ from
    // the selected hex; selected "0A1B" requires brand bytes 0x0A 0x1B.
    if (selectedBrandId == null || !ByteUtils.arrayEquals(brandCode, ByteUtils.fromHex(selectedBrandId))) {
        Log.e("", "brandId from vehicle: " + ByteUtils.toHex(brandCode) +
              " is not equal to selected one: " + selectedBrandId);
        notifyPairingStatus(0x13, null);
        return VehicleProtocolConstants.STATUS_FAILED;
    }

    this.cryptoState.passphrase = pairingKey;

    // 读取 scrypt 参数
    int saltIterations = ByteBuffer.wrap(this.cryptoState.tagC1).getInt(); // 代价参数 N
    short memorySize = ByteBuffer.wrap(this.cryptoState.tagC2).getShort();  // 块大小 r
    short outputLength = ByteBuffer.wrap(this.cryptoState.tagC3).getShort(); // 并行度 p

    if (this.cryptoState.passphrase == null) {
        this.cryptoState.passphrase = "pleaseletmein".getBytes();
    }

    byte[] memory = this.cryptoState.passphrase;
    byte[] salt = this.cryptoState.tagC0;

    // scrypt 参数校验
    if (memory == null) {
        throw new IllegalArgumentException("Passphrase P must be provided.");
    }
    if (salt == null) {
        throw new IllegalArgumentException("Salt S must be provided.");
    }
    // These checks run before SCrypt.generate, so bad vehicle values end the call with an
    // unchecked exception rather than a status response.
    if (saltIterations <= 1) {
        throw new IllegalArgumentException("Cost parameter N must be > 1.");
    }
    if (memorySize == 1 && saltIterations > 65536) {
        throw new IllegalArgumentException("Cost parameter N must be > 1 and < 65536.");
    }
    if (memorySize < 1) {
        throw new IllegalArgumentException("Block size r must be >= 1.");
    }

    // 计算并行度 p 的上限
    int i = 128 * memorySize;
    // The bound is Integer.MAX_VALUE divided by 1024 times the block size; block size 8 gives
    // 2147483647 / 8192 = 262143.
    int r = Integer.MAX_VALUE / (i * 8);
    if (outputLength < 1 || outputLength > r) {
        throw new IllegalArgumentException("Parallelisation parameter p must be >= 1 and <= "
                + r + " (based on block size r of " + memorySize + ")");
    }

    // The 80-byte output is split into two 40-byte halves, one per scalar.
    byte[] derived = SCrypt.generate(memory, salt, saltIterations, memorySize, outputLength, 80);

    // 提取并转换密钥
    byte[] part1 = new byte[40];
    byte[] part2 = new byte[40];
    System.arraycopy(derived, 0, part1, 0, 40);
    System.arraycopy(derived, 40, part2, 0, 40);

    // Halves are read as unsigned big-endian numbers, reduced modulo (order − shift) and then
    // raised by shift, placing each scalar between shift and order − 1.
    BigInteger bigK1 = new BigInteger(1, part1);
    BigInteger bigK2 = new BigInteger(1, part2);

    this.cryptoState.scalarP = bigK1.mod(this.cryptoState.order.add(this.cryptoState.shift.negate()))
                                    .add(this.cryptoState.shift);
    this.cryptoState.scalarQ = bigK2.mod(this.cryptoState.order.add(this.cryptoState.shift.negate()))
                                    .add(this.cryptoState.shift);

    // 计算本端点
    ECPoint pt1 = this.cryptoState.generator.multiply(this.cryptoState.randomX).normalize();
    ECPoint pt2 = this.cryptoState.basePoint.multiply(this.cryptoState.scalarP).normalize();
    ECPoint localPoint = pt2.add(pt1).normalize();
    this.cryptoState.localPoint = localPoint;

    // The response is LOCAL_POINT_PREFIX, the encoded point and STATUS_OK, after which the flow is
    // at stage 3.
    byte[] tag52 = CryptoState.toBytes(localPoint);
    byte[] tlvParam1 = VehicleProtocolConstants.LOCAL_POINT_PREFIX;
    byte[] body = new byte[tlvParam1.length + tag52.length];
    System.arraycopy(tlvParam1, 0, body, 0, tlvParam1.length);
    System.arraycopy(tag52, 0, body, tlvParam1.length, tag52.length);

    byte[] response = new byte[body.length + VehicleProtocolConstants.STATUS_OK.length];
    System.arraycopy(body, 0, response, 0, body.length);
    System.arraycopy(VehicleProtocolConstants.STATUS_OK, 0, response, body.length, VehicleProtocolConstants.STATUS_OK.length);

    OwnerPairingFlow flow = OwnerPairingFlow.getInstance(this.context);
    flow.setStage(3);
    return response;
}

    /**
     * Reads the vehicle's point, derives shared keys from it with the scalars from
     * handleBrandResponse, installs session keys and checks the vehicle's confirmation value.
     */
    public final byte[] handleKeyExchange(byte[] data) {
    byte[] tlvData = ByteUtils.skipBytes(5, data);
    TlvParser parser = LogHelper.parseTlv(0x0a, tlvData);
    List<DataBlock> blocks = parser.blocks;
    for (DataBlock block : blocks) {
        byte marker = block.header[0];
        byte[] blockData = block.payload;
        // Tag 0x52 holds a 65-byte encoded point: byte 0 is skipped, bytes 1 to 32 are X and 33 to
        // 64 are Y. A point that fails isValid aborts with status 6 and resets the flow.
        if (marker == 0x52) {
            byte[] xBytes = new byte[32];
            byte[] yBytes = new byte[32];
            System.arraycopy(blockData, 1, xBytes, 0, 32);
            System.arraycopy(blockData, 33, yBytes, 0, 32);
            BigInteger bigX = new BigInteger(1, xBytes);
            BigInteger bigY = new BigInteger(1, yBytes);
            this.cryptoState.remotePoint = this.cryptoState.curve.createPoint(bigX, bigY);
            if (!this.cryptoState.remotePoint.isValid()) {
                Log.e("", "Verify EC Y Fail");
                notifyPairingStatus(6, null);
                OwnerPairingFlow.getInstance(this.context).setStage(1);
                OwnerPairingFlow.getInstance(this.context).cancelOverallTimer();
                return VehicleProtocolConstants.STATUS_FAILED;
            }
        }
        // Key derivation happens only on the 0x57 block, so remotePoint must have been set before
        // it, by an earlier block or call.
        if (block.header[0] != 0x57) {
            continue;
        }
        // K and S are arrays owned by cryptoState and filled in place below, so each must hold at
        // least 16 bytes.
        byte[] S = this.cryptoState.sessionKeyB;
        byte[] K = this.cryptoState.sessionKeyA;
        // Removes this side's scalarP·generatorM share from the remote point, then multiplies the
        // remainder by randomX and by scalarQ to get the two shared points.
        ECPoint mPoint = this.cryptoState.generatorM.multiply(this.cryptoState.scalarP).normalize();
        ECPoint nPoint = this.cryptoState.remotePoint.subtract(mPoint);
        ECPoint pointA = nPoint.multiply(this.cryptoState.randomX).normalize();
        ECPoint pointB = nPoint.multiply(this.cryptoState.scalarQ).normalize();
        // Each transcript field is preceded by its length as eight little-endian bytes: 0x41 = 65
        // for the encoded points and 0x20 = 32 for scalarP.
        byte[] lengthPrefix1 = new byte[]{0x41, 0, 0, 0, 0, 0, 0, 0};
        byte[] lengthPrefix2 = new byte[]{0x20, 0, 0, 0, 0, 0, 0, 0};
        byte[] localPointBytes = CryptoState.toBytes(this.cryptoState.localPoint);
        byte[] remotePointBytes = CryptoState.toBytes(this.cryptoState.remotePoint);
        byte[] pointABytes = CryptoState.toBytes(pointA);
        byte[] pointBBytes = CryptoState.toBytes(pointB);
        // toByteArray adds a sign byte when the top bit is set (33 bytes) and gives fewer bytes
        // for small values, so the result is trimmed or left-padded with zeros to exactly 32; a
        // 30-byte result gets two leading zeros.
        byte[] scalarPBytes = this.cryptoState.scalarP.toByteArray();
        if (scalarPBytes.length == 33) {
            scalarPBytes = ByteUtils.skipBytes(1, scalarPBytes);
        }
        if (scalarPBytes.length < 32 && scalarPBytes.length < 32) {
            byte[] padded = new byte[32];
            System.arraycopy(scalarPBytes, 0, padded, 32 - scalarPBytes.length, scalarPBytes.length);
            scalarPBytes = padded;
        }
        // Transcript order is local point, remote point, first shared point, second shared point,
        // then scalarP; the vehicle must hash the same order for the keys to match.
        byte[] concat = ByteUtils.concat(lengthPrefix1, localPointBytes);
        concat = ByteUtils.concat(concat, lengthPrefix1);
        concat = ByteUtils.concat(concat, remotePointBytes);
        concat = ByteUtils.concat(concat, lengthPrefix1);
        concat = ByteUtils.concat(concat, pointABytes);
        concat = ByteUtils.concat(concat, lengthPrefix1);
        concat = ByteUtils.concat(concat, pointBBytes);
        concat = ByteUtils.concat(concat, lengthPrefix2);
        byte[] hashInput = ByteUtils.concat(concat, scalarPBytes);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(hashInput);
            byte[] hash = digest.digest();
            // The first 16 hash bytes become K for the confirmation keys and the last 16 become S
            // for the session keys.
            System.arraycopy(hash, 0, K, 0, 16);
            System.arraycopy(hash, 16, S, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // The KDF info is the 16-byte label followed by the stored 0x5B and 0x5C TLVs, tying the
        // confirmation keys to what the vehicle sent in handleBrandResponse.
        byte[] emptyData = "ConfirmationKeys".getBytes();
        ByteUtils.fromHex("");
        byte[] tagConcat = ByteUtils.concat(this.cryptoState.tag91, this.cryptoState.tag92);
        byte[] kdfInput = new byte[tagConcat.length + 16];
        System.arraycopy(emptyData, 0, kdfInput, 0, 16);
        System.arraycopy(tagConcat, 0, kdfInput, 16, tagConcat.length);
        // K is padded to 32 bytes as the KDF key; the 32-byte output splits into the key that
        // checks the vehicle's value and the key that computes this side's reply.
        byte[] kdfKeyK = CryptoState.pad(K, new byte[32]);
        byte[] kdfKey12 = CryptoState.kdf(32, kdfKeyK, kdfInput);
        byte[] aesKey = new byte[16];
        byte[] macKey = new byte[16];
        System.arraycopy(kdfKey12, 0, aesKey, 0, 16);
        System.arraycopy(kdfKey12, 16, macKey, 0, 16);
        // AES-CMAC of the local point under the first key writes the value expected from the
        // vehicle into headerAad; CMAC of the remote point under the second key writes peerNonce,
        // which is sent back. Both target arrays must hold 16 bytes.
        AESEngine aesEngine = new AESEngine();
        CMac aes = new CMac(aesEngine);
        aes.init(new KeyParameter(aesKey, 0, 16));
        byte[] nonceLocal = CryptoState.toBytes(this.cryptoState.localPoint);
        aes.update(nonceLocal, 0, 65);
        byte[] header1 = this.cryptoState.headerAad;
        aes.doFinal(header1, 0);
        aes.init(new KeyParameter(macKey, 0, 16));
        byte[] nonceRemote = CryptoState.toBytes(this.cryptoState.remotePoint);
        aes.update(nonceRemote, 0, 65);
        aes.doFinal(this.cryptoState.peerNonce, 0);
        // A second KDF over S with no info yields 96 bytes, cut into six 16-byte keys: channel
        // encryption, command MAC, response MAC, long-term shared secret, BLE intro and BLE
        // master.
        byte[] kdfKeyB = CryptoState.pad(S, new byte[32]);
        byte[] kdfOut2 = CryptoState.kdf(96, kdfKeyB, new byte[0]);
        System.arraycopy(kdfOut2, 0, CryptoState.keyB1, 0, 16);
        System.arraycopy(kdfOut2, 16, CryptoState.keyB2, 0, 16);
        System.arraycopy(kdfOut2, 32, CryptoState.keyB3, 0, 16);
        System.arraycopy(kdfOut2, 48, CryptoState.sharedSecret, 0, 16);
        System.arraycopy(kdfOut2, 64, CryptoState.kBleIntro, 0, 16);
        System.arraycopy(kdfOut2, 80, CryptoState.kBleMaster, 0, 16);

        // 安装会话密钥并保存长期密钥到配置
        ResponseBuilder.getInstance();
        // Old channel keys are reset before the three new keys and their cipher parameters are
        // set, so later verifyMac, decrypt and wrap calls use this exchange's keys.
        ResponseBuilder.resetKeys();
        ResponseBuilder.getInstance();
        ResponseBuilder.encKey = CryptoState.keyB1;
        ResponseBuilder.macKey = CryptoState.keyB2;
        ResponseBuilder.rmacKey = CryptoState.keyB3;
        ResponseBuilder.aesKeySpec = new SecretKeySpec(ResponseBuilder.encKey, "AES");
        ResponseBuilder.cmacParam = new KeyParameter(ResponseBuilder.macKey, 0, ResponseBuilder.macKey.length);
        ResponseBuilder.rmacParam = new KeyParameter(ResponseBuilder.rmacKey, 0, ResponseBuilder.rmacKey.length);

        EPConfig config = EndpointManager.getInstance().getConfig();
        config.setLongTermSharedScret(CryptoState.sharedSecret);
        config.setKBleIntro(CryptoState.kBleIntro);
        config.setKBleMaster(CryptoState.kBleMaster);

        // The 0x57 payload must equal the CMAC computed into headerAad; a mismatch reports status
        // 6 and stops the overall timer.
        if (!ByteUtils.arrayEquals(block.payload, this.cryptoState.headerAad)) {
            Log.e("", "Verify M1 Fail");
            notifyPairingStatus(6, null);
            OwnerPairingFlow.getInstance(this.context).cancelOverallTimer();
            return VehicleProtocolConstants.STATUS_FAILED;
        }
    }
    // The reply is CONFIRM_RESPONSE_PREFIX, peerNonce and STATUS_OK; writeBuffer is cleared so the
    // following WriteData frames start a new buffer.
    byte[] response = new byte[this.cryptoState.peerNonce.length + VehicleProtocolConstants.CONFIRM_RESPONSE_PREFIX.length + VehicleProtocolConstants.STATUS_OK.length];
    System.arraycopy(VehicleProtocolConstants.CONFIRM_RESPONSE_PREFIX, 0, response, 0, VehicleProtocolConstants.CONFIRM_RESPONSE_PREFIX.length);
    System.arraycopy(this.cryptoState.peerNonce, 0, response, VehicleProtocolConstants.CONFIRM_RESPONSE_PREFIX.length, this.cryptoState.peerNonce.length);
    System.arraycopy(VehicleProtocolConstants.STATUS_OK, 0, response, VehicleProtocolConstants.CONFIRM_RESPONSE_PREFIX.length + this.cryptoState.peerNonce.length, VehicleProtocolConstants.STATUS_OK.length);
    OwnerPairingFlow.getInstance(this.context).setStage(4);
    writeBuffer = null;
    return response;
}

    /**
     * Receives the vehicle's encrypted data over one or more frames, appending each decrypted
     * piece to writeBuffer; the last frame triggers parseCertificates and a single OK or INVALID
     * answer.
     */
    public final byte[] handleWriteData(byte[] data) {
        // Cleared first, even for rejected frames, so handleGetData stops serving certificates
        // until onCreateResult runs again.
        epReady = false;
        if (data == null || data.length < 4) {
            return VehicleProtocolConstants.STATUS_INVALID;
        }

        if (!this.secureChannel.verifyMac(data)) {
            Log.i("", "WriteData：Wrong mac");
            notifyPairingStatus(5, null);
            OwnerPairingFlow.getInstance(this.context).setStage(1);
            return VehicleProtocolConstants.STATUS_WRONG_MAC;
        }
        // 提取数据长度字段并转为无符号
        int length = data[4] & 0xFF;
        byte[] cipherPart = new byte[length - 8];
        System.arraycopy(data, 5, cipherPart, 0, cipherPart.length);

        byte[] decrypted = this.secureChannel.decrypt(cipherPart);
        if (decrypted == null) {
            notifyPairingStatus(5, null);
            return VehicleProtocolConstants.STATUS_FAILED;
        }

        if (writeBuffer == null) {
            writeBuffer = decrypted;
        } else {
            byte[] combined = ByteUtils.concat(writeBuffer, decrypted);
            writeBuffer = combined;
        }
        // 检查结束标志：头部第三个字节为 0x80 表示最后一包
        boolean finalFrame = ((data[2] & 0xFF) == 0x80);
        // Intermediate frames get an OK and stage 12; nothing is parsed until the last frame.
        if (!finalFrame) {
            Log.e("", "Wait for more writing data");
            OwnerPairingFlow.getInstance(this.context).setStage(12);
            return this.secureChannel.wrap(VehicleProtocolConstants.STATUS_OK);
        }
        Log.e("", "Receive all data: ");
        int parseResult = 0;
        try {
            // Parsing runs on the whole accumulated buffer, which is then dropped whatever the
            // outcome.
            parseResult = this.parseCertificates(writeBuffer);
        } catch (CertificateException e) {
            notifyPairingStatus(0x13, null);
            this.secureChannel.wrap(VehicleProtocolConstants.STATUS_INVALID);
        }
        writeBuffer = null;
        byte[] resp;
        // Only the full mask counts: 0x7FF means all eleven items arrived, while a missing vehicle
        // properties block leaves 0x3FF and yields STATUS_INVALID with status 0x13.
        if (parseResult == 0x7FF) {
            resp = this.secureChannel.wrap(VehicleProtocolConstants.STATUS_OK);
        } else {
            notifyPairingStatus(0x13, null);
            resp = this.secureChannel.wrap(VehicleProtocolConstants.STATUS_INVALID);
        }
        // Stage 5 is set after the last frame whether or not parsing succeeded.
        OwnerPairingFlow.getInstance(this.context).setStage(5);
        return resp;
    }

    /**
     * A negative result sets createFailed for handleGetData. Otherwise the endpoint is marked
     * ready, the key identifier is read from the endpoint certificate, the long-term config is
     * saved under it, status 2 is sent with key details, and a 5-second wait for the second select
     * starts at stage 7.
     */
    public final void onCreateResult(int result) { // 创建结果回调，根据 result 设置各种状态、通知和密钥数据
        try {
            KeyFlagManager flagMgr = KeyFlagManager.getInstance(this.context);
            // The key flag is set on every call, success or failure.
            flagMgr.setFlag(true);
            if (result < 0) {
                createFailed = true;
                Log.i("", "Notify create fail!!: ");
                notifyPairingStatus(0x03, null);
            } else {
                createFailed = false;
                epReady = true;
                EPConfig config = EndpointManager.getInstance().getConfig();
                if (this.certStore.vehicleCert == null) {
                    Log.e("DKF-DevConf:", "FATAL: not EP CA in instance");
                }
                byte[] vehicleCert = this.certStore.vehicleCert;
                // With no endpoint certificate the success path stops after setting epReady,
                // without notifying the app.
                if (vehicleCert == null) {
                    Log.i("", "FATAL! Not ep certificate at all! ");
                    return;
                }
                CipherSession crtMgr = null;
                try {
                    crtMgr = new CipherSession(0, vehicleCert);
                } catch (CertificateException e) {
                    e.printStackTrace();
                }
                EvreZaData data = new EvreZaData();
                data.setStatus("dk_untracked");
                data.set_friendly_name(config.get_friendlyNmae());
                data.setVehicleId(ByteUtils.toHex(config.getVehicleId()));
                this.instanceKeyId = crtMgr.getKeyBytes();
                data.setEvreZaId(ByteUtils.toHex(this.instanceKeyId));
                data.setNotAfterTime(((X509Certificate) crtMgr.certificate).getNotAfter());
                data.setNotBeforeTime(((X509Certificate) crtMgr.certificate).getNotBefore());
                // Key type OWNER is set before the flush so it is saved with the long-term config
                // keyed by instanceKeyId.
                config.setKeyType("OWNER");
                config.flushLongTermConfig(this.context, this.instanceKeyId);
                notifyPairingStatus(0x02, data);
                OwnerPairingFlow.getInstance(this.context).setStage(7);
                OwnerPairingFlow flow = OwnerPairingFlow.getInstance(this.context);
                Log.e("DKF-OwnerParingFlow:", "startWaitForSecondSelectTimer");
                // secondPollingTimer is created once with listener mode 3 and started on each
                // success.
                if (flow.secondPollingTimer == null) {
                    flow.secondPollingTimer = new DkTimer(new OwnerPairingTimeoutListener(flow, 3), 5000L);
                }
                flow.secondPollingTimer.start();
                OwnerPairingFlow.getInstance(this.context).keyIdentifier = this.instanceKeyId;
                DKStorageManager.clearExpiredShareRecordFile(this.context);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Does nothing until context is set, so handlers called without a context change state without
     * telling the app.
     */
    public final void notifyPairingStatus(int status, EvreZaData info) { // 向业务层通知配对状态更新
        if (this.context == null) { return; }
        Log.i("", "Notify paring status: " + status);
        EvreZaService.notifyParingStatus(this.context, status, info);
    }

    /**
     * Parses the vehicle's write data into EPConfig, records each required item as a bit in
     * verifyFlags, then verifies the vehicle certificate chain and returns the mask. Bits: 0x01
     * vehicle id, 0x02 tag 0x46, 0x04 tag 0x47, 0x08 version, 0x10 not-before, 0x20 not-after,
     * 0x40 vehicle PK certificate, 0x80, 0x100 and 0x200 mailbox offsets, 0x400 vehicle
     * properties.
     */
    public final int parseCertificates(byte[] data) throws CertificateException { // 解析接收到的数据中的证书
    // Reset on each call so bits from an earlier transfer cannot count toward this one.
    verifyFlags = 0;
    EndpointManager emgr = EndpointManager.getInstance();
    EPConfig config = emgr.getConfig();
    byte[] vehicleIdFromCert = null;
    boolean epAttestationReceived = false;
    X509Certificate instanceX509 = null;

    // 解析顶层 TLV
    byte[] vehicleIdFromTlv = null;
    PkCertificate pkCertWrapper = null;
    UwbNotificationHandler interCertWrapper = null;

    TlvParser parser = LogHelper.parseTlv(0x0a, data);
    for (DataBlock block : parser.blocks) {
        // Vehicle intermediate cert
        if (ByteUtils.arrayEquals(block.header, VehicleProtocolConstants.TAG_INTERMEDIATE_CERT)) {
            byte[] certBytes = block.payload;
            interCertWrapper = new UwbNotificationHandler(certBytes);
            config.setVehicleIntermediateCertificate(certBytes);
        }
        // Vehicle public key certificate
        if (ByteUtils.arrayEquals(block.header, VehicleProtocolConstants.TAG_VEHICLE_PK_CERT)) {
            byte[] pkBytes = block.payload;
            pkCertWrapper = new PkCertificate(pkBytes);
            config.setVehiclePkCertificate(pkBytes);
            verifyFlags |= 0x40;
        }
        // MB mapping
        if (ByteUtils.arrayEquals(block.header, VehicleProtocolConstants.TAG_MAILBOX_MAPPING)) {
            // The mailbox mapping is stored whole; sub-markers -48, -47 and -64 set the three
            // offset bits, and the other offsets are stored without a bit.
            byte[] mbMap = block.payload;
            config.updateMbMapping(ByteUtils.tlvEncode(block.header, mbMap));
            TlvParser mbParser = new TlvParser(0x0a);
            mbParser.parse(mbMap);
            for (DataBlock mbBlock : mbParser.blocks) {
                byte marker = mbBlock.header[0];
                byte[] mbData = mbBlock.payload;
                if (marker == -48) {
                    config.setSigBmpOffset(mbData);
                    verifyFlags |= 0x80;
                }
                if (mbBlock.header[0] == -47) {
                    config.setMbxEndOffset(mbData);
                    verifyFlags |= 0x100;
                }
                if (mbBlock.header[0] == -46) {
                    config.setImmtokenLen(mbData);
                }
                if (mbBlock.header[0] == -64) {
                    config.setSlotIdentBmpOffset(mbData);
                    verifyFlags |= 0x200;
                }
                if (mbBlock.header[0] == -63) {
                    config.setSlotIdentLstOffest(mbData);
                }
                if (mbBlock.header[0] == -62) {
                    config.setVehiclePropDatOffset(mbData);
                }
                if (mbBlock.header[0] == -61) {
                    config.setKeyAttOffset(mbData);
                }
            }
        }
        // Vehicle properties
        if (ByteUtils.arrayEquals(block.header, VehicleProtocolConstants.TAG_VEHICLE_PROPERTIES)) {
            // The properties block sets 0x400 by its presence alone, even when it carries none of
            // the sub-tags.
            verifyFlags |= 0x400;
            byte[] propData = block.payload;
            if (propData != null) {
                TlvParser propParser = LogHelper.parseTlv(0x0a, propData);
                for (DataBlock propBlock : propParser.blocks) {
                    if (ByteUtils.arrayEquals(propBlock.header, VehicleProtocolConstants.TAG_WIRELESS_CAPABILITY)) {
                        parseCapabilities(propBlock.payload);
                        config.updateWirelessCapbility(ByteUtils.tlvEncode(propBlock.header, propBlock.payload));
                    }
                    // 密钥管理相关子 tag
                    if (ByteUtils.arrayEquals(propBlock.header, VehicleProtocolConstants.TAG_KEY_MANAGEMENT)) {
                        TlvParser adkiParser = LogHelper.parseTlv(0x0a, propBlock.payload);
                        for (DataBlock adkiBlock : adkiParser.blocks) {
                            // -38 stores the keyslot source only when a payload exists; -37 and
                            // -36 switch on key tracking receipts and online certificate delivery
                            // without reading a payload.
                            if (adkiBlock.header[0] == -38 && adkiBlock.payload != null) {
                                byte flag = adkiBlock.payload[0];
                                config.setImmoTokenKeyslotSource(adkiBlock.payload);
                            }
                            if (adkiBlock.header[0] == -37) {
                                config.setKeyTrackingReceipt();
                            }
                            if (adkiBlock.header[0] == -36) {
                                config.setOnlineCertificateDeliver();
                            }
                        }
                    }
                    if (propBlock.header[0] == -41) {
                        config.set_key_share_psw_required(propBlock.payload);
                    }
                    if (propBlock.header[0] == -40) {
                        config.setKeySharePswLen(propBlock.payload);
                    }
                    if (propBlock.header[0] == -39) {
                        config.setKeyProfileList(propBlock.payload);
                    }
                    if (propBlock.header[0] == 0x4A) {
                        config.setAuth1ConfidentialMB(propBlock.payload);
                    }
                    if (propBlock.header[0] == 0x4B) {
                        config.setAuth1PrivateMB(propBlock.payload);
                    }
                }
            }
        }
        // 全部数据接收完成标记
        if (ByteUtils.arrayEquals(block.header, VehicleProtocolConstants.TAG_DATA_COMPLETE)) {
            // At stage 9 the completion tag is a repeat, so parsing stops at once with the full
            // mask and later blocks in this buffer are not read.
            if (OwnerPairingFlow.getInstance(this.context).stage == 9) {
                Log.i("", "duplicate tag for receve all data, skip ");
                return 0x7FF;
            } else {
                Log.i("", "write data, receve all data ");
            }
        }
        // EP attestation
        if (ByteUtils.arrayEquals(block.header, VehicleProtocolConstants.TAG_EP_ATTESTATION)) {
            // The attestation is kept as certStore.deviceCert; its presence makes the method
            // return the full mask after the loop, skipping chain verification.
            byte[] epAtt = block.payload;
            LogHelper.logTagged(epAtt, new StringBuilder("ep attestation: "), "");
            this.certStore.deviceCert = epAtt;
            epAttestationReceived = true;
        }
        // 密钥创建数据
        if (ByteUtils.arrayEquals(block.header, VehicleProtocolConstants.TAG_KEY_CREATION_DATA)) {
            byte[] certBytes = block.payload;
            TlvParser caParser = LogHelper.parseTlv(0x0a, certBytes);
            for (DataBlock caBlock : caParser.blocks) {
                byte marker = caBlock.header[0];
                byte[] caVal = caBlock.payload;
                // Inside key creation data, 0x46 and 0x47 keep only their first byte, 0x5C gives
                // the version, 0x51 and 0x52 the validity dates and 0x4D the vehicle id; 0x49,
                // 0x4A, 0x4B, 0x4E and 0x57 are stored without setting a bit.
                if (marker == 0x46) {
                    config.setTag46(caVal[0]);
                    verifyFlags |= 0x02;
                }
                if (caBlock.header[0] == 0x47) {
                    config.setTag47(caVal[0]);
                    verifyFlags |= 0x04;
                }
                if (caBlock.header[0] == (byte)0x5C) {
                    config.setVersion(caVal);
                    verifyFlags |= 0x08;
                }
                if (caBlock.header[0] == 0x51) {
                    config.setNotBefore(caVal);
                    verifyFlags |= 0x10;
                }
                if (caBlock.header[0] == 0x52) {
                    config.setNotAfter(caVal);
                    verifyFlags |= 0x20;
                }
                if (caBlock.header[0] == 0x49) { // Auth PK
                    byte[][] pk = new byte[caBlock.type / 65][0x41];
                    config.setAuthPk(caVal);
                }
                if (caBlock.header[0] == 0x4A) {
                    config.setConfMbxSize(caVal);
                }
                if (caBlock.header[0] == 0x4B) {
                    config.setPrivMbxSize(caVal);
                }
                if (caBlock.header[0] == 0x4D) { // Vehicle ID
                    vehicleIdFromTlv = caVal;
                    config.setVehicleId(caVal);
                    verifyFlags |= 0x01;
                }
                if (caBlock.header[0] == 0x4E) {
                    config.setKeyslot(caVal);
                }
                if (caBlock.header[0] == 0x57) {
                    config.setCountLimit(caVal);
                }
                if (caBlock.header[0] == 0x57) {
                    config.setCountLimit(caVal);
                }
            }
        }
    }

    // 收到 EP attestation 时直接返回
    if (epAttestationReceived) {
        return 0x7FF;
    }

    // 加载实例 CA 证书
    this.certStore.getInstanceCertificate(vehicleOemId);
    // instanceX509 stays null when no instance certificate exists, which later stops the vehicle
    // key from being stored.
    if (this.certStore.instanceCert != null) {
        instanceX509 = ByteUtils.parseCertificate(this.certStore.instanceCert);
    }
    ConcurrentHashMap brandSupport = VehicleSupportUtils.uwbBrandSupport;

    // 车辆证书验证
    boolean capsChainOk = false;
    X509Certificate oemCert = null;
    // 尝试加载车辆 OEM CA
    if (this.certStore.ownerCert != null) {
        oemCert = ByteUtils.parseCertificate(this.certStore.ownerCert);
    } else {
        this.certStore.ownerCert = DeviceKeyManager.loadCertificate(vehicleOemId, "Vehicle_J");
        if (this.certStore.ownerCert != null) {
            oemCert = ByteUtils.parseCertificate(this.certStore.ownerCert);
        }
    }
    // 直接链：PK 由 OEM CA 验证
    if (oemCert != null && interCertWrapper == null) {
        try {
            ((X509Certificate) pkCertWrapper.certificate).verify(oemCert.getPublicKey());
            pkCertWrapper.markVerified();
            capsChainOk = true;
        } catch (NoSuchProviderException | CertificateException | NoSuchAlgorithmException
                 | InvalidKeyException | SignatureException e) {
            e.printStackTrace();
            capsChainOk = false;
        }
    }
    // 带中间 CA 的链：中间 CA 由 OEM CA 签发，PK 由中间 CA 签发
    if (oemCert != null && interCertWrapper != null) {
        try {
            ((X509Certificate) interCertWrapper.state).verify(oemCert.getPublicKey());
            ((X509Certificate) pkCertWrapper.certificate).verify(((X509Certificate) interCertWrapper.state).getPublicKey());
            capsChainOk = true;
        } catch (NoSuchProviderException | CertificateException | NoSuchAlgorithmException
                 | InvalidKeyException | SignatureException e) {
            e.printStackTrace();
        }
    }
    Log.e("", "Verify Vehicle CA Chain done : " + capsChainOk);

    // 保存证书到配置
    if (capsChainOk) {
        Log.e("", "verify ca chain done ");
        // Vehicle data is stored only when the instance certificate and the PK certificate both
        // exist; otherwise the current mask is returned unchanged.
        if (instanceX509 != null && pkCertWrapper != null) {
            byte[] vehiclePkBytes = pkCertWrapper.getPublicKeyBytes();
            config.setVehiclePK(vehiclePkBytes);

            // 路由信息
            String shareInfo = pkCertWrapper.routingPart1 + "." + pkCertWrapper.routingPart2 + "." + pkCertWrapper.routingPart3;
            if (shareInfo != null) {
                config.updateRoutingInfo(shareInfo.getBytes());
            }

            // 使用证书里的 vehicle id
            if (pkCertWrapper.vehicleIdHex != null) {
                vehicleIdFromCert = ByteUtils.fromHex(pkCertWrapper.vehicleIdHex);
            }
            if (vehicleIdFromCert != null) {
                config.setVehicleId(vehicleIdFromCert);
                verifyFlags |= 0x01; // 标记 vehicle id 已设置
            }
            if (vehicleIdFromCert != null && vehicleIdFromTlv != null && !ByteUtils.arrayEquals(vehicleIdFromCert, vehicleIdFromTlv)) {
                Log.i("", "FATAL: vehicle id different! set 7f4a id anyaway " + ByteUtils.toHex(vehicleIdFromTlv));
                config.setVehicleId(vehicleIdFromTlv);
            }

            // 生成 EP ID
            config.createEpId(0);
            // 存储实例 CA ID
            CipherSession instMgr = new CipherSession(instanceX509);
            // Records the instance CA identifier and the OEM id, then assigns the config back to
            // the manager before returning the mask.
            config.setInstanceCAId(instMgr.identifier.getBytes());
            config.setVehicleOemId(vehicleOemId);
            emgr.config = config;
            return verifyFlags;
        } else {
            Log.e("", "Fatal, data is incompleted: " + verifyFlags);
            return verifyFlags;
        }
    } else {
        // A failed chain clears 0x40, so the result cannot be 0x7FF and handleWriteData answers
        // INVALID.
        Log.e("", "verify ca chain fail ");
        verifyFlags &= ~0x40; // the vehicle's certificate is not taken: the data set is not complete
        return verifyFlags;
    }
}

    // 原样重新抛出未声明的受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown unchanged;
        // the RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
