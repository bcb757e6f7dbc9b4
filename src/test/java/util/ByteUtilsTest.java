package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.ble.DkmParser;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.junit.Test;

/** The hex and byte-slice rules that the jobs rest on, and the AES-CCM of the vehicle's BLE frames. */
public class ByteUtilsTest {

    @Test
    public void hexAndSlicesAndBigEndianIntegers() {
        byte[] bytes = {0x00, 0x1A, (byte) 0xB2, (byte) 0xFF};
        assertEquals("001AB2FF", ByteUtils.toHex(bytes));
        assertArrayEquals(bytes, ByteUtils.hexToBytes("001ab2ff"));
        assertArrayEquals(bytes, ByteUtils.hexToBytes(ByteUtils.toHex(bytes)));
        assertArrayEquals(new byte[]{0x1A, (byte) 0xB2}, ByteUtils.subBytes(bytes, 1, 2));
        assertArrayEquals(new byte[0], ByteUtils.subBytes(bytes, 4, 0));
        assertEquals(0x1AB2, ByteUtils.bytesToInt(new byte[]{0x1A, (byte) 0xB2}));
        assertEquals(0xFFFF, ByteUtils.bytesToInt(new byte[]{(byte) 0xFF, (byte) 0xFF}));
        assertEquals(0x12345678, ByteUtils.bytesToInt(ByteUtils.hexToBytes("12345678")));
    }

    /**
     * RFC 3610 and SP 800-38C vectors all carry associated data, which DkmParser's CCM has none of: the expected frame is
     * the one OpenSSL's AES-CCM seals (an implementation independent of BouncyCastle), 8-byte nonce, 4-byte tag.
     */
    @Test
    public void ccmFrameOpensWithItsKeyAndRejectsATamperedOne() throws Exception {
        byte[] key = ByteUtils.hexToBytes("C0C1C2C3C4C5C6C7C8C9CACBCCCDCECF"), nonce = ByteUtils.hexToBytes("0001020304050607");
        byte[] plain = "bt address, confirm and random!".getBytes();
        byte[] sealed = DkmParser.ccm(true, key, nonce, plain, 4);
        assertEquals("D509D364EEC2259ACC8A4DCDB942B255B8215095D79614293D42A7CFB1BF8B76C8BB62", ByteUtils.toHex(sealed));
        assertArrayEquals(plain, DkmParser.ccm(false, key, nonce, sealed, 4));
        sealed[3] ^= 1;
        assertThrows(InvalidCipherTextException.class, () -> DkmParser.ccm(false, key, nonce, sealed, 4));
    }
}
