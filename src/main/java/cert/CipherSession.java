package cert;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * A digital-key X.509 certificate (endpoint or instance CA). Subject CN: the identifier (an endpoint's
 * "DIGK.OWNR.xxxx=name" / "DIGK.FRND.xxxx=name", an instance CA's id); subject O: the vehicle id (hex) of an
 * endpoint, the vehicle OEM id of an instance CA; key id: the subject key identifier, else SHA-1 of the public key.
 */
public final class CipherSession {
    public X509Certificate certificate;
    public final String subjectId;
    public final String identifier;
    public final String vehicleId;
    public final String keyIdentifier;

    /** kind: 0 endpoint, 1 instance CA certificate (the same parsing). */
    public CipherSession(int kind, byte[] der) throws CertificateException {
        this((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)));
    }

    public CipherSession(X509Certificate certificate) {
        this.certificate = certificate;
        this.subjectId = subjectValue(certificate, BCStyle.CN, false);
        this.identifier = subjectId;
        this.vehicleId = subjectValue(certificate, BCStyle.O, false);
        this.keyIdentifier = vehicleId;
    }

    /** The first value of this subject attribute, raw or as written in an RFC 2253 name ("\=" escapes); null if absent. */
    static String subjectValue(X509Certificate cert, ASN1ObjectIdentifier type, boolean escaped) {
        RDN[] rdns = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(type);
        if (rdns.length == 0) {
            return null;
        }
        ASN1Encodable value = rdns[0].getFirst().getValue();
        return escaped ? IETFUtils.valueToString(value) : ((ASN1String) value).getString();
    }

    public byte[] getKeyId() {
        byte[] ski = certificate.getExtensionValue("2.5.29.14");
        if (ski != null) {
            return ASN1OctetString.getInstance(ASN1OctetString.getInstance(ski).getOctets()).getOctets();
        }
        try {
            byte[] key = SubjectPublicKeyInfo.getInstance(certificate.getPublicKey().getEncoded()).getPublicKeyData().getBytes();
            return MessageDigest.getInstance("SHA-1").digest(key);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] extractKeyId() {
        return getKeyId();
    }

    public byte[] getKeyBytes() {
        return getKeyId();
    }

    public byte[] getEndpointId() {
        return subjectId == null ? null : subjectId.getBytes();
    }

    public String getSubjectCn() {
        return subjectValue(certificate, BCStyle.CN, true);
    }

    /** "OWNR" or "FRND" from an endpoint identifier "DIGK.OWNR.xxxx=name"; null otherwise. */
    public String getKeyType() {
        String[] parts = subjectId == null ? new String[0] : subjectId.split("\\.");
        return parts.length > 2 ? parts[1] : null;
    }

    public void dispose() {
        certificate = null;
    }
}
