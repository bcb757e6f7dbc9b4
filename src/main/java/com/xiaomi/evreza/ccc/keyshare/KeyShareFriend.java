/*
 * Runs the receiving side of a key share that travels through a remote mailbox. It splits the
 * share URL into mailbox address and share key, then decrypts the owner's sharing data with that
 * key. The owner's create request becomes a display record, then an endpoint key in the secure
 * element, then a sign request posted back to the mailbox. A later push or scheduled poll imports
 * the owner's attestation, mailbox offsets and capability data into that key and starts its
 * registration. Progress is kept in a KeyShareRecord saved under the mailbox id. The expected
 * order is getInviteEvreZaInfo, then selectApplet; handleScheduledTimer always runs under the
 * static lock.
 */
package com.xiaomi.evreza.ccc.keyshare;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cert.CipherSession;
import codec.Base64Codec;
import com.xiaomi.evreza.endpoint.DkSingleton;
import com.xiaomi.evreza.endpoint.DeviceKeyManager;
import com.xiaomi.evreza.endpoint.EvreZaService;
import com.xiaomi.evreza.endpoint.DuplicateVehicleException;
import com.xiaomi.evreza.endpoint.EPConfig;
import com.xiaomi.evreza.endpoint.EndpointManager;
import com.xiaomi.evreza.endpoint.KeyTerminatedException;
import com.xiaomi.evreza.endpoint.KtsException;
import com.xiaomi.evreza.endpoint.SharedKeyReplaceException;
import com.xiaomi.evreza.endpoint.TsmProxy;
import com.xiaomi.evreza.endpoint.TsmTask;
import com.xiaomi.evreza.ccc.api.EvreZaAccessProfile;
import com.xiaomi.evreza.ccc.api.EvreZaData;
import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.ccc.storage.EvreZaRecord;
import com.xiaomi.evreza.ccc.storage.KeyShareRecord;
import com.xiaomi.evreza.carconnect.utils.BrandInfo;
import com.xiaomi.evreza.carconnect.utils.DataBlock;
import com.xiaomi.evreza.carconnect.utils.VehicleProtocolConstants;
import com.xiaomi.evreza.carconnect.utils.WakeUpManager;
import app.uwb.LogHelper;
import tlv.TlvParser;
import util.ByteUtils;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Besides its own fields, the class relies on state inherited from KeyShareHandler. Here active
 * holds whether a friend PIN is required, counter the remaining PIN attempts and retryLimit the
 * PIN length; loadFromRecord and the create-request parsing fill them in that sense. shareKey
 * holds the decryption key taken from the URL. peerIds and mailboxIds are copied between the
 * decrypted sharing data, the share record and every outgoing GenericSharingData.
 */
public final class KeyShareFriend extends KeyShareHandler {
    /**
     * Upper- or lower-case hex of the endpoint key identifier. It is set in createEndpointKey from
     * the certificate read back from the secure element, or restored from the record. It is
     * converted back with hexToBytes wherever the key is imported, terminated or registered, so it
     * must be non-null by then.
     */
    public String keyId;
    public KeyShareRecord keyShareRecord;
    /**
     * Null until createEndpointKey finishes, then "created". handleScheduledTimer treats "created"
     * or "imported" as already handled and does not create a second key. getInviteEvreZaInfo
     * refuses a create request whenever this is non-null.
     */
    public String shareStage;
    /**
     * Endpoint certificate bytes returned by readBuffer during createEndpointKey;
     * getKeySignRequest embeds them as the endpoint certificate block, so it is only meaningful
     * after a successful creation.
     */
    public byte[] payload;
    public byte[] signRequest;
    /**
     * Raw create-request TLV taken from the owner's sharing data; it is stored in the share record
     * so selectApplet can replay it into writeBuffer after the user confirms.
     */
    public byte[] inviteData;
    /**
     * Claim string sent with every mailbox query and update. parseXpsUrl reuses the one from an
     * existing record for the same mailbox, or else makes a random UUID, so repeated reads of one
     * invitation keep one claim.
     */
    public String deviceClaim;
    /**
     * Raw validity bytes taken from the owner config by sendTerminate; parseDate only understands
     * 13- or 15-byte values and substitutes the current time otherwise.
     */
    public byte[] notAfter;
    public byte[] notBefore;
    /**
     * Set from a single profile byte in sendTerminate, so values above 127 arrive sign-extended as
     * negative ints.
     */
    public int standProfile;
    public byte[] propertyProfile;
    public byte[] friendlyName;
    public String vehicleBrandId;
    public String vehicleBrandName;
    public String vehicleOemId;
    /**
     * Must be set by the caller before selectApplet when active is true. Without it
     * getKeySignRequest returns null, which writeBuffer turns into a revoke posted to the mailbox
     * and a ShareErrorException.
     */
    public String friendPin;
    /**
     * Full share URL of the form base?v=c#key; getInviteEvreZaInfo and selectApplet both parse it,
     * so instances built with the one-argument constructor cannot use those methods.
     */
    public String xpsUrl;
    public String url;
    /**
     * Text after "/m/" in the URL; it is the file name under which the share record is loaded,
     * saved and removed.
     */
    public String mailboxId;
    public String sharingId;
    /**
     * Auth1 mailbox data from the create request, kept here and in the share record so the later
     * import can put them back on the config before calling setupEndpoint.
     */
    public byte[] confidentMbAuth1 = null;
    public byte[] privateMbAuth1 = null;
    /**
     * Key slot from ep config tag 78; createEndpointKey writes it into the stored key record as
     * its slot id after creation.
     */
    public byte[] keyslot = null;
    public final Context context2;
    /**
     * Per-instance manager used for creation and import. ensureCertificate and the cleanup on
     * failure use EndpointManager.getInstance() instead.
     */
    public final EndpointManager endpoint;
    /**
     * Offset at which the attestation package is written. It is taken from mailbox mapping tag -61
     * and truncated to a short; it keeps its previous value, 0 on a new instance, when that tag is
     * absent.
     */
    public short attestationPackageOffset;
    /**
     * Static, so it is shared by every instance; onActiveChanged and selectApplet both take it
     * around handleScheduledTimer, so a push and a scheduled poll never process a mailbox at the
     * same time.
     */
    public static final Object lock = new Object();

    /**
     * Used when the state is restored later through loadFromRecord, since xpsUrl stays null. Each
     * instance gets its own EndpointManager rather than the shared singleton.
     */
    public KeyShareFriend(Context context) {
        super(context);
        this.vehicleOemId = null;
        this.vehicleBrandId = null;
        this.vehicleBrandName = null;
        this.inviteData = null;
        this.context2 = context;
        this.endpoint = new EndpointManager();
    }

    /**
     * Used for a fresh invitation: xpsUrl is later split by parseXpsUrl into the mailbox url,
     * share key and mailbox id.
     */
    public KeyShareFriend(Context context, String xpsUrl) {
        super(context);
        this.vehicleOemId = null;
        this.vehicleBrandId = null;
        this.vehicleBrandName = null;
        this.inviteData = null;
        this.context2 = context;
        this.xpsUrl = xpsUrl;
        this.endpoint = new EndpointManager();
    }

    @Override
    public final void onActiveChanged(boolean isPushNotify) {
        Log.i("DKF-KeyShareFriend:", "fetchScheduledXPSData begin");
        synchronized (lock) {
            handleScheduledTimer(isPushNotify);
        }
        Log.i("DKF-KeyShareFriend:", "fetchScheduledXPSData done");
    }

    @Override
    public final void loadFromRecord(KeyShareRecord keyShareRecord) {
        this.keyShareRecord = keyShareRecord;
        this.shareKey = keyShareRecord.getSecret();
        this.url = keyShareRecord.getUrl();
        this.deviceClaim = keyShareRecord.getDeviceClaim();
        this.token = keyShareRecord.getNotificationData();
        this.vehicleOemId = keyShareRecord.getVehicleOemId();
        this.mailboxId = keyShareRecord.getMailboxId();
        this.inviteData = keyShareRecord.getInviteData();
        this.vehicleBrandId = keyShareRecord.getVehicleBrandId();
        this.vehicleBrandName = keyShareRecord.getVehicleBrandName();
        String friendlyName = keyShareRecord.getFriendlyName();
        this.keyId = keyShareRecord.getKeyId();
        this.confidentMbAuth1 = keyShareRecord.getConfidentMbAuth1();
        this.privateMbAuth1 = keyShareRecord.getPrivateMbAuth1();
        this.peerIds = keyShareRecord.getActivationOptions();
        if (friendlyName != null) {
            this.friendlyName = friendlyName.getBytes();
        } else {
            this.friendlyName = "MyCar".getBytes();
        }
        this.shareStage = keyShareRecord.getShareStage();
        this.mailboxIds = keyShareRecord.getAuthType();
        this.sharingId = keyShareRecord.getSharingId();
        this.active = keyShareRecord.getDevicePinRequired();
        this.counter = keyShareRecord.getAttempts();
        this.retryLimit = keyShareRecord.getPinLength();
        this.signRequest = keyShareRecord.getSignRequest();
        this.notAfter = keyShareRecord.getNotAfter();
        this.notBefore = keyShareRecord.getNotBefore();
        this.standProfile = keyShareRecord.getStandProfile();
        Log.i("DKF-KeyShareFriend:", "restore data for Friend: \n" + keyShareRecord.toString());
        StringBuilder sb = new StringBuilder();
        sb.append("restore intVate data for Friend: ");
        LogHelper.logHex(this.inviteData, sb, "DKF-KeyShareFriend:");
    }

    /**
     * Returns true only when the applet can be selected and both the "Instance" and "Dev_oem"
     * certificates for the oem id load. Otherwise it starts a TsmTask on a new thread and polls
     * DeviceKeyManager.initialized until it flips or the loop ends. A null oem id returns false at
     * once.
     */
    public static boolean ensureCertificate(String oemId) {
        if (oemId == null) {
            return false;
        }
        DeviceKeyManager instance = DeviceKeyManager.getInstance();
        EndpointManager endpointManager = EndpointManager.getInstance();
        Log.i("DKF-Endpoint:", "checkDkaExist");
        boolean dkaExist = true;
        // As a side effect the singleton's secureElement is set. The select is only a presence
        // probe: on success the channel is closed straight away, and a KtsException marks the
        // applet as missing.
        DkSingleton secureElement = endpointManager.secureElement = DkSingleton.getInstance();
        try {
            secureElement.select(VehicleProtocolConstants.selectAidBytes);
        } catch (KtsException e) {
            e.printStackTrace();
            Log.e("DKF-Endpoint:", "DKA not found!");
            dkaExist = false;
        }
        if (dkaExist) {
            endpointManager.secureElement.close();
            Log.i("DKF-Endpoint:", "DKA exist");
        }
        // Both certificates must exist; if either is missing the download starts even when the
        // applet is present.
        if (dkaExist && DeviceKeyManager.loadCertificate(oemId, "Instance") != null && DeviceKeyManager.loadCertificate(oemId, "Dev_oem") != null) {
            return true;
        }
        Log.i("DKF-KeyShareFriend:", "Certificate not exist, fetch from server ");
        TsmProxy tsmProxy = TsmProxy.instance;
        Log.e("DKF-TSMProxy:", "Get CA from TSM");
        tsmProxy.caId = oemId;
        // The flag is cleared before the task starts so the loop below only reacts to completion
        // of this fetch; the task is created with type 2 and the oem id.
        instance.initialized = false;
        new Thread(new TsmTask(2, tsmProxy, oemId)).start();
        // Each pass sleeps i*500 ms before checking, so the waits grow 0, 500, 1000 ms and so on.
        // Across the 60 passes that sums to 500*(0+1+...+59) = 885000 ms before false is returned.
        for (int i = 0; i < 60; i++) {
            try {
                Log.i("DKF-KeyShareFriend:", "wait server rsp: " + (i * 500) + "ms");
                Thread.sleep((long) (i * 500));
                if (instance.initialized) {
                    // Once the task reports completion, the certificates are re-read; if either is
                    // still missing the method gives up without further waiting.
                    if (DeviceKeyManager.loadCertificate(oemId, "Instance") == null || DeviceKeyManager.loadCertificate(oemId, "Dev_oem") == null) {
                        return false;
                    }
                    Log.i("DKF-KeyShareFriend:", "Certificate ready now");
                    return true;
                }
            } catch (InterruptedException e2) {
                Log.i("DKF-KeyShareFriend:", "Fectch certificate fail " + e2);
                e2.printStackTrace();
                return true;
            }
        }
        return false;
    }

