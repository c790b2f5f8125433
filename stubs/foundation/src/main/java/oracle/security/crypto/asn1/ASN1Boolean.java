// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The ASN.1 BOOLEAN type (universal tag 1); TRUE is written as FF.
 */
public class ASN1Boolean implements ASN1Object
{
    private boolean value;

    public ASN1Boolean(boolean value)
    {
        this.value = value;
    }

    public ASN1Boolean(InputStream is) throws IOException
    {
        input(is);
    }

    /**
     * Reads exactly one BOOLEAN element and returns its value.
     */
    public static boolean inputValue(InputStream is) throws IOException
    {
        ASN1Header h = ASN1Header.readUniversal(is, 1);
        byte[] b = ASN1Header.readPrimitiveBody(is, h);
        if (b.length != 1)
            throw new ASN1FormatException("BOOLEAN must have one content octet");
        return b[0] != 0;
    }

    public boolean getValue()
    {
        return value;
    }

    public String toString()
    {
        return String.valueOf(value);
    }

    public void input(InputStream is) throws IOException
    {
        value = inputValue(is);
    }

    public void output(OutputStream os) throws IOException
    {
        ASN1Header.writeTLV(os, 0, false, 1, new byte[] { (byte)(value ? 0xff : 0) });
    }

    public int length()
    {
        return 3;
    }
}
