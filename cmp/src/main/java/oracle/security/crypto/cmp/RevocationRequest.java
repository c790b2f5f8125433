package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.util.Utils;

/**
 * A <code>CMP RevocationRequest</code> message body,
 * encoded as a <code>SEQUENCE OF RevDetails</code>.
 *
 */
public class RevocationRequest extends PKIMessageBody
{
    private static final Type TYPE = Type.REVOCATION_REQUEST;

    /**
     * Holds RevDetails in request order; toASN1Object encodes them as the SEQUENCE OF elements in
     * that same order.
     */
    private Vector certRevDetails = new Vector();

    /**
     * Cached encoding. It is transient, so after Java deserialization it is null and toASN1Object
     * rebuilds it from certRevDetails.
     */
    private transient ASN1Object contents;

    
    /**
     * Constructor for a <code>RevocationRequest</code>.
     */
    public RevocationRequest()
    {
    }


    /**
     * Constructor for a <code>RevocationRequest</code> that includes
     * a RevDetails that describes the certificate to be revoked.
     */
    public RevocationRequest(RevDetails details)
    {
        addRevDetails(details);
    }


    /**
     * Constructor for a <code>RevocationRequest</code>.
     */
    public RevocationRequest(InputStream is)
        throws IOException
    {
        input(is);
    }


    /**
     * Adds <code>RevDetails</code>.
     * @param details the RevDetails
     */
    public void addRevDetails(RevDetails details)
    {
        certRevDetails.addElement(details);
        // update() follows every change to the list; toASN1Object reuses contents until clearCache
        // sets it to null.
        update();
    }


    /**
     * Returns a vector containing 0 or more <code>RevDetails</code>.
     * @return Vector of RevDetails
     */
    public Vector getRevDetails()
    {
        // Returns the internal vector itself, not a copy; changes made through it do not call
        // update().
        return certRevDetails;
    }


    /**
     * Returns TYPE (REVOCATION_REQUEST).
     * @return this instance's type
     */
    public Type getType()
    {
        return TYPE;
    }


    /**
     * Returns a string representation of this instance.
     * @return the String
     */
    public String toString()
    {
        return new StringBuffer()
            .append(TYPE)
            .append(" { certRevDetails = ")
            .append(Utils.toString(certRevDetails))
            .append(" }")
            .toString();
    }


    /**
     * Inputs this instance from a stream.
     * @param  is         the InputStream
     * @exception IOException if errors encountered
     */
    public void input(InputStream is)
        throws IOException
    {
        update();
        // The parsed sequence is kept as contents, so re-encoding yields the received form rather
        // than one rebuilt from certRevDetails.
        contents = new ASN1Sequence(is);

        // Cleared before parsing so input() replaces, rather than appends to, earlier details. An
        // empty sequence leaves the list empty.
        certRevDetails.removeAllElements();
        ASN1SequenceInputStream sis =
            new ASN1SequenceInputStream(Utils.toStream(contents));
        while (sis.hasMoreData())
            certRevDetails.addElement(new RevDetails(sis));
        sis.terminate();
    }


    ASN1Object toASN1Object()
    {
        if (contents == null) {
            contents = new ASN1Sequence(certRevDetails);
        }

        return contents;
    }


    void clearCache()
    {
        contents = null;
    }
}
