package tlv;

import util.ByteUtils;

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
        return ByteUtils.buildTlv(tag.bytes, value);
    }

    public byte[] toBytes() {
        return encode();
    }
}
