/*
 * Fixes the cipher's initial block counter at zero. The static initializer also encodes the two
 * 16-byte constant strings and reads them as eight 4-byte words.
 */
package crypto.chacha;

import util.ByteUtils;

import encoding.StringCodec;

public abstract class ChaChaConstants {
    public static final int initialCounter;

    static {
        initialCounter = 0;

        // The computed words are not kept.
        byte[] sigmaBytes = StringCodec.toBytes("expand 16-byte k" + "expand 32-byte k");
        int[] words = new int[8];

        int pos  = 0;
        // Walks the 32-byte concatenation in 4-byte steps, so word x comes from offset 4x.
        for (int x = 0; x < 8; x++) {
            int word =  ByteUtils.readInt(pos, sigmaBytes);

            words[x] = word;
            pos  += 4;
        }

        StringCodec.toBytes("expand 32-byte k");
        StringCodec.toBytes("expand 16-byte k");
    }
}
