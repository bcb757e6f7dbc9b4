/*
 * Type-length-value parameter record whose identity is its type string alone. One constructor
 * carries a length and value bytes, the other a type with a status byte.
 */
package app.task;

import app.uwb.LogHelper;
import java.util.Objects;
import util.ByteUtils;

public final class ParameterTlv {
    public final String type;
    public int length;
    public byte paramStatus;
    public byte[] value;

    public ParameterTlv(int length, String type, byte[] value) {
        this.type = type;
        this.length = length;
        this.value = value;
    }

    /**
     * Equality needs the exact class and looks only at type: two TLVs of type "A" with different
     * lengths, values or status are equal, so a HashSet keeps only the first one added.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && ParameterTlv.class == obj.getClass() && Objects.equals(this.type, ((ParameterTlv) obj).type)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Matches equals by hashing type alone; a null type hashes to 0.
        return Objects.hashCode(this.type);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("NxpUwbParameterTLV { Type='");
        builder.append(this.type);
        builder.append("', Length=");
        builder.append(this.length);
        builder.append(", Value=");
        builder.append(ByteUtils.bytesToHex(this.value));
        builder.append(", paramstatus=");
        return LogHelper.finish(builder, this.paramStatus, '}');
    }

    /**
     * Leaves length at 0 and value null.
     */
    public ParameterTlv(String type, byte paramStatus) {
        this.type = type;
        this.paramStatus = paramStatus;
    }
}
