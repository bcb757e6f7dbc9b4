package tlv;

import com.xiaomi.evreza.carconnect.utils.DataBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** BER-TLV reader: one level of blocks (tag, value, type = value length); multi-byte tags, 81/82 lengths. */
public final class TlvParser {
    public final List<DataBlock> blocks = new ArrayList<>();
    public final List<DataBlock> entries = blocks;
    public final List<DataBlock> items = blocks;

    public TlvParser(int kind) {
    }

    /** Refills the same list with the top-level blocks of data; stops at the first malformed block. */
    public void parse(byte[] data) {
        blocks.clear();
        int i = 0;
        while (data != null && i < data.length) {
            int start = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while (i < data.length && (data[i] & 0x80) != 0) {
                    i++;
                }
                i++;
            }
            if (i >= data.length) {
                return;
            }
            byte[] tag = Arrays.copyOfRange(data, start, i);
            int len = data[i++] & 0xFF;
            if (len > 0x82 || len == 0x80) {
                return;
            }
            if (len > 0x80) {
                int n = len - 0x80;
                if (i + n > data.length) {
                    return;
                }
                len = n == 1 ? data[i] & 0xFF : (data[i] & 0xFF) << 8 | (data[i + 1] & 0xFF);
                i += n;
            }
            if (i + len > data.length) {
                return;
            }
            blocks.add(new DataBlock(len, tag, Arrays.copyOfRange(data, i, i + len)));
            i += len;
        }
    }

    public void setData(byte[] data) {
        parse(data);
    }

    /** The value of the first top-level block with this tag, or null. */
    public static byte[] findValue(byte[] data, byte[] tag) {
        TlvParser parser = new TlvParser(10);
        parser.parse(data);
        for (DataBlock block : parser.blocks) {
            if (Arrays.equals(block.header, tag)) {
                return block.payload;
            }
        }
        return null;
    }

    public static byte[] findTag(byte[] data, byte[] tag) { return findValue(data, tag); }
    public static byte[] findTagValue(byte[] data, byte[] tag) { return findValue(data, tag); }
    public static byte[] getTagValue(byte[] data, byte[] tag) { return findValue(data, tag); }
    public static byte[] getValue(byte[] data, byte[] tag) { return findValue(data, tag); }
    public static byte[] getTagContent(byte[] data, byte[] tag) { return findValue(data, tag); }
    public static byte[] extractValue(byte[] data, byte[] tag) { return findValue(data, tag); }
    public static byte[] extractValueOrNull(byte[] data, byte[] tag) { return findValue(data, tag); }
    public static byte[] optValue(byte[] data, byte[] tag) { return findValue(data, tag); }
    public static byte[] findOptional(byte[] data, byte[] tag) { return findValue(data, tag); }

    /** BER length: one byte below 0x80, else 81 xx or 82 xx xx. */
    public static byte[] encodeLength(int len) {
        if (len < 0x80) {
            return new byte[]{(byte) len};
        }
        if (len < 0x100) {
            return new byte[]{(byte) 0x81, (byte) len};
        }
        return new byte[]{(byte) 0x82, (byte) (len >> 8), (byte) len};
    }
}
