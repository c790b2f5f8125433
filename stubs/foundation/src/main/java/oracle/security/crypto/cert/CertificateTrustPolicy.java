// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.cert;

import java.util.Vector;

/**
 * A policy deciding which certificates are trusted.
 */
public interface CertificateTrustPolicy
{
    /**
     * Returns a verifier over the given certificates (X509) and CRLs (CRL).
     */
    CertificateVerifier makeCertificateVerifier(Vector certs, Vector crls);
}
