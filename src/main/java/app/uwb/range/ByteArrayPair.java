/*
 * Immutable pair of byte arrays, stored as passed.
 */
package app.uwb.range;

public final class ByteArrayPair {
    public final byte[] first, second;

    public ByteArrayPair(byte[] first, byte[] second) {
        this.first = first;
        this.second = second;
    }
}
