package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.util.Utils;

/**
 * A <code>CMP RevocationResponse</code> message body.
 *
 */
public class RevocationResponse extends PKIMessageBody
{
    private static final Type TYPE = Type.REVOCATION_RESPONSE;

    /**
     * One PKIStatusInfo per entry, always encoded as the first element, possibly as an empty
     * SEQUENCE.
     */
    private Vector status  = new Vector(); /* of PKIStatusInfo */
    /**
     * Optional; null means the [0] field is absent. Created on the first addStatus(stat, id).
     */
    private Vector revCerts;               /* of PKICertID */
    /**
     * Optional; null means the [1] field is absent. Created on the first addCRL.
     */
    private Vector crls;                   /* of CRL */

    private transient ASN1Object contents;



    /**
     * Constructor for a <code>RevocationResponse</code>.
     */
    public RevocationResponse()
    {
    }


    /**
     * Constructor for a <code>RevocationResponse</code> that
     * includes a PKIStatusInfo.
     */
    public RevocationResponse(PKIStatusInfo stat)
    {
        status.addElement(stat);
    }


    /**
     * Constructor for a <code>RevocationResponse</code> that
     * includes a PKIStatusInfo and a PKICertID.
     */
    public RevocationResponse(PKIStatusInfo stat, PKICertID certID)
    {
        this(stat);
        revCerts = new Vector();
        revCerts.addElement(certID);
    }


    /**
     * Constructor for a <code>RevocationResponse</code>.
     */
    public RevocationResponse(InputStream is)
        throws IOException
    {
        input(is);
    }


    /**
     * Adds a PKIStatusInfo to status.
     * @param   stat       the PKIStatusInfo
     */
    public void addStatus(PKIStatusInfo stat)
    {
        status.addElement(stat);
        update();
    }


    /**
     * Adds a PKIStatusInfo and a PKICertID.
     * @param   stat       the PKIStatusInfo
     * @param   id         the PKICertID
     */
    public void addStatus(PKIStatusInfo stat, PKICertID id)
    {
        status.addElement(stat);
        // Created lazily so revCerts stays null, and [0] is left out of the encoding, until the
        // first cert ID is added.
        if (revCerts == null) {
            revCerts = new Vector();
        }

        revCerts.addElement(id);
        update();
    }


    /**
     * Adds a CRL to crls.
     * @param crl the CRL
     */
    public void addCRL(CRL crl)
    {
        // Created lazily, like revCerts, so [1] stays absent until a CRL is added.
        if (crls == null) {
            crls = new Vector();
        }

        crls.addElement(crl);
        update();
    }


    /**
     * Returns a vector of PKIStatusInfo
     * reporting the status of each RevDetails.
     * @return Vector of PKIStatusInfo
     */
    public Vector getStatus()
    {
        return status;
    }


    /**
     * Returns a vector of CertIDs that correspond to the
     * PKIStatusInfo vector.
     * @return Vector of PKICertID or null
     */
    public Vector getRevCertIDs()
    {
        // May be null when no cert IDs were added or the [0] field was absent in the parsed input.
        return revCerts;
    }


    /**
     * Returns a vector of CRLs that correspond to the
     * PKIStatusInfo vector.
     * @return Vector of CRLs or null
     */
    public Vector getCRLs()
    {
        return crls;
    }


    /**
     * Returns TYPE (REVOCATION_RESPONSE).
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
        StringBuffer s = new StringBuffer();
        s.append(new StringBuffer().append(TYPE).append(" { ").toString());

        s.append("status = { ");
        s.append(new StringBuffer()
                .append("status = ")
                .append(Utils.toString(status))
                .toString());

        if (revCerts != null)
            s.append(new StringBuffer()
                .append(", revCerts = ")
                .append(Utils.toString(revCerts))
                .toString());

        if (crls != null)
            s.append(new StringBuffer()
                .append(", crls = ")
                .append(Utils.toString(crls))
                .toString());

        s.append(" }");

        return s.toString();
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
        // Kept as contents so re-encoding yields the parsed form rather than a rebuilt one.
        contents = new ASN1Sequence(is);

        ASN1SequenceInputStream sis =
            new ASN1SequenceInputStream(Utils.toStream(contents));
            // The first element is the status SEQUENCE; it is read before the optional fields.
            ASN1SequenceInputStream pis = new ASN1SequenceInputStream(sis);
            status.removeAllElements();
            while (pis.hasMoreData())
                status.addElement(new PKIStatusInfo(pis));
            pis.terminate();

        // Optional fields are checked in tag order, [0] then [1], because sis is read
        // sequentially. If [0] is absent revCerts becomes null, not an empty vector.
        if (sis.hasMoreData() && sis.getCurrentTag() == 0) {
            ASN1ConstructedInputStream ris =
                new ASN1ConstructedInputStream(sis, 0);
            ASN1SequenceInputStream eis = new ASN1SequenceInputStream(ris);

            // An existing vector is emptied and reused, so a vector returned earlier by
            // getRevCertIDs sees the new contents.
            if (revCerts == null)
                revCerts = new Vector();
            else
                revCerts.removeAllElements();

            while (eis.hasMoreData())
                revCerts.addElement(new PKICertID(eis));

            eis.terminate();
            ris.terminate();
        } else
            revCerts = null;

        // Checked after [0], so a response carrying only CRLs still parses. An absent [1] sets
        // crls to null.
        if (sis.hasMoreData() && sis.getCurrentTag() == 1) {
            ASN1ConstructedInputStream cis =
                new ASN1ConstructedInputStream(sis, 1);
            ASN1SequenceInputStream eis = new ASN1SequenceInputStream(cis);

            if (crls == null)
                crls = new Vector();
            else
                crls.removeAllElements();

            while (eis.hasMoreData())
                crls.addElement(new CRL(eis));

            eis.terminate();
            cis.terminate();
        } else
            crls = null;

        sis.terminate();
    }


    ASN1Object toASN1Object()
    {
        if (contents == null) {
            ASN1Sequence s = new ASN1Sequence();
            s.addElement(new ASN1Sequence(status));

            // Empty vectors are left out just like null ones, so an empty revCerts or crls reads
            // back as null after a round trip.
            if (revCerts != null && revCerts.size() > 0)
                s.addElement(new ASN1GenericConstructed(
                    new ASN1Sequence(revCerts), 0));

            if (crls != null && crls.size() > 0)
                s.addElement(new ASN1GenericConstructed(
                    new ASN1Sequence(crls), 1));

            contents = s;
        }

        return contents;
    }


    void clearCache()
    {
        contents = null;
    }
}
