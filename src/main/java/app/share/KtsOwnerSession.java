/*
 * Builds the owner side of the key-transfer exchange: fetchKtsData gathers certificates and
 * attestations into one TLV, then passes it through KtsClient.aesCrypt keyed by a fresh shared
 * secret. combineResult wraps the server's reply, with identifiers for this device and vehicle,
 * into a combined TLV. onResponse writes the returned signature, slot id and confidential mailbox
 * data into the applet, stores the sharing settings, reports the outcome and may schedule a
 * delayed RKE list fetch. fetchKtsData stores currentKey and pendingTag, which the later methods
 * read, so it must run first.
 */
package app.share;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import util.ByteUtils;
import app.uwb.LogHelper;
import com.xiaomi.evreza.carconnect.utils.DataBlock;
import com.xiaomi.evreza.carconnect.utils.VehicleProtocolConstants;
import com.xiaomi.evreza.carconnect.utils.VehicleSupportUtils;
import com.xiaomi.evreza.endpoint.DeviceKeyManager;
import com.xiaomi.evreza.endpoint.EvreZaService;
import com.xiaomi.evreza.endpoint.EPConfig;
import com.xiaomi.evreza.endpoint.EndpointManager;
import com.xiaomi.evreza.endpoint.KeyTerminatedException;
import com.xiaomi.evreza.endpoint.KtsException;
import com.xiaomi.evreza.endpoint.OwnerPairingFlow;
import com.xiaomi.evreza.ccc.api.EvreZaData;
import com.xiaomi.evreza.carconnect.utils.DkTimer;
import evreza.rke.RkeListFlow;
import evreza.rke.RkeListManager;
import tlv.TlvParser;
import flags.KeyFlagManager;

