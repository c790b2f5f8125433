// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.cert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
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
        byte[][] elems = new byte[attributes.size()][];
        int total = 0;
        for (int i = 0; i < elems.length; i++) {
            elems[i] = Utils.toBytes((Attribute)attributes.elementAt(i));
            total += elems[i].length;
        }
        Arrays.sort(elems, Arrays::compareUnsigned);
        ByteArrayOutputStream out = new ByteArrayOutputStream(total + 6);
        out.write(0x31);
        if (total < 0x80) {
            out.write(total);
        } else {
            int n = total > 0xffffff ? 4 : total > 0xffff ? 3 : total > 0xff ? 2 : 1;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--)
                out.write(total >>> (8 * i));
        }
        for (int i = 0; i < elems.length; i++)
            out.write(elems[i], 0, elems[i].length);
        return out.toByteArray();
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
