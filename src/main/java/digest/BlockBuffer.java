/*
 * Collects bytes passed to update into 4-byte blocks and hands each full block to the subclass's
 * processBlock. A block that spans calls is processed from the internal buffer; other blocks are
 * read straight from the caller's array. Leftover bytes wait in buffer for the next call, and
 * totalLength counts every byte accepted.
 */
package digest;

import app.codec.DataSink;

public abstract class BlockBuffer implements DataSink
{
    public final byte[] buffer;


    public int bufferPos;


    public long totalLength;


    public BlockBuffer()
    {
        buffer = new byte[4];
        bufferPos = 0;
    }


    /**
     * Copies buffer into a new array so the two instances do not share pending bytes.
     */
    public BlockBuffer(final BlockBuffer that)
    {
        this.buffer = new byte[that.buffer.length];
        System.arraycopy(that.buffer, 0, this.buffer, 0, that.buffer.length);

        this.bufferPos = that.bufferPos;

        this.totalLength = that.totalLength;
    }


    public abstract void processBlock(int offset, byte[] input);


    /**
     * A negative length counts as zero. Example: with bufferPos 3 and length 10, one byte
     * completes the buffered block, blocks start at input offsets 1 and 5, and the last byte is
     * stored, so bufferPos ends at 1.
     */
    public final void update(final byte[] input, int offset, final int length)
    {
        final int inputLen = Math.max(0, length);

        int inputOffset = 0;

        // fill the buffer

        if (bufferPos != 0)
        {
            while (inputOffset < inputLen)
            {
                buffer[bufferPos++] = input[inputOffset + offset];
                ++inputOffset;

                if (bufferPos == 4)
                {
                    processBlock(0, buffer);
                    bufferPos = 0;
                    break;
                }
            }
        }

        // process blocks

        final int inputLimit = inputOffset + (((inputLen - inputOffset) & -4));

        while (inputOffset < inputLimit)
        {
            processBlock(inputOffset + offset, input);
            inputOffset += 4;
        }

        //  process trailing bytes

        while (inputOffset < inputLen)
        {
            buffer[bufferPos++] = input[inputOffset + offset];
            ++inputOffset;
        }

        totalLength += inputLen;
    }
}
