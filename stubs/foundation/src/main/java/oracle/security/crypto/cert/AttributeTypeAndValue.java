// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.util.Utils;

/**
 * AttributeTypeAndValue ::= SEQUENCE { type OBJECT IDENTIFIER, value ANY DEFINED BY type }.
 * The value is kept as generic decoding types it.
 */
public class AttributeTypeAndValue implements ASN1Object
{
    private ASN1ObjectID type;
    private ASN1Object value;

    public AttributeTypeAndValue()
    {
    }

    public AttributeTypeAndValue(ASN1ObjectID type, ASN1Object value)
    {
        this.type = type;
        this.value = value;
    }

    public ASN1ObjectID getType()
    {
        return type;
    }

    public ASN1Object getValue()
    {
        return value;
    }

    public void setValue(ASN1Object value)
    {
        this.value = value;
    }

    public void input(InputStream is) throws IOException
    {
        ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);
        ASN1ObjectID t = new ASN1ObjectID(sis);
        ASN1Object v = sis.hasMoreData() ? ASN1Utils.inputASN1Object(sis) : null;
        sis.terminate();
        type = t;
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
        if (value != null)
            seq.addElement(value);
        return seq;
    }

    public String toString()
    {
        return getClass().getName() + " type " + type + ", value " + value;
    }
}
