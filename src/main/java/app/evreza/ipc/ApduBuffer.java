package app.evreza.ipc;

import java.nio.ByteBuffer;

/**
 * Holder for a byte buffer and a capacity that starts at 256.
 */
public final class ApduBuffer {
    /**
     * Starts null. capacity is kept apart from the buffer's own capacity and begins at 256.
     */
    public ByteBuffer buffer;
    public int capacity = 256;
}
