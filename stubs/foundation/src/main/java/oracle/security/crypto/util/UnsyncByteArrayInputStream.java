// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.util;

import java.io.InputStream;

/**
 * An input stream over a byte array, without the locking of ByteArrayInputStream.
 */
public class UnsyncByteArrayInputStream extends InputStream
{
    private final byte[] buf;
    private int pos;

    public UnsyncByteArrayInputStream(byte[] buf)
    {
        this.buf = buf;
    }

    public int read()
    {
        return pos < buf.length ? (buf[pos++] & 0xff) : -1;
    }

    public int read(byte[] b, int off, int len)
    {
        if (len == 0)
            return 0;
        if (pos >= buf.length)
            return -1;
        int n = Math.min(len, buf.length - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    public int available()
    {
        return buf.length - pos;
    }
}
