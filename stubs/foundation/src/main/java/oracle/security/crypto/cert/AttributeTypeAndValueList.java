// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.util.Utils;

/**
 * A SEQUENCE OF AttributeTypeAndValue.
 */
public class AttributeTypeAndValueList implements ASN1Object
{
    private Vector attributes = new Vector();

    public AttributeTypeAndValueList()
    {
    }

    public void addAttribute(AttributeTypeAndValue attribute)
    {
        attributes.addElement(attribute);
    }

    public int size()
    {
        return attributes.size();
    }

    public AttributeTypeAndValue elementAt(int index)
    {
        return (AttributeTypeAndValue)attributes.elementAt(index);
    }

    public void input(InputStream is) throws IOException
    {
        Vector v = new Vector();
        ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);
        while (sis.hasMoreData()) {
            AttributeTypeAndValue atv = new AttributeTypeAndValue();
            atv.input(sis);
            v.addElement(atv);
        }
        sis.terminate();
        attributes = v;
    }

    public void output(OutputStream os) throws IOException
    {
        os.write(Utils.toBytes(new ASN1Sequence(attributes)));
    }

    public int length()
    {
        return new ASN1Sequence(attributes).length();
    }

    public String toString()
    {
        return "AttributeTypeAndValueList " + Utils.toString(attributes);
    }
}
