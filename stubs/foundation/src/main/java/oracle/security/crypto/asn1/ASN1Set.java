// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import oracle.security.crypto.util.Utils;

/**
 * The ASN.1 SET / SET OF type (universal tag 17). A set built by the caller is written in
 * DER order (elements sorted by their encodings); after <code>setEncodingType(0)</code>,
 * and for a set that was read, the elements are written in their own order.
 */
public class ASN1Set implements ASN1Object
{
    private Vector elements;
    private int encodingType = 1;

    public ASN1Set()
    {
        elements = new Vector();
    }

    /**
     * @param elements a Vector of ASN1Object (copied)
     */
    public ASN1Set(Vector elements)
    {
        this.elements = new Vector(elements);
    }

    /**
     * @param elements an Enumeration of ASN1Object
     */
    public ASN1Set(Enumeration elements)
    {
        this.elements = new Vector();
        while (elements.hasMoreElements())
            this.elements.addElement(elements.nextElement());
    }

    ASN1Set(InputStream is) throws IOException
    {
        input(is);
    }

    public void addElement(ASN1Object element)
    {
        elements.addElement(element);
    }

    /**
     * Sets the encoding: 0 keeps the elements in their own order; any other value (the
     * default) sorts them as DER requires.
     */
    public void setEncodingType(int type)
    {
        encodingType = type;
    }

    /**
     * Returns the elements in output order.
     */
    public Enumeration elements()
    {
        return ordered().elements();
    }

    private Vector ordered()
    {
        if (encodingType == 0 || elements.size() < 2)
            return elements;
        int n = elements.size();
        final byte[][] enc = new byte[n][];
        Integer[] idx = new Integer[n];
        for (int i = 0; i < n; i++) {
            enc[i] = Utils.toBytes((ASN1Object)elements.elementAt(i));
            idx[i] = Integer.valueOf(i);
        }
        java.util.Arrays.sort(idx, (a, b) -> compare(enc[a.intValue()], enc[b.intValue()]));
        Vector v = new Vector(n);
        for (int i = 0; i < n; i++)
            v.addElement(elements.elementAt(idx[i].intValue()));
        return v;
    }

    /**
     * Compares encodings as octet strings, the shorter padded with zero octets (X.690 11.6).
     * The constructed bit of the first octet is masked off, so components of a SET with
     * different tags come in tag order (X.690 10.3).
     */
    private static int compare(byte[] a, byte[] b)
    {
        int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++) {
            int mask = i == 0 ? 0xdf : 0xff;
            int x = i < a.length ? a[i] & mask : 0;
            int y = i < b.length ? b[i] & mask : 0;
            if (x != y)
                return x - y;
        }
        return a.length - b.length;
    }

    private int bodyLength()
    {
        return ASN1Utils.lengthOf(elements);
    }

    public String toString()
    {
        return "SET " + Utils.toString(elements);
    }

    public void input(InputStream is) throws IOException
    {
        ASN1ConstructedInputStream cis = new ASN1SetInputStream(is);
        Vector v = new Vector();
        while (cis.hasMoreData())
            v.addElement(ASN1Utils.inputASN1Object(cis));
        cis.terminate();
        elements = v;
        encodingType = 0;
    }

    public void output(OutputStream os) throws IOException
    {
        ASN1Header.writeHeader(os, 0, true, 17, bodyLength());
        Vector v = ordered();
        for (int i = 0; i < v.size(); i++)
            ((ASN1Object)v.elementAt(i)).output(os);
    }

    public int length()
    {
        int n = bodyLength();
        return ASN1Header.headerLength(17, n) + n;
    }
}
