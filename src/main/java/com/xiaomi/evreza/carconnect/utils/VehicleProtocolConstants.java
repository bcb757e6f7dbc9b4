/*
 * Holds the byte values shared by the digital-key messaging code: two-byte response status words,
 * command and tag arrays, the aliases callers use for them, Bluetooth service UUIDs, and a table
 * of vehicle brand rows with three lookups. Many names after the base arrays are aliases pointing
 * at the very same array object, so one tag can carry several names; a few arrays repeat a value
 * as separate objects. Each lookup scans vehicleBrandTable from the start and returns the first
 * row whose name or code matches, ignoring case, or null.
 */
package com.xiaomi.evreza.carconnect.utils;

import android.os.ParcelUuid;
import android.util.Log;

import util.ByteUtils;

import java.util.UUID;

/**
 * Declared abstract and holding only static members, so it is never instantiated directly;
 * everything is reached through the class name.
 */
public abstract class VehicleProtocolConstants {
    /**
     * Java bytes are signed, so any byte of 0x80 or more is written as a negative number. Here
     * -112 is 0x90, and the -108, -124 on the next line are 0x94, 0x84, matching the hex in the
     * names.
     */
    public static final byte[] responseOkBytes = {-112, 0};
    public static final byte[] statusWord9484 = {-108, -124};
    public static final byte[] statusWord6985 = {105, -123};
    public static final byte[] statusWord6A88 = {106, -120};
    public static final byte[] statusWord6A84 = {106, -124};
    public static final byte[] statusWord6A80 = {106, -128};
    public static final byte[] statusWord6982 = {105, -126};
    public static final byte[] statusWord6400 = {100, 0};
    public static final byte[] statusWordFFFF = {-1, -1};
    /**
     * Two- and three-byte command values. The D4 pair differ only in their last byte, 0x00 versus
     * 0x02.
     */
    public static final byte[] command0C01 = {0x0C, 0x01};
    public static final byte[] command0C02 = {0x0C, 0x02};
    public static final byte[] command0D02 = {0x0D, 0x02};
    public static final byte[] commandD40100 = {-44, 0x01, 0x00};
    public static final byte[] commandD40102 = {-44, 0x01, 0x02};
    public static final byte[] tag5810 = {0x58, 0x10};
    public static final byte[] tag5041 = {0x50, 0x41};
    /**
     * From here to tag7F38 the tags are two bytes starting with 0xBF (-65), 0x9F (-97), 0x7F or
     * 0x5F, except tagD3, which is a single byte. The tags from tag41 to tag5C are one byte each,
     * so any comparison must use each array's own length.
     */
    public static final byte[] tagBF10 = {-65, 0x10};
    public static final byte[] tagBF11 = {-65, 0x11};
    public static final byte[] tagBF12 = {-65, 0x12};
    public static final byte[] tagBF13 = {-65, 0x13};
    public static final byte[] tagBF14 = {-65, 0x14};
    public static final byte[] tagBF15 = {-65, 0x15};
    public static final byte[] tagBF17 = {-65, 0x17};
    public static final byte[] tagBF18 = {-65, 0x18};
    public static final byte[] tagBF19 = {-65, 0x19};
    public static final byte[] tagBF1B = {-65, 0x1B};
    public static final byte[] tagBF1D = {-65, 0x1D};
    public static final byte[] tagBF20 = {-65, 0x20};
    public static final byte[] tagBF3F = {-65, 0x3F};
    public static final byte[] tagBF31 = {-65, 0x31};
    public static final byte[] tagBF32 = {-65, 0x32};
    public static final byte[] tagBF36 = {-65, 0x36};
    public static final byte[] tagBF37 = {-65, 0x37};
    public static final byte[] tagBF3A = {-65, 0x3A};
    public static final byte[] tagBF3B = {-65, 0x3B};
    public static final byte[] tagBF3D = {-65, 0x3D};
    public static final byte[] tagBF21 = {-65, 0x21};
    public static final byte[] tagBF22 = {-65, 0x22};
    public static final byte[] tagBF34 = {-65, 0x34};
    public static final byte[] tagBF3C = {-65, 0x3C};
    public static final byte[] tagBF3E = {-65, 0x3E};
    public static final byte[] tagBF40 = {-65, 0x40};
    public static final byte[] tagBF41 = {-65, 0x41};
    public static final byte[] tagBF42 = {-65, 0x42};
    public static final byte[] tagBF43 = {-65, 0x43};
    public static final byte[] tagBF45 = {-65, 0x45};
    public static final byte[] tagBF46 = {-65, 0x46};
    public static final byte[] tagBF47 = {-65, 0x47};
    public static final byte[] tagBF48 = {-65, 0x48};
    public static final byte[] tagBF49 = {-65, 0x49};
    public static final byte[] tagBF4A = {-65, 0x4A};
    public static final byte[] tagBF4B = {-65, 0x4B};
    public static final byte[] tagBF4C = {-65, 0x4C};
    public static final byte[] tagBF4D = {-65, 0x4D};
    public static final byte[] tagBF4E = {-65, 0x4E};
    public static final byte[] tagBF50 = {-65, 0x50};
    public static final byte[] tag9F17 = {-97, 0x17};
    public static final byte[] tag9F18 = {-97, 0x18};
    public static final byte[] tag5F3F = {0x5F, 0x3F};
    public static final byte[] tag5F21 = {0x5F, 0x21};
    public static final byte[] tag7F20 = {0x7F, 0x20};
    public static final byte[] tag7F22 = {0x7F, 0x22};
    public static final byte[] tag7F23 = {0x7F, 0x23};
    public static final byte[] tag7F24 = {0x7F, 0x24};
    public static final byte[] tag7F25 = {0x7F, 0x25};
    public static final byte[] tag7F26 = {0x7F, 0x26};
    public static final byte[] tag7F27 = {0x7F, 0x27};
    public static final byte[] tag7F28 = {0x7F, 0x28};
    public static final byte[] tag7F2D = {0x7F, 0x2D};
    public static final byte[] tag7F30 = {0x7F, 0x30};
    public static final byte[] tag7F31 = {0x7F, 0x31};
    public static final byte[] tag7F32 = {0x7F, 0x32};
    public static final byte[] tag7F35 = {0x7F, 0x35};
    public static final byte[] tag7F36 = {0x7F, 0x36};
    public static final byte[] tag7F40 = {0x7F, 0x40};
    public static final byte[] tagD3 = {-45};
    public static final byte[] tag7F6C = {0x7F, 0x6C};
    public static final byte[] tag7F4A = {0x7F, 0x4A};
    public static final byte[] tag7F4B = {0x7F, 0x4B};
    public static final byte[] tag7F4C = {0x7F, 0x4C};
    public static final byte[] tag7F4D = {0x7F, 0x4D};
    public static final byte[] tag7F4E = {0x7F, 0x4E};
    public static final byte[] tag5F5F = {0x5F, 0x5F};
    public static final byte[] tag5F5A = {0x5F, 0x5A};
    public static final byte[] tag7F49 = {0x7F, 0x49};
    public static final byte[] tag5F49 = {0x5F, 0x49};
    public static final byte[] tag5F50 = {0x5F, 0x50};
    public static final byte[] tag5F51 = {0x5F, 0x51};
    public static final byte[] tag7F52 = {0x7F, 0x52};
    public static final byte[] tag7F60 = {0x7F, 0x60};
    public static final byte[] tag7F70 = {0x7F, 0x70};
    public static final byte[] tag7F71 = {0x7F, 0x71};
    public static final byte[] tag7F72 = {0x7F, 0x72};
    public static final byte[] tag7F73 = {0x7F, 0x73};
    public static final byte[] tag7F74 = {0x7F, 0x74};
    public static final byte[] tag7F75 = {0x7F, 0x75};
    public static final byte[] tag7F76 = {0x7F, 0x76};
    public static final byte[] tag7F77 = {0x7F, 0x77};
    public static final byte[] tag5F78 = {0x5F, 0x78};
    /**
     * Separate arrays with the same two bytes as tag7F60. Arrays.equals matches them, but ==
     * against tag7F60 does not; auth1ConfigTag below points at secondTag7F60.
     */
    public static final byte[] secondTag7F60 = {0x7F, 0x60};
    public static final byte[] thirdTag7F60 = {0x7F, 0x60};
    public static final byte[] tag7F3E = {0x7F, 0x3E};
    public static final byte[] tag7F38 = {0x7F, 0x38};
    public static final byte[] tag41 = {0x41};
    public static final byte[] tag92 = {-110};
    public static final byte[] tag5A = {0x5A};
    public static final byte[] tag5D = {0x5D};
    public static final byte[] tag9E = {-98};
    public static final byte[] tag58 = {0x58};
    public static final byte[] tag57 = {0x57};
    public static final byte[] tag97 = {-105};
    public static final byte[] tag93 = {-109};
    public static final byte[] tag40 = {0x40};
    public static final byte[] tag5C = {0x5C};
    /**
     * Written in decimal: 11 is 0x0B, matching the names.
     */
    public static final byte[] command0B00 = {11, 0};
    public static final byte[] command0B01 = {11, 1};
    /**
     * Also used below as uwbNotSupportedResponse, so the same two bytes serve both as a command
     * value and as a response value.
     */
    public static final byte[] command6D00 = {0x6D, 0};
    /**
     * A 13-byte and a 9-byte identifier; selectDkAppletApdu below is the same array object as
     * selectAidBytes.
     */
    public static final byte[] selectAidBytes = {-96, 0, 0, 8, 9, 67, 67, 67, 68, 75, 65, 118, 49};
    public static final byte[] selectAidShortBytes = {-96, 0, 0, 1, 81, 67, 82, 83, 0};
    // key sharing: names on one line are one tag, written by one side and read by the other
    // TSM app requests (mailboxes, KTS) and their answers; the TSM stand-in answers with these
    public static final byte[] tsmRequestTag = tagBF10, cmdXp = tagBF10;
    public static final byte[] responseBodyTag = tagBF11, mailboxDataTag = tagBF11;
    public static final byte[] claimTag = tagBF12, secureCmdHeader = tagBF12;
    public static final byte[] mailboxId = tagBF13;
    /**
     * Four names for tagBF14, and sessionIdTag further down is a fifth. Code reading this tag
     * cannot tell from the bytes alone which use is meant.
     */
    public static final byte[] encryptedDataTag = tagBF14, encryptedData = tagBF14, sharingPayloadTag = tagBF14, TAG_ENCRYPTED_DATA = tagBF14;
    public static final byte[] notificationDataTag = tagBF17;
    public static final byte[] dataToken = tagBF1D;
    public static final byte[] urlTag = tagBF21;
    public static final byte[] friendLinkTag = tagBF22;
    public static final byte[] notBeforeDateTag = tagBF31;
    public static final byte[] notAfterDateTag = tagBF32;
    public static final byte[] profileTag = tagBF34;
    public static final byte[] keyIdTag = tagBF36, KEY_ID_TAG = tagBF36, TAG_KEY_ID = tagBF36;
    /**
     * tag7F20 also backs shortCodeI1 and jsonDataTag below, five aliases in all.
     */
    public static final byte[] extraInfoTag = tag7F20, EXTRA_INFO_TAG = tag7F20, wirelessCapabilitiesTag = tag7F20;
    /**
     * statusWord6A88 is reached under five names: these two plus STATUS_NO_DATA, EMPTY_RESPONSE
     * and responseStatusD below.
     */
    public static final byte[] queryMailboxDeletedResponse = statusWord6A88, mailboxDeleted = statusWord6A88;
    /**
     * statusWord6A84 also backs STATUS_CREATE_FAILED, and deletedMailboxResponse reaches it
     * through mailboxDeletedOnUpdate.
     */
    public static final byte[] updateMailboxDeletedResponse = statusWord6A84, mailboxDeletedOnUpdate = statusWord6A84;
    /**
     * statusWord6985 is also STATUS_FAILED. statusWord6982 and statusWord6A80 below reappear as
     * STATUS_WRONG_MAC and STATUS_INVALID.
     */
    public static final byte[] mailboxOccupied = statusWord6985;
    public static final byte[] mailboxIoError = statusWord9484;
    public static final byte[] createFailResponse = statusWord6A80;
    public static final byte[] createErrorResponse = statusWord6982;
    public static final byte[] requestErrorResponse = statusWordFFFF;
    public static final byte[] responseFailBytes = statusWord6400;
    // KTS registration request, response and status report
    public static final byte[] ktsDataTag = tagBF37, KTS_REQUEST_TAG = tagBF37;
    public static final byte[] combinedResultTag = tagBF3C, SHARE_REQUEST_TAG = tagBF3C;
    public static final byte[] keyAliasTag = tagBF3E, KEY_ALIAS_TAG = tagBF3E;
    /**
     * tagBF3F is also mailboxTag further down.
     */
    public static final byte[] vehicleIdTag = tagBF3F, VEHICLE_ID_TAG = tagBF3F;
    public static final byte[] deviceIdTag = tagBF41;
    public static final byte[] deviceNameTag = tagBF42, DEVICE_NAME_TAG = tagBF42;
    public static final byte[] userTypeTag = tagBF43, SHARE_TYPE_TAG = tagBF43;
    public static final byte[] ephemeralKeyTag = tagBF45, EPHEMERAL_PUBLIC_KEY_TAG = tagBF45;
    public static final byte[] certKeyIdTag = tagBF46, CERTIFICATE_HASH_TAG = tagBF46;
    public static final byte[] ktsResultTag = tagBF47, KTS_PAYLOAD_TAG = tagBF47;
    public static final byte[] duplicateKeyIdTag = tagBF48, DUPLICATE_KEY_ID_TAG = tagBF48;
    public static final byte[] terminationAttestationTag = tagBF49, TERMINATION_ATTESTATION_TAG = tagBF49;
    public static final byte[] transportTag = tagBF4A;
    public static final byte[] BRAND_TAG = tagBF4B;
    public static final byte[] TAG_KTS_RESPONSE = tagBF4C;
    public static final byte[] TAG_KEY_DATA = tagBF4D;
    public static final byte[] TAG_SHARING_INFO = tagBF4E;
    public static final byte[] TAG_KTS_STATUS_REPORT = tagBF50;
    public static final byte[] TAG_STATUS_CODE = tag9F17;
    public static final byte[] TAG_STATUS_INFO = tag9F18;
    // certificates and attestations (KTS data, sign request, the applet's buffer before AUTHORIZE)
    public static final byte[] deviceOemCertTag = tag7F70, externalCaTag = tag7F70;
    public static final byte[] instanceCertTag = tag7F71, instanceCaTag = tag7F71, INSTANCE_CA_TAG = tag7F71;
    public static final byte[] vehicleCertTag = tag7F72, endpointCertTag = tag7F72, endpointCaTag = tag7F72, ENDPOINT_CERT_TAG = tag7F72;
    public static final byte[] encKeyAttestationTag = tag7F73, epEncryptTag = tag7F73, EP_ENCRYPTION_ATTESTATION_TAG = tag7F73;
    public static final byte[] epAttestationTag = tag7F74;
    public static final byte[] encPublicKeyTag = tag7F75, ENCRYPTION_PUBLIC_KEY_TAG = tag7F75;
    public static final byte[] attestationPackageTag = tag7F2D, ATTESTED_KEY_ID_TAG = tag7F2D;
    // sharing messages between owner and friend (mailbox data)
    public static final byte[] createRequestTag = tag7F22;
    public static final byte[] importRequestTag = tag7F24;
    public static final byte[] signRequestTag = tag7F26, friendDataTag = tag7F26;
    public static final byte[] shareFailTag = tag7F6C, shareFailedTag = tag7F6C, payloadPrefix = tag7F6C;
    public static final byte[] createConfigTag = tag7F27, epConfigTag = tag7F27;
    public static final byte[] keyConfigTag = tag7F28, ownerConfigTag = tag7F28;
    public static final byte[] sharingAuthTag = tag7F60, auth1ConfigTag = secondTag7F60;
    public static final byte[] versionTag = tag5C;
    public static final byte[] vehiclePkCertTag = tag7F30;
    public static final byte[] vehicleIntermediateCertTag = tag7F31;
    public static final byte[] mailboxMappingTag = tag7F32;
    public static final byte[] wirelessCapabilityTag = tag7F49, capabilityTemplateTag = tag7F49;
    /**
     * Three one-byte tags built as new arrays rather than aliases; -128, -127 and -94 are 0x80,
     * 0x81 and 0xA2. TAG_NFC_CAPABILITY, TAG_UWB_CAPABILITY and TAG_BLE_CAPABILITY below alias
     * them.
     */
    public static final byte[] nfcCapabilityTag = {-128}, uwbCapabilityTag = {-127}, bleCapabilityTag = {-94};
    public static final byte[] pinAttemptsTag = tag5F5A;
    public static final byte[] pinLengthTag = tag5F49;
    public static final byte[] friendPinTag = tag5F50;
    // the AUTHORIZE answer's ephemeral key for its sealed immobilizer token (4A), which the friend's import reads as 97
    public static final byte[] configVersionTag = tag97;
    public static final byte[] authRequestTag = tag7F25, keyAttestationTag = tag7F25;
    /**
     * These one-byte tags, 0x92, 0x58 and 0x9E, each serve two names. tag58 gains three more below
     * as appDataHashTag, digestTag and hashTag.
     */
    public static final byte[] randomTag = tag92, attestationSerialTag = tag92;
    public static final byte[] entitlementTag = tag58, attestationDataTag = tag58;
    public static final byte[] signatureTag = tag9E, attestationSignatureTag = tag9E;
    public static final byte[] endpointIdTag = tag5A;
    public static final byte[] endpointVersionTag = tag5D;
    public static final byte[] attestationCertTag = tag93;
    // the other names the callers use (owner pairing, RKE, signatures, TSM pushes), one line per tag
    public static final byte[] STATUS_OK = responseOkBytes;
    public static final byte[] STATUS_WRONG_MAC = statusWord6982;
    public static final byte[] STATUS_INVALID = statusWord6A80;
    public static final byte[] STATUS_FAILED = statusWord6985;
    public static final byte[] STATUS_NO_DATA = statusWord6A88;
    public static final byte[] EMPTY_RESPONSE = statusWord6A88;
    public static final byte[] responseStatusD = statusWord6A88;
    public static final byte[] STATUS_CREATE_FAILED = statusWord6A84;
    public static final byte[] uwbNotSupportedResponse = command6D00;
    public static final byte[] deletedMailboxResponse = mailboxDeletedOnUpdate;
    public static final byte[] selectDkAppletApdu = selectAidBytes;
    /**
     * Three bytes each, taken from commandD40100 and commandD40102, so a match must cover all
     * three bytes rather than a two-byte tag.
     */
    public static final byte[] PAIRING_MODE_TAG = commandD40100;
    public static final byte[] PAIRING_MODE_TAG_WITH_CREDENTIALS = commandD40102;
    /**
     * Aliases of tag5041 and tag5810, the only two-byte tags in this class whose first byte is
     * none of 0xBF, 0x9F, 0x7F or 0x5F.
     */
    public static final byte[] LOCAL_POINT_PREFIX = tag5041;
    public static final byte[] CONFIRM_RESPONSE_PREFIX = tag5810;
    public static final byte[] TAG_KEY_CREATION_DATA = tag7F4A;
    /**
     * These reach their arrays through other aliases, and the result is still the same object; for
     * example, TAG_VEHICLE_PK_CERT == tag7F30.
     */
    public static final byte[] TAG_VEHICLE_PK_CERT = vehiclePkCertTag;
    public static final byte[] TAG_INTERMEDIATE_CERT = vehicleIntermediateCertTag;
    public static final byte[] TAG_MAILBOX_MAPPING = mailboxMappingTag;
    public static final byte[] TAG_VEHICLE_PROPERTIES = tag7F60;
    public static final byte[] TAG_WIRELESS_CAPABILITY = wirelessCapabilityTag;
    public static final byte[] TAG_KEY_MANAGEMENT = tag7F40;
    public static final byte[] TAG_DATA_COMPLETE = tag5F21;
    public static final byte[] TAG_EP_ATTESTATION = epAttestationTag;
    public static final byte[] TAG_NFC_CAPABILITY = nfcCapabilityTag;
    public static final byte[] TAG_UWB_CAPABILITY = uwbCapabilityTag;
    public static final byte[] TAG_BLE_CAPABILITY = bleCapabilityTag;
    public static final byte[] TAG_DEVICE_OEM_CA = deviceOemCertTag;
    public static final byte[] TAG_INSTANCE_CA = instanceCaTag;
    public static final byte[] TAG_EP_CERTIFICATE = endpointCertTag;
    public static final byte[] TAG_FRIENDLY_NAME = tagD3;
    /**
     * commandQ, requestTag and the tsmRequestTag group all hold tagBF10, and commandR holds
     * tagBF11 like responseBodyTag.
     */
    public static final byte[] commandQ = tagBF10;
    public static final byte[] requestTag = tsmRequestTag;
    public static final byte[] commandR = tagBF11;
    /**
     * Within this class, tagBF18, tagBF19, tagBF1B, tagBF3A, tagBF3B, tagBF3D and tagBF40 each get
     * just this one command alias.
     */
    public static final byte[] commandX = tagBF18;
    public static final byte[] commandY = tagBF19;
    public static final byte[] commandZ = tagBF1B;
    public static final byte[] commandH0 = tagBF3A;
    public static final byte[] commandI0 = tagBF3B;
    public static final byte[] commandJ0 = tagBF3D;
    public static final byte[] commandP0 = tagBF40;
    public static final byte[] shortCodeI1 = tag7F20;
    public static final byte[] jsonDataTag = tag7F20;
    /**
     * tag7F4B to tag7F4E and tag5F5F each get a single command alias here; tag7F4A appears above
     * as TAG_KEY_CREATION_DATA.
     */
    public static final byte[] commandA2 = tag7F4B;
    public static final byte[] commandB2 = tag7F4C;
    public static final byte[] commandC2 = tag7F4D;
    public static final byte[] commandD2 = tag7F4E;
    public static final byte[] commandE2 = tag5F5F;
    /**
     * The only aliases in this class of tag7F3E and tag7F38.
     */
    public static final byte[] commandX2 = tag7F3E;
    public static final byte[] commandY2 = tag7F38;
    public static final byte[] sessionIdTag = tagBF14;
    /**
     * Goes through mailboxId to tagBF13, so both names compare == to tagBF13.
     */
    public static final byte[] mailboxIdTag = mailboxId;
    public static final byte[] mailboxTag = tagBF3F;
    /**
     * These reuse tags named for other roles above: tagBF31 is notBeforeDateTag, tagBF36 is
     * keyIdTag, tagBF37 is ktsDataTag, tagBF22 is friendLinkTag and tagBF34 is profileTag.
     */
    public static final byte[] dataTag = tagBF31;
    public static final byte[] terminationDataTag = tagBF36;
    public static final byte[] decryptedDataTag = tagBF37;
    public static final byte[] deviceConfigTag = tagBF22;
    public static final byte[] sharingConfigTag = tagBF34;
    // a PIN re-entry resends the friend's sign request (its certificates and attestation) with the new PIN
    public static final byte[] pinReEntryTag = signRequestTag;
    /**
     * The four re-entry names reach tag7F70, tag7F71, tag7F72 and tag7F73 through the certificate
     * names above, and pinReEntryTag is tag7F26 through signRequestTag.
     */
    public static final byte[] reEntryKeyTag = deviceOemCertTag;
    public static final byte[] reEntryNonceTag = instanceCertTag;
    public static final byte[] reEntrySignatureTag = endpointCertTag;
    public static final byte[] reEntryCertTag = encKeyAttestationTag;
    public static final byte[] signedDataTag = tag97;
    /**
     * tag5D is also endpointVersionTag above.
     */
    public static final byte[] signatureExtraTag = tag5D;
    public static final byte[] appDataHashTag = tag58, digestTag = tag58, hashTag = tag58;
    public static final byte[] reservedTag = tag40;
    public static final byte[] signerTag = signedDataTag, authDataTag = signedDataTag;
    /**
     * Four two-byte tags built as new arrays; (byte) 0xBF stores -65, the same first byte as
     * tagBF10. No base tag field exists for 0xBF 0x6E to 0xBF 0x71, so other arrays match them
     * only by content.
     */
    public static final byte[] schemeTag = {(byte) 0xBF, 0x6E};
    public static final byte[] uuidJsonTag = {(byte) 0xBF, 0x6F};
    public static final byte[] uuidListTag = {(byte) 0xBF, 0x70};
    public static final byte[] vehicleKeyHashTag = {(byte) 0xBF, 0x71};
    public static final byte[] authResponseTag = tag7F71;
    public static final byte[] keyIdListTag = tag7F73;
    public static final byte[] keyRangeTag = tag7F73;
    public static final byte[] rkeContinueTag = tag7F74;
    public static final byte[] rkeStopTag = tag5F78;
    // the function status list is 7F72 (LogHelper's SUBSCRIBE_REQUIRED_WITH_7F72 for UwbNotificationHandler.detectType's list)
    public static final byte[] DIGITAL_KEY_EXCUTION_STATUS = tag7F77;
    public static final byte[] DIGITAL_KEY_FUNCTION_STATUS = tag7F72;
    public static final byte[] DIGITAL_KEY_ENDURING_CONFIRMATION = tag7F75;
    public static final byte[] DIGITAL_KEY_SUBSCRIPTION_STATUS = tag7F76;
    /**
     * Another new array, 0xBF 0x73, built like the schemeTag group rather than aliased.
     */
    public static final byte[] RKE_STATUS_HEADER = {(byte) 0xBF, 0x73};
    // an NFC transaction event (HCIHandler.handleHci takes 7F60) in the applet's pending notification, fetched over BLE by this command
    public static final byte[] transactionEventHead = tag7F60;
    /**
     * Five bytes in the ISO 7816 command-header order CLA, INS, P1, P2 and a final length byte.
     * 0x80 and 0xCB need the cast because they exceed the signed byte range.
     */
    public static final byte[] fetchNotificationApdu = {(byte) 0x80, (byte) 0xCB, 0, 0, 0};
    /**
     * A compile-time constant, so its value is already in place when serviceUuid is built during
     * class initialization.
     */
    private static final String SERVICE_UUID = "FFF5";
    public static final UUID serviceUuid = buildServiceUuid();
    /**
     * A full 128-bit UUID parsed once at class initialization; UUID.fromString accepts the
     * upper-case hex digits.
     */
    public static final UUID evreZaUuid =
            UUID.fromString("D3B5A130-9E23-4B3A-8BE4-6B1EE5F980A3");
    /**
     * ParcelUuid wraps a UUID so it can travel through Android's Parcel-based APIs such as
     * Bluetooth scan filters. This value differs from both serviceUuid and evreZaUuid.
     */
    public static final ParcelUuid parcelServiceUuid =
            ParcelUuid.fromString("5810bbc0-b499-11e9-a2a3-2a2ae2dbcce4");
    /**
     * Several values repeat across rows: "0069" and "0070" each appear twice, and the GENE, HYUN
     * and KIA1 rows appear twice. A lookup on a repeated value returns the earliest matching row,
     * so later duplicates are never returned.
     */
    public static final BrandInfo[] vehicleBrandTable = {
        new BrandInfo("BMW1", "BMW1", "0002"),
        new BrandInfo("BMW1", "MINI", "0004"),
        new BrandInfo("BMW1", "RollsRoyce", "0005"),
        new BrandInfo("MBAG", "MBCS", "0003"),
        new BrandInfo("MBG1", "MBPC", "0031"),
        new BrandInfo("MAMG", "MAMG", "0231"),
        new BrandInfo("DATR", "DATR", "0032"),
        new BrandInfo("FUSO", "FUSO", "0232"),
        new BrandInfo("DABU", "DABU", "0033"),
        new BrandInfo("DABS", "DABS", "0233"),
        new BrandInfo("DNSO", "DNSO", "444E"),
        new BrandInfo("VWAG", "AUDI", "000A"),
        new BrandInfo("VWAG", "BNTL", "000B"),
        new BrandInfo("VWAG", "BUGA", "000C"),
        new BrandInfo("VWAG", "DUCA", "000D"),
        new BrandInfo("VWAG", "LAMB", "000E"),
        new BrandInfo("VWAG", "MAN1", "000F"),
        new BrandInfo("VWAG", "POAG", "0010"),
        new BrandInfo("VWAG", "SCAN", "0011"),
        new BrandInfo("VWAG", "SEAT", "0012"),
        new BrandInfo("VWAG", "SKOD", "0013"),
        new BrandInfo("VWAG", "VWCV", "0014"),
        new BrandInfo("VWAG", "VWPC", "0015"),
        new BrandInfo("FORD", "FORD", "0069"),
        new BrandInfo("FORD", "LINC", "0070"),
        new BrandInfo("STLA", "ABTH", "0016"),
        new BrandInfo("STLA", "ALFA", "0017"),
        new BrandInfo("STLA", "CHLR", "0018"),
        new BrandInfo("STLA", "CTRN", "0026"),
        new BrandInfo("STLA", "DODG", "0019"),
        new BrandInfo("STLA", "DS01", "0027"),
        new BrandInfo("STLA", "FIAT", "0020"),
        new BrandInfo("STLA", "FTPR", "0021"),
        new BrandInfo("STLA", "JEEP", "0022"),
        new BrandInfo("STLA", "LNCA", "0023"),
        new BrandInfo("STLA", "MOPR", "0024"),
        new BrandInfo("STLA", "OPEL", "0028"),
        new BrandInfo("STLA", "PEGT", "0029"),
        new BrandInfo("STLA", "RAM1", "0025"),
        new BrandInfo("STLA", "VXHL", "0030"),
        new BrandInfo("MASE", "MASE", "0034"),
        new BrandInfo("RNTG", "RNTL", "0040"),
        new BrandInfo("RNTG", "DCIA", "0041"),
        new BrandInfo("RNTG", "ALPN", "0042"),
        new BrandInfo("RNTG", "LADA", "0043"),
        new BrandInfo("RNTG", "MBLZ", "0044"),
        new BrandInfo("RBCV", "RBCV", "1886"),
        new BrandInfo("GM01", "BUIK", "0045"),
        new BrandInfo("GM01", "CADL", "0046"),
        new BrandInfo("GM01", "CHVY", "0047"),
        new BrandInfo("GM01", "GMC1", "0048"),
        new BrandInfo("GENE", "GENE", "00AA"),
        new BrandInfo("HYUN", "HYUN", "00AB"),
        new BrandInfo("KIA1", "KIA1", "00AC"),
        new BrandInfo("BYD1", "BYD1", "0049"),
        new BrandInfo("CONT", "CONT", "0050"),
        new BrandInfo("HOND", "HOND", "0051"),
        new BrandInfo("ACUR", "ACUR", "0052"),
        new BrandInfo("GWM1", "HAFU", "0053"),
        new BrandInfo("GWM1", "PIKA", "0054"),
        new BrandInfo("GWM1", "TANK", "0055"),
        new BrandInfo("GWM1", "WEY1", "0056"),
        new BrandInfo("GWM1", "ORA1", "0057"),
        new BrandInfo("GWM1", "SL01", "0058"),
        new BrandInfo("GWM2", "SAL1", "0059"),
        new BrandInfo("INVE", "INVE", "0060"),
        new BrandInfo("GELY", "GELY", "0061"),
        new BrandInfo("GELY", "LYCO", "0062"),
        new BrandInfo("LTUS", "LOT1", "0063"),
        new BrandInfo("GELY", "ZEKR", "0064"),
        new BrandInfo("GELY", "GLVC", "0065"),
        new BrandInfo("GELY", "GLPC", "0066"),
        new BrandInfo("GELY", "SMRT", "0067"),
        new BrandInfo("GELY", "LEVC", "0068"),
        new BrandInfo("VOCG", "VLVC", "0069"),
        new BrandInfo("VOCG", "PLST", "0070"),
        new BrandInfo("CQCA", "CQCA", "0071"),
        new BrandInfo("CQCA", "CAOS", "0072"),
        new BrandInfo("CQCA", "CAKC", "0073"),
        new BrandInfo("CAEV", "CAEV", "0074"),
        new BrandInfo("AVTR", "AVTR", "0075"),
        new BrandInfo("TEST", "TST1", "0076"),
        new BrandInfo("TEST", "TST2", "0077"),
        new BrandInfo("TEST", "TST3", "0078"),
        new BrandInfo("TEST", "TST3", "0078"),
        new BrandInfo("GELY", "GVLV", "0079"),
        new BrandInfo("GELY", "GPSV", "0080"),
        new BrandInfo("TS01", "TS01", "0081"),
        new BrandInfo("XIAO", "XIAO", "0082"),
        new BrandInfo("RIVN", "RIV1", "0083"),
        new BrandInfo("RIVN", "RIV2", "0084"),
        new BrandInfo("RIVN", "RIV3", "0085"),
        new BrandInfo("YW01", "YW01", "0086"),
        new BrandInfo("JLR1", "JAGU", "0087"),
        new BrandInfo("JLR1", "LNDR", "0088"),
        new BrandInfo("JLR1", "DFND", "0089"),
        new BrandInfo("JLR1", "DSCO", "0090"),
        new BrandInfo("JLR1", "RNGR", "0091"),
        new BrandInfo("VOCG", "VLVC", "0092"),
        new BrandInfo("VOCG", "PLST", "0093"),
        new BrandInfo("GAC1", "AION", "0094"),
        new BrandInfo("GAC2", "TRUM", "0095"),
        new BrandInfo("VCDA", "VCDA", "0096"),
        new BrandInfo("NML1", "NML1", "0097"),
        new BrandInfo("NML1", "INF1", "0098"),
        new BrandInfo("GENE", "GENE", "00AA"),
        new BrandInfo("HYUN", "HYUN", "00AB"),
        new BrandInfo("KIA1", "KIA1", "00AC"),
        new BrandInfo("GC01", "GC01", "0102"),
        new BrandInfo("VWAG", "VWFA", "0107"),
        new BrandInfo("VWAG", "AUFA", "0108"),
        new BrandInfo("VWAG", "VWSA", "0109"),
        new BrandInfo("NIO1", "NIO1", "010A"),
        new BrandInfo("NIO1", "NIO2", "010B"),
        new BrandInfo("NIO1", "NIO3", "010C"),
        new BrandInfo("VWAG", "AUSA", "0110"),
        new BrandInfo("VWAG", "VWAH", "0111"),
        new BrandInfo("XIA1", "XIA1", "0112"),
        new BrandInfo("CHEY", "EXED", "0115"),
        new BrandInfo("CHEY", "ICAR", "0116"),
        new BrandInfo("CHEY", "JETO", "0117"),
        new BrandInfo("TMC2", "TMFA", "0130"),
        new BrandInfo("TMC2", "TMGA", "0131"),
        new BrandInfo("TMC2", "LEX2", "0132"),
        new BrandInfo("VOYH", "VOH1", "0135"),
        new BrandInfo("INEK", "INEK", "0142"),
        new BrandInfo("VWSA", "SAVW", "0158"),
        new BrandInfo("GAC3", "GACT", "015F"),
        new BrandInfo("MAMG", "MAMG", "0231"),
        new BrandInfo("FUSO", "FUSO", "0232"),
        new BrandInfo("DASE", "DASE", "0233"),
        new BrandInfo("RBCV", "RBCV", "1886"),
        new BrandInfo("DNSO", "DNSO", "444E"),
        new BrandInfo("CAEV", "CAEV", "8821"),
        new BrandInfo("MOCK", "BRND", "8888"),
        new BrandInfo("SNB1", "SNB1", "8811"),
        new BrandInfo("MS11", "MS11", "6688"),
        new BrandInfo("CHRY", "JETO", "9001")
    };

