// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Set;
import oracle.security.crypto.asn1.ASN1SetInputStream;
import oracle.security.crypto.util.Utils;

/**
 * A SET OF Attribute, one attribute per type. The output is DER: the attributes sorted by their
 * encodings.
 */
public class AttributeSet implements ASN1Object, Cloneable
{
    private Vector attributes = new Vector();

    public AttributeSet()
    {
    }

    /**
     * Reads an encoded SET OF Attribute.
     */
    public AttributeSet(InputStream is) throws IOException
    {
        input(is);
    }

    /**
     * Returns the attribute of the given type, or null if there is none.
     */
    public Attribute getAttribute(ASN1ObjectID type)
    {
        for (int i = 0; i < attributes.size(); i++) {
            Attribute a = (Attribute)attributes.elementAt(i);
            if (a.type.equals(type))
                return a;
        }
        return null;
    }

    /**
     * Returns the values of the attribute of the given type, or null if there is none.
     */
    public Vector getAttributeValues(ASN1ObjectID type)
    {
        Attribute a = getAttribute(type);
        return a == null ? null : a.getValues();
    }

    /**
     * Adds a single-valued attribute, replacing any attribute of the same type.
     */
    public void addAttribute(ASN1ObjectID type, ASN1Object value)
    {
        Attribute a = new Attribute(type, value);
        Attribute old = getAttribute(type);
        if (old == null)
            attributes.addElement(a);
        else
            attributes.setElementAt(a, attributes.indexOf(old));
    }

    public Object clone()
    {
        try {
            AttributeSet copy = (AttributeSet)super.clone();
            copy.attributes = (Vector)attributes.clone();
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex.toString());
        }
    }

    public void input(InputStream is) throws IOException
    {
        Vector v = new Vector();
        ASN1SetInputStream set = new ASN1SetInputStream(is);
        while (set.hasMoreData())
            v.addElement(new Attribute(set));
        set.terminate();
        attributes = v;
    }

    public void output(OutputStream os) throws IOException
    {
        os.write(encode());
    }

    public int length()
    {
        return encode().length;
    }

    private byte[] encode()
    {
        return Utils.toBytes(new ASN1Set(attributes));
    }

    public boolean equals(Object o)
    {
        return o instanceof AttributeSet && Arrays.equals(encode(), ((AttributeSet)o).encode());
    }

    public int hashCode()
    {
        return Arrays.hashCode(encode());
    }

    public String toString()
    {
        return "AttributeSet " + Utils.toString(attributes);
    }
}
