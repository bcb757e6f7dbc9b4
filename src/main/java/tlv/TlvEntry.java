package tlv;

import java.io.ByteArrayOutputStream;

/** One TLV: tag, BER length, value. */
public final class TlvEntry {
    public final TlvTag tag;
    public final byte[] value;
    public final byte[] data;

    public TlvEntry(TlvTag tag, byte[] value) {
        this.tag = tag;
        this.value = value == null ? new byte[0] : value;
        this.data = this.value;
    }

    public byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(tag.bytes);
        out.writeBytes(TlvParser.encodeLength(value.length));
        out.writeBytes(value);
        return out.toByteArray();
    }

    public byte[] toBytes() {
        return encode();
    }
}
