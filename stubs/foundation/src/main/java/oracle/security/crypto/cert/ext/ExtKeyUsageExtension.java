// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.cert.ext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cert.X509Extension;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;

/**
 * The extended key usage extension (2.5.29.37): ExtKeyUsageSyntax ::= SEQUENCE SIZE (1..MAX) OF
 * KeyPurposeId.
 */
public class ExtKeyUsageExtension extends X509Extension
{
    private static final ASN1ObjectID id_ce_extKeyUsage = new ASN1ObjectID(new int[]{2, 5, 29, 37});

    private Vector purposes = new Vector();

    /**
     * Creates an empty, non-critical extended key usage extension.
     */
    public ExtKeyUsageExtension()
    {
        type = id_ce_extKeyUsage;
    }

    /**
     * Returns whether the extension lists the given key purpose.
     */
    public boolean hasKeyPurpose(ASN1ObjectID purpose)
    {
        return purposes.contains(purpose);
    }

    public void input(InputStream is) throws IOException
    {
        super.input(is);
        if (!id_ce_extKeyUsage.equals(type))
            throw new InvalidInputException("Not an extended key usage extension: " + type);
        Vector v = new Vector();
        ASN1SequenceInputStream sis =
            new ASN1SequenceInputStream(new UnsyncByteArrayInputStream(value));
        while (sis.hasMoreData())
            v.addElement(new ASN1ObjectID(sis));
        sis.terminate();
        purposes = v;
    }
}
