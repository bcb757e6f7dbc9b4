/*
 * One class serves several unrelated roles, chosen by the constructor and recorded in the type
 * field. The final payload field and the mutable state field hold different objects for each role,
 * and most instance methods cast them without checking type, so a method called on an object built
 * for another role throws ClassCastException. Constructors build a hex lookup table, a parameter
 * list, an X509 certificate wrapper, a callback-to-executor map, a log configuration with printer,
 * a service callback for timeouts or a Context holder. remoteTerminate signs a request and then
 * calls deriveSessionKey, which stores its ephemeral key pair in state for remoteTerminate to read
 * afterwards.
 */
package app.ble;

import android.content.Context;
import android.os.Binder;
import android.os.RemoteException;
import android.util.Log;

import com.xiaomi.evreza.endpoint.DeviceKeyManager;
import com.xiaomi.evreza.endpoint.EvreZaService;
import com.xiaomi.evreza.endpoint.EndpointManager;
import com.xiaomi.evreza.endpoint.TsmProxy;
import com.xiaomi.evreza.ccc.api.IEvreZaCallback;
import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.ccc.storage.EvreZaRecord;
import com.xiaomi.evreza.carconnect.utils.DataBlock;
import com.xiaomi.evreza.carconnect.utils.TimeoutListener;
import com.xiaomi.evreza.carconnect.utils.VehicleProtocolConstants;

import xlog2.LineSeparator;
import codec.Base64Codec;
import format.StringifyStrategy;
import app.uwb.LogHelper;
import xlog.InitChecker;
import xlog.LogConfig;
import support.LogPrinter;
import tlv.TlvParser;
import trace.LibraryPrefix;
import util.ByteUtils;
import app.task.CallbackRunnable;
import app.task.NxpUwbManager;
import app.task.ParameterTlv;
import app.task.StubRunnable;
import app.task.UwbDeviceInfo2;
import app.task.UwbTestStatusEvent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.crypto.KeyAgreement;

import org.json.JSONArray;

/**
 * Kinds by type code: 1 logger, 3 and 5 hold an NxpUwbManager, 4 parameter TLV list, 6 timeout
 * callback, 7 certificate, 8 Context, 9 two BigIntegers, 10 hex table; 0 and other int values keep
 * only a string in payload.
 */
public class UwbNotificationHandler implements TimeoutListener {
    public static Context appContext;

    /**
     * Set once by the constructor; only toString reads it, so the other methods rely on the caller
     * picking the right kind.
     */
    public final int type;
    public final Object payload;
    /**
     * Not final: deriveSessionKey replaces it with a KeyPair and the antenna setters replace it
     * with the latest ParameterTlv, whatever it held before.
     */
    public Object state;

    /**
     * Created lazily by getInstance with the int constructor and type 0, so its state starts as
     * null.
     */
    public static UwbNotificationHandler instance;

    /**
     * Only these four ASCII characters count; form feed, vertical tab and other Unicode spaces
     * return false.
     */
    public static boolean isWhitespace(char c) {
        return c == '\n' || c == '\r' || c == '\t' || c == ' ';
    }

    /**
     * Requires the certificate kind; compares the certificate's validity dates with the current
     * time and throws if it is expired or not yet valid.
     */
    public final void checkValidity2() throws CertificateExpiredException, CertificateNotYetValidException {
        ((X509Certificate) this.state).checkValidity();
    }

