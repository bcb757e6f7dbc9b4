/*
 * Runs the owner side of sharing a key through a remote mailbox. createMailbox builds a create
 * request from endpoint configuration and key configuration data, encrypts it with a fresh random
 * mailbox secret, sends it through TsmProxy, saves a KeyShareRecord and returns a share link that
 * carries that secret after a "#". Later, handleScheduledTimer polls the mailbox, decrypts the
 * friend's reply, and either records a failure or calls buildImportRequest so the secure element
 * authorizes the friend, then posts the result back to the mailbox. onActiveChanged runs that poll
 * under the class-wide LOCK. State passes between these steps through the public fields, which
 * loadFromRecord refills from a stored record so a new instance can resume polling. When the
 * mailbox has no usable reply yet, the next poll is scheduled through WakeUpManager.
 */
package com.xiaomi.evreza.ccc.keyshare;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;

import com.xiaomi.evreza.endpoint.EvreZaService;
import com.xiaomi.evreza.endpoint.EPConfig;
import com.xiaomi.evreza.endpoint.EndpointManager;
import com.xiaomi.evreza.endpoint.TsmProxy;
import com.xiaomi.evreza.ccc.api.KeyConfigurationData;
import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.ccc.storage.KeyShareRecord;
import com.xiaomi.evreza.carconnect.utils.DataBlock;
import com.xiaomi.evreza.carconnect.utils.DkTimer;
import com.xiaomi.evreza.carconnect.utils.VehicleProtocolConstants;
import com.xiaomi.evreza.carconnect.utils.WakeUpManager;

import util.ByteUtils;
import app.uwb.LogHelper;
import cert.CipherSession;
import tlv.TlvParser;
import codec.Base64Codec;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  owner sharing operation
 */
public final class KeyShareOwner extends KeyShareHandler {

    private static final String LOG_STR = "DKF-KeyShareOwner:";
    /**
     * Static, so one lock is shared by every KeyShareOwner instance, and polls for different
     * mailboxes run one after another.
     */
    public static final Object LOCK = new Object();

    /**
     * Context used for storage, EPConfig lookups, event reports and starting WakeUpManager.
     */
    public final Context context3;
    /**
     * Channel to the secure element applet; buildImportRequest selects the applet through it,
     * writes the friend certificates into its buffer and sends the authorize command.
     */
    public final EndpointManager apduChannel;
    public String keyId;
    /**
     * Random UUID claim created in createMailbox; it is passed together with url to every query
     * and update of this mailbox.
     */
    public String deviceClaim;
    public String url;
    /**
     * Mailbox ID cut out of url in createMailbox; it is also the key under which the share record
     * is saved, loaded and removed.
     */
    public String friendLink;
    public String mailboxId;
    public KeyShareRecord keyShareRecord;
    public KeyConfigurationData keyConfigData;
    /**
     * Time values in the byte form used by the create request and the key configuration data; set
     * by setKeyConfigData or loadFromRecord.
     */
    public byte[] notBeforeBytes;
    public byte[] notAfterBytes;
    /**
     * Text forms of the validity dates, set only by setKeyConfigData and sent in the mailbox
     * creation request; loadFromRecord does not restore them.
     */
    public String notAfterDate;
    public String notBeforeDate;
    public String friendlyName;
    public int standardProfile;
    public byte[] selectedSlotId;
    /**
     * Slot entry index from SlotManager; it is set only when daTag is 0, and it scales the
     * immobilizer token offset in buildImportRequest.
     */
    public int selectedEntry;
    /**
     * Value read from EPConfig that decides which create and entitlement blocks are built;
     * buildImportRequest reads it again and overwrites the stored value.
     */
    public int daTag;
    public boolean sharePasswordRequired = false;
    /**
     * Eight random bytes generated for every created mailbox; they feed the password hash and,
     * when a password is required, the entitlement data.
     */
    public byte[] sharingPasswordSeed;
    public String sharingPassword;
    /**
     * Number of password digits held as text; createMailbox parses it with Integer.parseInt when
     * password activation is requested.
     */
    public String sharingPasswordLength;
    public boolean activationRequired = false;
    /**
     * Raw list of option strings; the entry "sharingPasswordActivation" turns on password
     * derivation in createMailbox and the password report in handleScheduledTimer.
     */
    public ArrayList activationOptionsList;
    /**
     * Friend key ID first taken from the decrypted mailbox data, then replaced by the value
     * CipherSession derives from endpointCa in buildImportRequest.
     */
    public byte[] friendKeyId;
    /**
     * Friend certificate values copied out of the friend data blocks; the external, instance and
     * endpoint values must all be present before buildImportRequest talks to the secure element.
     */
    public byte[] externalCa;
    public byte[] instanceCa;
    public byte[] endpointCa;
    public byte[] encKeyAttestation;
    public byte[] signature;
    /**
     * Optional values added to the extra info JSON of the creation request only when they are
     * non-null.
     */
    public Integer targetValue;
    public String targetDeviceType;
    public final EPConfig epConfig;

    /**
     * Each instance gets its own EndpointManager and EPConfig, which keep their state across the
     * calls of one share.
     */
    public KeyShareOwner(Context context) {
        super(context);
        this.apduChannel = new EndpointManager();
        this.context3 = context;
        this.epConfig = new EPConfig();
    }

    /**
     * base on the key sharing status, try do tsm calls
     */
    @Override
    public final void onActiveChanged(boolean isPushNotify) {
        // isPushNotify is not used, so a push and a timer run the same poll.
        Log.i(LOG_STR, "fetchScheduledXPSData begin");
        // Holding the static LOCK keeps two polls from reading and rewriting the same mailbox and
        // record at the same time.
        synchronized (LOCK) {
            handleScheduledTimer();
        }
        Log.i(LOG_STR, "fetchScheduledXPSData done");
    }

