// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.core;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

/**
 * A public key held as its DER-encoded SubjectPublicKeyInfo. It is also a JCE public key
 * (format "X.509"), so it can be turned into a provider key with an X509EncodedKeySpec.
 */
public class PublicKey implements java.security.PublicKey
{
    private static final long serialVersionUID = 1L;

    private static final String[] ALGORITHMS = { "RSA", "DSA", "EC", "DH" };

    private final byte[] spki;

    private transient String algorithm;

    /**
     * Creates a key from its encoded SubjectPublicKeyInfo.
     *
     * @param spki the DER encoding of the SubjectPublicKeyInfo
     */
    public PublicKey(byte[] spki)
    {
        this.spki = (byte[])spki.clone();
    }

    /**
     * Returns the JCE name of the key algorithm ("RSA", "DSA", "EC", "DH"), or "X.509"
     * when no provider recognises the key.
     */
    public String getAlgorithm()
    {
        if (algorithm == null) {
            algorithm = "X.509";
            for (int i = 0; i < ALGORITHMS.length; i++) {
                try {
                    KeyFactory.getInstance(ALGORITHMS[i])
                        .generatePublic(new X509EncodedKeySpec(spki));
                    algorithm = ALGORITHMS[i];
                    break;
                } catch (Exception ex) {
                    // not this algorithm
                }
            }
        }
        return algorithm;
    }

    public String getFormat()
    {
        return "X.509";
    }

    /**
     * Returns the DER encoding of the SubjectPublicKeyInfo.
     */
    public byte[] getEncoded()
    {
        return (byte[])spki.clone();
    }

    public boolean equals(Object o)
    {
        return o instanceof PublicKey && java.util.Arrays.equals(spki, ((PublicKey)o).spki);
    }

    public int hashCode()
    {
        return java.util.Arrays.hashCode(spki);
    }
}
