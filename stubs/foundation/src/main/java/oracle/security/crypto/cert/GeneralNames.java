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
 * GeneralNames ::= SEQUENCE SIZE (1..MAX) OF GeneralName.
 */
public class GeneralNames implements ASN1Object
{
    private Vector names = new Vector();

    /**
     * Reads an encoded GeneralNames.
     */
    public GeneralNames(InputStream is) throws IOException
    {
        input(is);
    }

    /**
     * Creates a GeneralNames holding the single directoryName <code>name</code>.
     */
    public GeneralNames(X500Name name)
    {
        names.addElement(new GeneralName(name));
    }

    /**
     * Returns the names, a Vector of GeneralName.
     */
    public Vector getGeneralNames()
    {
        return names;
    }

    /**
     * Returns the rfc822Names as a Vector of String, or null if there are none.
     */
    public Vector getRFC822Names()
    {
        Vector v = null;
        for (int i = 0; i < names.size(); i++) {
            GeneralName gn = (GeneralName)names.elementAt(i);
            if (gn.getType() == GeneralName.Type.RFC822_NAME) {
                if (v == null)
                    v = new Vector();
                v.addElement(gn.getText());
            }
        }
        return v;
    }

    public boolean containsGeneralName(GeneralName name)
    {
        return names.contains(name);
    }

    public void input(InputStream is) throws IOException
    {
        Vector v = new Vector();
        ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);
        while (sis.hasMoreData())
            v.addElement(new GeneralName(sis));
        sis.terminate();
        names = v;
    }

    public void output(OutputStream os) throws IOException
    {
        os.write(Utils.toBytes(new ASN1Sequence(names)));
    }

    public int length()
    {
        return new ASN1Sequence(names).length();
    }

    public boolean equals(Object o)
    {
        return o instanceof GeneralNames && names.equals(((GeneralNames)o).names);
    }

    public int hashCode()
    {
        return names.hashCode();
    }

    public String toString()
    {
        return "GeneralNames " + Utils.toString(names);
    }
}
