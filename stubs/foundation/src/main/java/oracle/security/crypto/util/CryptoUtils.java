// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.util;

import java.io.IOException;

import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.core.PublicKey;

/**
 * Conversions between public keys and their SubjectPublicKeyInfo structure.
 */
public final class CryptoUtils
{
    private CryptoUtils()
    {
    }

    /**
     * Returns the SubjectPublicKeyInfo SEQUENCE of the key.
     */
    public static ASN1Sequence subjectPublicKeyInfo(PublicKey key)
    {
        try {
            return (ASN1Sequence)ASN1Utils.inputASN1Object(key.getEncoded());
        } catch (IOException ex) {
            throw new StreamableOutputException("Bad SubjectPublicKeyInfo: " + ex.getMessage());
        }
    }

    /**
     * Returns the public key held in a SubjectPublicKeyInfo SEQUENCE.
     */
    public static PublicKey inputSPKI(ASN1Sequence spki) throws IOException
    {
        if (spki.size() != 2)
            throw new InvalidInputException("SubjectPublicKeyInfo must have 2 elements");
        return new PublicKey(Utils.toBytes(spki));
    }
}
