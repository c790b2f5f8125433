// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.util.Utils;

/**
 * IssuerAndSerialNumber ::= SEQUENCE { issuer Name, serialNumber CertificateSerialNumber }.
 */
public class IssuerAndSerialNo implements ASN1Object
{
    private X500Name issuer;
    private BigInteger serialNo;

    /**
     * Reads an encoded IssuerAndSerialNumber.
     */
    public IssuerAndSerialNo(InputStream is) throws IOException
    {
        input(is);
    }

    /**
     * Creates the IssuerAndSerialNumber of a certificate.
     */
    public IssuerAndSerialNo(X509 cert)
    {
        issuer = cert.getIssuer();
        serialNo = cert.getSerialNumber();
    }

    public X500Name getIssuer()
    {
        return issuer;
    }

    public BigInteger getSerialNo()
    {
        return serialNo;
    }

    public void input(InputStream is) throws IOException
    {
        ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);
        issuer = new X500Name(sis);
        serialNo = ASN1Integer.inputValue(sis);
        sis.terminate();
    }

    public void output(OutputStream os) throws IOException
    {
        os.write(Utils.toBytes(toSequence()));
    }

    public int length()
    {
        return toSequence().length();
    }

    private ASN1Sequence toSequence()
    {
        ASN1Sequence seq = new ASN1Sequence();
        seq.addElement(issuer);
        seq.addElement(new ASN1Integer(serialNo));
        return seq;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof IssuerAndSerialNo))
            return false;
        IssuerAndSerialNo other = (IssuerAndSerialNo)o;
        return serialNo.equals(other.serialNo) && issuer.equals(other.issuer);
    }

    public int hashCode()
    {
        return serialNo.hashCode() ^ issuer.hashCode();
    }

    public String toString()
    {
        return "IssuerAndSerialNo issuer " + issuer + ", serial " + serialNo;
    }
}
