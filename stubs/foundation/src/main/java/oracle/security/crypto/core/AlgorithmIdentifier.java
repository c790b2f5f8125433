// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1Null;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.util.Utils;

/**
 * An AlgorithmIdentifier: SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }.
 * Two identifiers are equal when their OIDs are equal and their parameters encode the same;
 * absent parameters and NULL parameters count as the same.
 */
public class AlgorithmIdentifier implements ASN1Object
{
    /** The algorithm OID. */
    protected ASN1ObjectID oid;

    /** The parameters, or null when they are absent. */
    protected ASN1Object params;

    /**
     * For subclasses, which set {@link #oid} and {@link #params} themselves.
     */
    protected AlgorithmIdentifier()
    {
    }

    /**
     * Creates an identifier with NULL parameters.
     */
    public AlgorithmIdentifier(ASN1ObjectID oid)
    {
        this(oid, true);
    }

    /**
     * Creates an identifier with NULL parameters, or with none if <code>withNullParams</code>
     * is false.
     */
    public AlgorithmIdentifier(ASN1ObjectID oid, boolean withNullParams)
    {
        this.oid = oid;
        this.params = withNullParams ? new ASN1Null() : null;
    }

    /**
     * Reads an encoded AlgorithmIdentifier.
     */
    public AlgorithmIdentifier(InputStream is) throws IOException
    {
        input(is);
    }

    /**
     * Creates an identifier from an already decoded SEQUENCE.
     */
    public AlgorithmIdentifier(ASN1Sequence seq) throws IOException
    {
        if (seq.size() < 1 || seq.size() > 2 || !(seq.elementAt(0) instanceof ASN1ObjectID))
            throw new IOException("Malformed AlgorithmIdentifier");
        oid = (ASN1ObjectID)seq.elementAt(0);
        params = seq.size() > 1 ? seq.elementAt(1) : null;
    }

    /**
     * Returns the algorithm OID.
     */
    public ASN1ObjectID getOID()
    {
        return oid;
    }

    /**
     * Returns the parameters, or null when they are absent.
     */
    public ASN1Object getParameters()
    {
        return params;
    }

    public void input(InputStream is) throws IOException
    {
        ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);
        oid = new ASN1ObjectID(sis);
        params = sis.hasMoreData() ? ASN1Utils.inputASN1Object(sis) : null;
        sis.terminate();
    }

    public void output(OutputStream os) throws IOException
    {
        os.write(Utils.toBytes(toSequence()));
    }

    public int length()
    {
        return toSequence().length();
    }

    private ASN1Sequence toSequence()
    {
        ASN1Sequence seq = new ASN1Sequence();
        seq.addElement(oid);
        if (params != null)
            seq.addElement(params);
        return seq;
    }

    private byte[] paramBytes()
    {
        return params == null || params instanceof ASN1Null ? null : Utils.toBytes(params);
    }

    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof AlgorithmIdentifier))
            return false;
        AlgorithmIdentifier other = (AlgorithmIdentifier)o;
        return oid.equals(other.oid) && Utils.areEqual(paramBytes(), other.paramBytes());
    }

    public int hashCode()
    {
        return oid.hashCode();
    }

    public String toString()
    {
        if (params == null || params instanceof ASN1Null)
            return "AlgorithmIdentifier " + oid;
        return "AlgorithmIdentifier " + oid + " (parameters " + Utils.toHexString(Utils.toBytes(params)) + ")";
    }
}
