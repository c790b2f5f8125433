// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.cert;

import oracle.security.crypto.core.AuthenticationException;

/**
 * Finds valid certificates for a trust policy.
 */
public interface CertificateVerifier
{
    /**
     * Returns the valid certificate with the given issuer and serial number, or null if there
     * is none.
     */
    X509 getValidCertificate(IssuerAndSerialNo iasn) throws AuthenticationException;
}
