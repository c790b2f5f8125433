// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1Boolean;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.util.Utils;

/**
 * Extension ::= SEQUENCE { extnID OBJECT IDENTIFIER, critical BOOLEAN DEFAULT FALSE,
 * extnValue OCTET STRING }.
 */
public class X509Extension implements ASN1Object
{
    /** The extension type. */
    protected ASN1ObjectID type;

    /** Whether the extension is critical. */
    protected boolean critical;

    /** The contents of extnValue: the DER encoding of the extension value. */
    protected byte[] value = new byte[0];

    /**
     * For subclasses, which set the fields themselves.
     */
    protected X509Extension()
    {
    }

    /**
     * Reads an encoded Extension.
     */
    public X509Extension(InputStream is) throws IOException
    {
        input(is);
    }

    public ASN1ObjectID getType()
    {
        return type;
    }

    public boolean getCritical()
    {
        return critical;
    }

    public void input(InputStream is) throws IOException
    {
        ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);
        ASN1ObjectID t = new ASN1ObjectID(sis);
        boolean c = false;
        if (sis.getCurrentTag() == 1)
            c = ASN1Boolean.inputValue(sis);
        byte[] v = ASN1OctetString.inputValue(sis);
        sis.terminate();
        type = t;
        critical = c;
        value = v;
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
        seq.addElement(type);
        if (critical)
            seq.addElement(new ASN1Boolean(true));
        seq.addElement(new ASN1OctetString(value));
        return seq;
    }

    public String toString()
    {
        return "X509Extension " + type + (critical ? " (critical) " : " ")
            + Utils.toHexString(value);
    }
}