    /**
     * Generates a fresh P-256 key pair, runs ECDH with the public key of the vehicle certificate
     * for vehicleOemId, hashes secret, counter and both public points with SHA-256, and encrypts
     * data with halves of the digest. Returns null when no certificate is found or SHA-256 is
     * unavailable. The new pair stays in state after the call, and remoteTerminate reads its
     * public key from there.
     */
    public final byte[] deriveSessionKey(String vehicleOemId, byte[] data) {
        byte[] derivedKey;
        byte[] secret = null;

        ECGenParameterSpec ecGenParameterSpec = new ECGenParameterSpec("secp256r1");
        try {
            KeyPairGenerator instance = KeyPairGenerator.getInstance("EC");
            instance.initialize(ecGenParameterSpec);
            // A new pair is made on each call, so any earlier pair in state is lost.
            this.state = instance.generateKeyPair();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            this.state = null;
        }

        // Without a certificate no key agreement happens and the method returns null, though state
        // already holds the new pair.
        Certificate certificate = DeviceKeyManager.getInstance().getVehicleCertificate(vehicleOemId);
        if (certificate != null) {
            PublicKey publicKey = certificate.getPublicKey();
            ECPrivateKey eCPrivateKey = (ECPrivateKey) ((KeyPair) this.state).getPrivate();
            Log.e("DKF-KeyManager:", "mEphemeralKp pub key: " + ByteUtils.toHex(ByteUtils.encodePoint((ECPublicKey) ((KeyPair) this.state).getPublic())));
            Log.e("DKF-KeyManager:", "vehicle pub key: " + ByteUtils.toHex(ByteUtils.encodePoint((ECPublicKey) publicKey)));
            try {
                KeyAgreement instance2 = KeyAgreement.getInstance("ECDH");
                instance2.init(eCPrivateKey);
                instance2.doPhase(publicKey, true);
                secret = instance2.generateSecret();
            } catch (NoSuchAlgorithmException | InvalidKeyException e2) {
                e2.printStackTrace();
            }
            // Input to the hash is shared secret, then a 4-byte big-endian counter of 1, then the
            // encoded ephemeral point and the encoded vehicle point; one SHA-256 block gives the
            // 32 bytes needed.
            byte[] concat = ByteUtils.concat(secret, new byte[]{0, 0, 0, 1});
            byte[] concat2 = ByteUtils.concat(ByteUtils.encodePoint((ECPublicKey) ((KeyPair) this.state).getPublic()), ByteUtils.encodePoint((ECPublicKey) publicKey));
            byte[] concat3 = ByteUtils.concat(concat, concat2);
            try {
                Log.e("DKF-KeyManager:", "Generate key agreements! ");
                MessageDigest instance3 = MessageDigest.getInstance("SHA-256");
                instance3.update(concat3);
                derivedKey = instance3.digest();
            } catch (NoSuchAlgorithmException e3) {
                e3.printStackTrace();
                derivedKey = null;
            }
        }else {
            derivedKey = null;
        }

        if (derivedKey == null) {
            return null;
        }
        // The 32-byte digest is split: bytes 0 to 15 go in copyRange and bytes 16 to 31 in
        // copyRange1, passed to aesCrypt in that order after the mode value 1.
        byte[] copyRange = ByteUtils.copyRange(derivedKey, 0, 16);
        byte[] copyRange1 = ByteUtils.copyRange(derivedKey, 16, 16);
        return ByteUtils.aesCrypt(1, data, copyRange1, copyRange);
    }

    /**
     * Double-checked locking: the class lock is taken only while instance is still null, and the
     * second check stops two threads that both saw null from creating two objects.
     */
    public static UwbNotificationHandler getInstance() {
        if (instance == null) {
            synchronized (UwbNotificationHandler.class) {
                if (instance == null) {
                    instance = new UwbNotificationHandler(0);
                }
            }
        }
        return instance;
    }

    /**
     * Maps a status TLV to a code by the subscription status byte and the presence of a function
     * status value. Null input gives 3; status 3 gives 2 with function status, else 1; status 2
     * gives 7; status 1 without function status gives 6. Status 1 with function status gives 4 or
     * 5 from a nested value, or 3 if no 0xA0 block is found. Other cases give 10 when only
     * function status is present and 3 otherwise.
     */
    public static int detectType(byte[] data) {
        if (data == null) {
            return 3;
        }
        byte[] typeValue = TlvParser.findTagValue(data, VehicleProtocolConstants.DIGITAL_KEY_SUBSCRIPTION_STATUS);
        byte[] dataValue = TlvParser.findTagValue(data, VehicleProtocolConstants.DIGITAL_KEY_FUNCTION_STATUS);
        // A missing subscription status tag is treated as status 0.
        byte type = typeValue != null ? typeValue[0] : 0;
        if (type == 3) {
            if (dataValue != null) {
                return 2;
            }
            return 1;
        } else if (type == 1 && dataValue != null) {
            // Parses the contents of tag 0x30 inside the function status value into blocks and
            // stops at the first block whose header is 0xA0.
            Iterator<DataBlock> it = ((List<DataBlock>) LogHelper.parseTlv(10, TlvParser.getTagValue(dataValue, new byte[]{48})).blocks).iterator();
            while (it.hasNext()) {
                DataBlock next = it.next();
                if (ByteUtils.equalsBytes(next.header, new byte[]{-96})) {
                    // getShort reads the first two bytes of tag 0x80 big-endian: 0x06 0x00 is 1536
                    // and gives 5, while 0x05 0xFF is 1535 and gives 4.
                    if (ByteBuffer.wrap(TlvParser.getTagValue(next.payload, new byte[]{-128})).getShort() >= 1536) {
                        return 5;
                    }
                    return 4;
                }
            }
        } else {
            if (type == 1) {
                return 6;
            }
            if (type == 2) {
                return 7;
            }
        }
        return (typeValue != null || dataValue == null) ? 3 : 10;
    }

