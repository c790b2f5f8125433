/*
 * Holds the certificate or encrypted certificate a CA returns, optionally with an encrypted
 * private key and publication info. A plain certificate is kept twice: as the JCA object returned
 * by getCertificate and as the library X509 used for encoding. input fills both forms from the
 * stream after resetting every field. toASN1 writes the choice under explicit [0] or [1], the
 * private key under explicit [0] and publicationInfo as read, and caches the result in contents
 * for output and length.
 */
package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.util.Utils;

/**
 * Container class for a CMP CertifiedKeyPair structure.
 *
 * <pre>
 * CertifiedKeyPair ::= SEQUENCE {
 *         certOrEncCert       CertOrEncCert,
 *         privateKey      [0] EncryptedValue      OPTIONAL,
 *         publicationInfo [1] PKIPublicationInfo  OPTIONAL }
 *
 * CertOrEncCert ::= CHOICE {
 *         certificate     [0] Certificate,
 *         encryptedCert   [1] EncryptedValue }
 * </pre>
 *
 * @see CertResponse
 * @see KeyRecoveryResponse
 */
public class CertifiedKeyPair implements ASN1Object {

    /**
     * certOrEncCert is a CHOICE, so only one of cert and encCert is set; X509cert is the encoding
     * form of cert.
     */
    private X509Certificate cert;
    private X509            X509cert;
    private EncryptedValue  encCert;
    private EncryptedValue  privateKey;
    /**
     * Kept as read, so it is written back unchanged.
     */
    private ASN1Object      publicationInfo;

    private transient ASN1Object   contents;

    public CertifiedKeyPair(X509Certificate cert)
        throws CertificateEncodingException {
        this(cert, null);
    }

    public CertifiedKeyPair(X509Certificate cert, EncryptedValue privateKey)
        throws CertificateEncodingException {
        this.cert = cert;
        // Converting here means a certificate that cannot be encoded fails at construction with
        // CertificateEncodingException, not later in output.
        this.X509cert = CMPUtils.convertX509(cert);
        this.privateKey = privateKey;
    }

    /**
     * Leaves cert and X509cert null, so toASN1 writes the [1] encrypted form.
     */
    public CertifiedKeyPair(EncryptedValue encCert, EncryptedValue privateKey) {
        this.encCert = encCert;
        this.privateKey = privateKey;
    }

    public CertifiedKeyPair(InputStream is)
        throws IOException {
        input(is);
    }

    public X509Certificate getCertificate() {
        return cert;
    }

    public EncryptedValue getEncryptedCert() {
        return encCert;
    }

    public EncryptedValue getPrivateKey() {
        return privateKey;
    }

    public String toString() {
        StringBuffer s = new StringBuffer();
        if (cert != null)
            s.append("{ certificate = " + cert);
        else
            s.append("{ encryptedCert = " + encCert);
        if (privateKey != null)
            s.append(", privateKey = " + privateKey);
        if (publicationInfo != null)
            s.append(", publicationInfo = " + publicationInfo);
        s.append(" }");
        return s.toString();
    }

    public void input(InputStream is)
        throws IOException {
        update();

        contents = new ASN1Sequence(is);
        ASN1SequenceInputStream sis =
            new ASN1SequenceInputStream(Utils.toStream(contents));

        // Every field is cleared first because each one is optional or a choice branch; otherwise
        // values from earlier state would survive a parse that does not contain them.
        cert = null;
        X509cert = null;
        encCert = null;
        privateKey = null;
        publicationInfo = null;

        // The choice tags are explicit: [0] a certificate, [1] an encrypted one.
        int tag = sis.getCurrentTag();
        ASN1ConstructedInputStream cis = new ASN1ConstructedInputStream(sis, tag);
        if (tag == 0) {
            // The certificate is parsed once into the library form and then converted, so both
            // forms describe the same encoding; a conversion failure becomes an IOException.
            X509cert = new X509(cis);
            try {
                cert = CMPUtils.toJCECertificate(X509cert);
            } catch (CertificateException ex) {
                throw new IOException(ex.toString());
            }
        } else if (tag == 1) {
            encCert = new EncryptedValue(cis);
        } else
            throw new ASN1FormatException("Unexpected CertOrEncCert tag: " + tag);
        cis.terminate();

        // publicationInfo is tagged [1], so a tag of 0 alone marks the private key; both are
        // optional, so either may be missing.
        if (sis.hasMoreData() && sis.getCurrentTag() == 0) {
            cis = new ASN1ConstructedInputStream(sis, 0);
            privateKey = new EncryptedValue(cis);
            cis.terminate();
        }
        if (sis.hasMoreData())
            publicationInfo = ASN1Utils.inputASN1Object(sis);
        sis.terminate();
    }

    public void output(OutputStream os)
        throws IOException {
        toASN1().output(os);
    }

    public int length() {
        return toASN1().length();
    }

    private ASN1Object toASN1() {
        if (contents == null) {
            ASN1Sequence seq = new ASN1Sequence();
            // The branch follows which form is set: a certificate goes under [0], otherwise the
            // encrypted certificate goes under [1].
            if (X509cert != null)
                seq.addElement(new ASN1GenericConstructed(X509cert, 0));
            else
                seq.addElement(new ASN1GenericConstructed(encCert, 1));
            if (privateKey != null)
                seq.addElement(new ASN1GenericConstructed(privateKey, 0));
            if (publicationInfo != null)
                seq.addElement(publicationInfo);
            contents = seq;
        }
        return contents;
    }

    private void update() {
        contents = null;
    }
}
