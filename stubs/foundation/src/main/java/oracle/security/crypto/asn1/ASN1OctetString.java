// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.security.crypto.util.Utils;

/**
 * The ASN.1 OCTET STRING type (universal tag 4). Input accepts the primitive and the
 * constructed (BER, segmented) encodings; output is primitive.
 */
public class ASN1OctetString implements ASN1Object
{
    private byte[] value;

    public ASN1OctetString(byte[] value)
    {
        this.value = value;
    }

    public ASN1OctetString(InputStream is) throws IOException
    {
        input(is);
    }

    /**
     * Reads one OCTET STRING element, primitive or constructed, and returns its octets.
     */
    public static byte[] inputValue(InputStream is) throws IOException
    {
        ASN1Header h = ASN1Header.readUniversal(is, 4);
        return ASN1Header.readStringBody(is, h);
    }

    /**
     * Writes one primitive OCTET STRING element.
     */
    public static void outputValue(OutputStream os, byte[] b) throws IOException
    {
        outputValue(os, b, 0, b.length);
    }

    /**
     * Writes one primitive OCTET STRING element holding <code>len</code> octets of
     * <code>b</code> from <code>off</code>, e.g. one segment of a constructed string.
     */
    public static void outputValue(OutputStream os, byte[] b, int off, int len)
        throws IOException
    {
        ASN1Header.writeHeader(os, 0, false, 4, len);
        os.write(b, off, len);
    }

    /**
     * Returns the header of a primitive OCTET STRING with the given content length.
     */
    public static ASN1Header makeHeader(int bodyLength)
    {
        return new ASN1Header(4, 0, 0, bodyLength);
    }

    public byte[] getValue()
    {
        return value;
    }

    public String toString()
    {
        return Utils.toHexString(value);
    }

    public void input(InputStream is) throws IOException
    {
        value = inputValue(is);
    }

    public void output(OutputStream os) throws IOException
    {
        outputValue(os, value);
    }

    public int length()
    {
        return ASN1Header.headerLength(4, value.length) + value.length;
    }
}
