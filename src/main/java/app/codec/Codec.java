/*
 * Contract for a block transform that is set to encrypt or not, reset, and run over byte ranges.
 */
package app.codec;

public interface Codec {
    public void configure(final boolean encrypt, final CodecListener listener);
    public void reset();
    public int getBlockSize();
    public int process(final int originalOffset, final int size, final byte[] from, final byte[] output);
}