import java.io.IOException;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class KtsOwnerSession extends KtsClient {
    /**
     * Set from outside; used as the device id bytes in combineResult and in the RKE support check
     * in onResponse.
     */
    public String packageName;

    public KtsOwnerSession(Context context, String keyAlias) {
        super(context, keyAlias);
    }

    @Override // app.share.KtsClient
    public final byte[] fetchKtsData(String keyalias, byte[] key) throws CertificateException, BusyException {
        EndpointManager epMgr = EndpointManager.getInstance();
        DeviceKeyManager keyManager = DeviceKeyManager.getInstance();
        byte[] devCert = keyManager.getInstanceCertificate(keyAlias);
        // The vehicle certificate is cached on the shared key manager; a failed fetch is only
        // logged and then caught by the null check below.
        if (keyManager.vehicleCert == null) {
            try {
                keyManager.vehicleCert = EndpointManager.getInstance().getCertificate(key);
            } catch (IOException | KeyTerminatedException | KtsException e) {
                e.printStackTrace();
            }
        }
        byte[] vehicleCert = keyManager.vehicleCert;
        byte[] epAtt = keyManager.deviceCert;
        LogHelper.logBytes(epAtt, new StringBuilder("devConf.ep_pk_attestation: "), "DKF-KtsOwner:");

        // Nothing on the applet is touched when either certificate is absent.
        if (devCert == null || vehicleCert == null) {
            Log.e("DKF-KtsOwner:", "Fatal: kts data is not ready");
            return null;
        }

        // With no cached attestation it is read from the applet, under stateLock so other applet
        // exchanges can't interleave.
        if (epAtt == null) {
            // The sharing flag is cleared on both exits from this block: before the BusyException
            // and after the lock is released.
            this.setSharingFlag(true);
            synchronized (stateLock) {
                if (epMgr.selectApplet() == null) {
                    this.setSharingFlag(false);
                    throw new BusyException();
                }

                // This first read of mailbox byte 0 is only logged.
                byte[] mailboxBits = epMgr.getPrivateData(key, 0, 1);
                Log.e("DKF-Endpoint:", mailboxBits == null ? "Fatal get_privateData null!" : "BitMap Data: " + (int) mailboxBits[0]);
                byte[] gc = epMgr.getKeyAtt(context, key);
                epAtt = TlvParser.findTag(gc, VehicleProtocolConstants.epAttestationTag);

                //clear bit
                byte[] bitmap = epMgr.getPrivateData(key, 0, 1);
                Log.e("DKF-Endpoint:",
                        bitmap == null ? "unable to clearPrivateMailboxBit "
                        : "clearPrivateMailboxBit rsp: " + ByteUtils.toHexString(epMgr.setPrivateData(0, key, new byte[]{(byte) (bitmap[0] & ~8)})));
                epMgr.fetchNotificationData();
            }
            this.setSharingFlag(false);
        }

        // Still null when the key attestation lacks the attestation tag.
        if (epAtt == null) {
            Log.e("DKF-KtsOwner:", "Fatal: kts data is not ready");
            return null;
        }

        // generate kts data
        currentKey = key;
        // A null or empty name falls back to "MyCar".
        if (keyalias != null && keyalias.length() != 0) {
            this.pendingTag = keyalias.getBytes();
        } else {
            this.pendingTag = "MyCar".getBytes();
        }
        byte[] encTobeSignPubKey = ByteUtils.encodePublicKey((ECPublicKey) keyManager.getEncPublicKey());
        byte[] encryptAlg = "ECIES_v1".getBytes();

        // The keyslot source decides whether an encryption key attestation is appended: only
        // values 1 and 4 add it.
        int tag = epMgr.getConfig().get_immo_token_keyslot_source(context, currentKey);
        Log.i("DKF-KtsOwner:", "DA tag: " + tag);

        // The list order is the order of the blocks inside the final payload.
        ArrayList<DataBlock> blocks = new ArrayList<>();
        blocks.add(new DataBlock(VehicleProtocolConstants.instanceCertTag, devCert));
        blocks.add(new DataBlock(VehicleProtocolConstants.vehicleCertTag, vehicleCert));
        blocks.add(new DataBlock(new byte[]{-43}, epAtt));
        blocks.add(new DataBlock(new byte[]{-45}, this.pendingTag));
        blocks.add(new DataBlock(VehicleProtocolConstants.encPublicKeyTag, encTobeSignPubKey));
        blocks.add(new DataBlock(new byte[]{-38}, encryptAlg));

        if (tag == 1 || tag == 4) {

            byte[] eaa = epMgr.createEncryption(currentKey);
            byte[] epEncAtt = TlvParser.findTagValue(eaa, VehicleProtocolConstants.encKeyAttestationTag);

            // A missing attestation drops the whole request instead of sending it without that
            // block.
            if (epEncAtt == null) {
                Log.e("DKF-KtsOwner:", "Fatal: epEncryptionKeyAttestation not ready");
                return null;
            }
            blocks.add(new DataBlock(VehicleProtocolConstants.encKeyAttestationTag, epEncAtt));
        }

        byte[] ktsData = VehicleProtocolConstants.ktsDataTag;
        byte[] vl = new byte[0];
        Iterator<DataBlock> iterator = blocks.iterator();
        // Each block's encoded bytes are appended in turn, e.g. blocks A then B give AB, which is
        // then wrapped as one TLV under ktsDataTag.
        while (iterator.hasNext()) {
            vl = ByteUtils.concat(vl, iterator.next().toBytes());
        }
        vl = ByteUtils.buildTlv(ktsData, vl);

        byte[] sharedSecret = generateSharedSecret();
        // No shared secret means nothing can be keyed, so the caller gets null.
        if (sharedSecret == null) {
            return null;
        }
        return KtsClient.aesCrypt(1, vl, sharedSecret);
    }

    @Override // app.share.KtsClient
    public final byte[] combineResult(byte[] keyid, byte[] ktsData) {
        String dev = Build.DEVICE;
        byte[] userType = "OWNER".getBytes();
        byte[] dg = this.keyAlias.getBytes();
        byte[] di = ByteUtils.toBytes(this.packageName);
        byte[] vehicleId = EndpointManager.getInstance().getConfig().getVehicleId();
        byte[] tag = this.pendingTag;

        // pendingTag is still null if fetchKtsData returned before setting it.
        if (tag == null) {
            tag = "MyCar".getBytes();
        }

        ConcurrentHashMap concurrentHashMap = VehicleSupportUtils.uwbBrandSupport;
        byte[] deviceName = dev.getBytes();
        byte[] userTypeBytes = userType;
        byte[] tagBytes = tag;
        byte[] deviceType = "PHONE".getBytes();
        byte[] encAlg = "ECIES_v1".getBytes();
        KeyPair ephemeralKeyPair = this.ephemeralKeyPair;
        // Null when no ephemeral key pair exists; the block is still added with that value.
        byte[] epch = ephemeralKeyPair != null ? ByteUtils.encodePublicKey((ECPublicKey) ephemeralKeyPair.getPublic()) : null;
        Certificate vehicleKeyCert = DeviceKeyManager.getInstance().getVehicleCertificate(this.keyAlias);
        if (vehicleKeyCert != null) {
            // The certificate's public key is encoded and reduced to a key id.
            byte[] vcert = ByteUtils.computeKeyId(ByteUtils.encodePublicKey((ECPublicKey) vehicleKeyCert.getPublicKey()));
            ArrayList<DataBlock> data = new ArrayList<>();
            data.add(new DataBlock(VehicleProtocolConstants.keyAliasTag, dg));
            data.add(new DataBlock(VehicleProtocolConstants.vehicleIdTag, vehicleId));
            data.add(new DataBlock(VehicleProtocolConstants.deviceIdTag, di));
            data.add(new DataBlock(VehicleProtocolConstants.deviceNameTag, deviceName));
            data.add(new DataBlock(VehicleProtocolConstants.keyIdTag, keyid));
            data.add(new DataBlock(VehicleProtocolConstants.userTypeTag, userTypeBytes));
            data.add(new DataBlock(new byte[]{-45}, tagBytes));
            data.add(new DataBlock(new byte[]{-65, 22}, deviceType));
            data.add(new DataBlock(new byte[]{-65, 21}, encAlg));
            data.add(new DataBlock(VehicleProtocolConstants.ephemeralKeyTag, epch));
            data.add(new DataBlock(VehicleProtocolConstants.certKeyIdTag, vcert));
            data.add(new DataBlock(VehicleProtocolConstants.ktsResultTag, ktsData));

            EPConfig epConfig = EndpointManager.getInstance().getConfig();
            // Both the duplicate key id and its termination attestation must exist for either
            // block to be added.
            if (epConfig.getDuplicateVehicleIdKeyId() != null &&
                    epConfig.getDuplicateVehicleIdTerminationAttestation() != null) {
                Log.e("DKF-KtsOwner:", "duplicated key find and termniate, report to server");
                data.add(new DataBlock(VehicleProtocolConstants.duplicateKeyIdTag, epConfig.getDuplicateVehicleIdKeyId()));
                data.add(new DataBlock(VehicleProtocolConstants.terminationAttestationTag, epConfig.getDuplicateVehicleIdTerminationAttestation()));
            }

            // Stage 1 reports "UWB"; any other stage reports "NFC".
            if (OwnerPairingFlow.getInstance(context).pendingStage == 1) {
                data.add(new DataBlock(VehicleProtocolConstants.transportTag, "UWB".getBytes()));
            } else {
                data.add(new DataBlock(VehicleProtocolConstants.transportTag, "NFC".getBytes()));
            }

            try {
                JSONObject jsonObject = new JSONObject();
                // The block holds {"vehicleWirelessCapabilities": value} and is left out when the
                // value is null or JSON building fails.
                if (epConfig.getVehicleWirelessCapabilities() != null) {
                    jsonObject.put("vehicleWirelessCapabilities", epConfig.getVehicleWirelessCapabilities());
                    data.add(new DataBlock(VehicleProtocolConstants.wirelessCapabilitiesTag, jsonObject.toString().getBytes()));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            byte[] resultTag = VehicleProtocolConstants.combinedResultTag;
            // Same append-then-wrap scheme as in fetchKtsData.
            byte[] vl = new byte[0];
            Iterator<DataBlock> it = data.iterator();
            while (it.hasNext()) {
                vl = ByteUtils.concat(vl, it.next().toBytes());
            }
            return ByteUtils.buildTlv(resultTag, vl);
        }
        return null;
    }

    @Override // app.share.KtsClient
    public final void reportStatus(int status) {
        EvreZaData evreZaData = new EvreZaData();
        evreZaData.setStatus("dk_inactive_tracked");
        evreZaData.setEvreZaId(ByteUtils.toHexString(currentKey));
        OwnerPairingFlow.getInstance(context).setStage(15);
        EvreZaService.notifyParingStatus(context, status, evreZaData);
    }

    @Override // app.share.KtsClient
    public final void onResponse(byte[] key, KtsResponse ktsResponse) {
        int result;
        this.setSharingFlag(true);

        EndpointManager epMgr = EndpointManager.getInstance();
        // Without the applet nothing is written: failure is reported and the flag cleared.
        if (epMgr.selectApplet() == null) {
            KtsClient.reportKtsStatus(4, "WRITE MAILBOX FAILED", key);
            this.setSharingFlag(false);
            return;
        }
        //write kts_sig
        if (ktsResponse.keyData != null) {
            // The signature is written as a TLV at the offset the config holds for this key.
            int offset = ByteUtils.toInt(epMgr.getConfig().getKeyAttOffset(this.context, key));
            byte[] sign = epMgr.writeKeyAttSignature(offset, key, ByteUtils.buildTlv(new byte[]{69}, ktsResponse.keyData));
            if (ByteUtils.checkStatus(VehicleProtocolConstants.responseOkBytes, sign)) {
                Log.e("DKF-KtsOwner:", "Write kts_sig sucess! ");
                if (epMgr.setPrivateMailboxBit(key, 3, 0)) {
                    result = 1;
                } else {
                    Log.e("DKF-KtsOwner:", "fail to set Mailbox bitmap! ");
                    result = 0;
                }
            } else {
                Log.e("DKF-KtsOwner:", "Write kts_sig fail!! ");
                result = 0;
            }
        } else {
            result = 0;
        }

        //write slot id
        if (ktsResponse.slotIdentifier != null && ktsResponse.slotIdentifier.length > 0) {
            epMgr.getConfig().setKeyslot(ktsResponse.slotIdentifier);
            if (epMgr.setupEndpoint(key)) {
                Log.e("DKF-KtsOwner:", "Write slot_id success! ");
            } else {
                Log.e("DKF-KtsOwner:", "Write slot_id fail!! ");
                result = 0;
            }
        }

        //write confidential_mb
        if (ktsResponse.confidentialMailboxData != null &&
                ktsResponse.ephemeralPublicKey != null &&
                ktsResponse.ephemeralPublicKey.length > 0) {

            byte[] writeResponse = epMgr.setConfidentialData(key,
                    ktsResponse.ephemeralPublicKey,
                    ktsResponse.confidentialMailboxData);

            if (ByteUtils.checkStatus(VehicleProtocolConstants.responseOkBytes, writeResponse)) {
                Log.e("DKF-KtsOwner:", "Write confidentialMbData success! ");
            } else {
                result = 0;
            }
        }

        epMgr.getConfig().getKeyslot();
        //store share keys
        if (ktsResponse.shareableKeys != null) {
            epMgr.getConfig().setShareableKeys(ktsResponse.shareableKeys);
        }

        if (ktsResponse.sharedKeys != null) {
            epMgr.getConfig().setSharedKeys(ktsResponse.sharedKeys);
        }

        // Always stored, so a false value also resets it.
        epMgr.getConfig().setSharePswRequired(ktsResponse.sharingPasswordRequired);

        //finished process cancel other timer
        OwnerPairingFlow.getInstance(context).cancelOverallTimer();
        epMgr.fetchNotificationData();
        // Status 0 for success, 4 for any failed write.
        if (result != 0) {
            KtsClient.reportKtsStatus(0, "SUCCESS", key);
        } else {
            KtsClient.reportKtsStatus(4, "WRITE MAILBOX FAILED", key);
        }
        // The sharing flag is cleared before the mailbox message goes out.
        this.setSharingFlag(false);
        this.sendMailboxMessage(key);

        // This pairing notification with status 1 is sent whatever result was.
        EvreZaData evreZaData = new EvreZaData();
        evreZaData.setStatus("dk_inactive_tracked");
        evreZaData.setEvreZaId(ByteUtils.toHexString(this.currentKey));
        OwnerPairingFlow.getInstance(this.context).setStage(15);
        evreZaData.setWCC(EvreZaService.getWccLevel(this.context, ByteUtils.toHexString(this.currentKey)));
        EvreZaService.notifyParingStatus(this.context, 1, evreZaData);
        epMgr.getConfig().setPairingStatus(1);
        int pendingStage = OwnerPairingFlow.getInstance(this.context).pendingStage;

        // A "WCC1" vehicle gets no RKE fetch; otherwise RKE support and pending stage 0 are both
        // needed.
        if ("WCC1".equals(epMgr.getConfig().getVehicleWirelessCapabilities())) {
            Log.e("DKF-KtsOwner:", "vehicle not support RKE");
        } else if (VehicleSupportUtils.isSupportedVehicleRKE(this.context, this.packageName) && pendingStage == 0) {

            // The callback is keyed by the lowercase hex key id and the service package string.
            EvreZaService.mRkeMenuListCallback.put(new Pair<>(ByteUtils.toHexString(key).toLowerCase(), "com.xiaomi.evreza"), new KtsCallbackStub());
            RkeListManager rkeListManager = RkeListManager.getInstance(this.context);
            String taskId = ByteUtils.toHexString(key);
            // An existing task is only logged; the put below replaces it.
            RkeListFlow rkeListFlow = RkeListManager.tasks.get(taskId);
            if (rkeListFlow != null) {
                Log.i("DKF-RkeListManager:", "unexpected, unfinished task exsit:".concat(LogHelper.stateName(rkeListFlow.state)));
            }
            RkeListFlow rkeListFlow2 = new RkeListFlow(rkeListManager.context);
            rkeListFlow2.taskId = taskId;
            // Only a flow that passes isStateReady moves to state 4 and gets a timer that fires
            // after 5000 ms.
            rkeListFlow2.state = 2;
            Log.i("DKF-RkeListControlFlow:", "beginDelayFetchRkeList:");
            if (rkeListFlow2.isStateReady()) {
                rkeListFlow2.state = 4;
                if (rkeListFlow2.session == null) {
                    DkTimer dkTimer = new DkTimer(() -> fetchRkeList(rkeListFlow2), 5000L);
                    rkeListFlow2.session = dkTimer;
                    dkTimer.start();
                } else {
                    Log.e("DKF-RkeListControlFlow:", "unexpected case!");
                    rkeListFlow2.session.cancel();
                    if (rkeListFlow2.session.isRunning()) {
                        Log.e("DKF-RkeListControlFlow:", "rescheduled timer");
                        rkeListFlow2.session.start();
                    } else {
                        Log.e("DKF-RkeListControlFlow:", "renew timer");
                        rkeListFlow2.session = new DkTimer(() -> fetchRkeList(rkeListFlow2), 5000L);
                        rkeListFlow2.session.start();
                    }
                }
            }

            ConcurrentHashMap<String, RkeListFlow> concurrentHashMap = RkeListManager.tasks;
            // The task is registered whether or not a timer was started.
            concurrentHashMap.put(taskId, rkeListFlow2);
        }
        // The key flag is set only for pending stage 0, the same stage that allows the RKE fetch.
        if (pendingStage == 0) {
            KeyFlagManager.getInstance(this.context).setFlag(true);
        }

        // Config is flushed for this key before the pairing flow is reset; pendingStage was read
        // above, before the reset.
        epMgr.getConfig().flushLongTermConfig(this.context, key);
        OwnerPairingFlow.getInstance(this.context);
        OwnerPairingFlow.reset();
    }

    // timer of the delayed RKE list fetch: the service scans for the vehicle, which then sends its RKE list
    private static void fetchRkeList(RkeListFlow flow) {
        // The hex key id travels as an extra so the service can match the request to its task.
        Intent intent = new Intent(flow.context, EvreZaService.class);
        intent.setAction("DKF_BT_GET_RKE_LIST");
        intent.putExtra("EXTRA_CCC_KEY_ID_STR", flow.taskId);
        flow.context.startService(intent);
    }
}
