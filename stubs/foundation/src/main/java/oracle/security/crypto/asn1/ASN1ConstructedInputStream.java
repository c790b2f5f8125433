// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;

/**
 * Streams the content octets of one constructed element, with a definite or an indefinite
 * length. It never reads past the end of its element, so the underlying stream (often the
 * stream of the enclosing element) can be used again after {@link #terminate()}.
 * <p>
 * For an indefinite length the nested encodings are followed as they pass, so that the
 * end-of-contents octets of this element are recognised only at an element boundary.
 * Octets looked at in advance (by {@link #hasMoreData()} or {@link #getCurrentTag()}) are
 * kept and returned by the next reads.
 */
public class ASN1ConstructedInputStream extends InputStream
{
    // states of the scanner of nested encodings (indefinite length only)
    private static final int ID = 0;
    private static final int ID_MORE = 1;
    private static final int LEN = 2;
    private static final int LEN_MORE = 3;
    private static final int CONTENT = 4;

    private final InputStream in;
    private final boolean indefinite;

    /** definite length: content octets not yet returned (pending ones included) */
    private int remaining;

    /** octets read from in but not yet returned */
    private final byte[] pending = new byte[2];
    private int pendingLen;

    private int depth;
    private int state = ID;
    private long count;
    private int lenOctets;
    private int idOctet;

    private boolean terminated;

    /**
     * Reads the header of an explicitly tagged, context-specific element <code>[tag]</code>
     * and streams its content.
     */
    public ASN1ConstructedInputStream(InputStream is, int tag) throws IOException
    {
        this(is, readTagged(is, tag));
    }

    /**
     * Streams the content of a constructed element whose header has already been read from
     * <code>is</code>.
     */
    public ASN1ConstructedInputStream(InputStream is, ASN1Header alreadyReadHeader)
        throws IOException
    {
        in = is;
        indefinite = alreadyReadHeader.isIndefinite();
        remaining = indefinite ? 0 : alreadyReadHeader.getBodyLength();
    }

    private static ASN1Header readTagged(InputStream is, int tag) throws IOException
    {
        ASN1Header h = new ASN1Header(is);
        h.checkTag(tag);
        h.checkTagClass(128);
        if (!h.isConstructed())
            throw new ASN1FormatException("Expected a constructed [" + tag + "] element");
        return h;
    }

    /**
     * Reads a universal header with the given tag, for the SEQUENCE and SET subclasses.
     */
    static ASN1Header readUniversalHeader(InputStream is, int tag) throws IOException
    {
        return ASN1Header.readUniversal(is, tag);
    }

    private boolean atBoundary()
    {
        return depth == 0 && state == ID;
    }

    /**
     * Makes at least n octets pending (fewer only at the end of a definite length).
     */
    private void fill(int n) throws IOException
    {
        if (!indefinite && n > remaining)
            n = remaining;
        while (pendingLen < n) {
            int b = in.read();
            if (b < 0)
                throw new ASN1FormatException("Unexpected end of input");
            pending[pendingLen++] = (byte)b;
        }
    }

    private int nextOctet() throws IOException
    {
        if (pendingLen > 0) {
            int b = pending[0] & 0xff;
            pending[0] = pending[1];
            pendingLen--;
            return b;
        }
        return ASN1Header.readByte(in);
    }

    /**
     * Follows the nested encodings octet by octet (indefinite length only).
     */
    private void scan(int b) throws IOException
    {
        switch (state) {
        case ID:
            idOctet = b;
            state = ((b & 0x1f) == 0x1f) ? ID_MORE : LEN;
            break;
        case ID_MORE:
            if ((b & 0x80) == 0)
                state = LEN;
            break;
        case LEN:
            if (b == 0x80) {
                depth++;
                state = ID;
            } else if (b < 0x80) {
                startContent(b);
            } else {
                lenOctets = b & 0x7f;
                if (lenOctets == 0 || lenOctets > 4)
                    throw new ASN1FormatException("Bad length octets");
                count = 0;
                state = LEN_MORE;
            }
            break;
        case LEN_MORE:
            count = (count << 8) | b;
            if (--lenOctets == 0)
                startContent(count);
            break;
        default: // CONTENT
            if (--count == 0)
                state = ID;
            break;
        }
    }

