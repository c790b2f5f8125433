// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream into a byte array of a size known in advance (header plus body of an
 * encoding). Writing past the end is an error.
 */
public class FixedByteArrayOutputStream extends OutputStream
{
    private final byte[] buf;
    private int count;

    public FixedByteArrayOutputStream(int exactSize)
    {
        buf = new byte[exactSize];
    }

    public void write(int b) throws IOException
    {
        if (count >= buf.length)
            throw new IOException("FixedByteArrayOutputStream overflow");
        buf[count++] = (byte)b;
    }

    public void write(byte[] b) throws IOException
    {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        if (len > buf.length - count)
            throw new IOException("FixedByteArrayOutputStream overflow");
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    /**
     * Returns the internal array, which holds exactly the size given to the constructor.
     */
    public byte[] toByteArray()
    {
        return buf;
    }
}