    /**
     * Turns validity bytes into a Date. A 15-byte value is read with a four-digit year and a
     * 13-byte value with a two-digit year; the last byte is always dropped before parsing. Null,
     * any other length or a parse failure yields the current time instead of an error.
     */
    public static Date parseDate(byte[] dateBytes) {
        if (dateBytes == null || !(dateBytes.length == 15 || dateBytes.length == 13)) {
            return new Date();
        }
        // For 15 bytes the first 14 characters are matched against yyyyMMddHHmmss, for 13 bytes
        // the first 12 against yyMMddHHmmss; SimpleDateFormat uses the device's default time zone.
        String pattern = dateBytes.length == 15 ? "yyyyMMddHHmmss" : dateBytes.length == 13 ? "yyMMddHHmmss" : null;
        String dateText = new String(ByteUtils.subArray(dateBytes, 0, dateBytes.length - 1));
        Log.i("dkf-", " date is : " + dateText);
        try {
            Date parse = new SimpleDateFormat(pattern).parse(dateText);
            Log.i("DKF-KeyShareFriend:", " date is : " + parse);
            return parse;
        } catch (ParseException e) {
            e.printStackTrace();
            return new Date();
        }
    }

    /**
     * Reads the owner's invitation for display before any key is created. It queries the mailbox,
     * decrypts the sharing data and accepts two cases. A create request on a share with no stage
     * is parsed into an EvreZaData and saved as a new share record. A PIN-attempts update on an
     * existing record refreshes the attempt count. Mailbox and owner failures become the declared
     * exceptions; a bad status or undecryptable data returns null.
     */
    public final EvreZaData getInviteEvreZaInfo() throws SharingCancelledException, ShareErrorException, MailboxQueryIoException, DeletedMailboxException, OccupiedMailboxException, SelfOccupiedMailboxException {
        // false means the device claim and share stage come from an existing record for this
        // mailbox, or a new random claim is made; a fresh KeyShareRecord replaces
        // this.keyShareRecord either way.
        parseXpsUrl(this.xpsUrl, false);
        Log.e("DKF-KeyShareFriend:", "getInviteEvreZaInformation with claim: " + this.deviceClaim);
        // The key is tried as Base64 first and falls back to hex when the result is not 16 or 32
        // bytes. A 32-character hex key, for example, decodes as Base64 to 24 bytes, so it is
        // re-read as hex into 16 bytes.
        byte[] keyBytes = Base64Codec.decode(this.shareKey);
        if (!(keyBytes.length == 16 || keyBytes.length == 32)) {
            keyBytes = ByteUtils.hexToBytes(this.shareKey);
        }
        // The three sentinel responses are compared exactly before any parsing, each with its own
        // tracking event and exception; anything else is treated as mailbox content.
        byte[] mailboxResponse = KeyShareHandler.queryMailbox(this.deviceClaim, this.url);
        if (ByteUtils.arrayEquals(mailboxResponse, VehicleProtocolConstants.mailboxIoError)) {
            ByteUtils.trackEvent(this.context2, this.vehicleBrandId, "shared", null, "friend_get_invite_data", "query_io_exception");
            throw new MailboxQueryIoException();
        } else if (ByteUtils.arrayEquals(mailboxResponse, VehicleProtocolConstants.mailboxOccupied)) {
            ByteUtils.trackEvent(this.context2, this.vehicleBrandId, "shared", null, "friend_get_invite_data", "query_occupied_mailbox");
            throw new OccupiedMailboxException();
        } else if (ByteUtils.arrayEquals(mailboxResponse, VehicleProtocolConstants.mailboxDeleted)) {
            ByteUtils.trackEvent(this.context2, this.vehicleBrandId, "shared", null, "friend_get_invite_data", "query_deleted_mailbox");
            throw new DeletedMailboxException();
        } else {
            // Parsing goes ahead even when the response does not end with the OK bytes, but
            // statusOk is checked below and such data is discarded.
            boolean statusOk = ByteUtils.endsWith(mailboxResponse, VehicleProtocolConstants.responseOkBytes);
            byte[] mailboxData = TlvParser.getTagContent(mailboxResponse, VehicleProtocolConstants.mailboxDataTag);
            byte[] encryptedPayload = TlvParser.getTagValue(mailboxData, VehicleProtocolConstants.sharingPayloadTag);
            byte[] sharingData = null;
            if (encryptedPayload != null) {
                Log.i("DKF-KeyShareFriend:", "Json pload: " + new String(encryptedPayload));
                // When decryption fails sharingData stays null, and the method returns null
                // further down. On success the sharing id, auth type and activation options are
                // copied both to this instance and to the record that is saved later.
                GenericSharingData genericSharingData = GenericSharingData.createFromXPSEncryptedData(encryptedPayload, keyBytes);
                if (genericSharingData == null) {
                    Log.i("DKF-KeyShare:", "Fatal, wrong data format ");
                } else {
                    sharingData = genericSharingData.getSharingData();
                    this.peerIds = genericSharingData.getActivationOptions();
                    this.mailboxIds = genericSharingData.getAuthType();
                    this.sharingId = genericSharingData.getSharingId();
                    this.keyShareRecord.setAuthType(this.mailboxIds);
                    this.keyShareRecord.setActivationOptions(this.peerIds);
                    this.keyShareRecord.setSharingId(this.sharingId);
                }
            } else {
                Log.i("DKF-KeyShareFriend:", "Fatal, empty share pload from owner: ");
            }
            if (!statusOk || sharingData == null) {
                sharingData = null;
            } else {
                // Only two shapes pass: a create request while no share stage exists, or a
                // PIN-attempts tag. For anything else the fail tag decides. A fail tag whose
                // reason equals TAG_OWNER throws SharingCancelledException, any other fail tag
                // throws ShareErrorException, and no fail tag throws SelfOccupiedMailboxException.
                // A create request that arrives after a stage has been stored therefore ends here.
                if (TlvParser.getTagValue(sharingData, VehicleProtocolConstants.createRequestTag) == null || this.shareStage != null) {
                    if (TlvParser.getTagValue(sharingData, VehicleProtocolConstants.pinAttemptsTag) == null) {
                        byte[] failData = TlvParser.getTagValue(sharingData, VehicleProtocolConstants.shareFailTag);
                        if (failData != null) {
                            // The reason is the value under the one-byte tag 109 inside the fail
                            // block; a missing reason counts as a generic failure, not a
                            // cancellation.
                            byte[] failReason = TlvParser.getTagValue(failData, new byte[]{109});
                            if (failReason == null || !ByteUtils.arrayEquals(failReason, KeyShareHandler.TAG_OWNER)) {
                                ByteUtils.trackEvent(this.context2, this.vehicleBrandId, "shared", null, "friend_get_invite_data", "key_share_fail");
                                throw new ShareErrorException("mailbox tag is 7f6c");
                            }
                            Log.i("DKF-KeyShareFriend:", "sharing cancel by owner");
                            ByteUtils.trackEvent(this.context2, this.vehicleBrandId, "shared", null, "friend_get_invite_data", "cancel_by_owner");
                            throw new SharingCancelledException();
                        }
                        ByteUtils.trackEvent(this.context2, this.vehicleBrandId, "shared", null, "friend_get_invite_data", "self_occupied_mailbox");
                        throw new SelfOccupiedMailboxException();
                    }
                }
            }
            // Reached with null when the status was not OK or the payload could not be decrypted.
            if (sharingData == null) {
                Log.e("DKF-KeyShareFriend:", "getInviteEvreZaInformation null");
                return null;
            }
            // When both tags are present the create request branch wins; the PIN-attempts branch
            // only runs without one.
            byte[] pinAttempts = TlvParser.getTagValue(sharingData, VehicleProtocolConstants.pinAttemptsTag);
            byte[] createRequest = TlvParser.getTagValue(sharingData, VehicleProtocolConstants.createRequestTag);
            EvreZaData evreZaData = null;
            if (createRequest != null) {
                Log.i("DKF-KeyShareFriend:", "get evreza data from createRequest");
                this.inviteData = createRequest;
                ByteUtils.hexToBytes(this.shareKey);
                EndpointManager endpointManager = this.endpoint;
                // The config is stored back into the manager so the values parsed below land on
                // the same object the manager uses for the duplicate search.
                EPConfig config = endpointManager.getConfig();
                endpointManager.config = config;
                String routingOemId = null;
                // Top-level blocks are matched independently against each known tag, so one pass
                // fills the ep config, auth1 config, owner profile and validity, routing oem id
                // and brand, and PIN settings. A tag that repeats overwrites the earlier value.
                for (DataBlock dataBlock : LogHelper.parseTlv(10, createRequest).entries) {
                    if (ByteUtils.arrayEquals(dataBlock.header, VehicleProtocolConstants.epConfigTag)) {
                        applyEpConfig(dataBlock.payload, config);
                    }
                    if (ByteUtils.arrayEquals(dataBlock.header, VehicleProtocolConstants.auth1ConfigTag)) {
                        applyAuth1Config(dataBlock.payload, config);
                    }
                    if (ByteUtils.arrayEquals(dataBlock.header, VehicleProtocolConstants.ownerConfigTag)) {
                        Log.e("DKF-KeyShareFriend:", "Extract config data from Owner!");
                        sendTerminate(dataBlock.payload);
                    }
                    if (ByteUtils.arrayEquals(dataBlock.header, new byte[]{89})) {
                        routingOemId = parseRoutingInfo(dataBlock.payload);
                        this.vehicleOemId = routingOemId;
                        Log.e("DKF-KeyShareFriend:", "Vehicle oem id: " + routingOemId);
                    }
                    if (ByteUtils.arrayEquals(dataBlock.header, VehicleProtocolConstants.pinAttemptsTag)) {
                        // Presence of the PIN-attempts block alone means a PIN is required; its
                        // payload, read as a big number and cast to int, is the attempt count.
                        this.active = true;
                        this.counter = (int) ByteUtils.bytesToLong(dataBlock.payload);
                        Log.i("DKF-KeyShareFriend:", "mDevicePinRequired: " + this.active + " mAttempts: " + this.counter);
                    }
                    if (ByteUtils.arrayEquals(dataBlock.header, VehicleProtocolConstants.pinLengthTag)) {
                        this.retryLimit = (int) ByteUtils.bytesToLong(dataBlock.payload);
                        Log.i("DKF-KeyShareFriend:", "mPinLen: " + this.retryLimit);
                    }
                }
                // Here a missing certificate is only logged so the invitation can still be shown;
                // createEndpointKey aborts in the same situation.
                if (!ensureCertificate(routingOemId)) {
                    Log.e("DKF-KeyShareFriend:", "Certificate is not ready!");
                }
                EvreZaData newKeyData = new EvreZaData();
                newKeyData.setAccessProfile(new EvreZaAccessProfile(this.standProfile));
                newKeyData.set_friendly_name(new String(this.friendlyName));
                newKeyData.setVehicleOemId(this.vehicleOemId);
                newKeyData.setNotAfterTime(parseDate(this.notAfter));
                newKeyData.setNotBeforeTime(parseDate(this.notBefore));
                newKeyData.setVehicleBrandId(this.vehicleBrandName);
                // Looks for an existing key for the same vehicle by comparing hex vehicle ids
                // without case. Only the first match is used, so the display record can carry that
                // key's id and type.
                byte[] vehicleId = config.getVehicleId();
                ArrayList listKeyIds = endpointManager.listKeyIds();
                String duplicateKeyId = null;
                if (listKeyIds.size() != 0) {
                    String vehicleIdHex = ByteUtils.bytesToHex(vehicleId);
                    Iterator it = listKeyIds.iterator();
                    while (it.hasNext()) {
                        String candidateKeyId = (String) it.next();
                        CipherSession cipherSession;
                        try {
                            cipherSession = endpointManager.viewCertificate(candidateKeyId);
                        } catch (IOException | CertificateException e) {
                            e.printStackTrace();
                            cipherSession = null;
                        } catch (KeyTerminatedException e3) {
                            Log.e("DKF-Endpoint:", "The key termniated, to be deleted: " + candidateKeyId);
                            endpointManager.getConfig().loadLongTermConfig(this.context2, ByteUtils.hexToBytes(candidateKeyId));
                            String foundVehicleId = ByteUtils.bytesToHex(endpointManager.getConfig().getVehicleId());
                            Log.i("DKF-Endpoint:", "find VehicleId: " + foundVehicleId);
                            Log.i("DKF-Endpoint:", "to be created VehicleId: " + vehicleIdHex);
                            if (foundVehicleId.equalsIgnoreCase(vehicleIdHex)) {
                                Log.i("DKF-Endpoint:", "find duplicate vehicle id, report it ");
                                duplicateKeyId = candidateKeyId;
                                break;
                            }
                            endpointManager.config = null;
                            continue;
                        }
                        if (cipherSession == null) {
                            Log.e("DKF-Endpoint:", "wrong keyId, skipp: " + candidateKeyId);
                            continue;
                        }
                        String foundVehicleId = cipherSession.vehicleId;
                        Log.i("DKF-Endpoint:", "find VehicleId: " + foundVehicleId);
                        Log.i("DKF-Endpoint:", "to be created VehicleId: " + vehicleIdHex);
                        if (foundVehicleId.equalsIgnoreCase(vehicleIdHex)) {
                            // The matched key's type is copied onto the manager's config so the
                            // type choice below can read it.
                            String keyType = cipherSession.getKeyType();
                            endpointManager.getConfig().setKeyType(keyType);
                            Log.i("DKF-Endpoint:", "find duplicate vehicle id, report it ");
                            duplicateKeyId = candidateKeyId;
                            break;
                        }
                    }
                } else {
                    Log.i("DKF-Endpoint:", "empty, no keys exist! ");
                }
                if (duplicateKeyId != null) {
                    Log.i("DKF-KeyShareFriend:", "duplicate vehicle id exist, set it to key data");
                    // SHARED or FRND on the matched key gives FRND; any other type gives OWNR. The
                    // key type is then cleared on the config so it does not carry over to later
                    // work.
                    if (config.getKeyType().equalsIgnoreCase("SHARED") || config.getKeyType().equalsIgnoreCase("FRND")) {
                        newKeyData.setKeyType("FRND");
                    } else {
                        newKeyData.setKeyType("OWNR");
                    }
                    newKeyData.setEvreZaId(duplicateKeyId);
                    config.setKeyType(null);
                    Log.i("DKF-KeyShareFriend:", "keyId: " + duplicateKeyId);
                    Log.i("DKF-KeyShareFriend:", "key type: " + newKeyData.getKeyType());
                    Log.i("DKF-KeyShareFriend:", "Vehicle ID: " + ByteUtils.bytesToHex(config.getVehicleId()));
                }
                // An unknown brand name leaves vehicleBrandId unchanged.
                BrandInfo findByBrandName = VehicleProtocolConstants.findByBrandName(this.vehicleBrandName);
                if (findByBrandName != null) {
                    this.vehicleBrandId = findByBrandName.brandCode;
                }
                // With a PIN required the display status becomes "dk_need_fpin", and the PIN flag,
                // length and attempts are saved so the later create step can check them.
                if (this.active) {
                    newKeyData.setStatus("dk_need_fpin");
                    this.keyShareRecord.setDevicePinRequired(this.active);
                    this.keyShareRecord.setPinLength(this.retryLimit);
                    this.keyShareRecord.setAttempts(this.counter);
                }
                // Everything parsed from the invitation goes into the record, including the raw
                // create request, so selectApplet can rebuild the same state after the user
                // confirms.
                this.keyShareRecord.setShareType("FRIEND");
                this.keyShareRecord.setVehicleOemId(this.vehicleOemId);
                byte[] friendlyNameBytes = this.friendlyName;
                if (friendlyNameBytes != null) {
                    this.keyShareRecord.setFriendlyName(new String(friendlyNameBytes));
                }
                this.keyShareRecord.setInviteData(this.inviteData);
                this.keyShareRecord.setNotBefore(this.notBefore);
                this.keyShareRecord.setNotAfter(this.notAfter);
                this.keyShareRecord.setStandProfile(this.standProfile);
                this.keyShareRecord.setVehicleBrandName(this.vehicleBrandName);
                this.keyShareRecord.setVehicleBrandId(this.vehicleBrandId);
                Log.e("DKF-KeyShareFriend:", "set keyData done for: " + newKeyData.getVehicleOemId());
                Log.e("DKF-KeyShareFriend:", "save record with file: " + this.mailboxId);
                // Saved under the mailbox id, the same name selectApplet, getKeySignRequest and
                // the polls load from.
                saveShareRecord(this.mailboxId, this.keyShareRecord);
                evreZaData = newKeyData;
            } else if (pinAttempts != null) {
                Log.i("DKF-KeyShareFriend:", "share record exist, get evreza data from record");
                Log.i("DKF-KeyShareFriend:", "mStandardProfile: " + this.standProfile + " mFriendlyName: " + ByteUtils.bytesToHex(this.friendlyName) + " mVehicleOemId: " + this.vehicleOemId);
                Log.i("DKF-KeyShareFriend:", "mNotAfter: " + ByteUtils.bytesToHex(this.notAfter) + " mNotBefore: " + ByteUtils.bytesToHex(this.notBefore) + " mVehicleBrandName: " + this.vehicleBrandName);
                Log.i("DKF-KeyShareFriend:", "mDevicePinRequired: " + this.active);
                // loadFromRecord replaces every field, this.keyShareRecord included, with the
                // stored values. Only the attempt count is then overwritten with the owner's new
                // value and saved.
                KeyShareRecord loadShareRecord = (KeyShareRecord) KeyShareHandler.loadShareRecord(this.context2, this.mailboxId);
                loadFromRecord(loadShareRecord);
                this.counter = (int) ByteUtils.bytesToLong(pinAttempts);
                loadShareRecord.setAttempts(this.counter);
                saveShareRecord(this.mailboxId, loadShareRecord);
                evreZaData = new EvreZaData();
                evreZaData.setAccessProfile(new EvreZaAccessProfile(this.standProfile));
                evreZaData.set_friendly_name(new String(this.friendlyName));
                evreZaData.setVehicleOemId(this.vehicleOemId);
                evreZaData.setNotAfterTime(parseDate(this.notAfter));
                evreZaData.setNotBeforeTime(parseDate(this.notBefore));
                evreZaData.setVehicleBrandId(this.vehicleBrandName);
                // A PIN-protected share re-read this way shows "dk_reentry_fpin" so the caller can
                // ask for the PIN again.
                if (this.active) {
                    evreZaData.setStatus("dk_reentry_fpin");
                    Log.i("DKF-KeyShareFriend:", "set key data status as retry fpin");
                }
            }
            if (evreZaData != null) {
                Log.e("DKF-KeyShareFriend:", "shared evreza Data: " + evreZaData.getVehicleOemId());
                Log.i("DKF-KeyShareFriend:", "shared evreza Data: " + evreZaData.toString());
            }
            // Null when the data held neither a create request nor a PIN-attempts tag.
            return evreZaData;
        }
    }

