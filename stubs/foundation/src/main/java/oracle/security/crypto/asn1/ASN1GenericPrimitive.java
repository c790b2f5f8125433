// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.security.crypto.util.Utils;

/**
 * A primitive element with a context-specific (or other non-universal) tag, kept as its
 * content octets: an IMPLICIT tagged primitive value, or one that was read.
 */
public class ASN1GenericPrimitive implements ASN1Object
{
    private int tagClass = 128;
    private int tag;
    private byte[] body;

    /**
     * Creates the primitive <code>[tag]</code> element with the given content octets.
     */
    public ASN1GenericPrimitive(byte[] contents, int tag)
    {
        this.body = contents;
        this.tag = tag;
    }

    /**
     * Creates <code>[tag] IMPLICIT</code> from a primitive value, keeping its content octets.
     */
    public ASN1GenericPrimitive(ASN1Object primitive, int tag)
    {
        byte[] enc = Utils.toBytes(primitive);
        try {
            ASN1Header h = new ASN1Header(new oracle.security.crypto.util.UnsyncByteArrayInputStream(enc));
            this.body = new byte[h.getBodyLength()];
            System.arraycopy(enc, h.length(), body, 0, body.length);
        } catch (IOException ex) {
            throw new oracle.security.crypto.util.StreamableOutputException(ex.toString());
        }
        this.tag = tag;
    }

    ASN1GenericPrimitive(int tagClass, int tag, byte[] body)
    {
        this.tagClass = tagClass;
        this.tag = tag;
        this.body = body;
    }

    public String toString()
    {
        return "[" + tag + "] " + Utils.toHexString(body);
    }

    public void input(InputStream is) throws IOException
    {
        ASN1Header h = new ASN1Header(is);
        tagClass = h.getTagClass();
        tag = h.getTag();
        body = ASN1Header.readPrimitiveBody(is, h);
    }

    public void output(OutputStream os) throws IOException
    {
        ASN1Header.writeTLV(os, tagClass, false, tag, body);
    }

    public int length()
    {
        return ASN1Header.headerLength(tag, body.length) + body.length;
    }
}
