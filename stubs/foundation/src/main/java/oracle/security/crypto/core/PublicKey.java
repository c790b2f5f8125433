// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.core;

/**
 * A public key held as its DER-encoded SubjectPublicKeyInfo.
 */
public class PublicKey
{
    private final byte[] spki;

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
     * Returns the DER encoding of the SubjectPublicKeyInfo.
     */
    public byte[] getEncoded()
    {
        return (byte[])spki.clone();
    }
}