    /**
     * Decodes a notification of kind i from bArr and queues one runnable per registered callback
     * through runAsSystem. Kind 0 becomes a test status event delivered with code 5, kind 1 an
     * event with code 6, kind 3 a short value in a StubRunnable; other kinds and null data
     * dispatch nothing. Needs the map built by the type 5 constructor.
     */
    public final void handleEvent(final int i, final byte[] bArr) {
        if (bArr != null) {
            ByteBuffer wrap = ByteBuffer.wrap(bArr);
            short s = 0;
            UwbTestStatusEvent event;
            UwbTestStatusEvent testStatusEvent;
            if (i == 0) {
                // Fields are read in order from the buffer's position, so the argument order here
                // fixes which bytes land in which event field.
                testStatusEvent = new UwbTestStatusEvent(ByteUtils.readUnsignedByte(wrap, (byte) 1), ByteUtils.readUnsignedShort(wrap, (byte) 2), ByteUtils.readUnsignedShort(wrap, (byte) 2), 1);
                event = null;
            } else if (i != 1) {
                if (i == 3) {
                    ByteUtils.readUnsignedByte(wrap, (byte) 1);
                    // The first byte is skipped; the (short) cast keeps only the low 16 bits of
                    // what shiftLeft returns.
                    s = (short) (int) ByteUtils.shiftLeft(ByteUtils.readUnsignedShort(wrap, (byte) 2), 8);
                }
                event = null;
                testStatusEvent = null;
            } else {
                // If decoding fails the event is logged and left null, and the callbacks still
                // receive a runnable holding null.
                try {
                    event = new UwbTestStatusEvent(ByteUtils.readUnsignedByte(wrap, (byte) 1), ByteUtils.readUnsignedByte(wrap, (byte) 2), ByteUtils.readUnsignedByte(wrap, (byte) 2), 0);
                } catch (Exception e) {
                    Log.e("NxpUwbNotificationHandler", "Exception  " + e.getMessage());
                    event = null;
                }
                testStatusEvent = null;
            }
            // Keys are the registered callbacks; each value in the map is the Executor that
            // callback runs on.
            for (Object next : ((Map) this.state).keySet()) {
                LogHelper.checkNotNull(next);
                if (i != 0) {
                    if (i != 1) {
                        if (i == 3) {
                            runAsSystem(next, new StubRunnable(s));
                        }
                    } else {
                        runAsSystem(next, new CallbackRunnable(null, event, 6));
                    }
                } else {
                    runAsSystem(next, new CallbackRunnable(null, testStatusEvent, 5));
                }
            }
        }
    }

    /**
     * Looks up the callback's Executor and submits the runnable with the Binder calling identity
     * cleared, so work started on a Binder thread runs under this process's own identity. The
     * finally block restores the caller's identity even when execute throws. Holding the object
     * lock makes lookup and submission atomic against other synchronized users of this object.
     */
    public final void runAsSystem(final Object callback, final Runnable runnable) {
        synchronized (this) {
            Executor executor = (Executor) ((Map) this.state).get(callback);
            long clearCallingIdentity = Binder.clearCallingIdentity();
            try {
                executor.execute(runnable);
            } finally {
                Binder.restoreCallingIdentity(clearCallingIdentity);
            }
        }
    }

