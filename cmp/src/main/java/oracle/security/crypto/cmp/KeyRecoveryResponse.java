/*
 * Holds a key recovery response body: a PKIStatusInfo followed by an optional new signature
 * certificate, optional CA certificates and an optional key pair history, carried in context tags
 * 0, 1 and 2. Certificates are kept twice, as java X509Certificate objects for callers and as
 * library X509 objects for encoding. input parses a DER sequence into these fields. toASN1Object
 * rebuilds the sequence from the fields and caches it, and the add methods call update after each
 * change.
 */
package oracle.security.crypto.cmp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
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
 * This message is sent in response to a KeyRecoveryRequest.
 *
 * @see KeyRecoveryRequest
 * @see KeyUpdateResponse
 * @see InitializationResponse
 * @see PKIMessageBody
 */
public class KeyRecoveryResponse extends PKIMessageBody
{
    private static final Type TYPE = Type.KEY_RECOVERY_RESPONSE;

    private PKIStatusInfo status;
    /**
     * newSigCert and X509newSigCert hold the same certificate in two forms and are set together by
     * the two-argument constructor and by input; toASN1Object tests newSigCert but encodes
     * X509newSigCert.
     */
    private X509Certificate newSigCert;
    private X509 X509newSigCert;
    /**
     * caCerts and X509caCerts are filled together, element by element, so index i in each names
     * the same certificate; both stay null when no CA certificates are present.
     */
    private Vector caCerts;
    private Vector X509caCerts;
    /**
     * Holds CertifiedKeyPair entries, or null when the history is absent, in which case tag 2 is
     * left out of the encoding.
     */
    private Vector keyPairHist;
    /**
     * Cached encoding, not serialized; toASN1Object rebuilds it from the fields when it is null.
     */
    private transient ASN1Object contents;

    /** 
     * Constructs a KeyRecoveryResponse
     */
    public KeyRecoveryResponse() {}

    /** 
     * Constructs a KeyRecoveryResponse message given the status 
     * of the recovery request.
     *
     * @param status the PKIStatus of the response.
     */
    public KeyRecoveryResponse(PKIStatusInfo status)
    {
        this.status = status;
    }


    /** 
     * Constructs a KeyRecoveryResponse message given the status 
     * of the recovery request and the new signature certificate.
     *
     * @param status the PKIStatus of the response.
     * @param newSigCert the new signature certificate.
     */
    public KeyRecoveryResponse(
        PKIStatusInfo status, 
        X509Certificate newSigCert) throws CertificateEncodingException
    {
        this.status = status;
        this.newSigCert = newSigCert;
        // A CertificateEncodingException from the conversion propagates out of the constructor.
        this.X509newSigCert = CMPUtils.convertX509(newSigCert);
    }


    /**
     * Constructs a KeyRecoveryResponse from its input stream.
     *
     * @param is an ASN.1 encoded input stream.
     * @throws IOException if the encoding cannot be read.
     */
    public KeyRecoveryResponse(InputStream is) throws IOException 
    { 
        input(is); 
    }


    /**
     * Both lists are created only on the first call, so a response with no CA certificates keeps
     * caCerts null and omits tag 1.
     */
    public void addCACert(X509Certificate cert) 
    { 
        if (caCerts == null) { 
            caCerts = new Vector();
            X509caCerts = new Vector();
        }

        caCerts.addElement(cert); 
        try {
            X509caCerts.addElement(CMPUtils.convertX509(cert));
        } catch (CertificateEncodingException ex) { }
        update();
    }

    public void addCertifiedKeyPair(CertifiedKeyPair keyPair) 
    { 
        // The history list is created only on the first call, so it stays null, and tag 2 is
        // omitted, until a key pair is added.
        if (keyPairHist == null) {
            keyPairHist = new Vector();
        }

        keyPairHist.addElement(keyPair);
        update();
    }


    //**************************************************************
    // Implements PKIMessageBody
    //**************************************************************
    public PKIStatusInfo getStatus() { return status; }
    public X509Certificate getNewSigCert() { return newSigCert; }
    public Vector getCACerts() { return caCerts; }
    public Vector getKeyPairHistory() { return keyPairHist; }
    public Type   getType() { return TYPE; }

    /**
     * Each optional part is printed only when its field is non-null.
     */
    public String toString()
    {
        StringBuffer s = new StringBuffer();
        s.append(TYPE + " { ");
        s.append("status = { " + status.toString() + " } ");
        if (newSigCert != null)
            s.append("newSigCert = { " + newSigCert.toString() + " } ");
        if (caCerts != null) {
            s.append("caCerts = { ");
            for (int i = 0, n = caCerts.size(); i < n; i++) {
                s.append(caCerts.elementAt(i).toString());
                if (i < n-1) s.append(", ");
            }
            s.append(" } ");
        }
        if (keyPairHist != null) {
            s.append("keyPairHist = { ");
            for (int i = 0, n = keyPairHist.size(); i < n; i++) {
                s.append(keyPairHist.elementAt(i).toString());
                if (i < n-1) s.append(", ");
            }
        }
        s.append(" } }");

        return s.toString();
    }

