package app.share;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.xiaomi.evreza.endpoint.DeviceKeyManager;
import com.xiaomi.evreza.endpoint.EvreZaService;
import com.xiaomi.evreza.endpoint.EPConfig;
import com.xiaomi.evreza.endpoint.EndpointManager;
import com.xiaomi.evreza.endpoint.KeyTerminatedException;
import com.xiaomi.evreza.endpoint.KtsException;
import com.xiaomi.evreza.ccc.api.EvreZaData;
import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.ccc.storage.EvreZaRecord;
import com.xiaomi.evreza.carconnect.utils.BrandInfo;
import com.xiaomi.evreza.carconnect.utils.DataBlock;
import com.xiaomi.evreza.carconnect.utils.VehicleProtocolConstants;
import com.xiaomi.evreza.carconnect.utils.VehicleSupportUtils;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

import tlv.TlvParser;
import util.ByteUtils;

public final class SharedKtsKey extends KtsClient {

    public String brand;

    public SharedKtsKey(Context context, String keyAlias) {
        super(context, keyAlias);
    }

    @Override
    public final byte[] fetchKtsData(String ep, byte[] keyID) throws CertificateException {
        currentKey = keyID;

        EndpointManager mKeyAttestation = EndpointManager.getInstance();
        DeviceKeyManager mDeviceKeyManager = DeviceKeyManager.getInstance();

        byte[] instanceCert = mDeviceKeyManager.getInstanceCertificate(keyAlias);
        // The endpoint certificate is read once and cached in the key manager
        if (mDeviceKeyManager.vehicleCert == null) {
            try {
                mDeviceKeyManager.vehicleCert = EndpointManager.getInstance().getCertificate(keyID);
            } catch (IOException | KtsException | KeyTerminatedException e) {
                e.printStackTrace();
            }
        }
        byte[] endpointCert = mDeviceKeyManager.vehicleCert;
        byte[] kts_data = null;

        if(instanceCert == null || endpointCert == null) {
            Log.e("DKF-KtsShared:", "Fatal: kts data is not ready");
            return null;
        }

        synchronized (stateLock) {
            if (mKeyAttestation.selectApplet() == null) {
                return null;
            }
            kts_data = mKeyAttestation.getKeyAtt(context, keyID);
            mKeyAttestation.fetchNotificationData();
        }
        if(kts_data == null) {
            Log.e("DKF-KtsShared:", "Fatal: kts data is not ready");
            return null;
        }

        byte[] ephPubkey = ByteUtils.encodePublicKey((ECPublicKey) mDeviceKeyManager.getEncPublicKey());
        byte[] ECIESEncryptionInfo = "ECIES_v1".getBytes();

        byte[] attestedKeyId = TlvParser.findValue(kts_data, VehicleProtocolConstants.ATTESTED_KEY_ID_TAG);
        if (attestedKeyId == null) {
            Log.e("DKF-KtsShared:", "Fatal: kts data is not ready");
            return null;
        }

        int DA_tag = mKeyAttestation.getConfig().get_immo_token_keyslot_source(context, keyID);
        Log.i("DKF-KtsShared:", "DA tag: " + DA_tag);

        // These sources also need the endpoint encryption key attestation
        byte[] epEncryptionAttestation = null;
        if (DA_tag == 1 || DA_tag == 4) {
            byte[] epEncryptionKeyAttestation = null;
            synchronized(stateLock) {
                epEncryptionKeyAttestation = mKeyAttestation.createEncryption(keyID);
            }
            epEncryptionAttestation = TlvParser.findValue(epEncryptionKeyAttestation,
                    VehicleProtocolConstants.EP_ENCRYPTION_ATTESTATION_TAG);
            if(epEncryptionAttestation == null) {
                Log.e("DKF-KtsShared:", "Fatal: epEncryptionKeyAttestation not ready");
                return null;
            }
        }

        byte[] payload = new byte[0];
        payload = ByteUtils.concat(payload,
                new DataBlock(VehicleProtocolConstants.ATTESTED_KEY_ID_TAG, attestedKeyId).toBytes());
        payload = ByteUtils.concat(payload,
                new DataBlock(VehicleProtocolConstants.INSTANCE_CA_TAG, instanceCert).toBytes());
        if (epEncryptionAttestation != null) {
            payload = ByteUtils.concat(payload,
                    new DataBlock(VehicleProtocolConstants.EP_ENCRYPTION_ATTESTATION_TAG, epEncryptionAttestation).toBytes());
        }
        payload = ByteUtils.concat(payload,
                new DataBlock(VehicleProtocolConstants.ENDPOINT_CERT_TAG, endpointCert).toBytes());
        payload = ByteUtils.concat(payload,
                new DataBlock(VehicleProtocolConstants.ENCRYPTION_PUBLIC_KEY_TAG, ephPubkey).toBytes());
        payload = ByteUtils.concat(payload, new DataBlock(new byte[] {(byte)0xDA}, ECIESEncryptionInfo).toBytes());
        byte[] tlvBytes = ByteUtils.buildTlv(VehicleProtocolConstants.KTS_REQUEST_TAG, payload);

        return aesCrypt(Cipher.ENCRYPT_MODE, tlvBytes, generateSharedSecret());
    }

