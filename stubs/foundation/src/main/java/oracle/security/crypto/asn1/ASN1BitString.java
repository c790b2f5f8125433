// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.security.crypto.util.Utils;

/**
 * The ASN.1 BIT STRING type (universal tag 3). Bit i is numbered as in ASN.1 named bit
 * lists: bit 0 is the most significant bit of the first octet.
 */
public class ASN1BitString implements ASN1Object
{
    private byte[] value;
    private int unusedBits;

    /**
     * Creates a bit string of all the bits of <code>value</code>.
     */
    public ASN1BitString(byte[] value)
    {
        this.value = value;
    }

    /**
     * Creates a bit string of <code>bitLength</code> zero bits.
     */
    public ASN1BitString(int bitLength)
    {
        value = new byte[(bitLength + 7) / 8];
        unusedBits = value.length * 8 - bitLength;
    }

    public ASN1BitString(InputStream is) throws IOException
    {
        input(is);
    }

    /**
     * Reads one BIT STRING element and returns its octets (without the unused-bits count).
     */
    public static byte[] inputValue(InputStream is) throws IOException
    {
        return new ASN1BitString(is).value;
    }

    public byte[] getValue()
    {
        return value;
    }

    public int bitLength()
    {
        return value.length * 8 - unusedBits;
    }

    public boolean testBit(int i)
    {
        if (i < 0 || i >= bitLength())
            throw new ArrayIndexOutOfBoundsException(i);
        return (value[i >> 3] & (0x80 >> (i & 7))) != 0;
    }

    public void setBit(int i)
    {
        if (i < 0 || i >= bitLength())
            throw new ArrayIndexOutOfBoundsException(i);
        value[i >> 3] |= (byte)(0x80 >> (i & 7));
    }

    public String toString()
    {
        return Utils.toHexString(value) + (unusedBits == 0 ? "" : " (" + unusedBits + " unused bits)");
    }

    public void input(InputStream is) throws IOException
    {
        ASN1Header h = ASN1Header.readUniversal(is, 3);
        byte[] b = ASN1Header.readPrimitiveBody(is, h);
        if (b.length == 0 || (b[0] & 0xff) > 7 || (b.length == 1 && b[0] != 0))
            throw new ASN1FormatException("Bad BIT STRING encoding");
        unusedBits = b[0];
        value = new byte[b.length - 1];
        System.arraycopy(b, 1, value, 0, value.length);
    }

    public void output(OutputStream os) throws IOException
    {
        ASN1Header.writeHeader(os, 0, false, 3, value.length + 1);
        os.write(unusedBits);
        os.write(value);
    }

    public int length()
    {
        return ASN1Header.headerLength(3, value.length + 1) + value.length + 1;
    }
}
