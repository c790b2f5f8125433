// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.cert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.core.PublicKey;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;

/**
 * An X.509 certificate. It keeps the encoding it was read from, which is what it outputs, and
 * leaves the parsing to the JDK's certificate factory.
 */
public class X509 implements ASN1Object
{
    private byte[] der;
    private X509Certificate cert;

    /**
     * Reads an encoded certificate.
     */
    public X509(InputStream is) throws IOException
    {
        input(is);
    }

    /**
     * Creates a certificate from its encoding.
     */
    public X509(byte[] der) throws IOException
    {
        input(new UnsyncByteArrayInputStream(der));
    }

    /**
     * Returns the encoding of the certificate.
     */
    public byte[] getEncoded()
    {
        return (byte[])der.clone();
    }

    /**
     * Returns the subject name.
     */
    public X500Name getSubject()
    {
        return new X500Name(cert.getSubjectX500Principal().getEncoded());
    }

    /**
     * Returns the issuer name.
     */
    public X500Name getIssuer()
    {
        return new X500Name(cert.getIssuerX500Principal().getEncoded());
    }

    BigInteger getSerialNumber()
    {
        return cert.getSerialNumber();
    }

    /**
     * Returns the subject public key.
     */
    public PublicKey getPublicKey()
    {
        return new PublicKey(cert.getPublicKey().getEncoded());
    }

    /**
     * Returns the extensions of the certificate, or null if it has none.
     */
    public X509ExtensionSet getExtensionSet()
    {
        try {
            // TBSCertificate: ... extensions [3] EXPLICIT Extensions OPTIONAL, always last.
            ASN1SequenceInputStream tbs = new ASN1SequenceInputStream(
                new UnsyncByteArrayInputStream(cert.getTBSCertificate()));
            while (tbs.hasMoreData()) {
                if (tbs.getCurrentTag() == 3)
                    return new X509ExtensionSet(new ASN1ConstructedInputStream(tbs, 3));
                readTLV(tbs);
            }
            return null;
        } catch (IOException | CertificateException ex) {
            throw new IllegalStateException("Cannot read certificate extensions: " + ex);
        }
    }

    public void input(InputStream is) throws IOException
    {
        byte[] bytes = readTLV(is);
        try {
            cert = (X509Certificate)CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(bytes));
        } catch (CertificateException ex) {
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
        return o instanceof X509 && java.util.Arrays.equals(der, ((X509)o).der);
    }

    public int hashCode()
    {
        return java.util.Arrays.hashCode(der);
    }

    public String toString()
    {
        return "X509 certificate, subject " + getSubject() + ", issuer " + getIssuer()
            + ", serial " + cert.getSerialNumber();
    }

    /**
     * Reads one whole TLV (definite or indefinite length) from <code>is</code> and returns its
     * octets as read, without reading past its end.
     */
    static byte[] readTLV(InputStream is) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyRest(is, out, readByte(is), true);
        return out.toByteArray();
    }

    /**
     * Copies a TLV given its first octet; returns true if it was an end-of-contents marker.
     */
    private static boolean copyRest(InputStream is, OutputStream out, int id, boolean first)
        throws IOException
    {
        out.write(id);
        int b = id;
        if ((id & 0x1f) == 0x1f) {
            do {
                b = readByte(is);
                out.write(b);
            } while ((b & 0x80) != 0);
        }
        int len = readByte(is);
        out.write(len);
        if (len == 0x80) {
            while (!copyRest(is, out, readByte(is), false))
                ;
            return false;
        }
        if (len > 0x80) {
            int n = len & 0x7f;
            if (n > 4)
                throw new InvalidInputException("Length too long");
            len = 0;
            for (int i = 0; i < n; i++) {
                b = readByte(is);
                out.write(b);
                len = (len << 8) | b;
            }
            if (len < 0)
                throw new InvalidInputException("Bad length");
        }
        byte[] body = new byte[len];
        int off = 0;
        while (off < len) {
            int r = is.read(body, off, len - off);
            if (r < 0)
                throw new EOFException("Truncated encoding");
            off += r;
        }
        out.write(body);
        return !first && id == 0 && len == 0;
    }

    private static int readByte(InputStream is) throws IOException
    {
        int b = is.read();
        if (b < 0)
            throw new EOFException("Truncated encoding");
        return b;
    }

    /**
     * Returns the contents octets of a TLV encoding.
     */
    static byte[] contents(byte[] tlv)
    {
        int i = 1;
        if ((tlv[0] & 0x1f) == 0x1f)
            while ((tlv[i++] & 0x80) != 0)
                ;
        int len = tlv[i++] & 0xff;
        int end = tlv.length;
        if (len == 0x80)
            end -= 2;
        else if (len > 0x80)
            i += len & 0x7f;
        byte[] c = new byte[end - i];
        System.arraycopy(tlv, i, c, 0, c.length);
        return c;
    }
}
