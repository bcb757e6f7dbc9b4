package tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import apdu.ApduCommand;
import apdu.ApduResponse;
import cert.CipherSession;
import cert.PkCertificate;

import com.xiaomi.evreza.carconnect.utils.DataBlock;
import util.ByteUtils;

import org.junit.Test;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/** The TLV, APDU and certificate rules that the key jobs rest on. */
public class TlvApduCertTest {
    @Test
    public void nestedTlvWithLongLengthsRoundTrips() {
        byte[] big = new byte[300];
        Arrays.fill(big, (byte) 7);
        byte[] inner = new TlvEntry(new TlvTag(ByteUtils.hexToBytes("5F20")), big).encode();
        byte[] outer = new TlvEntry(new TlvTag(ByteUtils.hexToBytes("7F27")), inner).toBytes();
        assertArrayEquals(ByteUtils.hexToBytes("7F278201315F2082012C"), Arrays.copyOf(outer, 10));
        byte[] value = TlvParser.findValue(outer, ByteUtils.hexToBytes("7F27"));
        assertArrayEquals(big, TlvParser.getTagValue(value, ByteUtils.hexToBytes("5F20")));
        assertNull(TlvParser.findTag(value, ByteUtils.hexToBytes("4D")));
        assertArrayEquals(ByteUtils.hexToBytes("81C8"), TlvParser.encodeLength(200));
    }

    @Test
    public void parseRefillsTheSameList() {
        TlvParser parser = new TlvParser(10);
        parser.parse(ByteUtils.hexToBytes("4D0211224E0133"));
        List<DataBlock> entries = parser.entries;
        assertEquals(2, entries.size());
        assertEquals(2, entries.get(0).type);
        parser.parse(ByteUtils.hexToBytes("5A0101"));
        assertArrayEquals(ByteUtils.hexToBytes("5A"), entries.get(0).header);
        assertEquals(1, entries.size());
    }

    @Test
    public void apduCommandAndResponse() {
        ApduCommand sign = new ApduCommand(-122, 0);
        sign.data = ByteUtils.hexToBytes("890101");
        assertArrayEquals(ByteUtils.hexToBytes("8086000003890101"), sign.build().toBytes());
        assertArrayEquals(ByteUtils.hexToBytes("80800100"), new ApduCommand(-128, 1).build().bytes());
        ApduResponse rsp = ApduResponse.parse(ByteUtils.hexToBytes("01029000"));
        assertEquals(0x9000, rsp.statusWord);
        assertArrayEquals(ByteUtils.hexToBytes("0102"), rsp.getData());
        assertNull(ApduResponse.parse(ByteUtils.hexToBytes("90")));
    }

    @Test
    public void endpointCertificateNames() throws Exception {
        // subject CN=DIGK.OWNR.ab12=MyCar, O=0011223344556677 (P-256, with a subject key identifier)
        byte[] der = Base64.getDecoder().decode("MIIBijCCATGgAwIBAgIIGPGM+KomSoswCgYIKoZIzj0EAwIwOjEZMBcGA1UEChMQMDAxMTIyMzM0NDU1NjY3NzEdMBsGA1UEAxMURElHSy5PV05SLmFiMTI9TXlDYXIwHhcNMjYxMjEwMjIzOTU4WhcNMjYxMjIwMjIzOTU4WjA6MRkwFwYDVQQKExAwMDExMjIzMzQ0NTU2Njc3MR0wGwYDVQQDExRESUdLLk9XTlIuYWIxMj1NeUNhcjBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABIOUWYC7tIBFjmpNzhYwssgyVuWca9C45eCouWOWVv6RSz1nPosWTR3qYDI7jviG6lBKLUJAmB9bdNPOg4tR3fujITAfMB0GA1UdDgQWBBQVzQOzRLeDyxD3R1Ngvpn2wyYSqjAKBggqhkjOPQQDAgNHADBEAiAl6+BI7if7qgrI3WAJ57YlCjb1MFdIAJ4AVboE+66maQIgYtfw1l3Iz2ZPgUyh+nUlcW2pmXSRwo2yd2oIwWAp8/Q=");
        CipherSession cert = new CipherSession(0, der);
        assertEquals("DIGK.OWNR.ab12\\=MyCar", cert.getSubjectCn());
        assertEquals("OWNR", cert.getKeyType());
        assertEquals("0011223344556677", cert.vehicleId);
        assertArrayEquals("DIGK.OWNR.ab12=MyCar".getBytes(), cert.getEndpointId());
        assertArrayEquals(ByteUtils.hexToBytes("15CD03B344B783CB10F7475360BE99F6C32612AA"), cert.getKeyId());
        assertEquals(65, new PkCertificate(der).getPublicKeyBytes().length);
    }
}
