/*
 * Identifies a certificate by issuer GeneralName and serial number, encoded as SEQUENCE { issuer,
 * INTEGER serialNumber }. input parses that sequence and keeps it as the cached encoding, while
 * toASN1 builds it from the fields when the cache is empty. output, length, equals and hashCode
 * all work from that single encoding.
 */
package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cert.GeneralName;
import oracle.security.crypto.util.Utils;

/**
 * An identifier for a certificate based on its issuer and serial number.
 *
 */
public class PKICertID implements ASN1Object
{
    private GeneralName issuer;
    private BigInteger serialNumber;
    private ASN1Object contents;

    public PKICertID() { }

    public PKICertID(GeneralName issuer, BigInteger serialNo)
    {
        this.issuer = issuer;
        this.serialNumber = serialNo;
    }

    public PKICertID(InputStream is) throws IOException
    {
        input(is);
    }


    public GeneralName getIssuer()  { return issuer; }
    public BigInteger getSerialNo() { return serialNumber; }

    public String toString()
    {
        return "{ issuer = " + issuer + 
               ", serialNo = " + serialNumber + " }";
    }

    /**
     * Two IDs are equal when their DER encodings match byte for byte, so equality depends on
     * issuer and serial as encoded, not on how each object was built.
     */
    public boolean equals(Object o)
    {
        if (o != null && o instanceof PKICertID)
            return Utils.areEqual(Utils.toBytes(this),
                                  Utils.toBytes((PKICertID) o));
        return false;
    }

    public int hashCode()
    {
        // The hash comes from a String built from the encoded bytes, so equal encodings give equal
        // hash codes, in line with equals.
        return (new String(Utils.toBytes(this))).hashCode();
    }


    //****************************************************
    // Implements ASN1Object
    //****************************************************
    public void input(InputStream is) throws IOException
    {
        // The cache is dropped first; the freshly parsed sequence then becomes contents, so output
        // writes back exactly the bytes read.
        update();
        contents = new ASN1Sequence(is);

        ASN1SequenceInputStream sis =
            new ASN1SequenceInputStream(Utils.toStream(contents));

        issuer = new GeneralName(sis);
        serialNumber = ASN1Integer.inputValue(sis);
        sis.terminate();
    }


    public void output(OutputStream os) throws IOException
    {
        toASN1().output(os);
    }


    public int length() 
    {
        return toASN1().length();
    }


    private ASN1Object toASN1() 
    {
        if (contents == null) {
            ASN1Sequence s = new ASN1Sequence();
            s.addElement(issuer);
            s.addElement(new ASN1Integer(serialNumber));
            contents = s;
        }

        return contents;
    }

    /**
     * Only drops the cached encoding; with no setters, the fields change only through input.
     */
    private void update()  { contents = null; }
}