    /**
     * One poll step: query the mailbox, stop and clean up if it was deleted, decrypt the reply,
     * then act on either a friend failure block or a friend data block. Friend data leads to an
     * import request, or a failure payload, being written back with updateMailbox, and an OK
     * update ends the share by deleting the record. Every case where nothing usable arrived sets
     * nextRequired, so the block at the end schedules another poll.
     */
    public final void handleScheduledTimer() {

        Log.i(LOG_STR, "handleOwnerScheduledTimer");
        Log.i(LOG_STR, "Trigger qeury");
        // Set whenever this poll could not finish the share; it is checked at the end to schedule
        // the next wake-up.
        boolean nextRequired = false;

        // Holds the encrypted mailbox payload; it is kept so it can be decrypted a second time
        // after a successful update.
        byte[] APDU = null;
        GenericSharingData gsd = null;
        byte[] extractedData = null;

        // Uses deviceClaim and url, so loadFromRecord or createMailbox must have run on this
        // instance first.
        byte[] rsp = queryMailbox(this.deviceClaim, this.url);


        // A deleted mailbox ends sharing for good: the status is reported and the local record
        // dropped, and no further poll is scheduled.
        boolean mailBoxDeleted = ByteUtils.areEqual(rsp, VehicleProtocolConstants.queryMailboxDeletedResponse);
        if (mailBoxDeleted) {
            EvreZaService.notifyShareStatus(this.context3, true, 22014, null);

            // The event and the removal only happen while a record file for this mailbox still
            // exists, so a repeated deleted reply does not report twice.
            if (DKStorageManager.checkEvreZaFile(this.context3, this.mailboxId)) {

                ByteUtils.reportEvent(this.context3, null, "owner", this.keyId,
                        "owner_handle_schedule_timer", "query_deleted_mailbox");
                removeShareRecord(this.mailboxId);
            }
            return;
        }

        // Only the trailing status bytes are checked here; the body is parsed independently below
        // and both results are combined at the next decision.
        boolean tagOK = ByteUtils.endsWith(rsp, VehicleProtocolConstants.responseOkBytes);

        // More than two bytes means a body comes before the two-byte status word; a bare status
        // word gets no decryption and leads to another poll.
        if (rsp != null && rsp.length > 2) {
            byte[] bytes = TlvParser.getTagValue(rsp, VehicleProtocolConstants.responseBodyTag);
            APDU = TlvParser.findTagValue(bytes, VehicleProtocolConstants.encryptedDataTag);
            if (APDU != null) {
                // the mailbox secret is either Base64 encoded or, as fallback, hex encoded
                byte[] secret = Base64Codec.decode(this.shareKey);
                // Base64 decoding is tried first; if that does not give a 16- or 32-byte key the
                // text is read as hex instead. Example: the 32-byte secret created in
                // createMailbox is stored as 44 Base64 characters, which decode back to 32 bytes
                // and are used as they are.
                gsd = GenericSharingData.createFromXPSEncryptedData(APDU,
                        secret.length != 16 && secret.length != 32 ? ByteUtils.fromHex(this.shareKey) : secret);
                if (gsd == null) {
                    Log.i("DKF-KeyShare:", "Fatal, wrong data format ");
                } else {
                    extractedData = gsd.getSharingData();
                    // The friend key ID arrives as hex text inside the decrypted data and is
                    // stored as bytes for later reporting.
                    if (gsd.getFriendKeyId() != null) {
                        this.friendKeyId = ByteUtils.fromHex(gsd.getFriendKeyId());
                    }
                }
            }
        }

        // Both an OK status and decrypted data are needed; otherwise the else branch asks for
        // another poll.
        if (tagOK && extractedData != null) {

            byte[] sdV0 = TlvParser.findTagValue(extractedData, VehicleProtocolConstants.friendDataTag);
            byte[] sdY0 = TlvParser.findTagValue(extractedData, VehicleProtocolConstants.shareFailedTag);
            // The friend has written neither its data nor a failure yet, so the poll is repeated
            // later.
            if (sdV0 == null && sdY0 == null) {
                Log.i(LOG_STR, "data not ready, return");
                nextRequired = true;
            } else {
                Log.i(LOG_STR, "owner query mailbox sharingDataType is: " + gsd.getSharingDataType());

                // Reports the received type to TsmProxy unless it is the failure type,
                // transferSharingDataType(4), or the owner already cancelled. keyShareRecord must
                // be set here, or getShareStage throws a NullPointerException.
                if (gsd.getSharingDataType() != LogHelper.transferSharingDataType(4) && !"owner_cancel".equals(keyShareRecord.getShareStage())) {
                    TsmProxy.instance.reportSharingDataType(this.keyId, this.mailboxId, gsd.getFriendKeyId(), gsd.getSharingDataType());
                }

                // The first byte of TAG_OWNER marks a failure caused by this owner; the same tag
                // is the payload sent when the share was cancelled locally.
                byte[] sdFailed = KeyShareHandler.TAG_OWNER;
                if (sdY0 != null) {
                    Log.i(LOG_STR, "Fatal! mailbox data tag: 7f6c, share failed");
                    // Byte index 2 of the failure value is compared, so that value must hold at
                    // least three bytes. A match means the owner cancelled and the record is kept;
                    // any other failure removes it.
                    if (sdY0[2] == sdFailed[0]) {
                        Log.i(LOG_STR, "owner canceled share, won't delete record");
                    } else {
                        removeShareRecord(this.mailboxId);
                    }

                } else if (sdV0 != null) {

                    ByteUtils.fromHex(this.shareKey);

                    // Splits the friend data into tagged blocks; each known tag below overwrites
                    // its certificate field, and blocks with any other tag are ignored.
                    TlvParser parser = new TlvParser(10);
                    parser.parse(sdV0);

                    List<DataBlock> blocks = parser.blocks;
                    for (DataBlock block : blocks) {
                        if (ByteUtils.areEqual(block.header, VehicleProtocolConstants.externalCaTag)) {
                            externalCa = block.payload;
                            LogHelper.logHex(externalCa, new StringBuilder("external ca : "), LOG_STR);
                        }
                        if (ByteUtils.areEqual(block.header, VehicleProtocolConstants.instanceCaTag)) {
                            instanceCa = block.payload;
                            LogHelper.logHex(instanceCa, new StringBuilder("mRec_frnd_instance_ca : "), LOG_STR);
                        }

                        if (ByteUtils.areEqual(block.header, VehicleProtocolConstants.endpointCaTag)) {
                            endpointCa = block.payload;
                            LogHelper.logHex(endpointCa, new StringBuilder("mRec_frnd_endpoint_ca : "), LOG_STR);

                        }

                        if (ByteUtils.areEqual(block.header, VehicleProtocolConstants.encKeyAttestationTag)) {
                            encKeyAttestation = block.payload;
                            LogHelper.logHex(encKeyAttestation, new StringBuilder("mRec_frnd_enc_key_attestation : "), LOG_STR);
                        }

                        if (ByteUtils.areEqual(block.header, new byte[]{(byte) 0x9e})) {
                            // work around: the friend signature comes in tag 0x9E
                            signature = block.payload;
                            LogHelper.logHex(signature, new StringBuilder("W/A: mRec_frnd_sig : "), LOG_STR);
                        }

                    }


                    // Default type for a successful import request; each failure path below
                    // replaces both the type and the payload.
                    int sharingDataType = LogHelper.transferSharingDataType(3);
                    byte[] sdImportRequest = null;

                    try {
                        // Throws on a failed authorization or a bad certificate, and can also
                        // return null without throwing when friend certificates, the random or the
                        // signature are missing.
                        sdImportRequest = buildImportRequest(ByteUtils.fromHex(this.keyId));
                        // The local slot record is written for daTag 0 or 2 as soon as the call
                        // returns without an exception.
                        if (this.daTag == 0 || this.daTag == 2) {
                            // write local slot record file when importRequest success
                            SlotManager.updateLocalRecord(this.context3, ByteUtils.fromHex(this.keyId),
                                    this.selectedEntry, this.friendKeyId);
                        }
                    } catch (AuthFailException | CertificateException e) {

                        // An authorization failure does not stop the poll: a version-tagged
                        // payload with the failure type is sent so the friend side receives a
                        // failure.
                        sharingDataType = LogHelper.transferSharingDataType(4);
                        sdImportRequest = KeyShareHandler.buildPayload(KeyShareHandler.TAG_VERSION);
                    }

                    boolean sharingCanceled = false;
                    try {
                        // Reads the stored record again instead of using keyShareRecord, so a
                        // cancel saved after this instance was loaded is still seen.
                        KeyShareRecord record = (KeyShareRecord) DKStorageManager.loadRecord(this.context3, this.mailboxId);
                        if (record != null) {
                            sharingCanceled = record.getSharingCanceled();
                        }
                    } catch (IOException | ClassNotFoundException e) {
                        // If the stored record cannot be read, the reply becomes a revoke payload
                        // with the failure type.
                        sharingDataType = LogHelper.transferSharingDataType(4);
                        sdImportRequest = KeyShareHandler.buildPayload(KeyShareHandler.TAG_REVOKE);
                    }

                    // A cancellation overrides everything computed above, including a successful
                    // import request; the payload then carries the owner tag.
                    if (sharingCanceled) {
                        sharingDataType = LogHelper.transferSharingDataType(4);
                        sdImportRequest = KeyShareHandler.buildPayload(sdFailed);
                    }

                    // Reset so that a null rsp after the next block means no update was sent,
                    // which leads to another poll.
                    rsp = null;

                    if (sdImportRequest == null) {
                        Log.i(LOG_STR, "Fatal, unable to get Import Request");
                    } else {
                        gsd = new GenericSharingData();
                        gsd.setSharingData(ByteUtils.toHex(sdImportRequest));
                        gsd.setSharingDataType(sharingDataType);
                        gsd.setSharingId(this.keyId.toUpperCase());
                        // mailboxIds, peerIds, shareKey, token and the retry fields are not
                        // declared here, so they come from KeyShareHandler.
                        gsd.setAuthType(this.mailboxIds);
                        if (this.activationOptionsList != null) {
                            gsd.setActivationOptions((String[]) this.activationOptionsList.toArray(new String[]{}));
                        }

                        // Sends the reply to the same mailbox with the same claim and url used for
                        // the query.
                        rsp = updateMailbox(this.deviceClaim, this.url, gsd);
                        // Reports the sent type to TsmProxy only on an OK status and when the
                        // owner has not cancelled; friendKeyId may by now hold the value derived
                        // in buildImportRequest.
                        if (ByteUtils.endsWith(rsp, VehicleProtocolConstants.responseOkBytes) && !"owner_cancel".equals(keyShareRecord.getShareStage())) {

                            TsmProxy.instance.reportSharingDataType(this.keyId, this.mailboxId, ByteUtils.toHex(friendKeyId), sharingDataType);
                        }

                        // A mailbox deleted at update time also ends sharing: the status and the
                        // event are reported and the record removed.
                        if (ByteUtils.areEqual(rsp, VehicleProtocolConstants.updateMailboxDeletedResponse)) {
                            EvreZaService.notifyShareStatus(this.context3, true, 22018, null);

                            removeShareRecord(this.mailboxId);

                            ByteUtils.reportEvent(this.context3, null, "owner", this.keyId,
                                    "owner_handle_sign_request", "update_deleted_mailbox");
                        }
                    }
                    // Only an OK update completes the share; any other non-null status neither
                    // removes the record nor schedules another poll.
                    if (rsp != null) {
                        if (ByteUtils.endsWith(rsp, VehicleProtocolConstants.responseOkBytes)) {
                            Log.i(LOG_STR, "decrypted to get friendKeyId from GenericSharingData");

                            // Decrypts the same mailbox payload again only to read the friend key
                            // ID for the password report, this time with the Base64-decoded share
                            // key.
                            gsd = GenericSharingData.createFromXPSEncryptedData(APDU, Base64Codec.decode(this.shareKey));
                            String friendKey = null;
                            if (gsd == null) {
                                Log.i("DKF-KeyShare:", "Fatal, wrong data format ");
                            } else {
                                friendKey = gsd.getFriendKeyId();
                            }
                            Log.e(LOG_STR, "mActivationOptionsList: " + (this.activationOptionsList == null ? null : this.activationOptionsList.toArray(new String[]{})));

                            // The password is sent only when password activation was requested and
                            // the owner key ID, friend key ID and password are all known.
                            if (this.activationOptionsList != null && this.activationOptionsList.contains("sharingPasswordActivation")) {
                                TsmProxy proxy = TsmProxy.instance;
                                String ownerKeyId = this.keyId;
                                String password = this.sharingPassword;
                                Log.e("DKF-TSMProxy:", "report Sharing Password to tsm");
                                if (ownerKeyId != null && friendKey != null && password != null) {
                                    // JSON with owner key ID, friend key ID and the password
                                    // digits, wrapped first in the extra info TLV and then in the
                                    // request TLV.
                                    JSONObject object = new JSONObject();
                                    try {
                                        object.put("ownerKeyID", ownerKeyId);
                                        object.put("friendKeyID", friendKey);
                                        object.put("pwd", password);
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                    }
                                    byte[] passwordData = ByteUtils.buildTlv(VehicleProtocolConstants.extraInfoTag, object.toString().getBytes());
                                    Pair pair = proxy.sendRequest(4122, ByteUtils.buildTlv(VehicleProtocolConstants.tsmRequestTag, passwordData));
                                    // A failed password report is only logged; the share is still
                                    // completed below.
                                    if (!(Boolean) pair.first) {
                                        Log.e("DKF-TSMProxy:", "request tsm err, return");
                                    }
                                } else {
                                    Log.e("DKF-TSMProxy:", "wrong parameter");
                                }
                            }

                            Log.i(LOG_STR, "Share done for Owner");
                            // Ending the share removes this mailbox's record and also clears
                            // expired share record files.
                            removeShareRecord(this.mailboxId);
                            DKStorageManager.clearExpiredShareRecordFile(this.context3);
                        }
                    } else {
                        nextRequired = true;
                    }
                }
            }
        } else {
            nextRequired = true;
        }

        if (nextRequired) {
            // typeCode and statusCode both being zero starts regular polling for this mailbox;
            // otherwise a wake-up is requested with retryCount as count, statusCode as maxCount
            // and typeCode as duration.
            boolean timerBased = this.typeCode == 0;
            boolean statusBased = this.statusCode == 0;
            if (timerBased & statusBased) {
                Intent intent = new Intent(this.context3, WakeUpManager.class);
                intent.setAction("wakeup_service_start");
                intent.putExtra("type", "ownerShare");
                intent.putExtra("mailboxId", this.mailboxId);
                Log.i("DKF-WakeUpManager:", "startSharedOwnerPolling");
                this.context3.startService(intent);
            } else {
                Intent intent = new Intent(this.context3, WakeUpManager.class);
                intent.setAction("wakeup_service_wake");
                intent.putExtra("type", "ownerShare");
                intent.putExtra("count", this.retryCount);
                intent.putExtra("maxCount", this.statusCode);
                intent.putExtra("duration", this.typeCode);
                intent.putExtra("mailboxId", this.mailboxId);
                Log.i("DKF-WakeUpManager:", "wakeUpShareOwner");
                this.context3.startService(intent);
            }
        }
    }

