/*
 * Base class for one KTS registration of a vehicle key. Subclasses supply fetchKtsData,
 * combineResult, onResponse and reportStatus, while this class provides ECDH and SHA-256 key
 * derivation, AES handling, stored key-stage updates and server status reports. startKts runs a
 * KtsRequestTask on a new thread, which calls requestKts and later onResponse with a parsed
 * KtsResponse. The static keyLock, stateLock and networkCallback are shared by every instance, so
 * at most one network listener exists across all clients.
 */
package app.share;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;
import android.util.Pair;

import app.ble.ConnectionManager;
import app.ble.DkmParser;
import app.ble.UwbNotificationHandler;
import app.ble.VehicleConnection;

import util.ByteUtils;

import com.xiaomi.evreza.endpoint.DeviceKeyManager;
import com.xiaomi.evreza.endpoint.EndpointManager;
import com.xiaomi.evreza.endpoint.TsmProxy;
import com.xiaomi.evreza.ccc.storage.DKStorageManager;
import com.xiaomi.evreza.ccc.storage.EvreZaRecord;
import com.xiaomi.evreza.carconnect.utils.DataBlock;
import com.xiaomi.evreza.carconnect.utils.VehicleProtocolConstants;
import com.xiaomi.evreza.carconnect.utils.VehicleSupportUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.KeyAgreement;

public abstract class KtsClient {

    public final Context context;
    public final String keyAlias;

    /**
     * Replaced with a fresh secp256r1 pair on every generateSharedSecret call, even when that call
     * then returns null for a missing certificate.
     */
    public KeyPair ephemeralKeyPair = null;

    /**
     * Retry settings passed to wakeUpKtsRetry and scheduleKts; a duration of 0 makes
     * KtsRequestTask use startKtsRetry instead and register no network listener.
     */
    public int duration = 0;
    public int count = 0;
    public int maxCount = 0;

    /**
     * Set to the task payload only on the timed-retry path; DefaultNetworkCallback reschedules
     * only while it is non-null, and the R3 checks below read it.
     */
    public byte[] currentKey;
    /**
     * Bytes of the last non-null keyId given to startKts, in the platform default charset.
     */
    public byte[] pendingTag;
    public KtsClient(Context context, String keyAlias) {
        this.context = context;
        this.keyAlias = keyAlias;
    }

    /**
     * One-block concatenation KDF: SHA-256 over sharedSecret, a 4-byte big-endian counter of 1,
     * then sharedInfo. This gives 32 bytes, exactly the 16-byte IV plus the 16-byte key that
     * aesCrypt splits. Returns null if SHA-256 is unavailable.
     */
    public static byte[] deriveKey(byte[] sharedSecret, byte[] sharedInfo) {
        byte[] input = ByteUtils.concat(ByteUtils.concat(sharedSecret,
                new byte[] {
                        0,
                        0,
                        0,
                        1
                }), sharedInfo);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(input);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Takes a sender's uncompressed P-256 point: byte 0 is skipped, bytes 1 to 32 are X and 33 to
     * 64 are Y, so pubKey needs at least 65 bytes. ECDH runs with the device encryption private
     * key, and the shared info is the sender key followed by the device key; swapping that order
     * changes the digest and the AES key.
     */
    public static byte[] computeSharedSecret(byte[] pubKey) {
        byte[] xBytes = ByteUtils.subArray(pubKey, 1, 32);
        byte[] yBytes = ByteUtils.subArray(pubKey, 33, 32);

        BigInteger x = new BigInteger(1, xBytes);

        BigInteger y = new BigInteger(1, yBytes);
        ECPoint point = new ECPoint(x, y);
        byte[] sharedSecret = null;
        ECPublicKey peerPublicKey;

        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec("secp256r1"));
            ECParameterSpec ecSpec = params.getParameterSpec(ECParameterSpec.class);

            ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(point, ecSpec);
            KeyFactory kf = KeyFactory.getInstance("EC");
            peerPublicKey = (ECPublicKey) kf.generatePublic(pubKeySpec);
        } catch (NoSuchAlgorithmException | InvalidParameterSpecException | InvalidKeySpecException e) {
            e.printStackTrace();
            peerPublicKey = null;
        }

        // Loads the encryption key pair the first time it is missing.
        DeviceKeyManager keyManager = DeviceKeyManager.getInstance();
        PrivateKey encPrivateKey = keyManager.encPrivateKey;
        if (encPrivateKey == null) {
            keyManager.loadEncKeyPair();
            encPrivateKey = keyManager.encPrivateKey;
        }