    /**
     * Builds the sign request sent back to the owner and saves it in the share record. The blocks
     * go in this order: device oem certificate, instance certificate, endpoint certificate from
     * createEndpointKey, an optional encryption block, and an optional friend PIN. They are
     * concatenated and wrapped in the sign request tag. Missing certificates raise
     * GenericShareException, and a required but unset PIN returns null.
     */
    public final byte[] getKeySignRequest() throws GenericShareException, CertificateException {
        byte[] keyIdBytes = ByteUtils.hexToBytes(this.keyId);
        DeviceKeyManager instance = DeviceKeyManager.getInstance();
        byte[] loadCertificate = DeviceKeyManager.loadCertificate(this.vehicleOemId, "Dev_oem");
        byte[] instanceCertificate = instance.getInstanceCertificate(this.vehicleOemId);
        if (loadCertificate == null || instanceCertificate == null) {
            Log.e("DKF-KeyShareFriend:", "ca is not ready");
            throw new GenericShareException("external CA or instace CA is not ready");
        }
        byte[] endpointCert = this.payload;
        EndpointManager endpointManager = this.endpoint;
        // The encryption block is only created when a confidential mailbox size is configured and
        // is not the two zero bytes.
        byte[] createEncryption = (endpointManager.getConfig().getConfMbxSize() == null || ByteUtils.arrayEquals(endpointManager.getConfig().getConfMbxSize(), new byte[]{0, 0})) ? null : endpointManager.createEncryption(keyIdBytes);
        ArrayList arrayList = new ArrayList();
        arrayList.add(new DataBlock(VehicleProtocolConstants.deviceOemCertTag, loadCertificate));
        arrayList.add(new DataBlock(VehicleProtocolConstants.instanceCertTag, instanceCertificate));
        arrayList.add(new DataBlock(VehicleProtocolConstants.endpointCertTag, endpointCert));
        // Only the ep-encrypt value is taken from what createEncryption returns; if that tag is
        // absent the failure is logged and the request is still built without it.
        if (createEncryption != null) {
            byte[] encryptTag = VehicleProtocolConstants.epEncryptTag;
            byte[] encryptData = TlvParser.getTagValue(createEncryption, encryptTag);
            if (encryptData != null) {
                arrayList.add(new DataBlock(encryptTag, encryptData));
            } else {
                LogHelper.logHex(createEncryption, new StringBuilder("Fatal! unable to get ep_encrypt data: "), "DKF-KeyShareFriend:");
            }
        }
        // With a PIN required, a null friendPin returns null before anything is saved; writeBuffer
        // maps that to a revoke and failure reason 2.
        if (this.active) {
            String pin = this.friendPin;
            if (pin == null) {
                Log.e("DKF-KeyShareFriend:", "Fatal! mFPin is null");
                return null;
            }
            arrayList.add(new DataBlock(VehicleProtocolConstants.friendPinTag, pin.getBytes()));
        }
        byte[] requestTag = VehicleProtocolConstants.signRequestTag;
        byte[] requestBody = new byte[0];
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            requestBody = ByteUtils.concat(requestBody, ((DataBlock) it.next()).toBytes());
        }
        byte[] request = ByteUtils.buildTlv(requestTag, requestBody);
        // Stored so handleScheduledTimer can post the same request again when the share is already
        // "created". A share record must already exist under the mailbox id.
        KeyShareRecord loadShareRecord = (KeyShareRecord) KeyShareHandler.loadShareRecord(this.context2, this.mailboxId);
        loadShareRecord.setSignRequest(request);
        saveShareRecord(this.mailboxId, loadShareRecord);
        Log.i("DKF-KeyShareFriend:", "save sign request");
        StringBuilder sb = new StringBuilder();
        sb.append("get_key_sign_request new: ");
        LogHelper.logHex(request, sb, "DKF-KeyShareFriend:");
        return request;
    }

    /**
     * Splits dot-separated routing text into oem id, a middle part that is discarded, and brand
     * name. "A.B.C" sets vehicleOemId to "A" and vehicleBrandName to "C" and returns "A". With no
     * dot it returns null and changes nothing.
     */
    public final String parseRoutingInfo(byte[] routingData) {
        if (routingData == null) {
            return null;
        }
        String routingInfo = new String(routingData);
        Log.i("DKF-KeyShareFriend:", "Routing Info: " + routingInfo);
        int indexOf = routingInfo.indexOf(".");
        if (indexOf < 0) {
            return null;
        }
        this.vehicleOemId = routingInfo.substring(0, indexOf);
        String substring = routingInfo.substring(indexOf + 1);
        int indexOf2 = substring.indexOf(".");
        // With only one dot, "A.B" for example, vehicleOemId is already set to "A" but null is
        // returned and the brand stays as it was; callers then overwrite vehicleOemId with that
        // null.
        if (indexOf2 < 0) {
            return null;
        }
        substring.substring(0, indexOf2);
        // Everything after the second dot is the brand, so "A.B.C.D" gives the brand "C.D".
        this.vehicleBrandName = substring.substring(indexOf2 + 1);
        Log.i("DKF-KeyShareFriend:", "Routing Info: Brand " + this.vehicleBrandName);
        return this.vehicleOemId;
    }

    /**
     * Creates the key and always posts an outcome to the mailbox, so the owner sees success or a
     * revoke. On success the mailbox update response is returned. Failures are thrown only after
     * the revoke has been posted, except a duplicate key that cannot be deleted, which throws
     * DuplicateDeleteException without posting anything.
     */
    public final byte[] writeBuffer(byte[] createRequest) throws SharedKeyReplaceException, ShareMessageException, DuplicateDeleteException, ShareErrorException {
        byte[] revokeTag = KeyShareHandler.TAG_REVOKE;
        GenericSharingData genericSharingData = new GenericSharingData();
        int succeeded = 0;
        boolean created;
        int failReason;
        byte[] sharingPayload;
        // Sharing data type 2 marks a sign request; every failure path below switches it to type 5
        // with a revoke-style payload.
        int dataType = LogHelper.sharingDataType(2);
        // Failure reason codes decide what is thrown later. SharedKeyReplaceException gives reason
        // 1 and a revoke. ShareErrorException gives reason 2 and a revoke. GenericShareException,
        // CertificateException and ShareMessageException give reason 0, with the payload built
        // from TAG_TYPE, TAG_VERSION and TAG_REVOKE respectively.
        try {
            createEndpointKey(createRequest);
            sharingPayload = getKeySignRequest();
            created = true;
            failReason = 0;
        } catch (SharedKeyReplaceException e) {
            dataType = LogHelper.sharingDataType(5);
            sharingPayload = KeyShareHandler.buildPayload(revokeTag);
            created = false;
            failReason = 1;
        } catch (GenericShareException e2) {
            dataType = LogHelper.sharingDataType(5);
            sharingPayload = KeyShareHandler.buildPayload(KeyShareHandler.TAG_TYPE);
            created = false;
            failReason = 0;
        } catch (CertificateException e3) {
            dataType = LogHelper.sharingDataType(5);
            sharingPayload = KeyShareHandler.buildPayload(KeyShareHandler.TAG_VERSION);
            created = false;
            failReason = 0;
        } catch (ShareErrorException e4) {
            dataType = LogHelper.sharingDataType(5);
            sharingPayload = KeyShareHandler.buildPayload(revokeTag);
            created = false;
            failReason = 2;
        } catch (ShareMessageException e5) {
            dataType = LogHelper.sharingDataType(5);
            sharingPayload = KeyShareHandler.buildPayload(revokeTag);
            created = false;
            failReason = 0;
        } catch (DuplicateVehicleException e6) {
            ByteUtils.trackEvent(this.context2, this.vehicleBrandId, "shared", null, "friend_continue_create_key", "duplicate_delete_fail");
            throw new DuplicateDeleteException();
        }
        // A null sign request, which happens when the PIN is missing, is handled like a
        // ShareErrorException: revoke payload and reason 2.
        if (sharingPayload == null) {
            dataType = LogHelper.sharingDataType(5);
            sharingPayload = KeyShareHandler.buildPayload(revokeTag);
            failReason = 2;
        } else if (created) {
            succeeded = 1;
        }
        // The payload travels as hex with the sharing id, auth type, activation options and PIN
        // length echoed back.
        genericSharingData.setSharingData(ByteUtils.bytesToHex(sharingPayload));
        genericSharingData.setSharingDataType(dataType);
        genericSharingData.setSharingId(this.sharingId);
        // The friend key id is sent upper-case, or as an empty string when no key was created.
        genericSharingData.setFriendKeyId(this.keyId != null ? this.keyId.toUpperCase() : "");
        genericSharingData.setAuthType(this.mailboxIds);
        genericSharingData.setActivationOptions(this.peerIds);
        genericSharingData.setPinLen(this.retryLimit);
        byte[] updateMailbox = updateMailbox(this.deviceClaim, this.url, genericSharingData);
        // A mailbox deleted during the update clears the local share record and reports status
        // 22018, but the method still goes on to throw or return as if the update had gone
        // through.
        if (ByteUtils.arrayEquals(updateMailbox, VehicleProtocolConstants.mailboxDeletedOnUpdate)) {
            EvreZaService.notifyShareStatus(this.context2, true, 22018, null);
            removeShareRecord(this.mailboxId);
            ByteUtils.trackEvent(this.context2, this.vehicleBrandId, "shared", null, "friend_continue_create_key", "update_deleted_mailbox");
        }
        // Reason 1 throws SharedKeyReplaceException, reason 2 ShareErrorException, and anything
        // else ShareMessageException, each after its tracking event.
        if (succeeded == 0) {
            if (failReason == 1) {
                ByteUtils.trackEvent(this.context2, this.vehicleBrandId, "shared", null, "friend_continue_create_key", "owner_key_exist");
                throw new SharedKeyReplaceException();
            } else if (failReason == 2) {
                ByteUtils.trackEvent(this.context2, this.vehicleBrandId, "shared", null, "friend_continue_create_key", "create_payload_null");
                throw new ShareErrorException("Fatal No payload data!");
            } else {
                ByteUtils.trackEvent(this.context2, this.vehicleBrandId, "shared", null, "friend_continue_create_key", "key_create_fail");
                throw new ShareMessageException("create fail");
            }
        } else {
            return updateMailbox;
        }
    }

    /**
     * Copies one-byte-tagged fields of the owner's ep config into the given config, matching only
     * on the first header byte. Tags 70 and 71 keep just the first payload byte, and tag 78 is
     * also kept in keyslot for the stored key record.
     */
    public final void applyEpConfig(byte[] configData, EPConfig config) {
        TlvParser parser = LogHelper.parseTlv(10, configData);
        for (DataBlock dataBlock : parser.entries) {
            if (dataBlock.header[0] == 70) {
                Log.i("DKF-KeyShareFriend:", "ep conf option_group_1 ");
                config.setTag46(dataBlock.payload[0]);
            }
            if (dataBlock.header[0] == 71) {
                config.setTag47(dataBlock.payload[0]);
            }
            if (dataBlock.header[0] == 91) {
                config.setVehiclePK(dataBlock.payload);
            }
            if (dataBlock.header[0] == 92) {
                config.setVersion(dataBlock.payload);
            }
            if (dataBlock.header[0] == 81) {
                config.setNotBefore(dataBlock.payload);
            }
            if (dataBlock.header[0] == 82) {
                config.setNotAfter(dataBlock.payload);
            }
            if (dataBlock.header[0] == 73) {
                byte[] authPk = dataBlock.payload;
                // The number of 65-byte public keys is the smaller of the block's type value and
                // the payload length, divided by 65. A 130-byte payload gives two keys and a
                // 100-byte payload gives one; the split copies are only logged.
                int i = (authPk == null ? 0 : Math.min(dataBlock.type, authPk.length)) / 65;
                Log.i("DKF-KeyShareFriend:", "ep conf auth_pk number: " + i);
                byte[][] authPks = new byte[i][65];
                for (int i2 = 0; i2 < i; i2++) {
                    System.arraycopy(authPk, i2 * 65, authPks[i2], 0, 65);
                    StringBuilder sb = new StringBuilder();
                    sb.append("\n auth_pk[");
                    sb.append(i2);
                    sb.append("]: ");
                    sb.append(ByteUtils.bytesToHex(authPks[i2]));
                    Log.i("DKF-KeyShareFriend:", sb.toString());
                }
                // The whole payload is stored as received, including any trailing bytes past the
                // last full 65-byte key.
                config.setAuthPk(authPk);
            }
            if (dataBlock.header[0] == 74) {
                config.setConfMbxSize(dataBlock.payload);
            }
            if (dataBlock.header[0] == 75) {
                config.setPrivMbxSize(dataBlock.payload);
            }
            if (dataBlock.header[0] == 77) {
                config.setVehicleId(dataBlock.payload);
            }
            if (dataBlock.header[0] == 78) {
                Log.i("DKF-KeyShareFriend:", "skip friend slot id as retrive from online ");
                config.setKeyslot(dataBlock.payload);
                this.keyslot = dataBlock.payload;
            }
            if (dataBlock.header[0] == 87) {
                Log.i("DKF-KeyShareFriend:", "ep conf counter_limit ");
                config.setCountLimit(dataBlock.payload);
            }
            if (dataBlock.header[0] == 87) {
                Log.i("DKF-KeyShareFriend:", "ep conf counter_limit ");
                config.setCountLimit(dataBlock.payload);
            }
        }
    }

    /**
     * Processes whatever the owner has left in the mailbox. A deleted mailbox, a failure notice, a
     * PIN re-entry request, a create request or an import request each lead to a status, a key
     * action or cleanup. The wake-up service is re-armed only for a push whose mailbox held no
     * usable result or only a create request. Import finishes the share: the key is registered or
     * terminated, and the mailbox and share record are deleted either way.
     */
    public final void handleScheduledTimer(boolean isPushNotify) {
        boolean reschedule;
        Log.i("DKF-KeyShareFriend:", "handleFriendShareScheduledTimer! ");
        byte[] mailboxResponse = KeyShareHandler.queryMailbox(this.deviceClaim, this.url);
        // A deleted mailbox ends the share only while a local share record file exists, which
        // reports status 22014 and removes it; the method returns without rescheduling either way.
        if (ByteUtils.arrayEquals(mailboxResponse, VehicleProtocolConstants.mailboxDeleted)) {
            if (DKStorageManager.checkEvreZaFile(this.context2, this.mailboxId)) {
                EvreZaService.notifyShareStatus(this.context2, true, 22014, null);
                Log.i("DKF-KeyShareFriend:", "share is not done, report error to onetrack");
                ByteUtils.trackEvent(this.context2, this.vehicleBrandId, "shared", null, "friend_handle_schedule_timer", "query_deleted_mailbox");
                removeShareRecord(this.mailboxId);
            }
            return;
        }
        byte[] sharingData = null;
        boolean statusOk = false;
        byte[] encryptedPayload = null;
        // A response of two bytes or fewer carries no mailbox data and is treated like an empty
        // mailbox.
        if (mailboxResponse != null && mailboxResponse.length > 2) {
            statusOk = ByteUtils.endsWith(mailboxResponse, VehicleProtocolConstants.responseOkBytes);
            byte[] mailboxData = TlvParser.getTagContent(mailboxResponse, VehicleProtocolConstants.mailboxDataTag);
            encryptedPayload = TlvParser.getTagValue(mailboxData, VehicleProtocolConstants.sharingPayloadTag);
        }
        if (encryptedPayload != null) {
            Log.i("DKF-KeyShareFriend:", "Json pload: " + new String(encryptedPayload));
            // Same key decoding as for the invitation: Base64 first, then hex when the result is
            // not 16 or 32 bytes.
            byte[] keyBytes = Base64Codec.decode(this.shareKey);
            if (!(keyBytes.length == 16 || keyBytes.length == 32)) {
                keyBytes = ByteUtils.hexToBytes(this.shareKey);
            }
            GenericSharingData genericSharingData = GenericSharingData.createFromXPSEncryptedData(encryptedPayload, keyBytes);
            if (genericSharingData == null) {
                Log.i("DKF-KeyShare:", "Fatal, wrong data format ");
            } else {
                sharingData = genericSharingData.getSharingData();
                this.peerIds = genericSharingData.getActivationOptions();
            }
        } else {
            Log.i("DKF-KeyShareFriend:", "Fatal, empty share pload from owner: ");
        }
        // A non-OK status or undecryptable data leaves nothing to act on, so another poll is
        // wanted.
        if (!statusOk || sharingData == null) {
            reschedule = true;
        } else {
            byte[] createRequest = TlvParser.getTagValue(sharingData, VehicleProtocolConstants.createRequestTag);
            byte[] importRequest = TlvParser.getTagValue(sharingData, VehicleProtocolConstants.importRequestTag);
            byte[] failData = TlvParser.getTagValue(sharingData, VehicleProtocolConstants.shareFailTag);
            byte[] pinAttempts = TlvParser.getTagValue(sharingData, VehicleProtocolConstants.pinAttemptsTag);
            // A fail block that has no reason tag is ignored, and processing continues with the
            // other tags.
            if (failData != null) {
                Log.i("DKF-KeyShareFriend:", "Fatal! mailbox data tag: 7f6c, share failed");
                byte[] failReason = TlvParser.getTagValue(failData, new byte[]{109});
                if (failReason != null) {
                    int status;
                    String event;
                    // TAG_FRIEND reports 22034, TAG_OWNER 22038, and any other reason 22020; each
                    // also gives a matching tracking event.
                    if (ByteUtils.arrayEquals(failReason, KeyShareHandler.TAG_FRIEND)) {
                        Log.i("DKF-KeyShareFriend:", "sharing cancle by owner, no valid Pin received after max number of attempts ");
                        status = 22034;
                        event = "share_max_attempts_fpin";
                    } else if (ByteUtils.arrayEquals(failReason, KeyShareHandler.TAG_OWNER)) {
                        Log.i("DKF-KeyShareFriend:", "sharing cancel by owner");
                        status = 22038;
                        event = "cancel_by_owner";
                    } else {
                        event = "key_share_fail";
                        status = 22020;
                    }
                    EvreZaService.notifyShareStatus(this.context2, true, status, null);
                    // On failure everything tied to the share is undone: the record, the created
                    // key and its long-term config, and the mailbox itself. The method then
                    // returns with no reschedule.
                    removeShareRecord(this.mailboxId);
                    EndpointManager instance = EndpointManager.getInstance();
                    instance.terminateKey(this.keyId);
                    instance.getConfig().removeLongTermConf(this.context2, ByteUtils.hexToBytes(this.keyId));
                    KeyShareHandler.deleteMailbox(this.deviceClaim, this.url);
                    ByteUtils.trackEvent(this.context2, this.vehicleBrandId, "shared", null, "friend_handle_schedule_timer", event);
                    return;
                }
            }
            // The owner asked for the PIN again; the app is notified with 22033 and this pass ends
            // without rescheduling.
            if (pinAttempts != null) {
                Log.i("DKF-KeyShareFriend:", "pin reEntry request, need reEntry friend pin");
                EvreZaService.notifyShareStatus(this.context2, true, 22033, null);
                return;
            }
            if (createRequest != null) {
                byte[] response = mailboxResponse;
                // A create request that was already handled is not executed twice. In stage
                // "created" the stored sign request is posted again. In stage "imported" nothing
                // is sent and the original response is kept.
                if (this.shareStage != null && (this.shareStage.equalsIgnoreCase("created") || this.shareStage.equalsIgnoreCase("imported"))) {
                    Log.i("DKF-KeyShareFriend:", "duplicated handle of push or schedule task ");
                    if (this.shareStage.equalsIgnoreCase("created")) {
                        Log.i("DKF-KeyShareFriend:", "share stage: " + this.shareStage + " handle re sign request");
                        KeyShareRecord loadShareRecord = (KeyShareRecord) KeyShareHandler.loadShareRecord(this.context2, this.mailboxId);
                        byte[] signRequest = loadShareRecord.getSignRequest();
                        String keyId = loadShareRecord.getKeyId();
                        String[] authType = loadShareRecord.getAuthType();
                        String sharingId = loadShareRecord.getSharingId();
                        String[] activationOptions = loadShareRecord.getActivationOptions();
                        Integer pinLength = loadShareRecord.getPinLength();
                        String deviceClaim = loadShareRecord.getDeviceClaim();
                        String url = loadShareRecord.getUrl();
                        // The resend is built entirely from the stored record, not from the fields
                        // on this instance, so it matches what was posted the first time.
                        if (signRequest == null) {
                            Log.e("DKF-KeyShareFriend:", "Fatal! sign request in record is null ");
                            response = null;
                        } else {
                            GenericSharingData genericSharingData = new GenericSharingData();
                            genericSharingData.setSharingData(ByteUtils.bytesToHex(signRequest));
                            genericSharingData.setSharingDataType(LogHelper.sharingDataType(2));
                            genericSharingData.setSharingId(sharingId);
                            genericSharingData.setFriendKeyId(keyId.toUpperCase());
                            genericSharingData.setAuthType(authType);
                            genericSharingData.setActivationOptions(activationOptions);
                            genericSharingData.setPinLen(pinLength);
                            response = updateMailbox(deviceClaim, url, genericSharingData);
                            if (ByteUtils.arrayEquals(response, VehicleProtocolConstants.mailboxDeletedOnUpdate)) {
                                EvreZaService.notifyShareStatus(this.context2, true, 22018, null);
                                removeShareRecord(this.mailboxId);
                                ByteUtils.trackEvent(this.context2, this.vehicleBrandId, "shared", null, "friend_reupdate_sign_request", "update_deleted_mailbox");
                            }
                        }
                    }
                } else {
                    // First handling of a create request. Failures report 22020, 22035 or 22001
                    // and return without rescheduling. A SharedKeyReplaceException is not tracked
                    // here because writeBuffer already did that.
                    try {
                        response = writeBuffer(createRequest);
                    } catch (ShareErrorException | ShareMessageException e) {
                        e.printStackTrace();
                        Log.i("DKF-KeyShareFriend:", "Fatal!, create fail");
                        EvreZaService.notifyShareStatus(this.context2, true, 22020, null);
                        ByteUtils.trackEvent(this.context2, this.vehicleBrandId, "shared", null, "friend_continue_create_key", "key_create_fail");
                        return;
                    } catch (DuplicateDeleteException e2) {
                        Log.i("DKF-KeyShareFriend:", "Fatal! duplicate key delete fail");
                        e2.printStackTrace();
                        EvreZaService.notifyShareStatus(this.context2, true, 22035, null);
                        ByteUtils.trackEvent(this.context2, this.vehicleBrandId, "shared", null, "friend_continue_create_key", "duplicate_delete_fail");
                        return;
                    } catch (SharedKeyReplaceException e3) {
                        Log.i("DKF-KeyShareFriend:", "Fatal! shared key unable to replace owner key");
                        e3.printStackTrace();
                        EvreZaService.notifyShareStatus(this.context2, true, 22001, null);
                        return;
                    }
                }
                // A null response means either no stored sign request or an empty mailbox update.
                if (response == null) {
                    Log.i("DKF-KeyShareFriend:", "Fatal!, no data, sign request is null");
                    ByteUtils.trackEvent(this.context2, this.vehicleBrandId, "shared", null, "friend_continue_create_key", "sign_request_null");
                    return;
                }
                if (ByteUtils.endsWith(response, VehicleProtocolConstants.responseOkBytes)) {
                    Log.i("DKF-KeyShareFriend:", "request for sign for Friend");
                }
            }
            // The import check runs even when this same pass handled a create request, so both can
            // be processed in one call.
            if (importRequest != null) {
                ByteUtils.hexToBytes(this.shareKey);
                byte[] importResult;
                // Without a key id there is nothing to import into, so the result is set to the
                // fail bytes and the failure path below terminates the key.
                if (this.keyId == null) {
                    Log.e("DKF-KeyShareFriend:", "Fatal err: KeyId is wrong!!");
                    importResult = VehicleProtocolConstants.responseFailBytes;
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Import settings for keyid:");
                    sb.append(this.keyId);
                    sb.append("\n data:");
                    sb.append(ByteUtils.bytesToHex(importRequest));
                    Log.e("DKF-KeyShareFriend:", sb.toString());
                    byte[] keyIdBytes = ByteUtils.hexToBytes(this.keyId);
                    EndpointManager endpointManager = this.endpoint;
                    // Loading this key's long-term config first makes the offsets and capabilities
                    // set below apply to this key, and flushLongTermConfig then stores them.
                    endpointManager.getConfig().loadLongTermConfig(this.context2, keyIdBytes);
                    TlvParser importParser = new TlvParser(10);
                    importParser.parse(importRequest);
                    List entries = (List) importParser.entries;
                    byte[] attestationSignature = null;
                    byte[] attestationCert = null;
                    byte[] attestationData = null;
                    byte[] attestationSerial = null;
                    byte[] encryptionPublicKey = null;
                    byte[] confidentialMailboxData = null;
                    byte[] mailboxMapping = null;
                    byte[] keyAttestation = null;
                    for (DataBlock dataBlock : (List<DataBlock>) entries) {
                        // The attestation block is parsed for its serial, data, signature and
                        // certificate. Its whole payload is also kept; if a sub-tag repeats, the
                        // last one wins.
                        if (ByteUtils.arrayEquals(dataBlock.header, VehicleProtocolConstants.keyAttestationTag)) {
                            for (DataBlock dataBlock2 : LogHelper.parseTlv(10, dataBlock.payload).entries) {
                                if (ByteUtils.arrayEquals(dataBlock2.header, VehicleProtocolConstants.attestationSerialTag)) {
                                    attestationSerial = dataBlock2.payload;
                                }
                                if (ByteUtils.arrayEquals(dataBlock2.header, VehicleProtocolConstants.attestationDataTag)) {
                                    attestationData = dataBlock2.payload;
                                }
                                if (ByteUtils.arrayEquals(dataBlock2.header, VehicleProtocolConstants.attestationSignatureTag)) {
                                    attestationSignature = dataBlock2.payload;
                                }
                                if (ByteUtils.arrayEquals(dataBlock2.header, VehicleProtocolConstants.attestationCertTag)) {
                                    attestationCert = dataBlock2.payload;
                                }
                            }
                            keyAttestation = dataBlock.payload;
                        }
                        if (ByteUtils.arrayEquals(dataBlock.header, VehicleProtocolConstants.mailboxMappingTag)) {
                            mailboxMapping = dataBlock.payload;
                        }
                        // Tag 74 holds the confidential mailbox data and tag -105 the encryption
                        // public key; both are needed before setConfidentialData is called.
                        if (ByteUtils.arrayEquals(dataBlock.header, new byte[]{74})) {
                            Log.e("DKF-KeyShareFriend:", "encryptedConfidentialMailboxData");
                            confidentialMailboxData = dataBlock.payload;
                        }
                        if (ByteUtils.arrayEquals(dataBlock.header, new byte[]{-105})) {
                            Log.e("DKF-KeyShareFriend:", "encryption_public_key");
                            encryptionPublicKey = dataBlock.payload;
                        }
                        if (ByteUtils.arrayEquals(dataBlock.header, VehicleProtocolConstants.capabilityTemplateTag)) {
                            Log.e("DKF-KeyShareFriend:", "update 7F49 tempete");
                            TlvParser capabilityParser = new TlvParser(10);
                            capabilityParser.parse(dataBlock.payload);
                            LogHelper.logHex(dataBlock.payload, new StringBuilder("Share Capbility data: "), "DKF-KeyShareFriend:");
                            List capabilities = (List) capabilityParser.entries;
                            EPConfig config = endpointManager.getConfig();
                            boolean uwbSupported = false;
                            boolean bleSupported = false;
                            for (DataBlock dataBlock3 : (List<DataBlock>) capabilities) {
                                // The NFC, UWB and BLE flags are set on the singleton's config,
                                // while the BLE values below go to this endpoint's config.
                                if (ByteUtils.arrayEquals(dataBlock3.header, VehicleProtocolConstants.nfcCapabilityTag)) {
                                    Log.i("DKF-KeyShareFriend:", "NFC Capbility ");
                                    EndpointManager.getInstance().getConfig().setNFCCapability(true);
                                }
                                if (ByteUtils.arrayEquals(dataBlock3.header, VehicleProtocolConstants.uwbCapabilityTag)) {
                                    Log.i("DKF-KeyShareFriend:", "UWB Capbility ");
                                    EndpointManager.getInstance().getConfig().setUWBCapability(true);
                                    uwbSupported = true;
                                }
                                if (ByteUtils.arrayEquals(dataBlock3.header, VehicleProtocolConstants.bleCapabilityTag)) {
                                    Log.i("DKF-KeyShareFriend:", "BLE Capbility ");
                                    EndpointManager.getInstance().getConfig().setBLECapability(true);
                                    TlvParser bleParser = new TlvParser(10);
                                    bleParser.parse(dataBlock3.payload);
                                    for (DataBlock dataBlock4 : bleParser.entries) {
                                        // BLE sub-tags: -48 IRK, -47 address, -45 out-of-band
                                        // data, -44 intro data; -46 is only logged.
                                        if (dataBlock4.header[0] == -48) {
                                            config.setIRK(dataBlock4.payload);
                                            LogHelper.logHex(dataBlock4.payload, new StringBuilder("BLE IRK "), "DKF-KeyShareFriend:");
                                        }
                                        if (dataBlock4.header[0] == -47) {
                                            config.setBTADDR(dataBlock4.payload);
                                            LogHelper.logHex(dataBlock4.payload, new StringBuilder("BLE addr: "), "DKF-KeyShareFriend:");
                                        }
                                        if (dataBlock4.header[0] == -46) {
                                            Log.i("DKF-KeyShareFriend:", "BLE LELR ");
                                        }
                                        if (dataBlock4.header[0] == -45) {
                                            config.setKBleOob(dataBlock4.payload);
                                            LogHelper.logHex(dataBlock4.payload, new StringBuilder("BLE oob: "), "DKF-KeyShareFriend:");
                                        }
                                        if (dataBlock4.header[0] == -44) {
                                            config.setKBleIntro(dataBlock4.payload);
                                            LogHelper.logHex(dataBlock4.payload, new StringBuilder("BLE intro: "), "DKF-KeyShareFriend:");
                                        }
                                    }
                                    bleSupported = true;
                                }
                            }
                            // UWB takes precedence: UWB gives WCC3, BLE without UWB gives WCC2,
                            // neither gives WCC1.
                            config.setVehicleWirelessCapabilities(uwbSupported ? "WCC3" : bleSupported ? "WCC2" : "WCC1");
                            Log.i("DKF-KeyShareFriend:", "VehicleWirelessCapabilities: " + config.getVehicleWirelessCapabilities());
                        }
                    }
                    // Without a mailbox mapping the offsets needed for the write are unknown, so
                    // the import fails.
                    if (mailboxMapping == null) {
                        Log.e("DKF-KeyShareFriend:", "Fatal err: No Mailbox mapping data");
                        importResult = VehicleProtocolConstants.responseFailBytes;
                    } else {
                        ArrayList arrayList = new ArrayList();
                        // Parses into the same parser and iterates the list captured above.
                        importParser.parse(mailboxMapping);
                        EPConfig config = endpointManager.getConfig();
                        for (DataBlock dataBlock5 : (List<DataBlock>) entries) {
                            // Each one-byte tag of the mapping sets one mailbox offset or length
                            // on the key's config.
                            if (dataBlock5.header[0] == -48) {
                                config.setSigBmpOffset(dataBlock5.payload);
                            }
                            if (dataBlock5.header[0] == -47) {
                                config.setMbxEndOffset(dataBlock5.payload);
                            }
                            if (dataBlock5.header[0] == -46) {
                                config.setImmtokenLen(dataBlock5.payload);
                            }
                            if (dataBlock5.header[0] == -64) {
                                config.setSlotIdentBmpOffset(dataBlock5.payload);
                            }
                            if (dataBlock5.header[0] == -63) {
                                config.setSlotIdentLstOffest(dataBlock5.payload);
                            }
                            if (dataBlock5.header[0] == -62) {
                                config.setVehiclePropDatOffset(dataBlock5.payload);
                            }
                            if (dataBlock5.header[0] == -61) {
                                config.setKeyAttOffset(dataBlock5.payload);
                                // Only this offset is also kept on the instance, because
                                // writeKeyAttSignature takes it as a parameter.
                                this.attestationPackageOffset = (short) ByteUtils.bytesToInt(dataBlock5.payload);
                                Log.e("DKF-KeyShareFriend:", "ATTESTATION_PACKAGE_OFFSET: " + ((int) this.attestationPackageOffset));
                            }
                        }
                        // The offsets are saved before the attestation checks, so they remain
                        // stored even when the import fails below.
                        config.flushLongTermConfig(this.context2, keyIdBytes);
                        // The serial must be at least 8 bytes because exactly 8 are copied into
                        // the header; the certificate is not checked here.
                        if (keyAttestation == null || attestationSerial == null || attestationSerial.length < 8 || attestationData == null || attestationSignature == null) {
                            Log.e("DKF-KeyShareFriend:", "Fatal err: No Key attestation data");
                            importResult = VehicleProtocolConstants.responseFailBytes;
                        } else {
                            // The 13-byte header is five fixed bytes followed by the first eight
                            // serial bytes; any serial bytes past the eighth are dropped.
                            byte[] attestationHeader = new byte[13];
                            attestationHeader[0] = 65;
                            attestationHeader[1] = 1;
                            attestationHeader[2] = 1;
                            attestationHeader[3] = -110;
                            attestationHeader[4] = 8;
                            System.arraycopy(attestationSerial, 0, attestationHeader, 5, 8);
                            // Order in the package: header, data TLV, certificate TLV, signature
                            // TLV, all wrapped in the attestation package tag.
                            byte[] withData = ByteUtils.concat(attestationHeader, ByteUtils.buildTlv(VehicleProtocolConstants.attestationDataTag, attestationData));
                            byte[] withCert = ByteUtils.concat(withData, ByteUtils.buildTlv(VehicleProtocolConstants.attestationCertTag, attestationCert));
                            byte[] attestationBody = ByteUtils.concat(withCert, ByteUtils.buildTlv(VehicleProtocolConstants.attestationSignatureTag, attestationSignature));
                            byte[] attestationPackage = ByteUtils.buildTlv(VehicleProtocolConstants.attestationPackageTag, attestationBody);
                            StringBuilder sb3 = new StringBuilder();
                            sb3.append("attestationPackage: ");
                            sb3.append(ByteUtils.bytesToHex(attestationPackage));
                            Log.i("DKF-KeyShareFriend:", sb3.toString());
                            endpointManager.selectApplet();
                            importResult = endpointManager.writeKeyAttSignature(this.attestationPackageOffset, keyIdBytes, attestationPackage);
                            byte[] okBytes = VehicleProtocolConstants.responseOkBytes;
                            if (!ByteUtils.arrayEquals(okBytes, importResult)) {
                                Log.e("DKF-KeyShareFriend:", "Fatal err: Write attestation_package fail");
                            } else {
                                // The private mailbox bit calls come before and after the
                                // confidential and auth1 writes. Once the attestation write
                                // returns OK, importResult is set to OK whatever those later calls
                                // return.
                                endpointManager.setPrivateMailboxBit(keyIdBytes, 3, 0);
                                if (confidentialMailboxData == null || encryptionPublicKey == null) {
                                    Log.e("DKF-KeyShareFriend:", "Fatal err: Write confidential mailbox fail due to empty data");
                                } else {
                                    endpointManager.setConfidentialData(keyIdBytes, encryptionPublicKey, confidentialMailboxData);
                                }
                                // Auth1 mailbox data restored from the share record is put back on
                                // the config before setupEndpoint; without either value that step
                                // is skipped.
                                if (this.confidentMbAuth1 != null || this.privateMbAuth1 != null) {
                                    if (this.confidentMbAuth1 != null) {
                                        endpointManager.getConfig().setAuth1ConfidentialMB(this.confidentMbAuth1);
                                    }
                                    if (this.privateMbAuth1 != null) {
                                        endpointManager.getConfig().setAuth1PrivateMB(this.privateMbAuth1);
                                    }
                                    if (endpointManager.setupEndpoint(keyIdBytes)) {
                                        Log.e("DKF-KeyShareFriend:", "setUp Endpoint scucessful");
                                    }
                                }
                                endpointManager.setPrivateMailboxBit(keyIdBytes, 0, 1);
                                endpointManager.fetchNotificationData();
                                importResult = okBytes;
                            }
                        }
                    }
                }
                // Success starts registration with the key id, oem id, friendly name and brand
                // name. Failure reports 22020 and terminates the key with its long-term config.
                if (ByteUtils.endsWith(importResult, VehicleProtocolConstants.responseOkBytes)) {
                    Log.i("DKF-KeyShareFriend:", "trigger for Friend " + this.vehicleBrandName);
                    EvreZaService.startRegisterKts(this.context2, ByteUtils.hexToBytes(this.keyId), 1, this.vehicleOemId, new String(this.friendlyName), this.vehicleBrandName);
                    Log.i("DKF-KeyShareFriend:", "share done, delete mail box");
                } else {
                    Log.i("DKF-KeyShareFriend:", "Fatal!, create fail");
                    EvreZaService.notifyShareStatus(this.context2, true, 22020, null);
                    ByteUtils.trackEvent(this.context2, this.vehicleBrandId, "shared", null, "friend_handle_import_request", "import_fail");
                    EndpointManager instance = EndpointManager.getInstance();
                    instance.terminateKey(this.keyId);
                    instance.getConfig().removeLongTermConf(this.context2, ByteUtils.hexToBytes(this.keyId));
                }
                // Import ends the share either way: the mailbox and the local record are deleted,
                // and no further poll is scheduled.
                KeyShareHandler.deleteMailbox(this.deviceClaim, this.url);
                removeShareRecord(this.mailboxId);
                reschedule = false;
            } else {
                reschedule = true;
            }
        }
        // Only a push whose pass left reschedule true re-arms polling; the early returns above
        // never do. When typeCode and statusCode are both 0, polling is started fresh. Otherwise a
        // wake is sent with retryCount as count, statusCode as maxCount and typeCode as duration.
        if (isPushNotify && reschedule) {
            int duration = this.typeCode;
            int maxCount = this.statusCode;
            if (duration == 0 && maxCount == 0) {
                Intent intent = new Intent(this.context2, WakeUpManager.class);
                intent.setAction("wakeup_service_start");
                intent.putExtra("type", "friendShare");
                intent.putExtra("mailboxId", this.mailboxId);
                Log.i("DKF-WakeUpManager:", "startSharedFriendPolling");
                this.context2.startService(intent);
            } else {
                int count = this.retryCount;
                Intent intent = new Intent(this.context2, WakeUpManager.class);
                intent.setAction("wakeup_service_wake");
                intent.putExtra("type", "friendShare");
                intent.putExtra("count", count);
                intent.putExtra("maxCount", maxCount);
                intent.putExtra("duration", duration);
                intent.putExtra("mailboxId", this.mailboxId);
                Log.i("DKF-WakeUpManager:", "wakeUpShareFriend");
                this.context2.startService(intent);
            }
        }
    }

    /**
     * Parses the owner's config block by fixed positions. The block may be wrapped in a 48-tagged
     * header. Then come a version item and a counter item, a profile (tag 10 standard or tag 4
     * property), up to two validity times (tags 23 or 24) and an optional name (tag 12). Any
     * bounds or tag mismatch logs and returns, leaving the fields already set. Example:
     * [2,1,v,2,1,c,10,1,p] sets standProfile to p and ends at offset 9.
     */
    public final void sendTerminate(byte[] configData) {
        String message;
        int i = 0;
        if (!hasBytes(configData, 0, 1)) {
            Log.e("DKF-KeyShareFriend:", "Wrong data! ");
            return;
        }
        // With the wrapper, the second byte must equal the remaining length: a 20-byte block needs
        // 18 there. Parsing then starts at index 2.
        if (configData[0] == 48) {
            if (!hasBytes(configData, 1, 1) || configData[1] + 2 != configData.length) {
                message = "Wrong data! ";
                Log.e("DKF-KeyShareFriend:", message);
                return;
            }
            i = 2;
        }
        // Seven bytes from the start cover the version tag, length and value, the counter tag,
        // length and value, and the profile tag.
        if (!hasBytes(configData, i, 7)) {
            Log.e("DKF-KeyShareFriend:", "Wrong data! ");
            return;
        }
        if (configData[i] != 2) {
            message = "Wrong version data! ";
            Log.e("DKF-KeyShareFriend:", message);
            return;
        }
        // The version and counter lengths are not read; each value is assumed to take one byte, at
        // i+2 and i+5.
        int i2 = i + 2;
        LogHelper.logByte("Version: ", configData[i2], "DKF-KeyShareFriend:");
        int i3 = i2 + 1;
        if (configData[i3] != 2) {
            message = "Wrong counter data! ";
            Log.e("DKF-KeyShareFriend:", message);
            return;
        }
        int i4 = i3 + 2;
        LogHelper.logByte("Version: ", configData[i4], "DKF-KeyShareFriend:");
        int profileIndex = i4 + 1;
        byte profileTag = configData[profileIndex];
        int offset;
        // Tag 10 needs three bytes and takes the third as the standard profile. Tag 4 takes a
        // length-prefixed property profile. Any other tag stops parsing.
        if (profileTag == 10) {
            if (!hasBytes(configData, profileIndex, 3)) {
                Log.e("DKF-KeyShareFriend:", "Wrong profile data! ");
                return;
            }
            this.standProfile = configData[profileIndex + 2];
            offset = profileIndex + 3;
            StringBuilder sb = new StringBuilder();
            sb.append("mStandardProfile: ");
            sb.append(this.standProfile);
            message = sb.toString();
        } else if (profileTag == 4) {
            int lengthIndex = profileIndex + 1;
            if (!hasField(configData, lengthIndex)) {
                Log.e("DKF-KeyShareFriend:", "Wrong profile data! ");
                return;
            }
            // hasField has already checked that the length byte and the bytes it covers exist;
            // offset moves past both.
            this.propertyProfile = ByteUtils.subArray(configData, lengthIndex + 1, configData[lengthIndex]);
            offset = lengthIndex + configData[lengthIndex] + 1;
            StringBuilder sb2 = new StringBuilder();
            sb2.append("mPropertyProfile: ");
            sb2.append(ByteUtils.bytesToHex(this.propertyProfile));
            message = sb2.toString();
        } else {
            message = "Wrong profile data! ";
            Log.e("DKF-KeyShareFriend:", message);
            return;
        }
        Log.e("DKF-KeyShareFriend:", message);
        // The first time item found is the start time and the second the end time; either tag is
        // accepted for both. Example: 23 at offset 9 with length 13 stores 13 bytes from 11 and
        // moves offset to 24.
        if (hasBytes(configData, offset, 1) && (configData[offset] == 23 || configData[offset] == 24)) {
            offset++;
            // Length bytes are signed, so a length of 128 or more reads as negative and hasField
            // rejects it.
            if (!hasField(configData, offset)) {
                Log.e("DKF-KeyShareFriend:", "Wrong data! ");
                return;
            }
            this.notBefore = ByteUtils.subArray(configData, offset + 1, configData[offset]);
            offset += configData[offset] + 1;
            StringBuilder sb3 = new StringBuilder();
            sb3.append("not before: ");
            LogHelper.logText(this.notBefore, sb3, "DKF-KeyShareFriend:");
        }
        if (hasBytes(configData, offset, 1) && (configData[offset] == 23 || configData[offset] == 24)) {
            offset++;
            if (!hasField(configData, offset)) {
                Log.e("DKF-KeyShareFriend:", "Wrong data! ");
                return;
            }
            this.notAfter = ByteUtils.subArray(configData, offset + 1, configData[offset]);
            offset += configData[offset] + 1;
            StringBuilder sb4 = new StringBuilder();
            sb4.append("not after: ");
            LogHelper.logText(this.notAfter, sb4, "DKF-KeyShareFriend:");
        }
        if (hasBytes(configData, offset, 1) && configData[offset] == 12) {
            int lengthIndex = offset + 1;
            if (!hasField(configData, lengthIndex)) {
                Log.e("DKF-KeyShareFriend:", "Wrong data! ");
                return;
            }
            // The name is only taken when tag 12 directly follows the profile or the time items;
            // it replaces the "MyCar" default.
            this.friendlyName = ByteUtils.subArray(configData, lengthIndex + 1, configData[lengthIndex]);
            Log.e("DKF-KeyShareFriend:", "friendly name: " + new String(this.friendlyName));
        }
    }

    /**
     * Reads the owner's auth1 block. Tag -38 sets the token key slot source from the payload. Tags
     * 74 and 75 hold the confidential and private mailbox data; they go on the config and into
     * fields so they can be saved in the share record and restored at import.
     */
    public final void applyAuth1Config(byte[] configData, EPConfig config) {
        TlvParser parser = LogHelper.parseTlv(10, configData);
        for (DataBlock dataBlock : parser.entries) {
            if (dataBlock.header[0] == -38) {
                config.setImmoTokenKeyslotSource(dataBlock.payload);
                Log.i("DKF-KeyShareFriend:", "DA tag: " + ((int) dataBlock.payload[0]));
            }
            byte[] header = dataBlock.header;
            if (ByteUtils.arrayEquals(header, new byte[]{74})) {
                config.setAuth1ConfidentialMB(dataBlock.payload);
                this.confidentMbAuth1 = dataBlock.payload;
                StringBuilder sb = new StringBuilder();
                sb.append("mConfidentMbAuth1 in 7f60: ");
                LogHelper.logHex(this.confidentMbAuth1, sb, "DKF-KeyShareFriend:");
            }
            if (ByteUtils.arrayEquals(header, new byte[]{75})) {
                config.setAuth1PrivateMB(dataBlock.payload);
                this.privateMbAuth1 = dataBlock.payload;
                StringBuilder sb2 = new StringBuilder();
                sb2.append("mPrivateMbAuth1 in 7f60: ");
                LogHelper.logHex(this.privateMbAuth1, sb2, "DKF-KeyShareFriend:");
            }
        }
    }

    /**
     * Creates the friend's endpoint key from the create request. It parses the request onto the
     * config, requires certificates, and removes an earlier friend key for the same vehicle. It
     * then has the secure element create the key, reads its certificate, and persists the key
     * config and share record in stage "created". Every failure leaves through the catch-all,
     * which rethrows the original exception unchanged.
     */
    public final void createEndpointKey(byte[] createRequest) throws SharedKeyReplaceException, DuplicateVehicleException, GenericShareException, ShareMessageException, ShareErrorException, CertificateException {
        try {
            ByteUtils.hexToBytes(this.shareKey);
            EndpointManager endpointManager = this.endpoint;
            EPConfig config = endpointManager.getConfig();
            endpointManager.config = config;
            if (createRequest == null) {
                throw new ShareErrorException("Fatal No payload data!");
            }
            String routingOemId = null;
            // Same block parsing as getInviteEvreZaInfo, plus top-level tags 74 and 75, which set
            // the auth1 mailbox data directly.
            for (DataBlock dataBlock : LogHelper.parseTlv(10, createRequest).entries) {
                if (ByteUtils.arrayEquals(dataBlock.header, VehicleProtocolConstants.epConfigTag)) {
                    applyEpConfig(dataBlock.payload, config);
                }
                if (ByteUtils.arrayEquals(dataBlock.header, VehicleProtocolConstants.auth1ConfigTag)) {
                    applyAuth1Config(dataBlock.payload, config);
                }
                if (ByteUtils.arrayEquals(dataBlock.header, VehicleProtocolConstants.ownerConfigTag)) {
                    Log.e("DKF-KeyShareFriend:", "Extract config data from Owner!");
                    sendTerminate(dataBlock.payload);
                }
                if (ByteUtils.arrayEquals(dataBlock.header, new byte[]{89})) {
                    routingOemId = parseRoutingInfo(dataBlock.payload);
                    this.vehicleOemId = routingOemId;
                    Log.e("DKF-KeyShareFriend:", "Vehicle oem id: " + routingOemId);
                }
                if (ByteUtils.arrayEquals(dataBlock.header, new byte[]{74})) {
                    config.setAuth1ConfidentialMB(dataBlock.payload);
                    this.confidentMbAuth1 = dataBlock.payload;
                    StringBuilder sb = new StringBuilder();
                    sb.append("mConfidentMbAuth1 : ");
                    LogHelper.logHex(this.confidentMbAuth1, sb, "DKF-KeyShareFriend:");
                }
                if (ByteUtils.arrayEquals(dataBlock.header, new byte[]{75})) {
                    config.setAuth1PrivateMB(dataBlock.payload);
                    this.privateMbAuth1 = dataBlock.payload;
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("mPrivateMbAuth1 : ");
                    LogHelper.logHex(this.privateMbAuth1, sb2, "DKF-KeyShareFriend:");
                }
            }
            // Unlike the invitation read, missing certificates stop creation here and writeBuffer
            // reports them as a GenericShareException.
            if (!ensureCertificate(routingOemId)) {
                throw new GenericShareException("Certificate is not ready");
            }
            config.getAuthPk();
            String oemId = this.vehicleOemId;
            DeviceKeyManager instance = DeviceKeyManager.getInstance();
            instance.getInstanceCertificate(oemId);
            byte[] instanceCert = instance.instanceCert;
            // The instance CA id stored on the config is the subject id of the instance
            // certificate fetched just above.
            X509Certificate certificate = instanceCert != null ? ByteUtils.toX509Certificate(instanceCert) : null;
            config.setInstanceCAId(new CipherSession(certificate).subjectId.getBytes());
            // The auth public keys parsed from the ep config are cleared before the config is
            // encoded for the secure element.
            config.setAuthPk(null);
            // Validity and name from the owner config override any values the ep config set.
            if (this.notAfter != null) {
                config.setNotAfter(this.notAfter);
            }
            if (this.notBefore != null) {
                config.setNotBefore(this.notBefore);
            }
            if (this.friendlyName != null) {
                config.setFriendlyName(new String(this.friendlyName));
            }
            byte[] okBytes = VehicleProtocolConstants.responseOkBytes;
            config.createEpId(1);
            byte[] vehicleId = config.getVehicleId();
            ArrayList listKeyIds = endpointManager.listKeyIds();
            if (listKeyIds.size() == 0) {
                Log.e("DKF-Endpoint:", "empty, no keys exist! ");
            }
            String vehicleIdHex = ByteUtils.bytesToHex(vehicleId);
            Iterator it = listKeyIds.iterator();
            boolean duplicateDeleted = false;
            // At most one existing key is removed. Terminated keys are deleted through the server
            // and skipped. An owner key for the same vehicle blocks creation. Another key for the
            // same vehicle is deleted through the server, and the scan stops there.
            while (it.hasNext()) {
                String candidateKeyId = (String) it.next();
                CipherSession cipherSession;
                try {
                    cipherSession = endpointManager.viewCertificate(candidateKeyId);
                } catch (IOException | CertificateException e2) {
                    e2.printStackTrace();
                    cipherSession = null;
                } catch (KeyTerminatedException e4) {
                    Log.e("DKF-Endpoint:", "The key termniated, deleted anyway: " + candidateKeyId);
                    endpointManager.terminateKeyViaServer(this.context2, candidateKeyId);
                    continue;
                }
                if (cipherSession == null) {
                    Log.e("DKF-Endpoint:", "wrong keyId, skipp " + candidateKeyId);
                    continue;
                }
                String foundVehicleId = cipherSession.vehicleId;
                Log.e("DKF-Endpoint:", "find vehicleId " + foundVehicleId);
                Log.e("DKF-Endpoint:", "to be created vehicleId " + vehicleIdHex);
                if (!foundVehicleId.equalsIgnoreCase(vehicleIdHex)) {
                    continue;
                }
                String keyType = cipherSession.getKeyType();
                if (keyType != null && keyType.equalsIgnoreCase("OWNR")) {
                    Log.e("DKF-Endpoint:", "shared key unable to replace owner key ");
                    // The secure element channel is closed before SharedKeyReplaceException
                    // leaves, because nothing else will close it on this path.
                    endpointManager.secureElement.close();
                    throw new SharedKeyReplaceException();
                }
                Log.e("DKF-Endpoint:", "find duplicate vehilce id, remove it via server before create new one ");
                endpointManager.terminateKeyViaServer(this.context2, candidateKeyId);
                duplicateDeleted = true;
                break;
            }
            if (duplicateDeleted) {
                Log.e("DKF-KeyShareFriend:", "find and delete duplicate key for same vehicle: " + this.vehicleOemId);
            }
            DkSingleton secureElement = DkSingleton.getInstance();
            endpointManager.secureElement = secureElement;
            byte[] endpointResponse = null;
            String seMessage = null;
            // A null secure element or a missing config sets a message and leaves endpointResponse
            // null, which ends in ShareMessageException below.
            if (secureElement == null) {
                seMessage = "FATAL: se service is not ready! \n" + ByteUtils.bytesToHex(endpointManager.encodeConfig());
            } else if (endpointManager.config == null) {
                seMessage = "FATAL: configure is not ready! \n";
            } else {
                byte[] selectResponse = null;
                boolean selected = true;
                try {
                    selectResponse = secureElement.select(VehicleProtocolConstants.selectAidBytes);
                } catch (KtsException e5) {
                    e5.printStackTrace();
                    selected = false;
                }
                if (selected) {
                    StringBuilder sb6 = new StringBuilder();
                    sb6.append("select rsp: ");
                    sb6.append(ByteUtils.bytesToHex(selectResponse));
                    Log.e("DKF-Endpoint:", sb6.toString());
                    byte[] createEndpointKeyPayload = endpointManager.encodeConfig();
                    StringBuilder sb7 = new StringBuilder();
                    sb7.append("create payload: ");
                    sb7.append(ByteUtils.bytesToHex(createEndpointKeyPayload));
                    Log.e("DKF-Endpoint:", sb7.toString());
                    // The encoded config is written to the applet buffer, createEp creates the
                    // key, and its non-zero result is passed to readBuffer to fetch the new key's
                    // certificate; 0 means creation failed.
                    byte[] writeBuffer = endpointManager.writeBuffer(createEndpointKeyPayload);
                    StringBuilder sb8 = new StringBuilder();
                    sb8.append("write buffer rsp: ");
                    sb8.append(ByteUtils.bytesToHex(writeBuffer));
                    Log.e("DKF-Endpoint:", sb8.toString());
                    int createEp = endpointManager.createEp();
                    if (createEp == 0) {
                        seMessage = "create ep fail ";
                    } else {
                        endpointResponse = endpointManager.readBuffer(createEp);
                        endpointManager.cache.vehicleCert = endpointResponse;
                        byte[] endpointKeyId = new byte[0];
                        try {
                            // If the certificate cannot be parsed here, the key id stays empty and
                            // setupEndpoint still runs with it.
                            endpointKeyId = new CipherSession(0, endpointResponse).getKeyId();
                        } catch (CertificateException e6) {
                            e6.printStackTrace();
                        }
                        endpointManager.cachedData = endpointKeyId;
                        // setupEndpoint runs only when the config holds auth1 confidential data,
                        // auth1 private data or a key slot.
                        if (!(endpointManager.config.getAuth1ConfidentialMB() == null && endpointManager.config.getAuth1PrivateMB() == null && endpointManager.config.getKeyslot() == null)) {
                            Log.e("DKF-Endpoint:", "SETUP ENDPOINT: ");
                            endpointManager.setupEndpoint(endpointKeyId);
                        }
                        StringBuilder sb9 = new StringBuilder();
                        sb9.append("read buffer rsp: ");
                        LogHelper.logText(endpointResponse, sb9, "DKF-Endpoint:");
                        endpointManager.secureElement.close();
                        seMessage = "close se channel: ";
                    }
                }
            }
            if (seMessage != null) {
                Log.e("DKF-Endpoint:", seMessage);
            }
            this.payload = endpointResponse;
            // Every secure element failure path arrives here with a null response and becomes a
            // ShareMessageException, which writeBuffer maps to a revoke.
            if (endpointResponse == null) {
                Log.e("DKF-KeyShareFriend:", "Fatal! create ep fail!");
                throw new ShareMessageException("Create EP fail");
            }
            // The key id comes from the endpoint certificate; it becomes both this.keyId and the
            // config's identifier, with key type "SHARED".
            CipherSession cipherSession = new CipherSession(0, endpointResponse);
            byte[] keyIdBytes = cipherSession.getKeyId();
            String keyIdHex = ByteUtils.bytesToHex(keyIdBytes);
            this.keyId = keyIdHex;
            config.setKeyIdentifier(keyIdHex);
            config.setKeyType("SHARED");
            config.setBrandName(this.vehicleBrandName);
            config.setVehicleOemId(this.vehicleOemId);
            BrandInfo findByBrandName = VehicleProtocolConstants.findByBrandName(this.vehicleBrandName);
            if (findByBrandName != null) {
                this.vehicleBrandId = findByBrandName.brandCode;
            }
            // vehicleBrandId must be hex by now, either from the brand lookup or as restored.
            config.setBrandId(ByteUtils.hexToBytes(this.vehicleBrandId));
            config.setAuthType(this.mailboxIds);
            config.setAuthOptions(this.peerIds);
            config.setUrlLink(this.url);
            // The long-term config is saved under the key id before the stored key record is
            // reloaded and updated with the slot id; IO or class errors there are only printed.
            config.flushLongTermConfig(this.context2, keyIdBytes);
            byte[] slot = this.keyslot;
            String recordName = ByteUtils.bytesToHex(keyIdBytes);
            try {
                EvreZaRecord evreZaRecord = (EvreZaRecord) DKStorageManager.loadRecord(this.context2, recordName);
                evreZaRecord.setFASlotId(ByteUtils.bytesToHex(slot));
                evreZaRecord.getEPConfig().setKeyslot(slot);
                DKStorageManager.saveRecord(this.context2, evreZaRecord, recordName);
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
            DKStorageManager.clearExpiredShareRecordFile(this.context2);
            Log.e("DKF-KeyShareFriend:", "create frnd key id:" + this.keyId);
            // Stage "created" keeps later pushes or polls from creating a second key for this
            // share; the record also keeps the key id needed for import or termination.
            this.shareStage = "created";
            this.keyShareRecord.setSharingId(this.sharingId);
            this.keyShareRecord.setKeyId(this.keyId);
            this.keyShareRecord.setShareType("FRIEND");
            this.keyShareRecord.setVehicleOemId(this.vehicleOemId);
            this.keyShareRecord.setVehicleBrandId(this.vehicleBrandId);
            this.keyShareRecord.setVehicleBrandName(this.vehicleBrandName);
            this.keyShareRecord.setShareStage(this.shareStage);
            this.keyShareRecord.setConfidentMbAuth1(this.confidentMbAuth1);
            this.keyShareRecord.setPrivateMbAuth1(this.privateMbAuth1);
            byte[] friendlyNameBytes = this.friendlyName;
            if (friendlyNameBytes != null) {
                this.keyShareRecord.setFriendlyName(new String(friendlyNameBytes));
            }
            this.keyShareRecord.setDevicePinRequired(this.active);
            this.keyShareRecord.setPinLength(this.retryLimit);
            this.keyShareRecord.setAttempts(this.counter);
            this.keyShareRecord.setAuthType(this.mailboxIds);
            this.keyShareRecord.setDeviceClaim(this.deviceClaim);
            cipherSession.dispose();
            saveShareRecord(this.mailboxId, this.keyShareRecord);
            // The new key is reported to the app as "dk_untracked" with its name, vehicle id and
            // key id, before the sign request is posted.
            EvreZaData evreZaData = new EvreZaData();
            evreZaData.setStatus("dk_untracked");
            evreZaData.set_friendly_name(config.get_friendlyNmae());
            evreZaData.setVehicleId(ByteUtils.bytesToHex(config.getVehicleId()));
            evreZaData.setEvreZaId(config.getKeyIdentifier());
            EvreZaService.notifyShareStatus(this.context2, false, 0, evreZaData);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Splits base/m/ID?v=c#KEY into url "base/m/ID", shareKey "KEY" and mailboxId "ID". The marker
     * must be present, or substring throws StringIndexOutOfBoundsException. The "/m/" index is
     * taken from xpsUrl, which equals its index in url since url is a prefix.
     */
    public final void parseXpsUrl(String xpsUrl, boolean continueCreate) {
        Log.i("DKF-KeyShareFriend:", "parseXPSUrl");
        int indexOf = xpsUrl.indexOf("?v=c#");
        this.url = xpsUrl.substring(0, indexOf);
        this.shareKey = xpsUrl.substring("?v=c#".length() + indexOf);
        String substring = this.url.substring(xpsUrl.indexOf("/m/") + 3);
        this.mailboxId = substring;
        // Only a first read picks the device claim, from a stored record or as a new UUID; the
        // continue path leaves it for selectApplet to copy from the stored record.
        if (!continueCreate) {
            KeyShareRecord loadShareRecord = (KeyShareRecord) KeyShareHandler.loadShareRecord(this.context2, substring);
            if (loadShareRecord != null) {
                this.deviceClaim = loadShareRecord.getDeviceClaim();
                this.shareStage = loadShareRecord.getShareStage();
            } else {
                this.deviceClaim = UUID.randomUUID().toString();
            }
        }
        Log.e("DKF-KeyShareFriend:", this.url);
        Log.i("DKF-KeyShareFriend:", "mMailBoxId: " + this.mailboxId);
        Log.i("DKF-KeyShareFriend:", "mDevClaim: " + this.deviceClaim);
        // A new record replaces this.keyShareRecord on every call, keyed by the current claim and
        // holding the secret, url and mailbox id.
        KeyShareRecord keyShareRecord = new KeyShareRecord(this.deviceClaim);
        this.keyShareRecord = keyShareRecord;
        keyShareRecord.setScret(this.shareKey);
        this.keyShareRecord.setUrl(this.url);
        this.keyShareRecord.setMailboxId(this.mailboxId);
    }

    /**
     * Continues the share after the user confirms. It restores the state saved by
     * getInviteEvreZaInfo, replays the stored create request through writeBuffer, and after a
     * short pause processes the mailbox once as if pushed. Exceptions from writeBuffer propagate
     * to the caller.
     */
    public final void selectApplet() throws SharedKeyReplaceException, ShareMessageException, DuplicateDeleteException, ShareErrorException, SelfOccupiedMailboxException {
        parseXpsUrl(this.xpsUrl, true);
        // The stored share is rebuilt as another instance and its persisted fields, including the
        // record object, are copied here; friendPin is not copied and must already be set on this
        // instance.
        KeyShareFriend keyShareFriend = (KeyShareFriend) KeyShareHandler.createFromRecord(this.context2, this.mailboxId);
        byte[] storedInvite = keyShareFriend.inviteData;
        this.inviteData = storedInvite;
        this.deviceClaim = keyShareFriend.deviceClaim;
        this.vehicleOemId = keyShareFriend.vehicleOemId;
        this.friendlyName = keyShareFriend.friendlyName;
        this.peerIds = keyShareFriend.peerIds;
        this.mailboxIds = keyShareFriend.mailboxIds;
        this.sharingId = keyShareFriend.sharingId;
        this.active = keyShareFriend.active;
        this.retryLimit = keyShareFriend.retryLimit;
        this.counter = keyShareFriend.counter;
        this.keyShareRecord = keyShareFriend.keyShareRecord;
        this.vehicleBrandId = keyShareFriend.vehicleBrandId;
        // No stored create request means the invitation was never read on this device, or was read
        // without one.
        if (storedInvite == null) {
            Log.e("DKF-KeyShareFriend:", "Fatal No payload data!");
            ByteUtils.trackEvent(this.context2, this.vehicleBrandId, "shared", null, "friend_continue_create_key", "self_occupied_mailbox");
            throw new SelfOccupiedMailboxException();
        } else if (writeBuffer(storedInvite) == null) {
            Log.i("DKF-KeyShareFriend:", "Fatal!, no data");
        } else {
            try {
                Log.i("DKF-KeyShareFriend:", "wait 2 second for mailbox to update sign request ");
                // The two-second pause gives the mailbox time to store the posted sign request
                // before it is read again.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // true makes the processing re-arm polling when the owner has not answered yet.
            synchronized (lock) {
                handleScheduledTimer(true);
            }
        }
    }

    /**
     * Checks that count bytes exist from offset. It compares offset with length minus count, so a
     * large count cannot overflow. Length 9, offset 6, count 3 passes since 6 <= 6; a negative
     * count fails.
     */
    private static boolean hasBytes(byte[] data, int offset, int count) {
        return data != null && offset >= 0 && count >= 0 && offset <= data.length - count;
    }

    /**
     * Checks a length byte at lengthIndex plus the bytes it announces; a signed length byte of 128
     * or more is negative and fails.
     */
    private static boolean hasField(byte[] data, int lengthIndex) {
        return hasBytes(data, lengthIndex, 1) && hasBytes(data, lengthIndex + 1, data[lengthIndex]);
    }

    // Rethrows checked exceptions from callees without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable is thrown
        // as it is and this method never returns normally.
        throw (T) thrown;
    }
}