    /**
     * Restores share state from a stored record so a new instance can poll. keyConfigData and the
     * text dates are not restored, so createMailbox still needs setKeyConfigData to have run.
     */
    @Override
    public final void loadFromRecord(KeyShareRecord keyShareRecord) {
        this.keyShareRecord = keyShareRecord;
        this.deviceClaim = keyShareRecord.getDeviceClaim();
        // shareKey holds the mailbox secret text that handleScheduledTimer decodes to decrypt the
        // friend reply.
        this.shareKey = keyShareRecord.getSecret();
        this.url = keyShareRecord.getUrl();
        this.mailboxId = keyShareRecord.getMailboxId();
        this.token = keyShareRecord.getNotificationData();
        keyShareRecord.getVehicleOemId();
        this.keyId = keyShareRecord.getKeyId();
        this.notBeforeBytes = keyShareRecord.getNotBefore();
        this.notAfterBytes = keyShareRecord.getNotAfter();
        this.friendlyName = keyShareRecord.getFriendlyName();
        this.standardProfile = keyShareRecord.getStandProfile();
        this.selectedEntry = keyShareRecord.getSelectedEntry();
        this.selectedSlotId = keyShareRecord.getSelectedSlotId();
        // The stored daTag drives the slot record update in handleScheduledTimer, although
        // buildImportRequest reads it again from EPConfig.
        this.daTag = keyShareRecord.getDATag();
        this.sharePasswordRequired = keyShareRecord.getSharePswRequired();
        this.sharingPasswordSeed = keyShareRecord.getSharingPasswordSeed();
        this.sharingPassword = keyShareRecord.getSharingPassword();
        this.activationRequired = keyShareRecord.isActivationRequired();
        this.activationOptionsList = keyShareRecord.getActivationOptionsList();
    }

