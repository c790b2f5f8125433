// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cert.ext.ExtKeyUsageExtension;
import oracle.security.crypto.util.Utils;

/**
 * Extensions ::= SEQUENCE SIZE (1..MAX) OF Extension. Extensions of a known type are read as
 * their own subclass of X509Extension.
 */
public class X509ExtensionSet implements ASN1Object
{
    private static final Hashtable extensionClasses = new Hashtable();

    static {
        extensionClasses.put(new ExtKeyUsageExtension().getType(), ExtKeyUsageExtension.class);
    }

    private Vector extensions = new Vector();

    public X509ExtensionSet()
    {
    }

    /**
     * Reads an encoded Extensions.
     */
    public X509ExtensionSet(InputStream is) throws IOException
    {
        input(is);
    }

    public void addExtension(X509Extension ext)
    {
        extensions.addElement(ext);
    }

    /**
     * Returns the extension of the given type, or null if there is none.
     */
    public X509Extension getExtension(ASN1ObjectID type)
    {
        for (int i = 0; i < extensions.size(); i++) {
            X509Extension ext = (X509Extension)extensions.elementAt(i);
            if (ext.getType().equals(type))
                return ext;
        }
        return null;
    }

    public void input(InputStream is) throws IOException
    {
        Vector v = new Vector();
        ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);
        while (sis.hasMoreData())
            v.addElement(typed(new X509Extension(sis)));
        sis.terminate();
        extensions = v;
    }

    private static X509Extension typed(X509Extension ext) throws IOException
    {
        Class cls = (Class)extensionClasses.get(ext.getType());
        if (cls == null)
            return ext;
        try {
            X509Extension t = (X509Extension)cls.getDeclaredConstructor().newInstance();
            t.input(Utils.toStream(ext));
            return t;
        } catch (ReflectiveOperationException ex) {
            throw new IOException(ex.toString());
        }
    }

    public void output(OutputStream os) throws IOException
    {
        os.write(Utils.toBytes(new ASN1Sequence(extensions)));
    }

    public int length()
    {
        return new ASN1Sequence(extensions).length();
    }

    public boolean equals(Object o)
    {
        return o instanceof X509ExtensionSet
            && Utils.areEqual(Utils.toBytes(this), Utils.toBytes((X509ExtensionSet)o));
    }

    public int hashCode()
    {
        return extensions.size();
    }

    public String toString()
    {
        return "X509ExtensionSet " + Utils.toString(extensions);
    }
}
