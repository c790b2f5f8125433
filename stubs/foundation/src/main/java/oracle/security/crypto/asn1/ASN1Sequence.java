// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import oracle.security.crypto.util.Utils;

/**
 * The ASN.1 SEQUENCE type (universal tag 16): an ordered list of ASN1Objects. Input
 * accepts definite and indefinite lengths and types the elements as
 * {@link ASN1Utils#inputASN1Object(InputStream)} does; output is DER (definite length).
 */
public class ASN1Sequence implements ASN1Object
{
    private Vector elements;

    public ASN1Sequence()
    {
        elements = new Vector();
    }

    /**
     * @param elements a Vector of ASN1Object (copied)
     */
    public ASN1Sequence(Vector elements)
    {
        this.elements = new Vector(elements);
    }

    /**
     * Reads a whole SEQUENCE (or an IMPLICIT tagged one after <code>setCurrentTag(16)</code>).
     */
    public ASN1Sequence(InputStream is) throws IOException
    {
        input(is);
    }

    /**
     * Returns the header of a SEQUENCE with a definite length of <code>bodyLength</code>.
     */
    public static ASN1Header makeHeader(int bodyLength)
    {
        return new ASN1Header(16, 0, 1, bodyLength);
    }

    public void addElement(ASN1Object element)
    {
        elements.addElement(element);
    }

    public ASN1Object elementAt(int i)
    {
        return (ASN1Object)elements.elementAt(i);
    }

    public int size()
    {
        return elements.size();
    }

    /**
     * Returns the header of the output encoding.
     */
    public ASN1Header getHeader()
    {
        return makeHeader(bodyLength());
    }

    private int bodyLength()
    {
        return ASN1Utils.lengthOf(elements);
    }

    public String toString()
    {
        return "SEQUENCE " + Utils.toString(elements);
    }

    public void input(InputStream is) throws IOException
    {
        ASN1ConstructedInputStream cis = new ASN1SequenceInputStream(is);
        Vector v = new Vector();
        while (cis.hasMoreData())
            v.addElement(ASN1Utils.inputASN1Object(cis));
        cis.terminate();
        elements = v;
    }

    public void output(OutputStream os) throws IOException
    {
        ASN1Header.writeHeader(os, 0, true, 16, bodyLength());
        for (int i = 0; i < elements.size(); i++)
            ((ASN1Object)elements.elementAt(i)).output(os);
    }

    public int length()
    {
        int n = bodyLength();
        return ASN1Header.headerLength(16, n) + n;
    }
}
