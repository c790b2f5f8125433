// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The ASN.1 NULL type (universal tag 5), encoded as 05 00.
 */
public class ASN1Null implements ASN1Object
{
    public ASN1Null()
    {
    }

    public ASN1Null(InputStream is) throws IOException
    {
        input(is);
    }

    public String toString()
    {
        return "NULL";
    }

    public void input(InputStream is) throws IOException
    {
        ASN1Header h = ASN1Header.readUniversal(is, 5);
        if (ASN1Header.readPrimitiveBody(is, h).length != 0)
            throw new ASN1FormatException("NULL must be empty");
    }

    public void output(OutputStream os) throws IOException
    {
        os.write(5);
        os.write(0);
    }

    public int length()
    {
        return 2;
    }
}
