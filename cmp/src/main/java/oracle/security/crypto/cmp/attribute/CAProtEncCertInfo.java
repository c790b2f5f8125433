package oracle.security.crypto.cmp.attribute;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.cmp.CMP;
import oracle.security.crypto.util.StreamableInputException;
import oracle.security.crypto.util.Utils;

/**
 * Used by a CA to propose a encryption (key agreement) certificate.
 * This is an alternative mechanism to allow for CA 
 * encryption-key-certification.
 *
 */
public class CAProtEncCertInfo extends InfoTypeAndValue
{
    private static final ASN1ObjectID TYPE = CMP.id_it_CAProtEncCert;

    private X509Certificate certificate;


    /**
     * The constructor to input an object.
     * @see #input
     */
    public CAProtEncCertInfo()
    {
        super(TYPE);
        // Nothing to decode yet, so getCertificate on an empty instance returns null.
        decoded = true;
    }


    /**
     * The constructor.
     * This is the only way to set this instance.
     * @param certificate  the CA protocol encryption certificate
     */
    public CAProtEncCertInfo(X509Certificate certificate)
    {
        this();
        this.certificate = certificate;
        encoded = false;
    }


    public CAProtEncCertInfo(InputStream is)
        throws IOException
    {
        this();
        input(is);
    }


    /**
     * Returns the CA protocol encryption certificate.
     *
     * @return the CA protocol encryption certificate
     * @see    oracle.security.crypto.cmp.ArchiveOptions
     */
    public X509Certificate getCertificate()
    {
        decodeValue();
        return certificate;
    }


    /**
     * Returns a string representation of this instance.
     * @return the String
     */
    public String toString()
    {
        return new StringBuffer()
            .append("CAProtEncCert { ")
            .append(getCertificate())
            .append(" }").toString();
    }


    protected void encodeValue()
    {
        try {
            if (!encoded) {
                // The JCA certificate is carried as its DER bytes in the library's X509 type.
                // certificate must not be null here, since getEncoded is called on it. Both
                // checked exceptions are wrapped because encodeValue declares none.
                setValue(new X509(certificate.getEncoded()));
                encoded = true;
                decoded = true;
            }
        } catch (IOException ex) {
            throw new StreamableInputException(ex.toString());
        } catch (CertificateEncodingException ex) {
            throw new StreamableInputException(ex.toString());
        }
    }


    protected void decodeValue()
    {
        if (!decoded) {
            // An absent value decodes to a null certificate rather than failing.
            if (getValue() != null) {
                try {
                    CertificateFactory cf =
                        CertificateFactory.getInstance("X.509");

                    // Parsed into the library X509, re-encoded, and read back through the standard
                    // X.509 CertificateFactory, so callers get a
                    // java.security.cert.X509Certificate.
                    certificate =
                        (X509Certificate) cf.generateCertificate(
                            new ByteArrayInputStream(
                                new X509(Utils.toStream(getValue()))
                                        .getEncoded()));
                } catch (IOException ex) {
                    throw new StreamableInputException(ex.toString());
                } catch (CertificateException ex) {
                    throw new StreamableInputException(ex.toString());
                }
            } else
                certificate = null;

            decoded = true;
        }
    }
}
