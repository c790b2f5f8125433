// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.security.crypto.util.Streamable;

/**
 * The identifier and length octets of a BER element. Tag classes are 0 (universal),
 * 64 (application), 128 (context-specific) and 192 (private). The encoding method is
 * 0 for primitive, 1 for constructed with a definite length and 2 for constructed with
 * an indefinite length.
 */
public class ASN1Header implements Streamable
{
    static final int PRIMITIVE = 0;
    static final int CONSTRUCTED = 1;
    static final int CONSTRUCTED_INDEFINITE = 2;

    private int tag;
    private int tagClass;
    private int encodingMethod;
    private int bodyLength;

    /**
     * Creates a header.
     *
     * @param tag the tag number
     * @param tagClass 0, 64, 128 or 192
     * @param encodingMethod 0 primitive, 1 constructed, 2 constructed with indefinite length
     * @param bodyLength the number of content octets (ignored for indefinite length)
     */
    public ASN1Header(int tag, int tagClass, int encodingMethod, int bodyLength)
    {
        this.tag = tag;
        this.tagClass = tagClass;
        this.encodingMethod = encodingMethod;
        this.bodyLength = encodingMethod == CONSTRUCTED_INDEFINITE ? -1 : bodyLength;
    }

    /**
     * Reads the identifier and length octets of the next element, and nothing more.
     */
    public ASN1Header(InputStream is) throws IOException
    {
        input(is);
    }

    public void input(InputStream is) throws IOException
    {
        int b = is.read();
        if (b < 0)
            throw new ASN1FormatException("Unexpected end of input");
        tagClass = b & 0xc0;
        boolean constructed = (b & 0x20) != 0;
        tag = b & 0x1f;
        if (tag == 0x1f) {
            tag = 0;
            do {
                b = readByte(is);
                if (tag > (Integer.MAX_VALUE >> 7))
                    throw new ASN1FormatException("Tag number too large");
                tag = (tag << 7) | (b & 0x7f);
            } while ((b & 0x80) != 0);
        }
        b = readByte(is);
        if (b == 0x80) {
            if (!constructed)
                throw new ASN1FormatException("Indefinite length on a primitive encoding");
            encodingMethod = CONSTRUCTED_INDEFINITE;
            bodyLength = -1;
            return;
        }
        encodingMethod = constructed ? CONSTRUCTED : PRIMITIVE;
        if (b < 0x80) {
            bodyLength = b;
        } else {
            int n = b & 0x7f;
            if (n > 4 || n == 0x7f)
                throw new ASN1FormatException("Length too large");
            long len = 0;
            for (int i = 0; i < n; i++)
                len = (len << 8) | readByte(is);
            if (len > Integer.MAX_VALUE)
                throw new ASN1FormatException("Length too large");
            bodyLength = (int)len;
        }
    }

    /**
     * Writes the identifier and length octets.
     */
    public void output(OutputStream os) throws IOException
    {
        writeHeader(os, tagClass, encodingMethod != PRIMITIVE, tag,
                    encodingMethod == CONSTRUCTED_INDEFINITE ? -1 : bodyLength);
    }

    /**
     * Returns the number of identifier and length octets.
     */
    public int length()
    {
        return headerLength(tag, encodingMethod == CONSTRUCTED_INDEFINITE ? -1 : bodyLength);
    }

    /**
     * Returns the header octets plus the content octets (a definite length is assumed).
     */
    public int totalLength()
    {
        return length() + Math.max(bodyLength, 0);
    }

    public int getEncodingMethod()
    {
        return encodingMethod;
    }

    /**
     * Returns the number of content octets, or -1 for an indefinite length.
     */
    public int getBodyLength()
    {
        return bodyLength;
    }

    public void checkTag(int expected) throws ASN1FormatException
    {
        if (tag != expected)
            throw new ASN1FormatException("Expected tag " + expected + " but got " + tag);
    }

    public void checkTagClass(int expected) throws ASN1FormatException
    {
        if (tagClass != expected)
            throw new ASN1FormatException("Expected tag class " + expected + " but got " + tagClass);
    }

    int getTag()
    {
        return tag;
    }

    int getTagClass()
    {
        return tagClass;
    }

    boolean isConstructed()
    {
        return encodingMethod != PRIMITIVE;
    }

    boolean isIndefinite()
    {
        return encodingMethod == CONSTRUCTED_INDEFINITE;
    }

    // ---- helpers shared by the classes of this package ----

