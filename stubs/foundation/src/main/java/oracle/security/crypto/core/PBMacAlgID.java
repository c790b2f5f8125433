// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.core;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;

/**
 * The identifier of the password-based MAC of RFC 4211 section 4.4 (id-PasswordBasedMac,
 * 1.2.840.113533.7.66.13), whose parameters are
 * PBMParameter ::= SEQUENCE { salt OCTET STRING, owf AlgorithmIdentifier,
 * iterationCount INTEGER, mac AlgorithmIdentifier }.
 */
public class PBMacAlgID extends AlgorithmIdentifier
{
    static final ASN1ObjectID id_PasswordBasedMac =
        new ASN1ObjectID(new int[]{1, 2, 840, 113533, 7, 66, 13});

    byte[] salt;
    AlgorithmIdentifier owf;
    BigInteger iterationCount;
    AlgorithmIdentifier mac;

    /**
     * Creates the identifier from its PBMParameter fields.
     */
    public PBMacAlgID(byte[] salt, AlgorithmIdentifier owf, BigInteger iterationCount,
                      AlgorithmIdentifier mac)
    {
        this.salt = (byte[])salt.clone();
        this.owf = owf;
        this.iterationCount = iterationCount;
        this.mac = mac;
        this.oid = id_PasswordBasedMac;
        ASN1Sequence pbm = new ASN1Sequence();
        pbm.addElement(new ASN1OctetString(this.salt));
        pbm.addElement(owf);
        pbm.addElement(new ASN1Integer(iterationCount));
        pbm.addElement(mac);
        this.params = pbm;
    }

    /**
     * Reads an encoded password-based MAC AlgorithmIdentifier.
     */
    public PBMacAlgID(InputStream is) throws IOException
    {
        input(is);
    }

    public void input(InputStream is) throws IOException
    {
        super.input(is);
        if (!id_PasswordBasedMac.equals(oid))
            throw new IOException("Not a password-based MAC identifier: " + oid);
        try {
            ASN1Sequence pbm = (ASN1Sequence)params;
            if (pbm.size() != 4)
                throw new IOException("Malformed PBMParameter");
            salt = ((ASN1OctetString)pbm.elementAt(0)).getValue();
            owf = new AlgorithmIdentifier((ASN1Sequence)pbm.elementAt(1));
            iterationCount = ((ASN1Integer)pbm.elementAt(2)).getValue();
            mac = new AlgorithmIdentifier((ASN1Sequence)pbm.elementAt(3));
        } catch (ClassCastException ex) {
            throw new IOException("Malformed PBMParameter: " + ex);
        } catch (NullPointerException ex) {
            throw new IOException("Missing PBMParameter");
        }
    }
}
