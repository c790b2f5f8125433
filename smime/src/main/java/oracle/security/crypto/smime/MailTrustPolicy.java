package oracle.security.crypto.smime;

import java.util.Vector;

import javax.mail.Address;

import oracle.security.crypto.cert.CertificateTrustPolicy;
import oracle.security.crypto.cert.CertificateVerifier;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AuthenticationException;

/**
 * Wraps another trust policy and adds the check that the S/MIME
 * certificate contains one of the given e-mail addresses.
 */
public class MailTrustPolicy implements CertificateTrustPolicy {
	/** The trust policy that we are wrapping. */
    private CertificateTrustPolicy trustPolicy;

	/** The e-mail addresses. If null, verification fails. */
    private Address[] addresses;

    /** The object that is wrapping the certificateVerifier. */
    private static class MailCertificateVerifier implements CertificateVerifier {
		/** The certificateVerifier that we are wrapping. */
        CertificateVerifier cv;

		/** The e-mail addresses. If null, verification fails. */
        Address[] addresses;

		/**
		 * Construct MailCertificateVerifier.
		 *
		 * @param cv The certificateVerifier that we are wrapping.
		 * @param addresses The e-mail addresses. If null, verification fails.
		 */
        MailCertificateVerifier(CertificateVerifier cv, Address[] addresses) {
            this.cv = cv;
            this.addresses = addresses;
        }

		/**
		 * Returns valid certificate from the certificate database by the
		 * IssuerAndSerialNo.
		 *
		 * @param iasn IssuerAndSerialNo structure.
		 * @return Valid certificate or null.
		 * @throws AuthenticationException If verification fails.
		 */
        public X509 getValidCertificate(IssuerAndSerialNo iasn) throws AuthenticationException {
            // Checked before the wrapped verifier runs, so a missing address list rejects every
            // lookup, even one for which the wrapped verifier would return null.
            if (addresses == null) {
                throw new AuthenticationException("No 'sender' or 'from' addresses found.");
            }

            X509 cert = cv.getValidCertificate(iasn);

            // A null result from the wrapped verifier is returned unchanged; the e-mail checks
            // apply only to a certificate that was found.
            if (cert != null) {
                String email = cert.getSubject().getEmail();

                if (email == null) {
                    throw new AuthenticationException("Certificate does not contain email address");
                }

                boolean found = false;

                // A match needs the certificate e-mail to equal an address's toString() exactly,
                // case included; an empty array never matches and ends in the exception below.
                for (int i = 0; i < addresses.length; i++)
                    if (email.equals(addresses[i].toString())) {
                        found = true;

                        break;
                    }

                if (!found) {
                    throw new AuthenticationException("E-mail address on certificate is not correct");
                }

                return cert;
            }

            return cert;
        }
    }

	/**
	 * Construct MailTrustPolicy.
	 *
	 * @param trustPolicy The trust policy that we are wrapping.
	 * @param addresses The e-mail addresses. If null, verification fails.
	 */
    public MailTrustPolicy(CertificateTrustPolicy trustPolicy, Address[] addresses) {
        this.trustPolicy = trustPolicy;
        this.addresses = addresses;
    }

	/**
	 * Returns the certificate verifier.
	 *
	 * @param certificates The trusted certificates or null.
	 * @param crls        A list of CRLs or null.
	 * @return The certificate verifier.
	 */
    public CertificateVerifier makeCertificateVerifier(Vector certificates, Vector crls) {
        // The address array is kept by reference from the constructor, so later changes to it by
        // the caller affect every verifier this policy has made.
        return new MailCertificateVerifier(trustPolicy.makeCertificateVerifier(certificates, crls), addresses);
    }
}
