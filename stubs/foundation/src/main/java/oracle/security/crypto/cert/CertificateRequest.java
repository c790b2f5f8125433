// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.util.InvalidInputException;

/**
 * A PKCS #10 CertificationRequest, kept as the encoding it was read from.
 */
public class CertificateRequest implements ASN1Object
{
    private byte[] der;

    /**
     * Reads an encoded CertificationRequest.
     */
    public CertificateRequest(InputStream is) throws IOException
    {
        input(is);
    }

    public void input(InputStream is) throws IOException
    {
        byte[] bytes = X509.readTLV(is);
        // Only the outer tag is checked here; the library class decodes the whole request.
        if (bytes[0] != 0x30)
            throw new InvalidInputException("CertificationRequest is not a SEQUENCE");
        der = bytes;
    }

    public void output(OutputStream os) throws IOException
    {
        os.write(der);
    }

    public int length()
    {
        return der.length;
    }
}