    /**
     * Derives the byte and text forms of both times, the friendly name and the standard profile
     * from the configuration. keyConfigData and its access profile must be non-null, or a
     * NullPointerException follows. It must run before createMailbox, because only this method
     * sets the text dates.
     */
    public final void setKeyConfigData(KeyConfigurationData keyConfigData) {
        Log.i(LOG_STR, "setKeyConfigData " + keyConfigData);
        this.keyConfigData = keyConfigData;
        this.notBeforeBytes = ByteUtils.toTimeBytes(this.keyConfigData.getNotBeforeTime());
        this.notAfterBytes = ByteUtils.toTimeBytes(this.keyConfigData.getNotAfterTime());
        this.notAfterDate = ByteUtils.toTimeString(this.keyConfigData.getNotAfterTime());
        this.notBeforeDate = ByteUtils.toTimeString(this.keyConfigData.getNotBeforeTime());
        this.friendlyName = this.keyConfigData.getFriendlyName();
        this.standardProfile = this.keyConfigData.getAccessProfile().getStandardAccessProfile();
        this.keyConfigData.getAccessProfile().getProprietaryAccessProfile();
        Log.i(LOG_STR, "Share key with firendly name: " + keyConfigData.getFriendlyName() + "\n not before : " + this.keyConfigData.getNotBeforeTime() + "\n not after : " + this.keyConfigData.getNotAfterTime() + "\n standard profile: " + this.keyConfigData.getAccessProfile().getStandardAccessProfile());

    }

    /**
     * Builds the key configuration data with ASN.1 universal tags: a SEQUENCE of INTEGER 1,
     * INTEGER 0, ENUMERATED standard profile, optional GeneralizedTime not-before and not-after
     * values, and a UTF8String friendly name.
     */
    public final byte[] buildKeyConfigData() {

        byte[] sequance = {0x30};
        byte[] integerTag = {0x2};
        byte[] enumTag = {0xA};
        byte[] timeTag = {0x18};
        byte[] stringTag = {0xC};

        byte[] keyAccessProfileTLV = ByteUtils.buildTlv(integerTag, new byte[]{(byte) 0x1});
        byte[] appletInstanceTLV = ByteUtils.buildTlv(integerTag, new byte[]{(byte) 0x0});
        // The profile is cast to one byte, so only its low eight bits are kept.
        byte[] standardAccessProfileTLV = ByteUtils.buildTlv(enumTag, new byte[]{(byte) this.standardProfile});
        byte[] notBeforeTLV = null;
        byte[] notAfterTLV = null;

        byte[] combined = ByteUtils.concat(keyAccessProfileTLV, appletInstanceTLV);

        combined = ByteUtils.concat(combined, standardAccessProfileTLV);

        // Each time is left out when its bytes are null, so the sequence holds four to six
        // elements.
        if (this.notBeforeBytes != null) {
            notBeforeTLV = ByteUtils.buildTlv(timeTag, this.notBeforeBytes);
            combined = ByteUtils.concat(combined, notBeforeTLV);
        }

        if (this.notAfterBytes != null) {
            notAfterTLV = ByteUtils.buildTlv(timeTag, this.notAfterBytes);
            combined = ByteUtils.concat(combined, notAfterTLV);
        }

        // A missing name is replaced by "myCar" in the field itself, so later calls and the saved
        // record use that name too.
        if (this.friendlyName == null) {
            Log.i(LOG_STR, "Fatal null friendly name in entilment data: ");
            this.friendlyName = "myCar";
        }

        // The name is sanitized first and then encoded with String.getBytes(), which uses the
        // platform default charset.
        byte[] friendlyNameTLV = ByteUtils.buildTlv(stringTag, ByteUtils.sanitize(this.friendlyName).getBytes());

        byte[] tlvData = ByteUtils.concat(combined, friendlyNameTLV);

        final byte[] result = ByteUtils.buildTlv(sequance, tlvData);

        LogHelper.logHex(result, new StringBuilder("Key Config data : "), LOG_STR);

        return result;

    }