    public void input(InputStream is) throws IOException
    { 
        // update is called before contents is assigned, so the parsed sequence becomes the cached
        // encoding and toASN1Object returns the bytes as received.
        update();
        contents = new ASN1Sequence(is);

        ASN1SequenceInputStream sis =
            new ASN1SequenceInputStream(Utils.toStream(contents));

        // The status is the mandatory first element; the optional parts follow in tag order 0, 1,
        // 2, and each is read only if the next element carries its tag.
        status = new PKIStatusInfo(sis);

        if (sis.hasMoreData() 
                && sis.getCurrentTag() == 0) { // newSigCert

            ASN1ConstructedInputStream cis =
                new ASN1ConstructedInputStream(sis, 0);

            try {
                X509newSigCert = new X509(cis);

                // The certificate is parsed as a library X509, then re-encoded and parsed again by
                // the JCA factory to get the X509Certificate that getNewSigCert returns.
                CertificateFactory cf = 
                    CertificateFactory.getInstance("X.509");

                newSigCert = (X509Certificate)
                    cf.generateCertificate(new ByteArrayInputStream(X509newSigCert.getEncoded()));

            } catch (CertificateException ex) {
                // A parse failure is rethrown as an IOException, so input reports one exception
                // type for all bad encodings.
                throw new IOException(ex);
            }

            cis.terminate();
        } else
            newSigCert = null;

        if (sis.hasMoreData() 
                && sis.getCurrentTag() == 1) { // caCerts
            ASN1ConstructedInputStream cis =
                new ASN1ConstructedInputStream(sis, 1);

            ASN1SequenceInputStream eis =
                new ASN1SequenceInputStream(cis);
            // Existing lists are cleared rather than replaced, so any caller holding the Vector
            // from getCACerts sees the new contents.
            if (caCerts == null) { 
                caCerts = new Vector();
                X509caCerts = new Vector();
            } else {
                caCerts.removeAllElements();
                X509caCerts.removeAllElements();
            }

            try {
                CertificateFactory.getInstance("X.509");

                X509 cert;
                // Each certificate is added to both lists in the same step, which keeps their
                // indexes aligned.
                while (eis.hasMoreData()) {
                    cert = new X509(eis);
                    X509caCerts.addElement(cert);
                    caCerts.addElement(CMPUtils.toJCECertificate(cert));
                }
            } catch (CertificateException ex) {
                throw new IOException(ex.toString());
            }

            eis.terminate();
            cis.terminate();

        } else {
            // With no tag 1 element, both lists are reset to null so values from an earlier parse
            // do not remain.
            caCerts = null;
            X509caCerts = null;
        }

        if (sis.hasMoreData() 
                && sis.getCurrentTag() == 2) { // keyPairHist
            ASN1ConstructedInputStream cis =
                new ASN1ConstructedInputStream(sis, 2);

            ASN1SequenceInputStream eis =
                new ASN1SequenceInputStream(cis);

            // As with caCerts, an existing list is emptied and refilled in place.
            if (keyPairHist == null) keyPairHist = new Vector();
            else keyPairHist.removeAllElements();

            while (eis.hasMoreData())
                keyPairHist.addElement(new CertifiedKeyPair(eis));

            eis.terminate();
            cis.terminate();
        } else
            keyPairHist = null;

        sis.terminate();
    }

    /**
     * Builds the sequence with status first, then wraps each present part in a constructed element
     * with its tag; for example, a status plus two CA certificates gives SEQUENCE { status, [1] {
     * SEQUENCE { cert1, cert2 } } }.
     */
    ASN1Object toASN1Object()
    {
        if (contents == null) {
            ASN1Sequence s = new ASN1Sequence();
            s.addElement(status);

            if (newSigCert != null)
                s.addElement(
                    new ASN1GenericConstructed(
                        X509newSigCert,
                        0));

            if (caCerts != null)
                s.addElement(
                    new ASN1GenericConstructed(
                        new ASN1Sequence(X509caCerts),
                        1));

            if (keyPairHist != null)
                s.addElement(
                    new ASN1GenericConstructed(
                        new ASN1Sequence(keyPairHist),
                        2));

            contents = s;
        }

        return contents;
    }

    void clearCache()  { contents = null; }
}
