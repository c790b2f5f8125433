// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The ASN.1 character string types: UTF8String (12), NumericString (18),
 * PrintableString (19), TeletexString (20), VideotexString (21), IA5String (22),
 * GraphicString (25), VisibleString (26), GeneralString (27), UniversalString (28) and
 * BMPString (30). The value keeps its tag, so it is written back as the type it was read.
 */
public class ASN1String implements ASN1Object
{
    private String value;
    private int tag;
    private byte[] body;

    /**
     * @param value the text
     * @param universalStringTag the universal tag of the string type, e.g. 12 (UTF8String)
     *        or 19 (PrintableString)
     */
    public ASN1String(String value, int universalStringTag)
    {
        if (!isStringTag(universalStringTag))
            throw new IllegalArgumentException("Not a string tag: " + universalStringTag);
        this.value = value;
        this.tag = universalStringTag;
        this.body = value.getBytes(charset(tag));
    }

    public ASN1String(InputStream is) throws IOException
    {
        input(is);
    }

    /**
     * Reads one string element of any of the string types and returns its text.
     */
    public static String inputValue(InputStream is) throws IOException
    {
        return new ASN1String(is).value;
    }

    static boolean isStringTag(int tag)
    {
        switch (tag) {
        case 12: case 18: case 19: case 20: case 21: case 22:
        case 25: case 26: case 27: case 28: case 30:
            return true;
        default:
            return false;
        }
    }

    private static Charset charset(int tag)
    {
        switch (tag) {
        case 12:
            return StandardCharsets.UTF_8;
        case 30:
            return StandardCharsets.UTF_16BE;
        case 28:
            return Charset.forName("UTF-32BE");
        default:
            return StandardCharsets.ISO_8859_1;
        }
    }

    public String getValue()
    {
        return value;
    }

    public String toString()
    {
        return value;
    }

    public void input(InputStream is) throws IOException
    {
        ASN1Header h = new ASN1Header(is);
        h.checkTagClass(0);
        if (!isStringTag(h.getTag()))
            throw new ASN1FormatException("Expected a string type but got tag " + h.getTag());
        tag = h.getTag();
        body = ASN1Header.readStringBody(is, h);
        value = new String(body, charset(tag));
    }

    public void output(OutputStream os) throws IOException
    {
        ASN1Header.writeTLV(os, 0, false, tag, body);
    }

    public int length()
    {
        return ASN1Header.headerLength(tag, body.length) + body.length;
    }
}
