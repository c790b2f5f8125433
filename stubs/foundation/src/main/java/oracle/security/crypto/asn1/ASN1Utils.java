// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;
import oracle.security.crypto.util.Utils;

/**
 * Static ASN.1 helpers: generic decoding, implicit tagging and the indefinite-length
 * header and end-of-contents octets used by the streaming writers.
 */
public final class ASN1Utils
{
    /** PKCS arc 1.2.840.113549.1 */
    public static final int[] pkcsID = { 1, 2, 840, 113549, 1 };

    /** IANA security mechanisms arc 1.3.6.1.5.5.8 */
    public static final int[] iana = { 1, 3, 6, 1, 5, 5, 8 };

    private ASN1Utils()
    {
    }

    /**
     * Returns <code>obj</code> with its identifier changed to context-specific
     * <code>[tag]</code>, keeping the constructed bit and the content octets: an
     * ASN1GenericConstructed for a constructed encoding, an ASN1GenericPrimitive otherwise.
     */
    public static ASN1Object addImplicitTag(ASN1Object obj, int tag)
    {
        byte[] enc = Utils.toBytes(obj);
        ASN1Header h;
        try {
            h = new ASN1Header(new UnsyncByteArrayInputStream(enc));
        } catch (IOException ex) {
            throw new StreamableOutputException(ex.toString());
        }
        int start = h.length();
        int len = h.isIndefinite() ? enc.length - start - 2 : h.getBodyLength();
        byte[] body = new byte[len];
        System.arraycopy(enc, start, body, 0, len);
        if (h.isConstructed())
            return new ASN1GenericConstructed(128, tag, body);
        return new ASN1GenericPrimitive(128, tag, body);
    }

    /**
     * Reads the next element and returns it as the class of its universal type (ASN1Integer,
     * ASN1Sequence, ASN1String, ...); tagged elements become ASN1GenericConstructed or
     * ASN1GenericPrimitive, which write back the same octets.
     */
    public static ASN1Object inputASN1Object(InputStream is) throws IOException
    {
        ASN1Header h = new ASN1Header(is);
        int tag = h.getTag();
        if (h.getTagClass() == 0 && isKnownUniversal(tag)) {
            byte[] hb = Utils.toBytes(h);
            PushbackInputStream pis = new PushbackInputStream(is, hb.length);
            pis.unread(hb);
            switch (tag) {
            case 1: return new ASN1Boolean(pis);
            case 2: return new ASN1Integer(pis);
            case 3: return new ASN1BitString(pis);
            case 4: return new ASN1OctetString(pis);
            case 5: return new ASN1Null(pis);
            case 6: return new ASN1ObjectID(pis);
            case 16: return new ASN1Sequence(pis);
            case 17: return new ASN1Set(pis);
            case 23: case 24: return new ASN1Date(pis);
            default: return new ASN1String(pis);
            }
        }
        if (h.isConstructed())
            return new ASN1GenericConstructed(h.getTagClass(), tag, ASN1Header.readBody(is, h));
        return new ASN1GenericPrimitive(h.getTagClass(), tag, ASN1Header.readPrimitiveBody(is, h));
    }

    private static boolean isKnownUniversal(int tag)
    {
        return (tag >= 1 && tag <= 6) || tag == 16 || tag == 17 || tag == 23 || tag == 24
            || ASN1String.isStringTag(tag);
    }

    /**
     * Returns the sum of the encoded lengths of a Vector of ASN1Object.
     */
    static int lengthOf(java.util.Vector elements)
    {
        int n = 0;
        for (int i = 0; i < elements.size(); i++)
            n += ((ASN1Object)elements.elementAt(i)).length();
        return n;
    }

    /**
     * Decodes one element from its encoding.
     */
    public static ASN1Object inputASN1Object(byte[] der) throws IOException
    {
        return inputASN1Object(new UnsyncByteArrayInputStream(der));
    }

    /**
     * Writes a constructed header with an indefinite length, e.g. (16, 0) gives 30 80 and
     * (0, 128) gives A0 80.
     */
    public static void outputHeader(OutputStream os, int tag, int tagClass) throws IOException
    {
        ASN1Header.writeHeader(os, tagClass, true, tag, -1);
    }

    /**
     * Writes the end-of-contents octets 00 00.
     */
    public static void outputEndOfContents(OutputStream os) throws IOException
    {
        os.write(0);
        os.write(0);
    }
}
