// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.util;

import java.io.OutputStream;

/**
 * A growing output stream into a byte array, without the locking of ByteArrayOutputStream.
 */
public class UnsyncByteArrayOutputStream extends OutputStream
{
    private byte[] buf;
    private int count;

    public UnsyncByteArrayOutputStream()
    {
        this(64);
    }

    public UnsyncByteArrayOutputStream(int initialSize)
    {
        buf = new byte[Math.max(initialSize, 1)];
    }

    private void ensure(int extra)
    {
        if (count + extra > buf.length) {
            byte[] nb = new byte[Math.max(buf.length * 2, count + extra)];
            System.arraycopy(buf, 0, nb, 0, count);
            buf = nb;
        }
    }

    public void write(int b)
    {
        ensure(1);
        buf[count++] = (byte)b;
    }

    public void write(byte[] b, int off, int len)
    {
        ensure(len);
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    /**
     * Returns a copy of the bytes written so far.
     */
    public byte[] toByteArray()
    {
        byte[] r = new byte[count];
        System.arraycopy(buf, 0, r, 0, count);
        return r;
    }
}