    /**
     * Builds the int-selected kinds: 4 starts an empty list for addOrReplace, 10 builds the hex
     * tables, and any other value stores a tag string in payload and leaves state null.
     */
    public UwbNotificationHandler(int type) {
        this.type = type;
        switch (type) {
            case 4:
                this.payload = new ArrayList();
                break;
            case 10:
                // Hex digits and their reverse lookup table, upper case mapped like lower case
                this.payload = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
                this.state = new byte[128];
                // Every entry starts at -1, so any ASCII code that is not a hex digit maps to -1.
                for (int i2 = 0; i2 < ((byte[]) this.state).length; i2++) {
                    byte[] bArr = (byte[]) this.state;
                    bArr[i2] = -1;
                }
                for (int i3 = 0; i3 < ((byte[]) this.payload).length; i3++) {
                    ((byte[]) this.state)[ ((byte[]) this.payload)[i3]] = (byte) i3;
                }
                ((byte[]) this.state)[65] = ((byte[]) this.state)[97];
                ((byte[]) this.state)[66] = ((byte[]) this.state)[98];
                ((byte[]) this.state)[67] = ((byte[]) this.state)[99];
                ((byte[]) this.state)[68] = ((byte[]) this.state)[100];
                ((byte[]) this.state)[69] = ((byte[]) this.state)[101];
                ((byte[]) this.state)[70] = ((byte[]) this.state)[102];
                break;
            default:
                this.payload = "DKF-DKEventNtf:";
                break;
        }
    }

    /**
     * Copies the shared base log configuration, replaces its tag only when initChecker supplies
     * one, and keeps the shared printer in state for log to use.
     */
    public UwbNotificationHandler(InitChecker initChecker) {
        this.type = 1;
        LogConfig builder = new LogConfig(ByteUtils.logConfig);
        String tag = initChecker.tag;
        if (tag != null) {
            builder.tag = tag;
        }
        this.payload = builder.build();
        this.state = ByteUtils.printer;
    }

    public UwbNotificationHandler(NxpUwbManager manager) {
        this.type = 3;
        this.state = new UwbDeviceInfo2();
        this.payload = manager;
    }

    /**
     * i2 only selects this overload; the empty map is filled elsewhere and read by handleEvent and
     * runAsSystem.
     */
    public UwbNotificationHandler(NxpUwbManager manager, int i2) {
        this.type = 5;
        this.state = new HashMap();
        Log.i("NxpUwbNotificationHandler", "constructing NxpUwbNotificationHandler");
        this.payload = manager;
    }

    /**
     * Holds the Context that remoteTerminate passes to the record store; state stays null until
     * deriveSessionKey sets it.
     */
    public UwbNotificationHandler(Context context) {
        this.type = 8;
        this.state = null;
        this.payload = context;
    }

    public UwbNotificationHandler(BigInteger bigInteger, BigInteger bigInteger2) {
        this.type = 9;
        this.payload = bigInteger;
        this.state = bigInteger2;
    }

    public UwbNotificationHandler(EvreZaService evreZaService, IEvreZaCallback iEvreZaCallback) {
        this.type = 6;
        this.state = evreZaService;
        this.payload = iEvreZaCallback;
    }

    public UwbNotificationHandler(X509Certificate x509Certificate) {
        this.type = 7;
        this.payload = "DKF-DkCertificate:";
        this.state = x509Certificate;
    }

    /**
     * Parses DER or PEM bytes through the X509 CertificateFactory; with null bytes state stays
     * null and no certificate is parsed.
     */
    public UwbNotificationHandler(byte[] bArr) throws CertificateException {
        this.type = 7;
        this.payload = "DKF-DkCertificate:";
        this.state = null;
        if (bArr != null) {
            this.state = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(new ByteArrayInputStream(bArr));
        }
    }

    public final String getSubjectName() {
        // RFC 2253 form lists name parts most specific first, such as CN before O, separated by
        // commas.
        return ((X509Certificate) this.state).getSubjectX500Principal().getName("RFC2253");
    }

    // Uncompressed EC point: 0x04 followed by 32-byte X and 32-byte Y
    public final byte[] getPublicKeyBytes() {
        // BigInteger.toByteArray is minimal two's complement: a coordinate with its top bit set
        // gets a leading 0x00 byte (33 bytes), and one with leading zero bytes is shorter than 32.
        ECPublicKey eCPublicKey = (ECPublicKey) ((X509Certificate) this.state).getPublicKey();
        byte[] bytesUnsigned = eCPublicKey.getW().getAffineX().toByteArray();
        byte[] bytesUnsigned2 = eCPublicKey.getW().getAffineY().toByteArray();
        byte[] bArr = new byte[65];
        int length = 32;
        // For 33 bytes the sign byte is skipped and 32 bytes copied; shorter values are
        // right-aligned, so a 31-byte X lands at indexes 2 to 32 with index 1 left 0. This assumes
        // coordinates of at most 256 bits.
        int length2 = bytesUnsigned.length > 32 ? 1 : 0;
        int length3 = bytesUnsigned.length > 32 ? 32 : bytesUnsigned.length;
        bArr[0] = 4;
        System.arraycopy(bytesUnsigned, length2, bArr, 33 - length3, length3);
        int length4 = bytesUnsigned2.length > 32 ? 1 : 0;
        if (bytesUnsigned2.length <= 32) {
            length = bytesUnsigned2.length;
        }
        // Y uses the same rule in the second 32-byte slot, starting at 65 minus its copied length.
        System.arraycopy(bytesUnsigned2, length4, bArr, (33 - length) + 32, length);
        return bArr;
    }

