package tlv;

import java.util.Arrays;

/** A BER-TLV tag, one or more bytes. */
public final class TlvTag {
    public final byte[] bytes;
    public final byte[] value;

    public TlvTag(byte tag) {
        this(new byte[]{tag});
    }

    public TlvTag(byte[] bytes) {
        this.bytes = bytes;
        this.value = bytes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TlvTag && Arrays.equals(bytes, ((TlvTag) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
