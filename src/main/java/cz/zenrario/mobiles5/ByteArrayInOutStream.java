/*
 * ByteArrayOutputStream preallocated to maxCount that hands out its internal buffer without
 * copying.
 */
package cz.zenrario.mobiles5;

import java.io.ByteArrayOutputStream;

class ByteArrayInOutStream extends ByteArrayOutputStream
{
    public ByteArrayInOutStream(final int maxCount)
    {
        super(maxCount);
    }

    public byte[] getData()
    {
        // Only the first size() bytes hold written data; a write that grows the stream replaces
        // buf, so a previously returned array stops tracking it.
        return buf;
    }
}
