// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.util.InvalidInputException;

/**
 * An X.509 certificate revocation list, kept as the encoding it was read from. The JDK's
 * certificate factory checks that it is a CRL.
 */
public class CRL implements ASN1Object
{
    private byte[] der;

    /**
     * Reads an encoded CRL.
     */
    public CRL(InputStream is) throws IOException
    {
        input(is);
    }

    public void input(InputStream is) throws IOException
    {
        byte[] bytes = X509.readTLV(is);
        try {
            CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(bytes));
        } catch (CertificateException | CRLException ex) {
            throw new InvalidInputException(ex);
        }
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

    public boolean equals(Object o)
    {
        return o instanceof CRL && java.util.Arrays.equals(der, ((CRL)o).der);
    }

    public int hashCode()
    {
        return java.util.Arrays.hashCode(der);
    }
}
