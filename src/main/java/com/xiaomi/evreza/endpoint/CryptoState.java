package com.xiaomi.evreza.endpoint;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

import java.math.BigInteger;
import java.security.SecureRandom;

/** SPAKE2+ (P-256) state of one owner pairing, and the keys it derives. */
public final class CryptoState {
    public static CryptoState instance;
    public static final byte[] keyB1 = new byte[16];
    public static final byte[] keyB2 = new byte[16];
    public static final byte[] keyB3 = new byte[16];
    public static final byte[] sharedSecret = new byte[16];
    public static final byte[] kBleIntro = new byte[16];
    public static final byte[] kBleMaster = new byte[16];
    private static final X9ECParameters P256 = CustomNamedCurves.getByName("secp256r1");

    public final ECCurve curve = P256.getCurve();
    public final ECPoint generator = P256.getG();
    public final BigInteger order = P256.getN();
    public final BigInteger shift = BigInteger.ONE;
    // SPAKE2+ P-256 points M (the prover's) and N (the verifier's)
    public final ECPoint basePoint = curve.decodePoint(Hex.decode("02886e2f97ace46e55ba9dd7242579f2993b64e16ef3dcab95afd497333d8fa12f"));
    public final ECPoint generatorM = curve.decodePoint(Hex.decode("03d8bbd6c639c62937b04d997f38c3770719c629d7014d49a24b4f98baa1292b49"));
    public final BigInteger randomX = BigIntegers.createRandomInRange(BigInteger.ONE, order.subtract(BigInteger.ONE), new SecureRandom());
    public final byte[] sessionKeyA = new byte[16];
    public final byte[] sessionKeyB = new byte[16];
    public final byte[] headerAad = new byte[16];
    public final byte[] peerNonce = new byte[16];
    public byte[] tag91;
    public byte[] tag92;
    public byte[] tagC0;
    public byte[] tagC1;
    public byte[] tagC2;
    public byte[] tagC3;
    public byte[] passphrase;
    public BigInteger scalarP;
    public BigInteger scalarQ;
    public ECPoint localPoint;
    public ECPoint remotePoint;

    public static synchronized CryptoState getInstance() {
        if (instance == null) {
            instance = new CryptoState();
        }
        return instance;
    }

    public static byte[] toBytes(ECPoint point) {
        return point.getEncoded(false);
    }

    public static byte[] pad(byte[] data, byte[] out) {
        System.arraycopy(data, 0, out, 0, Math.min(data.length, out.length));
        return out;
    }

    /** HKDF-SHA256 of the key material, without salt. */
    public static byte[] kdf(int length, byte[] key, byte[] info) {
        HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
        hkdf.init(new HKDFParameters(key, null, info));
        byte[] out = new byte[length];
        hkdf.generateBytes(out, 0, length);
        return out;
    }
}
