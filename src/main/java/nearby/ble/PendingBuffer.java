/*
 * Groups a ByteBuffer with its channel id and flags, plus a released flag that starts false.
 */
package nearby.ble;

import java.nio.ByteBuffer;

public final class PendingBuffer {

    public final int channelId;

    public final int flags;

    public final ByteBuffer buffer;
    public boolean released = false;

    public PendingBuffer(int channelId, int flags, ByteBuffer buffer) {
        this.channelId = channelId;
        this.flags = flags;
        this.buffer = buffer;
    }
}
