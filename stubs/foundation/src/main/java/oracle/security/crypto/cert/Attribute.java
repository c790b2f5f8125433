// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1Set;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1SetInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.util.Utils;

/**
 * Attribute ::= SEQUENCE { attrType OBJECT IDENTIFIER, attrValues SET OF ANY }.
 */
public class Attribute implements ASN1Object
{
    ASN1ObjectID type;
    private Vector values = new Vector();

    Attribute(InputStream is) throws IOException
    {
        input(is);
    }

    Attribute(ASN1ObjectID type, ASN1Object value)
    {
        this.type = type;
        values.addElement(value);
    }

    /**
     * Returns the values of the attribute, a Vector of ASN1Object.
     */
    public Vector getValues()
    {
        return values;
    }

    public void input(InputStream is) throws IOException
    {
        ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);
        ASN1ObjectID t = new ASN1ObjectID(sis);
        Vector v = new Vector();
        ASN1SetInputStream set = new ASN1SetInputStream(sis);
        while (set.hasMoreData())
            v.addElement(ASN1Utils.inputASN1Object(set));
        set.terminate();
        sis.terminate();
        type = t;
        values = v;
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
        seq.addElement(new ASN1Set(values));
        return seq;
    }

    public String toString()
    {
        return "Attribute " + type + " " + Utils.toString(values);
    }
}