    @Override
    public final String toString() {
        switch (this.type) {
            // Only the certificate kind delegates; other kinds use Object.toString.
            case 7:
                return ((X509Certificate) this.state).toString();
            default:
                return super.toString();
        }
    }

    /**
     * Uses ParameterTlv.equals: an equal entry is replaced at its position, so order is kept; a
     * new one is appended.
     */
    public final void addOrReplace(ParameterTlv tlv) {
        List list = (List) this.payload;
        if (list.contains(tlv)) {
            int indexOf = list.indexOf(tlv);
            if (indexOf != -1) {
                list.set(indexOf, tlv);
                return;
            }
            return;
        }
        list.add(tlv);
    }

    public final void setAntennasConfigRx(byte[] antennaIds) {
        // Layout is 0, count, then the ids: ids {1, 2} give {0, 2, 1, 2}. The count takes one
        // byte, so only the low 8 bits of the length survive.
        byte[] value = new byte[(antennaIds.length + 2)];
        value[0] = 0;
        byte b = (byte) 1;
        value[b] = (byte) antennaIds.length;
        System.arraycopy(antennaIds, 0, value, 2, antennaIds.length);
        this.state = new ParameterTlv(value.length, "ANTENNAS_CONFIG_RX", value);
        addOrReplace((ParameterTlv) this.state);
    }

    public final void setAntennasConfigTx(byte[] antennaIds) {
        // Layout is count then ids: ids {1, 2} give {2, 1, 2}, again with a one-byte count.
        byte[] value = new byte[(antennaIds.length + 1)];
        value[0] = (byte) antennaIds.length;
        System.arraycopy(antennaIds, 0, value, 1, antennaIds.length);
        this.state = new ParameterTlv(value.length, "ANTENNAS_CONFIG_TX", value);
        addOrReplace((ParameterTlv) this.state);
    }

    /**
     * Returns the list itself, so changes by the caller show up in later addOrReplace calls.
     */
    public final List getList() {
        return (List) this.payload;
    }