    @Override
    public final byte[] combineResult(byte[] keyID, byte[] tlvBytes) {
        byte[] keyAlias = this.keyAlias.getBytes();
        EndpointManager featureConfig = EndpointManager.getInstance();
        // The active config belongs to the loaded key; any other key loads its long-term config
        EPConfig config;
        if (ByteUtils.bytesEqual(featureConfig.cachedData, keyID)) {
            config = featureConfig.getConfig();
        } else {
            config = (new EndpointManager()).getConfig();
            config.loadLongTermConfig(context, keyID);
        }
        byte[] vehicleId = config.getVehicleId(context, keyID);
        ConcurrentHashMap<?, ?> uwbBrands = VehicleSupportUtils.uwbBrandSupport;
        byte[] deviceName = Build.DEVICE.getBytes();
        String vehicleFlag = "SHARED";
        byte[] vehicleTag = pendingTag;
        if (vehicleTag == null) {
            vehicleTag = "MyCar".getBytes();
        }
        byte[] deviceType = "PHONE".getBytes();
        byte[] ECIESEncryptionInfo = "ECIES_v1".getBytes();
        byte[] cipherTextEph = null;
        if (ephemeralKeyPair != null) {
            cipherTextEph = ByteUtils.encodePublicKey((ECPublicKey) ephemeralKeyPair.getPublic());
        }

        DeviceKeyManager keyManager = DeviceKeyManager.getInstance();
        Certificate certificate =  keyManager.getVehicleCertificate(this.keyAlias);
        if (certificate == null) {
            return null;
        }
        byte[] certificateHash = ByteUtils.hash(ByteUtils.encodePublicKey((ECPublicKey)certificate.getPublicKey()));
        ArrayList<DataBlock> combineDataBlock = new ArrayList<>();
        combineDataBlock.add(new DataBlock(VehicleProtocolConstants.KEY_ALIAS_TAG,keyAlias));
        combineDataBlock.add(new DataBlock(VehicleProtocolConstants.VEHICLE_ID_TAG,vehicleId));
        if(brand != null) {
            Log.e("DKF-KtsShared:", "shared kts brand:" + brand);
            BrandInfo brandInfo = VehicleProtocolConstants.findByBrandName(brand);
            String localBrandName = brandInfo != null ? brandInfo.brandCode : null;
            if(localBrandName != null) {
                combineDataBlock.add(new DataBlock(VehicleProtocolConstants.BRAND_TAG, ByteUtils.hexToBytes(localBrandName)));
            }
        }
        combineDataBlock.add(new DataBlock(VehicleProtocolConstants.DEVICE_NAME_TAG,deviceName));
        combineDataBlock.add(new DataBlock(VehicleProtocolConstants.KEY_ID_TAG,keyID));
        combineDataBlock.add(new DataBlock(VehicleProtocolConstants.SHARE_TYPE_TAG,vehicleFlag.getBytes()));
        combineDataBlock.add(new DataBlock(new byte[]{(byte)0xD3},vehicleTag));
        combineDataBlock.add(new DataBlock(new byte[]{(byte)0xBF, (byte)0x16},deviceType));
        combineDataBlock.add(new DataBlock(new byte[]{(byte)0xBF, (byte)0x15},ECIESEncryptionInfo));
        combineDataBlock.add(new DataBlock(VehicleProtocolConstants.EPHEMERAL_PUBLIC_KEY_TAG,cipherTextEph));
        combineDataBlock.add(new DataBlock(VehicleProtocolConstants.CERTIFICATE_HASH_TAG,certificateHash));
        combineDataBlock.add(new DataBlock(VehicleProtocolConstants.KTS_PAYLOAD_TAG,tlvBytes));
        if (config.getDuplicateVehicleIdKeyId() != null && config.getDuplicateVehicleIdTerminationAttestation() != null) {
            Log.e("DKF-KtsShared:", "duplicated key find and termniate, report to server");
            combineDataBlock.add(new DataBlock(VehicleProtocolConstants.DUPLICATE_KEY_ID_TAG,
                    config.getDuplicateVehicleIdKeyId()));
            combineDataBlock.add(new DataBlock(VehicleProtocolConstants.TERMINATION_ATTESTATION_TAG,
                    config.getDuplicateVehicleIdTerminationAttestation()));
        }
        // Set AuthType and ActivationOptions
        JSONObject jsonObject = new JSONObject();
        try {
            if(config.getAuthType() != null){
                String authTypes = String.join(",", config.getAuthType());
                String acti = config.getAuthOptions() != null ? String.join(",", config.getAuthOptions()) : "";
                jsonObject.put("authType", authTypes);
                jsonObject.put("activationOptions",acti);
            }
            if(config.getUrlLink() != null){
                String url_link = config.getUrlLink();
                jsonObject.put("shareLink", url_link);
            }
            if(config.getVehicleWirelessCapabilities() != null) {
                jsonObject.put("vehicleWirelessCapabilities", config.getVehicleWirelessCapabilities());
            }
            String jsonString = jsonObject.toString();

            combineDataBlock.add(new DataBlock(VehicleProtocolConstants.EXTRA_INFO_TAG, jsonString.getBytes()));
        }catch (JSONException e){
            e.printStackTrace();
        }

        byte[] tlvAll = new byte[0];
        for (DataBlock block:  combineDataBlock) {
            byte[] tlvBlock = block.toBytes();
            tlvAll = ByteUtils.concat(tlvAll, tlvBlock);
        }
        return ByteUtils.buildTlv(VehicleProtocolConstants.SHARE_REQUEST_TAG, tlvAll);
    }

