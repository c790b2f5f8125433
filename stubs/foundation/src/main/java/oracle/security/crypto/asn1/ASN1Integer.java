// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * The ASN.1 INTEGER type (universal tag 2).
 */
public class ASN1Integer implements ASN1Object
{
    private BigInteger value;

    public ASN1Integer(BigInteger value)
    {
        this.value = value;
    }

    public ASN1Integer(long value)
    {
        this.value = BigInteger.valueOf(value);
    }

    public ASN1Integer(InputStream is) throws IOException
    {
        input(is);
    }

    /**
     * Reads one INTEGER element and returns its value.
     */
    public static BigInteger inputValue(InputStream is) throws IOException
    {
        ASN1Header h = ASN1Header.readUniversal(is, 2);
        byte[] b = ASN1Header.readPrimitiveBody(is, h);
        if (b.length == 0)
            throw new ASN1FormatException("Empty INTEGER");
        return new BigInteger(b);
    }

    /**
     * Writes one INTEGER element.
     */
    public static void outputValue(OutputStream os, int value) throws IOException
    {
        ASN1Header.writeTLV(os, 0, false, 2, BigInteger.valueOf(value).toByteArray());
    }

    public BigInteger getValue()
    {
        return value;
    }

    public int intValue()
    {
        return value.intValue();
    }

    /**
     * Compares the value with an int, as in <code>version.equals(0)</code>.
     */
    public boolean equals(int v)
    {
        return value.equals(BigInteger.valueOf(v));
    }

    /**
     * Equal to an ASN1Integer with the same value.
     */
    public boolean equals(Object o)
    {
        return o instanceof ASN1Integer && value.equals(((ASN1Integer)o).value);
    }

    public int hashCode()
    {
        return value.hashCode();
    }

    public String toString()
    {
        return value.toString();
    }

    public void input(InputStream is) throws IOException
    {
        value = inputValue(is);
    }

    public void output(OutputStream os) throws IOException
    {
        ASN1Header.writeTLV(os, 0, false, 2, value.toByteArray());
    }

    public int length()
    {
        return ASN1Header.headerLength(2, value.bitLength() / 8 + 1) + value.bitLength() / 8 + 1;
    }
}
