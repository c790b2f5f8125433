package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.util.Utils;

/**
 * The base of the certificate response bodies (ip, kup).
 *
 * <pre>
 * CertRepMessage ::= SEQUENCE {
 *       caPubs    [1] SEQUENCE SIZE (1..MAX) OF Certificate OPTIONAL,
 *       response      SEQUENCE OF CertResponse }
 * </pre>
 *
 * @see InitializationResponse
 * @see KeyUpdateResponse
 * @see CertResponse
 * @see PKIMessageBody
 */
public abstract class PKICertRepMessage extends PKIMessageBody
{
    /**
     * caCerts holds the JCA certificates returned by getCACerts and X509caCerts the parallel X509
     * form used for encoding; both are null when no caPubs are present.
     */
    private Vector caCerts;
    private Vector X509caCerts;
    private Vector responses = new Vector();
    private transient ASN1Object contents;

    public PKICertRepMessage() {}

    public PKICertRepMessage(CertResponse cr)
    {
        responses.addElement(cr);
    }

    public PKICertRepMessage(InputStream is) throws IOException
    {
        input(is);
    }

    public void addCertResponse(CertResponse cr)
    {
        responses.addElement(cr);
        // update drops both the tagged body encoding and contents, so the next output includes the
        // added response.
        update();
    }

    public void addCACert(X509Certificate cert) throws CertificateEncodingException
    {
        if (caCerts == null) {
            caCerts = new Vector();
            X509caCerts = new Vector();
        }
        // The certificate is converted before either vector changes. A
        // CertificateEncodingException therefore leaves the two vectors the same length, with each
        // index still referring to the same certificate in both.
        X509caCerts.addElement(CMPUtils.convertX509(cert));
        caCerts.addElement(cert);
        update();
    }

    /** Returns the vector of {@link CertResponse}. */
    public Vector getCertResponses() { return responses; }

    /** Returns the vector of CA X509Certificates, or null. */
    public Vector getCACerts() { return caCerts; }

    public String toString()
    {
        StringBuffer s = new StringBuffer();
        s.append(getType() + " { ");
        if (caCerts != null)
            s.append("caPubs = " + Utils.toString(caCerts) + ", ");
        s.append("response = " + Utils.toString(responses) + " }");
        return s.toString();
    }

    public void input(InputStream is) throws IOException
    {
        // update must run before contents is assigned, because clearCache would otherwise discard
        // the sequence just read. While nothing changes, output reproduces that sequence.
        update();
        contents = new ASN1Sequence(is);

        ASN1SequenceInputStream sis =
            new ASN1SequenceInputStream(Utils.toStream(contents));

        // Reset so that a message without caPubs does not keep certificates from an earlier input.
        caCerts = null;
        X509caCerts = null;
        // caPubs is the only tagged field, so a [1] here is the optional certificate list.
        if (sis.getCurrentTag() == 1) {
            ASN1ConstructedInputStream cis =
                new ASN1ConstructedInputStream(sis, 1);
            ASN1SequenceInputStream eis = new ASN1SequenceInputStream(cis);
            caCerts = new Vector();
            X509caCerts = new Vector();
            try {
                while (eis.hasMoreData()) {
                    X509 cert = new X509(eis);
                    X509caCerts.addElement(cert);
                    // Both vectors gain one entry per certificate, so index i is the same
                    // certificate in its X509 and its JCA form.
                    caCerts.addElement(CMPUtils.toJCECertificate(cert));
                }
            } catch (CertificateException ex) {
                // A certificate that cannot be turned into a JCA certificate fails the whole read
                // as an IOException.
                throw new IOException(ex.toString());
            }
            // The inner SEQUENCE stream is closed before the [1] wrapper that contains it.
            eis.terminate();
            cis.terminate();
        }

        // A new Vector, so a Vector obtained earlier from getCertResponses keeps the old
        // responses.
        responses = new Vector();
        ASN1SequenceInputStream rsis = new ASN1SequenceInputStream(sis);
        while (rsis.hasMoreData())
            responses.addElement(new CertResponse(rsis));
        rsis.terminate();

        sis.terminate();
    }

    ASN1Object toASN1Object()
    {
        if (contents == null) {
            ASN1Sequence s = new ASN1Sequence();
            // caPubs comes first, under explicit [1], and is left out entirely when caCerts is
            // null. This follows the CertRepMessage field order.
            if (caCerts != null)
                s.addElement(
                    new ASN1GenericConstructed(new ASN1Sequence(X509caCerts), 1));
            s.addElement(new ASN1Sequence(responses));
            contents = s;
        }
        return contents;
    }

    void clearCache()  { contents = null; }
}
