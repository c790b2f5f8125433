// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Vector;

/**
 * Static helpers: encodings as bytes or streams, byte array helpers, text formatting and the
 * big-endian word helpers of the CMP TCP framing.
 */
public final class Utils
{
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Utils()
    {
    }

    /**
     * Returns the output encoding of <code>s</code>. An IOException becomes a
     * StreamableOutputException.
     */
    public static byte[] toBytes(Streamable s)
    {
        UnsyncByteArrayOutputStream bos = new UnsyncByteArrayOutputStream(256);
        try {
            s.output(bos);
        } catch (IOException ex) {
            throw new StreamableOutputException(ex.toString());
        }
        return bos.toByteArray();
    }

    /**
     * Returns a stream over the output encoding of <code>s</code>.
     */
    public static InputStream toStream(Streamable s)
    {
        return new UnsyncByteArrayInputStream(toBytes(s));
    }

    /**
     * Compares two arrays by content; two nulls are equal.
     */
    public static boolean areEqual(byte[] a, byte[] b)
    {
        if (a == null || b == null)
            return a == b;
        return java.util.Arrays.equals(a, b);
    }

    /**
     * Returns the bytes as lower-case hex digits, two per byte, without separators.
     */
    public static String toHexString(byte[] b)
    {
        if (b == null)
            return "null";
        char[] c = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            c[2 * i] = HEX[(b[i] >> 4) & 0xf];
            c[2 * i + 1] = HEX[b[i] & 0xf];
        }
        return new String(c);
    }

    /**
     * Returns the elements' toString() values as "{ a, b, c }".
     */
    public static String toString(Vector v)
    {
        if (v == null)
            return "null";
        StringBuffer sb = new StringBuffer("{ ");
        for (int i = 0; i < v.size(); i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(v.elementAt(i));
        }
        return sb.append(" }").toString();
    }

    /**
     * Returns e.g. "1 byte" or "3 bytes".
     */
    public static String plural(int n, String noun)
    {
        return n + " " + noun + (n == 1 ? "" : "s");
    }

    /**
     * Returns the base-64 encoding; with <code>lineBreaks</code> it is cut into lines of 76
     * characters, each ended by CRLF, otherwise it is one line.
     */
    public static String toBase64(byte[] b, boolean lineBreaks)
    {
        if (lineBreaks)
            return toBase64(b, "\r\n");
        return Base64.getEncoder().encodeToString(b);
    }

    /**
     * Returns the base-64 encoding cut into lines of 76 characters, each line (the last one too)
     * followed by <code>lineSeparator</code>.
     */
    public static String toBase64(byte[] b, String lineSeparator)
    {
        String s = Base64.getEncoder().encodeToString(b);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i += 76) {
            sb.append(s, i, Math.min(s.length(), i + 76));
            sb.append(lineSeparator);
        }
        return sb.toString();
    }

    public static byte[] toUTF8(String s)
    {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String fromUTF8(byte[] b)
    {
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Reads a 4-byte big-endian integer.
     */
    public static int inputWord(InputStream is) throws IOException
    {
        byte[] b = inputBytes(is, 4);
        return bytesToWord(b[0], b[1], b[2], b[3]);
    }

    /**
     * Reads exactly <code>n</code> bytes. Only the bytes that have arrived are held, so a large
     * <code>n</code> taken from a peer's header costs no memory before its data comes.
     */
    public static byte[] inputBytes(InputStream is, int n) throws IOException
    {
        byte[] b = is.readNBytes(n);
        if (b.length < n)
            throw new EOFException("Unexpected end of input");
        return b;
    }

    /**
     * Reads exactly <code>len</code> bytes into <code>buf</code> at <code>off</code>.
     */
    public static void inputByteArray(byte[] buf, int off, int len, InputStream is)
        throws IOException
    {
        while (len > 0) {
            int n = is.read(buf, off, len);
            if (n < 0)
                throw new EOFException("Unexpected end of input");
            off += n;
            len -= n;
        }
    }

    public static byte[] wordToBytes(int w)
    {
        return new byte[] { (byte)(w >>> 24), (byte)(w >>> 16), (byte)(w >>> 8), (byte)w };
    }

    public static int bytesToWord(byte b0, byte b1, byte b2, byte b3)
    {
        return ((b0 & 0xff) << 24) | ((b1 & 0xff) << 16) | ((b2 & 0xff) << 8) | (b3 & 0xff);
    }

    /**
     * Returns the unsigned 16-bit big-endian value of the two bytes.
     */
    public static int bytesToShort(byte b0, byte b1)
    {
        return ((b0 & 0xff) << 8) | (b1 & 0xff);
    }
}
