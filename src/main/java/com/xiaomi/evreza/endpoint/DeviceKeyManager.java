/*
 * Process-wide holder for certificates kept in the Android keystore and for the device's EC
 * encryption key pair. Certificates are stored under the alias "cert" + key suffix + type;
 * saveCertificate writes them and loadCertificate reads them. The instance and vehicle encryption
 * certificates are also cached in fields and reloaded when the requested suffix no longer matches.
 * getEncPublicKey reads the key pair lazily through loadEncKeyPair, which calls generateEncKeyPair
 * the first time the alias is missing. Failures are printed and become null results rather than
 * thrown exceptions.
 */
package com.xiaomi.evreza.endpoint;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Calendar;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

import util.ByteUtils;
import cert.CipherSession;

public final class DeviceKeyManager {
    public static DeviceKeyManager instance;
    public byte[] ownerCert = null;
    public byte[] vehicleCert = null;
    /**
     * Cached encoded instance certificate; the key it belongs to is read back from the certificate
     * bytes rather than stored in a separate field.
     */
    public byte[] instanceCert = null;
    public byte[] deviceCert = null;
    /**
     * Cached encoded vehicle encryption certificate, paired with vehicleEncCertSuffix, which
     * records the suffix it was last loaded for.
     */
    public byte[] vehicleEncCert = null;
    public String vehicleEncCertSuffix = null;
    public Context context = null;
    public PublicKey encPublicKey = null;
    public PrivateKey encPrivateKey = null;
    public boolean initialized = false;

    /**
     * Example: suffix "A1" and type "Instance" give the alias "certA1Instance". Returns null when
     * nothing is stored under the alias or on any keystore error. It also returns null for an
     * expired or not-yet-valid certificate, because checkValidity throws CertificateException
     * subtypes that the catch turns into null.
     */
    public static byte[] loadCertificate(String keyOidSuffix, String CertType) {
        String alias = "cert" + keyOidSuffix + CertType;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null, null);
            X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
            if (certificate == null) {
                return null;
            }
            certificate.checkValidity();
            return certificate.getEncoded();
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static  DeviceKeyManager getInstance() {
        if (instance == null) {
            synchronized (DeviceKeyManager.class) {
                if (instance == null) {
                    instance = new DeviceKeyManager();
                }
            }
        }
        return instance;
    }

    /**
     * Overwrites any certificate entry already under the alias; errors are only printed, so
     * callers cannot tell whether the save succeeded.
     */
    public static void saveCertificate(String keyOidSuffix, String certType, byte[] certData) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null, null);
            String alias = "cert" + keyOidSuffix + certType;
            keyStore.getCertificate(alias);
            keyStore.setCertificateEntry(alias, ByteUtils.toCertificate(certData));
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e2) {
            e2.printStackTrace();
        }
    }

    public final void generateEncKeyPair() {
        try {
            Calendar calendar = Calendar.getInstance();
            Calendar calendar2 = Calendar.getInstance();
            calendar.set(2021, 3, 1);
            calendar2.set(2052, 12, 12);
            // The key is created inside the keystore under "dev-enckey", the alias loadEncKeyPair
            // reads, so it persists across runs; on failure both key fields keep their previous
            // values.
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
            keyPairGenerator.initialize(new KeyGenParameterSpec.Builder("dev-enckey", 64).setKeySize(256)
                    .setCertificateNotAfter(calendar2.getTime()).setCertificateNotBefore(calendar.getTime())
                    .setCertificateSubject(new X500Principal("CN=Device Enc key"))
                    .setCertificateSerialNumber(BigInteger.ONE).build());
            KeyPair generateKeyPair = keyPairGenerator.generateKeyPair();
            this.encPublicKey = generateKeyPair.getPublic();
            this.encPrivateKey = generateKeyPair.getPrivate();
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Can still return null if both loading and generation fail.
     */
    public final PublicKey getEncPublicKey() {
        PublicKey publicKey = this.encPublicKey;
        if (publicKey != null) {
            return publicKey;
        }
        loadEncKeyPair();
        return this.encPublicKey;
    }

    public final byte[] getInstanceCertificate(String keyOidSuffix) throws CertificateException {
        byte[] cachedCert = this.instanceCert;
        // A null cache always triggers a keystore load; a null result is stored, so the next call
        // loads again.
        if (cachedCert == null) {
            this.instanceCert = loadCertificate(keyOidSuffix, "Instance");
        } else {
            // The cached bytes are reused only when the key identifier parsed from them equals the
            // requested suffix, ignoring case; otherwise the certificate for the new suffix is
            // loaded.
            CipherSession cipherSession = new CipherSession(1, cachedCert);
            String keyIdentifier = cipherSession.keyIdentifier;
            if (keyIdentifier == null || !keyIdentifier.equalsIgnoreCase(keyOidSuffix)) {
                this.instanceCert = loadCertificate(keyOidSuffix, "Instance");
            }
        }
        return this.instanceCert;
    }

    public final X509Certificate getVehicleCertificate(String keyOidSuffix) {
        // Unlike the instance cache, this one matches on the recorded suffix, case-sensitive and
        // null-safe. The suffix is recorded even when the load returns null, but a null cache
        // forces a reload on the next call anyway.
        if ( this.vehicleEncCert== null || !Objects.equals(this.vehicleEncCertSuffix, keyOidSuffix)) {
            this.vehicleEncCert= loadCertificate(keyOidSuffix, "Vehicle_ENC");
            this.vehicleEncCertSuffix = keyOidSuffix;
            if ( this.vehicleEncCert == null) {
                return null;
            }
        }
        return ByteUtils.toCertificate(this.vehicleEncCert);
    }


    public final void loadEncKeyPair() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // A missing entry means the key was never created, so it is generated instead of read.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("dev-enckey", null);
            if (privateKeyEntry == null) {
                generateEncKeyPair();
                return;
            }
            this.encPrivateKey = privateKeyEntry.getPrivateKey();
            // The public key comes from the certificate the keystore attached when the key was
            // generated.
            this.encPublicKey = (ECPublicKey) privateKeyEntry.getCertificate().getPublicKey();
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
            Log.e("DKF-DevConf:", "ERR when load enc keypair! ");
            e.printStackTrace();
        }
    }
}
