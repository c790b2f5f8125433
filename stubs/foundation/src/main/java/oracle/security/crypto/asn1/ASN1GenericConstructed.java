// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A constructed element with a context-specific (or other non-universal) tag: an EXPLICIT
 * <code>[tag]</code> wrapper around one object, an IMPLICIT tagged SET OF / SEQUENCE OF
 * whose contents are the elements' encodings, or a tagged element that was read or
 * re-tagged, whose content octets are kept as they are and written back unchanged.
 */
public class ASN1GenericConstructed implements ASN1Object
{
    private int tagClass = 128;
    private int tag;
    private ASN1Object inner;
    private Vector elements;
    private byte[] body;

    /**
     * Creates the EXPLICIT tagged element <code>[tag] inner</code>.
     */
    public ASN1GenericConstructed(ASN1Object inner, int tag)
    {
        this.inner = inner;
        this.tag = tag;
    }

    /**
     * Creates <code>[tag]</code> whose contents are the encodings of the elements (a Vector
     * of ASN1Object, copied), in order.
     */
    public ASN1GenericConstructed(Vector elements, int tag)
    {
        this.elements = new Vector(elements);
        this.tag = tag;
    }

    /**
     * Creates an element from its tag and its content octets.
     */
    ASN1GenericConstructed(int tagClass, int tag, byte[] body)
    {
        this.tagClass = tagClass;
        this.tag = tag;
        this.body = body;
    }

    /**
     * Writes <code>[tag]</code> whose contents are the encodings of the elements.
     */
    public static void outputValue(OutputStream os, Enumeration elements, int tag)
        throws IOException
    {
        Vector v = new Vector();
        while (elements.hasMoreElements())
            v.addElement(elements.nextElement());
        new ASN1GenericConstructed(v, tag).output(os);
    }

    private int bodyLength()
    {
        if (inner != null)
            return inner.length();
        if (elements != null)
            return ASN1Utils.lengthOf(elements);
        return body.length;
    }

    public String toString()
    {
        return "[" + tag + "] " + (inner != null ? inner.toString() : elements != null
            ? oracle.security.crypto.util.Utils.toString(elements)
            : oracle.security.crypto.util.Utils.toHexString(body));
    }

    public void input(InputStream is) throws IOException
    {
        ASN1Header h = new ASN1Header(is);
        if (!h.isConstructed())
            throw new ASN1FormatException("Expected a constructed element");
        tagClass = h.getTagClass();
        tag = h.getTag();
        body = ASN1Header.readBody(is, h);
        inner = null;
        elements = null;
    }

    public void output(OutputStream os) throws IOException
    {
        ASN1Header.writeHeader(os, tagClass, true, tag, bodyLength());
        if (inner != null) {
            inner.output(os);
        } else if (elements != null) {
            for (int i = 0; i < elements.size(); i++)
                ((ASN1Object)elements.elementAt(i)).output(os);
        } else {
            os.write(body);
        }
    }

    public int length()
    {
        int n = bodyLength();
        return ASN1Header.headerLength(tag, n) + n;
    }
}
