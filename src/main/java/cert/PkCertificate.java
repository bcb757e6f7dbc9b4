package cert;

import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** The vehicle public key certificate. Subject CN: the vehicle id (hex); subject O: the routing info "oemId.x.brand". */
public final class PkCertificate {
    public final X509Certificate certificate;
    public final String vehicleIdHex;
    public String routingPart1;
    public String routingPart2;
    public String routingPart3;
    public boolean verified;

    public PkCertificate(byte[] der) throws CertificateException {
        certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        vehicleIdHex = CipherSession.subjectValue(certificate, BCStyle.CN, false);
        String routing = CipherSession.subjectValue(certificate, BCStyle.O, false);
        String[] parts = routing == null ? new String[0] : routing.split("\\.", 3);
        if (parts.length == 3) {
            routingPart1 = parts[0];
            routingPart2 = parts[1];
            routingPart3 = parts[2];
        }
    }

    /** The subject public key as encoded in the certificate: 04 || X || Y for P-256. */
    public byte[] getPublicKeyBytes() {
        return SubjectPublicKeyInfo.getInstance(certificate.getPublicKey().getEncoded()).getPublicKeyData().getBytes();
    }

    public void markVerified() {
        verified = true;
    }
}