    /**
     * %4s right-aligns SERVICE_UUID in four characters, so "FFF5" gives
     * "0000FFF5-0000-1000-8000-00805f9b34fb", the Bluetooth base UUID with the 16-bit value in
     * place. A three-character value would leave a space in the text, which UUID.fromString
     * rejects with IllegalArgumentException. Because serviceUuid is built in the static
     * initializer, the class would then fail to load.
     */
    public static UUID buildServiceUuid() {
        return UUID.fromString(String.format("0000%4s-0000-1000-8000-00805f9b34fb", SERVICE_UUID));
    }

    /**
     * Linear scan with a case-insensitive match on brandName. A null argument matches nothing
     * because equalsIgnoreCase(null) is false, so it returns null, as an unknown name does.
     */
    public static BrandInfo findByBrandName(String brandName) {
        // mapCopy refers to the same array, not a copy, so the loop sees the table in declaration
        // order.
        BrandInfo[] mapCopy = vehicleBrandTable;
        // Logs the table length on each call, whether or not a row is found.
        Log.i("DKF-VehicleValue", "Map size is : " + mapCopy.length);
        for (int i = 0; i < mapCopy.length; i++) {
            BrandInfo brand = mapCopy[i];
            if (brand.brandName.equalsIgnoreCase(brandName)) {
                return brand;
            }
        }
        // null, not an exception, signals no match, so callers have to check for it.
        return null;
    }

    public static BrandInfo findByCodeBytes(byte[] codeBytes) {
        // The bytes become hex text through ByteUtils.bytesToHex and are compared
        // case-insensitively, so the letter case of that text does not affect the match.
        String codeStrFromAdvData = ByteUtils.bytesToHex(codeBytes);
        BrandInfo[] mapCopy = vehicleBrandTable;
        Log.i("DKF-VehicleValue", "Map size is : " + mapCopy.length);
        for (int i = 0; i < mapCopy.length; i++) {
            BrandInfo brand = mapCopy[i];
            if (brand.brandCode.equalsIgnoreCase(codeStrFromAdvData)) {
                return brand;
            }
        }
        return null;
    }

    /**
     * Same scan as findByCodeBytes, but the code arrives as text; null or unknown text returns
     * null.
     */
    public static BrandInfo findByCodeName(String codeName) {
        BrandInfo[] mapCopy = vehicleBrandTable;
        Log.i("DKF-VehicleValue", "Map size is : " + mapCopy.length);
        for (int i = 0; i < mapCopy.length; i++) {
            BrandInfo brand = mapCopy[i];
            if (brand.brandCode.equalsIgnoreCase(codeName)) {
                return brand;
            }
        }
        return null;
    }
}