    /**
     * Creates the mailbox for one share and returns url followed by "#" and the Base64 mailbox
     * secret, or null when the server request fails. aidData is the owner key ID, and its hex form
     * becomes keyId. setKeyConfigData must have run so the dates and name are set, and
     * sharingPasswordLength must be set when password activation is listed. On success the record
     * is saved with stage "create_mailbox" and a first poll is scheduled.
     */
    public final String createMailbox(byte[] aidData) throws NoValidSlotIdException {
        final int AESKeySzInBytes = 32;
        // generate key to encrypt the mailbox data
        byte[] maibox_data_secured  = ByteUtils.randomBytes(AESKeySzInBytes);
        SecureRandom random = new SecureRandom();
        random.nextBytes(maibox_data_secured);
        // The 32-byte secret is stored Base64 encoded, so later decodes find a 32-byte key and
        // choose AES-256-GCM.
        this.shareKey = Base64Codec.encode(maibox_data_secured);

        byte[] startDate = this.notBeforeBytes;
        byte[] endDate = this.notAfterBytes;

        // prepare data blocks for APDU
        // block:4d
        this.epConfig.restoreConfigIfNeeded(this.context3, aidData);
        // daTag picks the slot source: 0 and 2 use SlotManager, and every other value gets a
        // random 8-byte slot ID.
        this.daTag = this.epConfig.get_immo_token_keyslot_source(this.context3, aidData);
        Log.i(LOG_STR, "DA tag: " + this.daTag);
        DataBlock create_req;
        if (this.daTag == 0 || this.daTag == 2) {
            SlotManager slotManager = new SlotManager(this.context3, aidData);
            slotManager.calValidSlotId();

            this.selectedSlotId = slotManager.getSelectedSlotId();
            if (this.daTag == 0) {
                // Only daTag 0 records a selected entry; with 2 the previous selectedEntry value
                // stays.
                this.selectedEntry = slotManager.getSelectedEntry();
            }
            Log.i(LOG_STR, "mSelectedSlotId : " + ByteUtils.toHex(this.selectedSlotId));
            // Create configuration block; the 0x46 value is masked with 0xCF, which clears bits
            // 0x10 and 0x20 before sending. Example: 0x3F becomes 0x0F.
            create_req = new DataBlock(VehicleProtocolConstants.createConfigTag,
                    Arrays.asList(
                            new DataBlock(new byte[]{0x4d}, this.epConfig.getVehicleId()),
                            new DataBlock(new byte[]{0x46}, new byte[]{(byte) (this.epConfig.getTag46() & 0xCF)}),
                            new DataBlock(new byte[]{0x47}, new byte[]{this.epConfig.getTag47()}),
                            new DataBlock(new byte[]{0x5c}, this.epConfig.getVersion()),
                            new DataBlock(new byte[]{0x5b}, this.epConfig.getVehiclePK()),
                            new DataBlock(new byte[]{0x51}, startDate),
                            new DataBlock(new byte[]{0x52}, endDate),
                            new DataBlock(new byte[]{0x49}, this.epConfig.getAuthPk()),
                            new DataBlock(new byte[]{0x4a}, this.epConfig.getConfMbxSize()),
                            new DataBlock(new byte[]{0x4b}, this.epConfig.getPrivMbxSize()),
                            new DataBlock(new byte[]{0x4e}, this.selectedSlotId)

                    )
            );
        } else {
            // Same blocks as the branch above, except that the slot ID comes from random bytes
            // instead of SlotManager.
            this.selectedSlotId = ByteUtils.randomBytes(8);
            create_req = new DataBlock(VehicleProtocolConstants.createConfigTag,
                    Arrays.asList(
                            new DataBlock(new byte[]{0x4d}, this.epConfig.getVehicleId()),
                            new DataBlock(new byte[]{0x46}, new byte[]{(byte) (this.epConfig.getTag46() & 0xCF)}),
                            new DataBlock(new byte[]{0x47}, new byte[]{this.epConfig.getTag47()}),
                            new DataBlock(new byte[]{0x5c}, this.epConfig.getVersion()),
                            new DataBlock(new byte[]{0x5b}, this.epConfig.getVehiclePK()),
                            new DataBlock(new byte[]{0x51}, startDate),
                            new DataBlock(new byte[]{0x52}, endDate),
                            new DataBlock(new byte[]{0x49}, this.epConfig.getAuthPk()),
                            new DataBlock(new byte[]{0x4a}, this.epConfig.getConfMbxSize()),
                            new DataBlock(new byte[]{0x4b}, this.epConfig.getPrivMbxSize()),
                            new DataBlock(new byte[]{0x4e}, this.selectedSlotId)
                    )
            );
        }
        Log.i(LOG_STR, "EPCreateConfigTLV : " + ByteUtils.toHex(create_req.toBytes()));
        // This call also replaces a null friendly name with "myCar" before the record stores it.
        byte[] ecd = buildKeyConfigData();

        DataBlock ecd_db = new DataBlock(VehicleProtocolConstants.keyConfigTag, ecd);

        // The version block is always the two bytes 01 00.
        DataBlock tag_version = new DataBlock(VehicleProtocolConstants.versionTag, new byte[]{0x01, 0x00});
        byte[] rinfo = this.epConfig.get_routing_info(this.context3, aidData);
        DataBlock routingInfo = new DataBlock(new byte[]{0x59}, rinfo);

        // concat key authroziation data
        DataBlock sa_db = null;
        ArrayList<DataBlock> saMsg = new ArrayList<>();
        // The DA value is sent as daTag itself, except that 4 is sent as 1 and 5 is sent as 3.
        byte[] DA_tag = new byte[]{(byte) this.daTag};
        if (this.daTag == 4) {
            DA_tag = new byte[]{(byte) 1};
        }
        else if (this.daTag == 5) {
            DA_tag = new byte[]{(byte) 3};
        }
        saMsg.add(new DataBlock(new byte[]{(byte) 0xda}, DA_tag));

        // The 0xDB block is always sent empty.
        saMsg.add(new DataBlock(new byte[]{(byte) 0xdb}, new byte[]{}));
        byte[] auth1_confidential_mbdata = this.epConfig.getAuth1ConfidentialMB(this.context3, aidData);
        byte[] auth1_private_mbdata = this.epConfig.getAuth1PrivateMB(this.context3, aidData);
        sa_db = new DataBlock(VehicleProtocolConstants.sharingAuthTag, saMsg);
        byte[] vehicle_pk_cert = this.epConfig.getVehiclePkCertificate();
        DataBlock vehicle_pk_cert_db = null;
        if (vehicle_pk_cert != null) {
            vehicle_pk_cert_db = new DataBlock(VehicleProtocolConstants.vehiclePkCertTag, vehicle_pk_cert);
        }

        byte[] vehicle_intermediate_cert = this.epConfig.getVehicleIntermediateCertificate();
        DataBlock vehicle_intermediate_cert_db = null;
        if (vehicle_intermediate_cert != null) {
            vehicle_intermediate_cert_db = new DataBlock(VehicleProtocolConstants.vehicleIntermediateCertTag, vehicle_intermediate_cert);
        }

        byte[] wirelessCapbility = this.epConfig.getWirelessCapbilityInCreateRequest(this.context3, aidData, this.selectedSlotId);
        DataBlock wirelessCapbility_db = null;
        if (wirelessCapbility != null) {
            byte[] wirelessCapbilityData = TlvParser.findTagValue(wirelessCapbility, VehicleProtocolConstants.wirelessCapabilityTag);
            wirelessCapbility_db = new DataBlock(VehicleProtocolConstants.wirelessCapabilityTag, wirelessCapbilityData);
        }

        // saMsg is pointed at a new list, so the blocks added below do not go into the list passed
        // to sa_db.
        saMsg = new ArrayList<DataBlock>();
        // Order of the create request body: create configuration, key configuration, routing info,
        // version, optional wireless capability, sharing authorization, optional 0x4A and 0x4B
        // mailbox data, the fixed 0xD8 block, then the optional vehicle certificates.
        saMsg.add(create_req);
        saMsg.add(ecd_db);
        saMsg.add(routingInfo);
        saMsg.add(tag_version);
        if (wirelessCapbility_db != null) {
            saMsg.add(wirelessCapbility_db);
        }
        saMsg.add(sa_db);
        if (auth1_confidential_mbdata != null) {
            saMsg.add(new DataBlock(new byte[]{0x4a}, auth1_confidential_mbdata));
        }
        if (auth1_private_mbdata != null) {
            saMsg.add(new DataBlock(new byte[]{0x4b}, auth1_private_mbdata));
        }
        saMsg.add(new DataBlock(new byte[]{(byte) 0xd8}, new byte[]{0x08}));
        if (vehicle_pk_cert_db != null) {
            saMsg.add(vehicle_pk_cert_db);
        }
        if (vehicle_intermediate_cert_db != null) {
            saMsg.add(vehicle_intermediate_cert_db);
        }

        //  concat commamnd data block
        byte[] payload = new byte[]{};
        // Each block is serialized and appended in list order, and the whole body is then wrapped
        // in the create request tag.
        for (DataBlock block : saMsg) {
            payload = ByteUtils.concat(payload, block.toBytes());
        }

        byte[] payload_data = ByteUtils.buildTlv(VehicleProtocolConstants.createRequestTag, payload);
        Log.i(LOG_STR, "shareKeyCreateReq new: " + ByteUtils.toHex(payload_data));

        // Random claim; it becomes deviceClaim only after the server accepts the mailbox.
        String claim = UUID.randomUUID().toString();

        String sharingId = null;
        // keyId is the hex form of aidData and is upper-cased for the sharing ID.
        sharingId = ByteUtils.toHex(aidData);
        this.keyId = sharingId;

        GenericSharingData gsd = new GenericSharingData();
        gsd.setSharingData(ByteUtils.toHex(payload_data));
        gsd.setSharingDataType(LogHelper.transferSharingDataType(1));
        gsd.setSharingId(sharingId.toUpperCase());
        gsd.setAuthType(this.mailboxIds);
        // peerIds is passed as the activation options here, while handleScheduledTimer uses
        // activationOptionsList for the same setter.
        gsd.setActivationOptions(this.peerIds);

        // expDate carries the not-before text and createDate the not-after text; each goes into
        // its matching date tag below, and both must be non-null.
        String expDate = this.notBeforeDate;
        String createDate = this.notAfterDate;
        int userProfile = this.standardProfile;

        TsmProxy proxy = TsmProxy.instance;
        byte[] registerData = fetchNotificationData();
        LogHelper.logHex(registerData, new StringBuilder("createMailbox, Token Data: "), "DKF-KeyShare:");
        // the mailbox secret is either Base64 encoded or, as fallback, hex encoded
        byte[] secret = Base64Codec.decode(this.shareKey);
        if (secret.length != 16 && secret.length != 32) {
            secret = ByteUtils.fromHex(this.shareKey);
        }
        // A 16-byte key selects AEAD_AES_128_GCM and any other accepted length selects
        // AEAD_AES_256_GCM; the 32-byte key from above gives AEAD_AES_256_GCM.
        String aesType;
        if (secret.length == 16) {
            aesType = "AEAD_AES_128_GCM";
        } else {
            aesType = "AEAD_AES_256_GCM";
        }
        Log.i("DKF-KeyShare:", "claim created");
        Log.i("DKF-KeyShare:", "aesType: ".concat(aesType));
        String jsonData = gsd.toJsonString();
        Log.i("DKF-KeyShare:", "createMailbox, Json Data length: " + jsonData.length());
        // A fresh 12-byte IV is placed in front of the encrypted JSON, and encodeCiphertext labels
        // that result with the AES type.
        byte[] iv = ByteUtils.randomBytes(12);
        String encryptedData = ByteUtils.encodeCiphertext(aesType,
                ByteUtils.concat(iv, ByteUtils.cipher(1, jsonData.getBytes(), iv, secret)));
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("friendlyName", this.friendlyName);
            if (this.targetValue != null) {
                extraInfo.put("target", this.targetValue);
            }
            if (this.targetDeviceType != null) {
                extraInfo.put("targetDeviceType", this.targetDeviceType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Request TLV order: claim, encrypted data, both date texts, raw key ID, profile,
        // notification data and the extra info JSON.
        List<DataBlock> requestBlocks = Arrays.asList(
                new DataBlock(VehicleProtocolConstants.claimTag, claim.getBytes()),
                new DataBlock(VehicleProtocolConstants.encryptedDataTag, encryptedData.getBytes()),
                new DataBlock(VehicleProtocolConstants.notBeforeDateTag, expDate.getBytes()),
                new DataBlock(VehicleProtocolConstants.notAfterDateTag, createDate.getBytes()),
                new DataBlock(VehicleProtocolConstants.keyIdTag, aidData),
                new DataBlock(VehicleProtocolConstants.profileTag, ByteUtils.intToBytes(userProfile)),
                new DataBlock(VehicleProtocolConstants.notificationDataTag, registerData),
                new DataBlock(VehicleProtocolConstants.extraInfoTag, extraInfo.toString().getBytes())
        );
        byte[] requestData = new byte[]{};
        for (DataBlock block : requestBlocks) {
            requestData = ByteUtils.concat(requestData, block.toBytes());
        }
        byte[] request = ByteUtils.buildTlv(VehicleProtocolConstants.tsmRequestTag, requestData);
        Log.e("DKF-TSMProxy:", "createMailbox to server");
        // The first element of the Pair is a success Boolean and the second, on success, holds the
        // response bytes.
        Pair pair = proxy.sendRequest(4109, request);
        byte[] rsp;
        if (!(Boolean) pair.first) {
            Log.e("DKF-TSMProxy:", "request tsm err, return");
            rsp = null;
        } else {
            rsp = (byte[]) pair.second;
        }

        // A missing response or any of the three known failure replies leads to an event report
        // and null; no record is saved in that case.
        if (rsp == null || ByteUtils.areEqual(rsp, VehicleProtocolConstants.createFailResponse) || ByteUtils.areEqual(rsp, VehicleProtocolConstants.createErrorResponse) || ByteUtils.areEqual(rsp, VehicleProtocolConstants.requestErrorResponse)) {
            ByteUtils.reportEvent(this.context3, null, "owner", this.keyId,
                    "owner_create_mailbox", "create_mailbox_fail");
            return null;
        }

        {
            // URL and friend link are read from the response body; friendLink is stored but is not
            // part of the returned link.
            byte[] rspData = TlvParser.getTagValue(rsp, VehicleProtocolConstants.responseBodyTag);
            byte[] data = TlvParser.getTagValue(rspData, VehicleProtocolConstants.urlTag);
            byte[] friendLinkData = TlvParser.getTagValue(rspData, VehicleProtocolConstants.friendLinkTag);

            this.deviceClaim = claim;
            this.url = new String(data);
            this.friendLink = new String(friendLinkData);

            // The seed is generated for every mailbox, whether or not a password is needed, and is
            // saved in the record.
            this.sharingPasswordSeed = ByteUtils.randomBytes(8);

            if (this.activationOptionsList != null && this.activationOptionsList.contains("sharingPasswordActivation")) {
                EPConfig config = new EPConfig();
                config.restoreConfigIfNeeded(this.context3, ByteUtils.fromHex(this.keyId));
                // The password comes from the long-term shared secret read for keyId, combined
                // with the seed.
                byte[] ltsk = config.getLongTermSharedSecret(this.context3, ByteUtils.fromHex(this.keyId));
                Log.i(LOG_STR, "mSharingPasswordSeed: " + ByteUtils.toHex(this.sharingPasswordSeed));
                Log.i(LOG_STR, "mSharingPasswordLength: " + this.sharingPasswordLength);
                // sharingPasswordLength must be a decimal integer string here; null or other text
                // makes Integer.parseInt throw NumberFormatException.
                int len = Integer.parseInt(this.sharingPasswordLength);
                byte[] password = new byte[]{};
                // Each round hashes the index byte, the long-term secret and the seed; the index
                // starts at 0 and rises by one per round until enough bytes are kept.
                byte index = 0;
                // only hash bytes up to 249 are used, so every digit is equally likely
                byte max_index = (byte) (256 - (256 % 10) - 1);
                while (password.length < len && index <= Byte.MAX_VALUE) {
                    byte[] data2 = new byte[]{index};
                    int value = index + 1;

                    byte[] data3 = ByteUtils.concat(data2, ltsk);

                    byte[] data4 = ByteUtils.concat(data3, this.sharingPasswordSeed);

                    byte[] hashData = ByteUtils.hash(data4);
                    for (byte b : hashData) {
                        // Both sides are masked with 0xff so signed bytes compare as 0 to 255; a
                        // hash byte of 0xFA (250) or more is skipped.
                        if ((b & 0xff) > (max_index & 0xff)) {
                            continue;
                        }

                        if (password.length == 0) {
                            password = new byte[]{b};
                        } else {
                            // Every accepted byte of a round is appended, so password can grow
                            // past len; only its first len bytes are used below.
                            password = ByteUtils.concat(password, new byte[]{b});
                        }

                    }
                    index = (byte) value;
                }
                byte[] sharingPassword = new byte[len];
                String passwordText = "";
                // Each kept byte becomes one digit by mod 10. Example: kept bytes 0x07, 0xF3 and
                // 0x2A with len 3 give 7, 243 % 10 = 3 and 42 % 10 = 2, so the password is "732".
                for (int i = 0; i < len; i++) {
                    int value = password[i] & 0xff;
                    sharingPassword[i] = (byte) Math.floorMod(value, 10);
                    passwordText = passwordText + (int) sharingPassword[i];
                }
                ByteUtils.toHex(sharingPassword);
                this.sharingPassword = passwordText;
                // This flag makes buildImportRequest add the seed and a password flag of 1 to the
                // entitlement data.
                this.sharePasswordRequired = true;
            }

            Log.i(LOG_STR, "create mailbox, url: " + this.url);
            // The secret goes after "#" in the returned link, so it travels with the link but not
            // in the url stored as the mailbox address.
            String sharingKey = "#" + this.shareKey;
            String shareLink = this.url + sharingKey;
            Log.i(LOG_STR, "url: " + this.url);
            // The mailbox ID is the text after "/m/" with the last four characters dropped.
            // Example: a url ending in "/m/ABCD1234" gives "ABCD". Without "/m/", indexOf returns
            // -1 and the ID starts at character 2.
            int tmpIndex = this.url.indexOf("/m/") + 3;
            this.mailboxId = this.url.substring(tmpIndex);
            this.mailboxId = this.mailboxId.substring(0, this.mailboxId.length() - 4);

            KeyShareRecord tmpRecord = new KeyShareRecord(this.deviceClaim);
            tmpRecord.setMailboxId(this.mailboxId);
            tmpRecord.setKeyId(this.keyId);
            tmpRecord.setUrl(this.url);
            tmpRecord.setScret(this.shareKey);
            tmpRecord.setNotificationData(this.token);
            tmpRecord.setShareType("OWNER");
            tmpRecord.setNotBefore(this.notBeforeBytes);
            tmpRecord.setNotAfter(this.notAfterBytes);
            tmpRecord.setFriendlyName(this.friendlyName);
            tmpRecord.setStandProfile(this.standardProfile);
            tmpRecord.setSelectedSlotId(this.selectedSlotId);
            tmpRecord.setSelectedEntry(this.selectedEntry);
            tmpRecord.setDATag(this.daTag);
            tmpRecord.setSharePswRequired(this.sharePasswordRequired);
            tmpRecord.setSharingPasswordSeed(this.sharingPasswordSeed);
            tmpRecord.setSharingPassword(this.sharingPassword);
            tmpRecord.setActivationRequired(this.activationRequired);
            tmpRecord.setActivationOptionsList(this.activationOptionsList);
            tmpRecord.setShareStage("create_mailbox");
            // Saved before the timer starts, so the record lookups by mailboxId in the first poll
            // can succeed.
            saveShareRecord(this.mailboxId, tmpRecord);
            this.keyShareRecord = tmpRecord;
            Log.i(LOG_STR, "mailbox Id " + this.mailboxId);

            // The first poll runs through onActiveChanged after the 20000L delay, on this same
            // instance with its fields still set.
            DkTimer timer = new DkTimer(() -> onActiveChanged(false), 20000L);
            timer.start();

            return shareLink;
        }

    }

    /**
     * Asks the secure element to authorize the friend and builds the import request from its
     * answer. It needs the friend certificates gathered by handleScheduledTimer and a keyId of at
     * least 20 bytes. It returns null when the external, instance or endpoint CA is missing or
     * when the answer lacks the random or the signature, and throws AuthFailException when the
     * authorize exchange gives no data. The result is the import request TLV holding the
     * authentication request plus optional mailbox mapping, token counter, config version and
     * wireless capability blocks.
     */
    public final byte[] buildImportRequest(byte[] keyId)
            throws AuthFailException, CertificateException {

        // Starts from the key configuration SEQUENCE; the fields below are appended after it and
        // the whole is wrapped in another SEQUENCE.
        byte[] entitlement_data = buildKeyConfigData();

        // The vehicle ID is turned into hex text here and back into bytes when it is appended
        // below.
        String vehicleId = ByteUtils.toHex(this.epConfig.getVehicleId(this.context3, keyId));
        this.epConfig.restoreConfigIfNeeded(this.context3, keyId);
        // daTag is read again from EPConfig and overwrites the value loaded from the record.
        this.daTag = this.epConfig.get_immo_token_keyslot_source(this.context3, keyId);
        Log.i(LOG_STR, "DA tag: " + this.daTag);
        if (this.daTag == 0 || this.daTag == 2) {
            // OCTET STRING fields use tag 0x04 and the BOOLEAN uses 0x01: slot ID for daTag 0 or
            // 2, seed when a password is required, the password flag as 1 or 0, then the vehicle
            // ID for daTag 1, 3, 4 or 5.
            entitlement_data = ByteUtils.concat(entitlement_data, ByteUtils.buildTlv(new byte[]{(byte) 0x4}, this.selectedSlotId));
        }

        if (this.sharePasswordRequired && this.sharingPasswordSeed != null) {
            entitlement_data = ByteUtils.concat(entitlement_data, ByteUtils.buildTlv(new byte[]{(byte) 0x4}, this.sharingPasswordSeed));
        }

        entitlement_data = ByteUtils.concat(entitlement_data, ByteUtils.buildTlv(new byte[]{(byte) 0x1}, new byte[]{(byte) (this.sharePasswordRequired ? 1 : 0)}));

        if (this.daTag == 1 || this.daTag == 3 || this.daTag == 4 || this.daTag == 5) {
            entitlement_data = ByteUtils.concat(entitlement_data, ByteUtils.buildTlv(new byte[]{(byte) 0x4}, ByteUtils.fromHex(vehicleId)));
        }

        entitlement_data = ByteUtils.buildTlv(new byte[]{(byte) 0x30}, entitlement_data);
        LogHelper.logHex(entitlement_data, new StringBuilder("entitlement_data : "), LOG_STR);
        byte[] ext_ca = this.externalCa;
        byte[] inst_ca = this.instanceCa;
        byte[] ep_ca = this.endpointCa;
        byte[] attestation = this.encKeyAttestation;
        // Attestation is optional, but the three CA values are not.
        if (ext_ca == null || inst_ca == null || ep_ca == null) {
            Log.i(LOG_STR, "Fatal! : unable to sign the friend data as unimpleted data receviced");
            return null;
        }

        this.epConfig.restoreConfigIfNeeded(this.context3, keyId);
        byte[] immToken = this.epConfig.getImmtokenLen(this.context3, keyId);
        //cal mg token starting offset and len
        short token_len = 0;
        // The first byte of the token data is the length of one token; missing data leaves the
        // length at 0.
        if (immToken != null) {
            token_len = (short) immToken[0];
        }
        // Offset of the selected entry's token. Example: entry 3 with a 16-byte token gives offset
        // 48, sent as the bytes 00 30.
        short token_offset = (short) (this.selectedEntry * token_len);


        Log.i(LOG_STR, "Immobilizer token len: " + token_len);
        Log.i(LOG_STR, "selected Entry: " + this.selectedEntry);

        // With daTag 4 the token offset and length are both sent as zero.
        if (this.daTag == 4)
        {
            token_len = 0;
            token_offset = 0;
        }

        byte[] rsp = null;
        // The applet must return the OK status for getStatus(1) before anything is written to it.
        this.apduChannel.selectApplet();
        rsp = this.apduChannel.getStatus((byte) 1);
        if (!ByteUtils.areEqual(rsp, VehicleProtocolConstants.responseOkBytes)) {
            Log.e("DKF-Endpoint:", "authorize fail, UA fail: " + ByteUtils.toHex(rsp));
            rsp = null;
        } else {

            // The buffer payload is the external, instance and endpoint CA TLVs, plus the
            // attestation when present.
            byte[] payload = new byte[]{};
            payload = ByteUtils.buildTlv(VehicleProtocolConstants.externalCaTag, ext_ca);
            payload = ByteUtils.concat(payload, ByteUtils.buildTlv(VehicleProtocolConstants.instanceCaTag, inst_ca));
            payload = ByteUtils.concat(payload, ByteUtils.buildTlv(VehicleProtocolConstants.endpointCaTag, ep_ca));
            if (attestation != null) {
                payload = ByteUtils.concat(payload, ByteUtils.buildTlv(VehicleProtocolConstants.encKeyAttestationTag, attestation));
            }
            Log.e("DKF-Endpoint:", LogHelper.logHexAndContinue(payload, new StringBuilder("before append 9e to 7f26: "),
                    "DKF-Endpoint:", "payload for authorize: ").append(ByteUtils.toHex(payload)).toString());

            final byte[] authRespData = this.apduChannel.writeBuffer(payload); //return 9000 if success)
            if (ByteUtils.areEqual(authRespData, VehicleProtocolConstants.responseOkBytes)) {
                Log.e("DKF-Endpoint:", ("write buffer done, begin authorize: "));

                // The short command is used when the confidential mailbox size is 00 00 or there
                // is no attestation; otherwise a 0x4A block with token offset and length is added.
                if (ByteUtils.areEqual(new byte[]{0x00, 0x00}, this.epConfig.getConfMbxSize()) || attestation == null) {
                    LogHelper.traceHex(keyId, new StringBuilder(" authorize for keyId "), "DKF-Endpoint:");
                    // Header 80 32 00 00 and Lc, then 0x50 with length 20 and twenty zero bytes
                    // that the key ID overwrites from index 7. Lc counts 22 for the 0x50 block, 2
                    // for the 0x58 header and the entitlement bytes; with 60 entitlement bytes Lc
                    // is 84.
                    byte[] auth_data = new byte[]{(byte) 0x80, 0x32, 0, 0, (byte) (22 + 2 + entitlement_data.length), 0x50, 20
                            , 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                            , 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    //copy key_id
                    System.arraycopy(keyId, 0, auth_data, 7 /*src position*/, 20 /*length*/);

                    LogHelper.traceHex(keyId, new StringBuilder(" authorize apdu "), "DKF-Endpoint:");
                    auth_data = ByteUtils.concat(auth_data, ByteUtils.buildTlv(new byte[]{0x58}, entitlement_data));
                    LogHelper.traceHex(auth_data, new StringBuilder("apdu for authorize: "), "DKF-Endpoint:");

                    rsp = this.apduChannel.secureElement.transmit(auth_data, false);
                    LogHelper.traceHex(rsp, new StringBuilder("rsp for authorize: "), "DKF-Endpoint:");
                } else {
                    LogHelper.traceHex(keyId, new StringBuilder(" authorize for keyId "), "DKF-Endpoint:");
                    // Same as the short form plus six bytes: 4A 04, then token offset and token
                    // length as two big-endian bytes each, so Lc is 28 + 2 + the entitlement
                    // length.
                    byte[] auth_data = new byte[]{(byte) 0x80, 0x32, 0, 0, (byte) (28 + 2 + entitlement_data.length), 0x50, 20
                            , 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                            , 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                            , (byte) 0x4a, 4, (byte) ((token_offset & 0xFF00) >> 8), (byte) (token_offset & 0xFF)
                            , (byte) ((token_len & 0xFF00) >> 8), (byte) (token_len & 0xFF)};
                    //copy key_id
                    System.arraycopy(keyId, 0, auth_data, 7 /*src position*/, 20 /*length*/);

                    LogHelper.traceHex(keyId, new StringBuilder(" authorize apdu "), "DKF-Endpoint:");
                    auth_data = ByteUtils.concat(auth_data, ByteUtils.buildTlv(new byte[]{0x58}, entitlement_data));
                    LogHelper.traceHex(auth_data, new StringBuilder("apdu for authorize: "), "DKF-Endpoint:");

                    rsp = this.apduChannel.secureElement.transmit(auth_data, false);
                    LogHelper.traceHex(rsp, new StringBuilder("rsp for authorize: "), "DKF-Endpoint:");
                }

                int readBufferductLen = 0;
                // The bytes before the two-byte status word give the length to read from the
                // applet buffer; a bare status word leaves it 0 and the authorize counts as
                // failed.
                if (rsp.length > 2) {
                    byte[] temp = new byte[rsp.length - 2];
                    System.arraycopy(rsp, 0, temp, 0, rsp.length - 2);
                    readBufferductLen = ByteUtils.bytesToInt(temp);
                }

                // With a length of 0, rsp keeps the bare status word, which the check below turns
                // into AuthFailException.
                if (readBufferductLen == 0) {
                    Log.e("DKF-Endpoint:", ("authorize fail, wrong authoirze rsp: ") + ByteUtils.toHex(rsp));
                } else {
                    rsp = this.apduChannel.readBuffer(readBufferductLen);
                    Log.e("DKF-Endpoint:", ("authoirze rsp from read buffer: ") + ByteUtils.toHex(rsp));
                }


            } else {
                Log.e("DKF-Endpoint:", ("authorize fail, writebuffer fail: ") + ByteUtils.toHex(authRespData));
                rsp = null;
            }
        }

        // Called on every path, success or failure, before the result is checked.
        this.apduChannel.fetchNotificationData();

        // A reply without data beyond a status word throws, which handleScheduledTimer turns into
        // a failure reply to the friend.
        if (rsp == null || rsp.length <= 2) {
            Log.i(LOG_STR, "Fatal! : auth fail, return Status Word" + (rsp == null ? null : ByteUtils.toHex(rsp)));
            throw new AuthFailException();
        }
        byte[] sig_data = null;
        byte[] immTokenCtrItemData = null;
        byte[] ConfigVersionData = null;
        byte[] Authentication2Cmd = null;

        // Collects the signature, 0x4A token counter, config version and random from the applet
        // answer; a repeated tag keeps its last value.
        List<DataBlock> body = LogHelper.parseTlv(10, rsp).blocks;
        for (DataBlock db : body) {
            if (ByteUtils.areEqual(db.header, VehicleProtocolConstants.signatureTag)) {
                sig_data = db.payload;
            }

            if (ByteUtils.areEqual(db.header, new byte[]{0x4a})) {
                immTokenCtrItemData = db.payload;
            }

            if (ByteUtils.areEqual(db.header, VehicleProtocolConstants.configVersionTag)) {
                ConfigVersionData = db.payload;
            }

            if (ByteUtils.areEqual(db.header, VehicleProtocolConstants.randomTag)) {
                Authentication2Cmd = db.payload;
            }
        }

        List<DataBlock> authenReqBody = new ArrayList<DataBlock>();
        // Authentication request order: 0x41 with 01, random, endpoint ID, entitlement data,
        // endpoint version, then signature.
        authenReqBody.add(new DataBlock(new byte[]{0x41}, new byte[]{0x01}));
        if (Authentication2Cmd == null) {
            Log.i(LOG_STR, "Fatal! : empty random");
            return null;
        } else {
            authenReqBody.add(new DataBlock(VehicleProtocolConstants.randomTag, Authentication2Cmd));
        }

        byte[] rEPid = null;
        // Endpoint ID and friend key ID are derived from the endpoint CA, and friendKeyId replaces
        // the value read from the mailbox.
        CipherSession cipherSession = new CipherSession(0, this.endpointCa);
        rEPid = cipherSession.getEndpointId();
        this.friendKeyId = cipherSession.getKeyId();
        authenReqBody.add(new DataBlock(VehicleProtocolConstants.endpointIdTag, rEPid));

        authenReqBody.add(new DataBlock(VehicleProtocolConstants.entitlementTag, entitlement_data));

        // endpoint version is a fixed value
        byte[] endpoint_version = ByteUtils.fromHex("91712C44");

        authenReqBody.add(new DataBlock(VehicleProtocolConstants.endpointVersionTag, endpoint_version));

        // The signature is checked only after friendKeyId was updated, so a null return still
        // leaves the new friend key ID in place.
        if (sig_data == null) {
            Log.i(LOG_STR, "Fatal! : empty sig");
            return null;
        }
        authenReqBody.add(new DataBlock(VehicleProtocolConstants.signatureTag, sig_data));

        DataBlock authenReq = new DataBlock(VehicleProtocolConstants.authRequestTag, authenReqBody);
        List<DataBlock> sharingContent = new ArrayList<DataBlock>();
        sharingContent.add(authenReq);
        byte[] sharingContentBB = this.epConfig.getMBMappingData(this.context3, keyId);

        byte[] wirelessCapbility = this.epConfig.getWirelessCapbility(this.context3, keyId, this.selectedSlotId);
        if (sharingContentBB != null) {

            byte[] sharingContentData = TlvParser.findTagValue(sharingContentBB, VehicleProtocolConstants.mailboxMappingTag);

            if (sharingContentData != null) {
                sharingContent.add(new DataBlock(VehicleProtocolConstants.mailboxMappingTag, sharingContentData));
            }
        }
        // The token counter block is passed on only for daTag 0, 1 or 4.
        if (immTokenCtrItemData != null && (this.daTag == 0 || this.daTag == 1 || this.daTag == 4)) {
            sharingContent.add(new DataBlock(new byte[]{0x4a}, immTokenCtrItemData));
        }
        if (ConfigVersionData != null) {
            sharingContent.add(new DataBlock(VehicleProtocolConstants.configVersionTag, ConfigVersionData));
        }
        if (wirelessCapbility != null) {
            byte[] wirlessData = TlvParser.findTagValue(wirelessCapbility, VehicleProtocolConstants.wirelessCapabilityTag);
            if (wirlessData != null) {
                sharingContent.add(new DataBlock(VehicleProtocolConstants.wirelessCapabilityTag, wirlessData));
            }
        }
        // All collected blocks are serialized in order and wrapped in the import request tag.
        byte[] tagT = VehicleProtocolConstants.importRequestTag;
        byte[] dataT = new byte[]{};
        for (DataBlock db : sharingContent) {
            dataT = ByteUtils.concat(dataT, db.toBytes());
        }
        byte[] sharingData = ByteUtils.buildTlv(tagT, dataT);
        LogHelper.logHex(sharingData, new StringBuilder("get_import_request: "), LOG_STR);

        return sharingData;
    }
}