    @Override
    public final void reportStatus(int status) {
        EvreZaData mKeyData = new EvreZaData();
        mKeyData.setStatus("dk_inactive_tracked");
        mKeyData.setEvreZaId(ByteUtils.toHexString(currentKey));
        EvreZaService.notifyShareStatus(context, true, status, mKeyData);
    }

    @Override
    public final void onResponse(byte[] keyID, KtsResponse ktsResponse) {
        boolean success = false;
        setSharingFlag(true);
        synchronized (stateLock) {
            EndpointManager mKeyAttestation = EndpointManager.getInstance();
            if (mKeyAttestation.selectApplet() == null) {
                reportKtsStatus(4, "WRITE MAILBOX FAILED", keyID);
                setSharingFlag(false);
                return;
            }
            if (ktsResponse.keyData != null) {
                int config_skip_bytes =
                        ByteUtils.toInt(mKeyAttestation.getConfig().getKeyAttOffset(context, keyID));

                byte[] DEKeyMessage;
                DEKeyMessage = ByteUtils.buildTlv(new byte[]{(byte)0x45}, ktsResponse.keyData);
                byte[] kts_att = mKeyAttestation.getKeyAtt(context, keyID);
                byte[] recipientKeyID = TlvParser.findValue(kts_att,
                        VehicleProtocolConstants.ATTESTED_KEY_ID_TAG);

                if (recipientKeyID != null) {
                    // Prefix the key message with the attested key ID and, if present, the slot identifier
                    if (ktsResponse.slotIdentifier != null &&
                            ktsResponse.slotIdentifier.length > 0) {
                        recipientKeyID = ByteUtils.concat(recipientKeyID,
                                ByteUtils.buildTlv(new byte[]{(byte)0x4e}, ktsResponse.slotIdentifier));
                    }
                    DEKeyMessage =
                            ByteUtils.buildTlv(
                                    VehicleProtocolConstants.ATTESTED_KEY_ID_TAG,
                                    ByteUtils.concat(recipientKeyID, DEKeyMessage));
                }
                byte[] writeDeKey = mKeyAttestation.writeKeyAttSignature(config_skip_bytes, keyID,
                        DEKeyMessage);

                if (ByteUtils.bytesEqual(
                        VehicleProtocolConstants.responseOkBytes, writeDeKey)) {
                    Log.e("DKF-KtsShared:", "Write kts_sig sucess! ");
                    // Set Mailbox slot share bit
                    if (mKeyAttestation.setPrivateMailboxBit(keyID, 3, 0)) {
                        success = true;
                    } else {
                        Log.e("DKF-KtsShared:", "fail to set Mailbox bitmap! ");
                    }
                } else {
                    Log.e("DKF-KtsShared:", "Write kts_sig fail!! ");
                }

            }
            // Mailbox slot id
            if (ktsResponse.slotIdentifier != null && ktsResponse.slotIdentifier.length > 0) {
                mKeyAttestation.getConfig().setKeyslot(ktsResponse.slotIdentifier);
                if (mKeyAttestation.setupEndpoint(keyID)) {
                    Log.e("DKF-KtsShared:", "Write slot_id success! ");
                    success = true;
                } else {
                    Log.e("DKF-KtsShared:", "Write slot_id fail!! ");
                    success = false;
                }
                byte[] ktsToIsm = ktsResponse.slotIdentifier;
                String evreZaId = ByteUtils.toHexString(keyID);
                try {
                    EvreZaRecord loadRecordRsp =
                            (EvreZaRecord)
                                    DKStorageManager.loadRecord(context, evreZaId);
                    loadRecordRsp.setSlotId(ByteUtils.toHexString(ktsToIsm));
                    loadRecordRsp.getEPConfig().setKeyslot(ktsToIsm);
                    DKStorageManager.saveRecord(context, loadRecordRsp, evreZaId);
                } catch (IOException | ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if (ktsResponse.confidentialMailboxData != null && ktsResponse.ephemeralPublicKey != null &&
                    ktsResponse.ephemeralPublicKey.length > 0) {
                byte[] writeConMbData = mKeyAttestation.setConfidentialData(keyID, ktsResponse.ephemeralPublicKey, ktsResponse.confidentialMailboxData);
                if (ByteUtils.bytesEqual(
                        VehicleProtocolConstants.responseOkBytes, writeConMbData)) {
                    Log.e("DKF-KtsShared:", "Write confidentialMbData success! ");
                    success = true;
                } else {
                    success = false;
                }
            }
            mKeyAttestation.fetchNotificationData();
        }
        if (success) {
            reportKtsStatus(0, "SUCCESS", keyID);
        } else {
            reportKtsStatus(4, "WRITE MAILBOX FAILED", keyID);
        }
        setSharingFlag(false);
        sendMailboxMessage(keyID);
        EvreZaData mKeyData = new EvreZaData();
        mKeyData.setStatus("dk_inactive_tracked");
        mKeyData.setEvreZaId(ByteUtils.toHexString(currentKey));
        EvreZaService.notifyShareStatus(context, false, 0, mKeyData);
    }
}