    private void startContent(long len)
    {
        if (len == 0) {
            // 00 00 inside a nested indefinite element ends that element
            if (idOctet == 0 && depth > 0)
                depth--;
            state = ID;
        } else {
            count = len;
            state = CONTENT;
        }
    }

    /**
     * Returns true while content remains: for a definite length, while octets remain; for an
     * indefinite length, while the next two octets are not the end-of-contents octets.
     */
    public boolean hasMoreData() throws IOException
    {
        if (terminated)
            return false;
        if (!indefinite)
            return remaining > 0;
        if (!atBoundary())
            return true;
        fill(2);
        return pending[0] != 0 || pending[1] != 0;
    }

    /**
     * Returns the tag number (the low five bits of the identifier octet, class ignored) of the
     * next element without consuming it, or -1 when no content remains.
     */
    public int getCurrentTag() throws IOException
    {
        if (!hasMoreData())
            return -1;
        fill(1);
        return pending[0] & 0x1f;
    }

    /**
     * Changes the identifier octet of the next element to universal class with the given tag
     * number, keeping its primitive/constructed bit, so that an IMPLICIT tagged element can
     * be read by the reader of the underlying universal type.
     */
    public void setCurrentTag(int tag) throws IOException
    {
        if (!hasMoreData())
            throw new ASN1FormatException("No element to retag");
        fill(1);
        pending[0] = (byte)((pending[0] & 0x20) | (tag & 0x1f));
    }

    /**
     * Ends this element. For an indefinite length the end-of-contents octets are consumed.
     * Unread content is an error.
     */
    public void terminate() throws IOException
    {
        if (terminated)
            return;
        if (!indefinite) {
            if (remaining != 0)
                throw new ASN1FormatException("Unexpected data at end of element: "
                                              + remaining + " octets left");
        } else {
            if (!atBoundary() || hasMoreData())
                throw new ASN1FormatException("Unexpected data at end of element");
            pendingLen = 0;
        }
        terminated = true;
    }

    /**
     * Ends this element; with <code>skipRemaining</code>, unread content is skipped first.
     */
    public void terminate(boolean skipRemaining) throws IOException
    {
        if (skipRemaining) {
            byte[] buf = new byte[512];
            while (read(buf, 0, buf.length) > 0)
                ;
        }
        terminate();
    }

    public int read() throws IOException
    {
        if (terminated)
            return -1;
        if (!indefinite) {
            if (remaining == 0)
                return -1;
            int b = nextOctet();
            remaining--;
            return b;
        }
        if (atBoundary() && !hasMoreData())
            return -1;
        int b = nextOctet();
        scan(b);
        return b;
    }

    public int read(byte[] buf, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        int n = 0;
        while (n < len) {
            if (terminated)
                break;
            if (pendingLen == 0 && !indefinite) {
                if (remaining == 0)
                    break;
                int k = in.read(buf, off + n, Math.min(len - n, remaining));
                if (k < 0)
                    throw new ASN1FormatException("Unexpected end of input");
                remaining -= k;
                n += k;
            } else if (pendingLen == 0 && state == CONTENT) {
                int k = in.read(buf, off + n, (int)Math.min(len - n, count));
                if (k < 0)
                    throw new ASN1FormatException("Unexpected end of input");
                count -= k;
                if (count == 0)
                    state = ID;
                n += k;
            } else {
                int b = read();
                if (b < 0)
                    break;
                buf[off + n++] = (byte)b;
            }
        }
        return n == 0 ? -1 : n;
    }

    public int available() throws IOException
    {
        if (terminated)
            return 0;
        if (!indefinite)
            return Math.min(remaining, pendingLen + in.available());
        if (state == CONTENT && pendingLen == 0)
            return (int)Math.min(count, in.available());
        return pendingLen;
    }
}
