// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.StringTokenizer;

import oracle.security.crypto.util.UnsyncByteArrayOutputStream;

/**
 * The ASN.1 OBJECT IDENTIFIER type (universal tag 6). Two identifiers are equal when their
 * arcs are equal; <code>toString</code> gives the dotted form, e.g. "1.2.840.113549.1.7.1".
 */
public class ASN1ObjectID implements ASN1Object
{
    private int[] arcs;
    private byte[] body;

    public ASN1ObjectID(int[] arcs)
    {
        setArcs((int[])arcs.clone());
    }

    /**
     * Creates the identifier <code>prefix.moreArcs</code>, e.g.
     * <code>new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 3, 5)</code>.
     */
    public ASN1ObjectID(int[] prefix, int... moreArcs)
    {
        int[] a = new int[prefix.length + moreArcs.length];
        System.arraycopy(prefix, 0, a, 0, prefix.length);
        System.arraycopy(moreArcs, 0, a, prefix.length, moreArcs.length);
        setArcs(a);
    }

    /**
     * Creates an identifier from its dotted form.
     */
    public ASN1ObjectID(String dotted)
    {
        StringTokenizer st = new StringTokenizer(dotted, ".");
        int[] a = new int[st.countTokens()];
        for (int i = 0; i < a.length; i++)
            a[i] = Integer.parseInt(st.nextToken().trim());
        setArcs(a);
    }

    public ASN1ObjectID(InputStream is) throws IOException
    {
        input(is);
    }

    private void setArcs(int[] a)
    {
        if (a.length < 2 || a[0] < 0 || a[0] > 2 || a[1] < 0 || (a[0] < 2 && a[1] > 39))
            throw new IllegalArgumentException("Bad object identifier " + Arrays.toString(a));
        arcs = a;
        UnsyncByteArrayOutputStream bos = new UnsyncByteArrayOutputStream(a.length + 8);
        writeArc(bos, 40L * a[0] + a[1]);
        for (int i = 2; i < a.length; i++) {
            if (a[i] < 0)
                throw new IllegalArgumentException("Negative arc in object identifier");
            writeArc(bos, a[i]);
        }
        body = bos.toByteArray();
    }

    private static void writeArc(UnsyncByteArrayOutputStream bos, long v)
    {
        int shift = 0;
        while ((v >>> shift) >= 128)
            shift += 7;
        for (; shift > 0; shift -= 7)
            bos.write((int)((v >>> shift) & 0x7f) | 0x80);
        bos.write((int)(v & 0x7f));
    }

    /**
     * Returns a copy of the arcs.
     */
    public int[] getValue()
    {
        return (int[])arcs.clone();
    }

    public boolean equals(Object o)
    {
        return o instanceof ASN1ObjectID && Arrays.equals(arcs, ((ASN1ObjectID)o).arcs);
    }

    public int hashCode()
    {
        return Arrays.hashCode(arcs);
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < arcs.length; i++) {
            if (i > 0)
                sb.append('.');
            sb.append(arcs[i]);
        }
        return sb.toString();
    }

    public void input(InputStream is) throws IOException
    {
        ASN1Header h = ASN1Header.readUniversal(is, 6);
        byte[] b = ASN1Header.readPrimitiveBody(is, h);
        if (b.length == 0 || (b[b.length - 1] & 0x80) != 0)
            throw new ASN1FormatException("Bad OBJECT IDENTIFIER encoding");
        int n = 1;
        for (int i = 0; i < b.length; i++)
            if ((b[i] & 0x80) == 0)
                n++;
        int[] a = new int[n];
        int k = 0;
        long v = 0;
        for (int i = 0; i < b.length; i++) {
            v = (v << 7) | (b[i] & 0x7f);
            if (v > (k == 0 ? Integer.MAX_VALUE + 80L : Integer.MAX_VALUE))
                throw new ASN1FormatException("Object identifier arc too large");
            if ((b[i] & 0x80) == 0) {
                if (k == 0) {
                    a[0] = v < 40 ? 0 : (v < 80 ? 1 : 2);
                    a[1] = (int)(v - 40L * a[0]);
                    k = 2;
                } else {
                    a[k++] = (int)v;
                }
                v = 0;
            }
        }
        arcs = a;
        body = b;
    }

    public void output(OutputStream os) throws IOException
    {
        ASN1Header.writeTLV(os, 0, false, 6, body);
    }

    public int length()
    {
        return ASN1Header.headerLength(6, body.length) + body.length;
    }
}