    static int readByte(InputStream is) throws IOException
    {
        int b = is.read();
        if (b < 0)
            throw new ASN1FormatException("Unexpected end of input");
        return b;
    }

    static void readFully(InputStream is, byte[] buf, int off, int len) throws IOException
    {
        while (len > 0) {
            int n = is.read(buf, off, len);
            if (n < 0)
                throw new ASN1FormatException("Unexpected end of input");
            off += n;
            len -= n;
        }
    }

    /**
     * Number of header octets for a tag and a length (-1 = indefinite).
     */
    static int headerLength(int tag, int len)
    {
        int n = 1;
        if (tag >= 31)
            for (int t = tag; t > 0; t >>>= 7)
                n++;
        n++;
        if (len >= 128)
            for (int l = len; l > 0; l >>>= 8)
                n++;
        return n;
    }

    /**
     * Writes identifier and length octets; a negative length writes the indefinite form.
     */
    static void writeHeader(OutputStream os, int tagClass, boolean constructed, int tag, int len)
        throws IOException
    {
        int id = (tagClass & 0xc0) | (constructed ? 0x20 : 0);
        if (tag < 31) {
            os.write(id | tag);
        } else {
            os.write(id | 0x1f);
            int shift = 0;
            while ((tag >>> shift) >= 128)
                shift += 7;
            for (; shift > 0; shift -= 7)
                os.write(((tag >>> shift) & 0x7f) | 0x80);
            os.write(tag & 0x7f);
        }
        if (len < 0) {
            os.write(0x80);
        } else if (len < 128) {
            os.write(len);
        } else {
            int n = 0;
            for (int l = len; l > 0; l >>>= 8)
                n++;
            os.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--)
                os.write(len >>> (8 * i));
        }
    }

    /**
     * Writes a whole primitive or constructed element with the given content octets.
     */
    static void writeTLV(OutputStream os, int tagClass, boolean constructed, int tag, byte[] body)
        throws IOException
    {
        writeHeader(os, tagClass, constructed, tag, body.length);
        os.write(body);
    }

    /**
     * Reads a header and checks that it is universal with the given tag number.
     */
    static ASN1Header readUniversal(InputStream is, int tag) throws IOException
    {
        ASN1Header h = new ASN1Header(is);
        h.checkTag(tag);
        h.checkTagClass(0);
        return h;
    }

    /**
     * Reads the content octets of a primitive element whose header was just read.
     */
    static byte[] readPrimitiveBody(InputStream is, ASN1Header h) throws IOException
    {
        if (h.isConstructed())
            throw new ASN1FormatException("Expected a primitive encoding for tag " + h.tag);
        byte[] b = new byte[h.bodyLength];
        readFully(is, b, 0, b.length);
        return b;
    }

    /**
     * Reads the content octets of an element whose header was just read, as they are (for a
     * constructed element, the nested encodings; an indefinite body ends before its
     * end-of-contents octets, which are consumed).
     */
    static byte[] readBody(InputStream is, ASN1Header h) throws IOException
    {
        if (!h.isIndefinite()) {
            byte[] b = new byte[h.bodyLength];
            readFully(is, b, 0, b.length);
            return b;
        }
        ASN1ConstructedInputStream cis = new ASN1ConstructedInputStream(is, h);
        oracle.security.crypto.util.UnsyncByteArrayOutputStream bos =
            new oracle.security.crypto.util.UnsyncByteArrayOutputStream(256);
        byte[] buf = new byte[1024];
        int n;
        while ((n = cis.read(buf, 0, buf.length)) > 0)
            bos.write(buf, 0, n);
        cis.terminate();
        return bos.toByteArray();
    }

    /**
     * Reads the content of a string type whose header was just read: primitive, or constructed
     * from segments (BER), which are joined.
     */
    static byte[] readStringBody(InputStream is, ASN1Header h) throws IOException
    {
        if (!h.isConstructed())
            return readPrimitiveBody(is, h);
        ASN1ConstructedInputStream cis = new ASN1ConstructedInputStream(is, h);
        oracle.security.crypto.util.UnsyncByteArrayOutputStream bos =
            new oracle.security.crypto.util.UnsyncByteArrayOutputStream(256);
        while (cis.hasMoreData()) {
            ASN1Header sh = new ASN1Header(cis);
            bos.write(readStringBody(cis, sh));
        }
        cis.terminate();
        return bos.toByteArray();
    }
}