        PublicKey mEncPublicKey = keyManager.getEncPublicKey();

        try {
            KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
            keyAgreement.init(encPrivateKey);
            keyAgreement.doPhase(peerPublicKey, true);
            sharedSecret = keyAgreement.generateSecret();
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }

        ECPublicKey encPublicKey = (ECPublicKey) mEncPublicKey;
        byte[] keyData = ByteUtils.concat(ByteUtils.encodePublicKey(peerPublicKey),
                ByteUtils.encodePublicKey(encPublicKey));

        return deriveKey(sharedSecret, keyData);
    }

    public abstract byte[] combineResult(byte[] resBuffer, byte[] ktsRes);

    // The first 16 bytes of the key material are the IV, the next 16 the AES key.
    public static byte[] aesCrypt(int mode, byte[] data, byte[] key) {
        byte[] iv = ByteUtils.subArray(key, 0, 16);
        return ByteUtils.aesCrypt(mode, data,
                ByteUtils.subArray(key, 16, 16), iv);
    }

    /**
     * Returns the stage stored under the key's hex id, or null when the record cannot be read;
     * callers treat null as no stage yet.
     */
    public static String loadKeyStage(Context context, byte[] keyId) {
        try {
            EvreZaRecord record = (EvreZaRecord) DKStorageManager.loadRecord(context, ByteUtils.toHex(keyId));
            return record.getKeyStage();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a TLV whose body concatenates key id, status and info blocks, and sends it as request
     * 4117 through TsmProxy; a failed request is only logged.
     */
    public static void reportKtsStatus(int status, String info, byte[] keyId) {
        TsmProxy proxy = TsmProxy.instance;
        Log.e("", "reportKtsStatus to server");
        byte[] reportTag = VehicleProtocolConstants.TAG_KTS_STATUS_REPORT;
        List list = Arrays.asList(new DataBlock[] {
                new DataBlock(VehicleProtocolConstants.TAG_KEY_ID, keyId),
                new DataBlock(VehicleProtocolConstants.TAG_STATUS_CODE, ByteUtils.intToBytes(status)),
                new DataBlock(VehicleProtocolConstants.TAG_STATUS_INFO, info.getBytes())});
        byte[] body = new byte[0];
        for (DataBlock block : (List<DataBlock>) list) {
            body = ByteUtils.concat(body, block.toBytes());
        }
        Pair pair = proxy.sendRequest(4117, ByteUtils.encodeTlv(reportTag, body));
        if (!(Boolean) pair.first) {
            Log.e("", "request tsm err, return");
        } else {
            byte[] response = (byte[]) pair.second;
        }
    }

    public abstract byte[] fetchKtsData(String keyId, byte[] card) throws BusyException, CertificateException;

    /**
     * Returns null without calling combineResult when fetchKtsData has nothing ready; card becomes
     * combineResult's first argument.
     */
    public final byte[] requestKts(String keyId, byte[] card) throws BusyException, CertificateException {
        byte[] ktsData = fetchKtsData(keyId, card);
        if (ktsData == null) {
            Log.e("", "Fatal: KTS data is not ready ");
            return null;
        }
        return combineResult(card, ktsData);
    }

    public abstract void onResponse(byte[] keyId, KtsResponse resp);

    public abstract void reportStatus(int status);

    /**
     * ECDH between a fresh ephemeral private key and the public key of the vehicle certificate
     * found under keyAlias. The shared info is the ephemeral public key followed by the vehicle
     * key. Returns null when no certificate exists.
     */
    public final byte[] generateSharedSecret() {
        ECGenParameterSpec spec = new ECGenParameterSpec("secp256r1");
        byte[] mSharedSecret = null;
        KeyPair pair;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(spec);
            pair = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            pair = null;
        }
        this.ephemeralKeyPair = pair;

        Certificate certificate = DeviceKeyManager.getInstance().getVehicleCertificate(keyAlias);

        if (certificate == null) {
            return null;
        }

        PublicKey pubKey = certificate.getPublicKey();
        ECPrivateKey privateKey = (ECPrivateKey) this.ephemeralKeyPair.getPrivate();
        Log.e("", "mEphemeralKp pub key: "
                + ByteUtils.toHex(ByteUtils.encodePublicKey((ECPublicKey) this.ephemeralKeyPair.getPublic())));
        ECPublicKey vehicleKey = (ECPublicKey) pubKey;
        Log.e("", "vehicle pub key: " + ByteUtils.toHex(ByteUtils.encodePublicKey(vehicleKey)));

        try {
            KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
            keyAgreement.init(privateKey);
            keyAgreement.doPhase(pubKey, true);
            mSharedSecret = keyAgreement.generateSecret();
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }

        byte[] keyData = ByteUtils.concat(ByteUtils.encodePublicKey((ECPublicKey) this.ephemeralKeyPair.getPublic()),
                ByteUtils.encodePublicKey(vehicleKey));
        return deriveKey(mSharedSecret, keyData);
    }

    /**
     * Moves a key stored as TSM_INVISIABLE to TSM_VISIABLE by sending status command 1 to the
     * applet. Any other stage, null included, is left alone, so a second call after success does
     * nothing. If the applet cannot be selected, the stage stays and a later call tries again.
     */
    public final void markVisible(byte[] keyId) {
        String keyStage = loadKeyStage(this.context,
                keyId);
        if (keyStage != null && keyStage.equalsIgnoreCase("TSM_INVISIABLE")) {
            EndpointManager endpoint = EndpointManager.getInstance();
            // Keeps select, command and stage save in one step against the matching sequences in
            // KtsRequestTask.
            synchronized (KtsClient.stateLock) {
                if (endpoint.selectApplet() == null) {
                    return;
                }

                endpoint.sendStatusCommand((byte) 1, keyId);
                endpoint.fetchNotificationData();
                this.updateKeyStage("TSM_VISIABLE", keyId);
            }
        }
    }

    /**
     * Writes a fixed frame to the vehicle connection for keyId. It returns silently unless
     * isR3SupportedByKeyId accepts currentKey and a connection for keyId exists. The support check
     * reads currentKey, while the lookup uses the keyId argument.
     */
    public final void sendMailboxMessage(byte[] keyId) {
        String currentKeyHex = ByteUtils.toHex(this.currentKey);

        if (!VehicleSupportUtils.isR3SupportedByKeyId(this.context,
                currentKeyHex)) {
            return;
        }

        VehicleConnection connection = ConnectionManager.findVehicleByKeyId(ByteUtils.toHex(keyId));

        if (connection == null) {
            return;
        }

        UwbNotificationHandler.getInstance();
        byte[] frame = DkmParser.buildFrame((byte) 3, (byte) 17, new byte[] {1, 3});
        connection.writeToVehicle(frame);
    }

    /**
     * Sets the global ConnectionManager isConnecting flag, gated on R3 support of currentKey like
     * sendMailboxMessage.
     */
    public final void setSharingFlag(boolean flag) {
        String currentKeyHex = ByteUtils.toHex(this.currentKey);

        if (!VehicleSupportUtils.isR3SupportedByKeyId(this.context,
                currentKeyHex)) {
            return;
        }

        ConnectionManager.instance.isConnecting = flag;
    }

    /**
     * Each call starts its own thread, but the runs queue on keyLock inside KtsRequestTask. Only
     * KtsOwnerSession instances ask the task to skip when the pairing status is already 1.
     */
    public final void startKts(String keyId, byte[] card) {
        if (keyId != null) {
            this.pendingTag = keyId.getBytes();
        }
        boolean skipIfTracked = this instanceof KtsOwnerSession;
        KtsRequestTask task = new KtsRequestTask(this, card,
                skipIfTracked, keyId);
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Removes the shared static callback; KtsRequestTask calls this only after checking
     * networkCallback is non-null, and it clears the field afterwards.
     */
    public final void unregisterNetworkListener() {
        ConnectivityManager manager = (ConnectivityManager) this.context.getSystemService("connectivity");
        manager.unregisterNetworkCallback(networkCallback);
    }

    /**
     * Read-modify-write of the stored record; on an I/O or class error the stage stays as it was
     * and the exception is only printed.
     */
    public final void updateKeyStage(String keyStage, byte[] keyId) {
        Context context = this.context;

        try {
            EvreZaRecord record = (EvreZaRecord) DKStorageManager.loadRecord(context, ByteUtils.toHex(keyId));

            record.setKeyStage(keyStage);
            DKStorageManager.saveRecord(context,
                    record, ByteUtils.toHex(keyId));
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Held for a whole KtsRequestTask run, so only one KTS request runs at a time across all
     * clients.
     */
    public final static Object keyLock = new Object();

    /**
     * Guards the applet select, status command and stage save sequences in markVisible and
     * KtsRequestTask.
     */
    public static final Object stateLock = new Object();

    /**
     * Shared by all clients: registered on the first timed retry and cleared after a response
     * parses.
     */
    public static DefaultNetworkCallback networkCallback;
}