    @Override
    public final void onTimeout() {
        EvreZaService.mFetchCallbackList.values().removeIf(request -> request.timer.listener == this); // the message it timed waits no more
        try {
            ((IEvreZaCallback) this.payload).onError(21025);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a terminate request for keyId and uuidsArr, has the endpoint sign its hash, encrypts
     * the signed request with deriveSessionKey and sends the envelope through TsmProxy. Returns
     * the TSM response, or null when signing fails, the vehicle certificate is missing or the
     * record cannot be loaded. Needs the Context kind.
     */
    public final byte[] remoteTerminate(String keyId, String[] uuidsArr) {
        ArrayList<DataBlock> arrayList = new ArrayList<>();
        for (String uuid : uuidsArr) {
            // Each UUID string is hex-decoded and wrapped under tag 0x50 inside a 0x61 block; an
            // empty array gives an empty aggregate.
            arrayList.add(new DataBlock(new byte[]{0x61}, ByteUtils.tlvWrap(new byte[]{0x50}, ByteUtils.hexToBytes(uuid))));
        }
        byte[] aggregatePayload = new byte[0];
        for (DataBlock block : arrayList) {
            aggregatePayload = ByteUtils.concat(aggregatePayload, block.toBytes());
        }

        byte[] cmdK0Data = ByteUtils.tlvWrap(VehicleProtocolConstants.uuidListTag, aggregatePayload);
        byte[] cmdH0Data = ByteUtils.tlvWrap(
                VehicleProtocolConstants.keyIdTag,
                ByteUtils.hexToBytes(keyId)
        );

        new ArrayList<>();
        byte[] cmdW0BaseData = ByteUtils.concat(cmdH0Data, cmdK0Data);
        // The hash covers the key id TLV followed by the UUID list TLV, the same bytes that open
        // the final request.
        byte[] sha256Of = ByteUtils.sha256(cmdW0BaseData);

        EndpointManager endpointManager = EndpointManager.getInstance();
        byte[] hexToBytes = ByteUtils.hexToBytes(keyId);
        // The applet is selected before signing, and pending notification data is fetched after
        // it.
        endpointManager.selectApplet();
        byte[] signedData = endpointManager.signData(hexToBytes, sha256Of);
        endpointManager.fetchNotificationData();

        byte[] wrappedCmdW0 = null;
        if (signedData != null) {
            byte[] signature = null;
            byte[] authData = null;
            // If a tag occurs more than once in the signed response, the last occurrence wins.
            for (DataBlock block2 : (List<DataBlock>) LogHelper.parseTlv(10, signedData).blocks) {
                if (ByteUtils.equalsBytes(block2.header, VehicleProtocolConstants.signatureTag)) {
                    signature = block2.payload;
                }
                if (ByteUtils.equalsBytes(block2.header, VehicleProtocolConstants.authDataTag)) {
                    authData = block2.payload;
                }
            }
            if (signature == null || authData == null) {
                Log.e("DKF-KeyManager:", "RKE_Auth_RQ: FATAL, sign fail!");
            } else {
                byte[] cmdO0Data = ByteUtils.hexToBytes("FC6F4C17");
                ArrayList<DataBlock> authBlocks = new ArrayList<>();
                authBlocks.add(new DataBlock(new byte[]{0x41}, new byte[]{1}));
                authBlocks.add(new DataBlock(VehicleProtocolConstants.authDataTag, authData));
                authBlocks.add(new DataBlock(new byte[]{0x5d}, hexToBytes));
                authBlocks.add(new DataBlock(VehicleProtocolConstants.hashTag, sha256Of));
                authBlocks.add(new DataBlock(new byte[]{(byte) 0x93}, cmdO0Data));
                authBlocks.add(new DataBlock(VehicleProtocolConstants.signatureTag, signature));
                byte[] aggregated = DataBlock.concatBlocks(authBlocks);
                // Request layout: key id TLV, UUID list TLV, then the auth blocks in the order
                // added, all wrapped in the auth request tag.
                wrappedCmdW0 = ByteUtils.tlvWrap(VehicleProtocolConstants.authRequestTag, ByteUtils.concat(cmdW0BaseData, aggregated));
            }
        } else {
            Log.e("DKF-KeyManager:", "RKE_Auth_RQ: FATAL, sign fail!");
        }

        if (wrappedCmdW0 == null) {
            return null;
        }
        byte[] encryptedData = null;
        try {
            // Lower-casing the key id lets callers pass hex in either case and still find the
            // stored record.
            String recordKey = keyId.toLowerCase();
            EvreZaRecord evreZaRecord = (EvreZaRecord) DKStorageManager.loadRecord((Context) this.payload, recordKey);
            Log.e("DKF-KeyManager:", "load record done " + evreZaRecord.toString());
            String vehicleOemId = evreZaRecord.getVehicleOemId();
            Log.e("DKF-KeyManager:", "encrypt with cert of " + vehicleOemId);
            // Must run before state is read below: it stores the ephemeral pair whose public key
            // goes into the envelope, so both describe the same key.
            byte[] encryptedPayload = deriveSessionKey(vehicleOemId, wrappedCmdW0);

            ArrayList<DataBlock> blocks = new ArrayList<>();
            ArrayList<String> uuidsList = new ArrayList<>();
            int length = uuidsArr.length;
            for (int i2 = 0; i2 < length; i2++) {
                uuidsList.add(uuidsArr[i2]);
            }
            // Plain JSON array of the UUID strings, for example ["a1","b2"].
            String uuidsJson = new JSONArray((List<?>) uuidsList).toString();

            byte[] ephemeralPublicKeyBytes = null;
            if (this.state != null) {
                ephemeralPublicKeyBytes = ByteUtils.encodePoint((ECPublicKey) ((KeyPair) this.state).getPublic());
            }

            Certificate vehicleCert2 = DeviceKeyManager.getInstance().getVehicleCertificate(vehicleOemId);
            // Same lookup deriveSessionKey uses, so a missing certificate returns null here before
            // the null ciphertext is encoded.
            if (vehicleCert2 == null) {
                return null;
            }

            // The vehicle key is sent only as a SHA-256 digest of its encoded point.
            byte[] hashedPublicKey = ByteUtils.sha256(ByteUtils.encodePoint((ECPublicKey) vehicleCert2.getPublicKey()));
            blocks.add(new DataBlock(VehicleProtocolConstants.keyIdTag, ByteUtils.hexToBytes(keyId)));
            blocks.add(new DataBlock(VehicleProtocolConstants.uuidJsonTag, uuidsJson.getBytes()));
            blocks.add(new DataBlock(VehicleProtocolConstants.schemeTag, "ECIES_v1".getBytes()));
            blocks.add(new DataBlock(VehicleProtocolConstants.ephemeralKeyTag, ephemeralPublicKeyBytes));
            blocks.add(new DataBlock(VehicleProtocolConstants.vehicleKeyHashTag, hashedPublicKey));
            blocks.add(new DataBlock(VehicleProtocolConstants.encryptedDataTag, Base64Codec.encode(encryptedPayload).getBytes()));

            byte[] combinedBlocks = DataBlock.concatBlocks(blocks);
            encryptedData = TsmProxy.instance.remoteTerminate(combinedBlocks);
        } catch (IOException | ClassNotFoundException e) {
            Log.e("DKF-KeyManager:", "remoteTerminate fail!", e);
        }
        return encryptedData;
    }

    /**
     * Drops messages below the configured level, then builds text from optional thread name,
     * optional stack trace and message and passes it to the printer in state with the tag and
     * level. A null message is printed as an empty string.
     */
    public final void log(int level, String message) {
        Object obj = this.payload;
        if (level < ((LogConfig) obj).level) {
            return;
        }
        if (message == null) {
            message = "";
        }
        LogConfig logConfig = (LogConfig) obj;
        String tag = logConfig.tag;
        String threadName = logConfig.enableThread ? logConfig.interceptor.getThreadName(Thread.currentThread()) : null;
        String stackTrace;
        if (logConfig.enableStack) {
            StringifyStrategy stringifyStrategy = logConfig.stringifier;
            StackTraceElement[] stackTrace2 = new Throwable().getStackTrace();
            String prefix = logConfig.prefix;
            int stackDepth = logConfig.stackDepth;
            String str5 = LibraryPrefix.PREFIX;
            // Stack arrays put the innermost frame first. Scanning from the outermost end, the
            // first frame from the logging library or the configured prefix sets start just past
            // it; frames [log, libWrapper, App.run, Thread.run] with libWrapper matching give
            // [App.run, Thread.run]. No match keeps the whole trace.
            int length3 = stackTrace2.length - 1;
            int start;
            // Skip frames up to the last one belonging to the logging library or the configured prefix
            while (true) {
                if (length3 < 0) {
                    start = 0;
                    break;
                }
                String name = stackTrace2[length3].getClassName();
                if (name.startsWith(LibraryPrefix.PREFIX) || (prefix != null && name.startsWith(prefix))) {
                    start = length3 + 1;
                    break;
                }
                length3--;
            }
            int length4 = stackTrace2.length - start;
            StackTraceElement[] trace = new StackTraceElement[length4];
            System.arraycopy(stackTrace2, start, trace, 0, length4);
            // A depth of zero or less means no limit; depth 1 above would keep only App.run.
            if (stackDepth > 0) {
                length4 = Math.min(stackDepth, length4);
            }
            StackTraceElement[] trimmedTrace = new StackTraceElement[length4];
            System.arraycopy(trace, 0, trimmedTrace, 0, length4);
            stackTrace = stringifyStrategy.stringify(trimmedTrace);
        } else {
            stackTrace = null;
        }
        if (logConfig.filters != null) {
            Iterator it = logConfig.filters.iterator();
            if (it.hasNext()) {
                LogHelper.checkNotNull(it.next());
                throw null;
            }
        }
        // Without file output, thread name and stack each end with the line separator when
        // present: thread "main", no stack and message "hi" give "main", separator, "hi".
        String format = logConfig.enableFile ? logConfig.logger.format(new String[]{threadName, stackTrace, message}) : (threadName != null ? threadName + LineSeparator.lineSeparator : "") + (stackTrace != null ? stackTrace + LineSeparator.lineSeparator : "") + message;
        ((LogPrinter) this.state).print(tag, level, format);
    }
}
