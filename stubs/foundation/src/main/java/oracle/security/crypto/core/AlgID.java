// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.core;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * Algorithm identifiers with their standard object identifiers.
 */
public final class AlgID
{
    private AlgID() { }

    /** MD5, 1.2.840.113549.2.5. */
    public static final AlgorithmIdentifier md5 = make(new int[]{1, 2, 840, 113549, 2, 5}, true);
    /** SHA-1, 1.3.14.3.2.26. */
    public static final AlgorithmIdentifier sha1 = make(new int[]{1, 3, 14, 3, 2, 26}, true);
    /** SHA-1 (same value as {@link #sha1}). */
    public static final AlgorithmIdentifier sha_1 = sha1;
    /** rsaEncryption, 1.2.840.113549.1.1.1. */
    public static final AlgorithmIdentifier rsaEncryption =
        make(new int[]{1, 2, 840, 113549, 1, 1, 1}, true);
    /** md2WithRSAEncryption, 1.2.840.113549.1.1.2. */
    public static final AlgorithmIdentifier md2WithRSAEncryption =
        make(new int[]{1, 2, 840, 113549, 1, 1, 2}, true);
    /** md5WithRSAEncryption, 1.2.840.113549.1.1.4. */
    public static final AlgorithmIdentifier md5WithRSAEncryption =
        make(new int[]{1, 2, 840, 113549, 1, 1, 4}, true);
    /** sha1WithRSAEncryption, 1.2.840.113549.1.1.5. */
    public static final AlgorithmIdentifier sha_1WithRSAEncryption =
        make(new int[]{1, 2, 840, 113549, 1, 1, 5}, true);
    /** id-dsa-with-sha1, 1.2.840.10040.4.3 (no parameters, RFC 3279). */
    public static final AlgorithmIdentifier dsaWithSHA1 =
        make(new int[]{1, 2, 840, 10040, 4, 3}, false);
    /** OIW dsaWithSHA, 1.3.14.3.2.13. */
    public static final AlgorithmIdentifier dsaWithSHA = make(new int[]{1, 3, 14, 3, 2, 13}, false);
    /** OIW dsaWithSHA1, 1.3.14.3.2.27. */
    public static final AlgorithmIdentifier dsaWithSHA1Old =
        make(new int[]{1, 3, 14, 3, 2, 27}, false);
    /** DES in CBC mode, 1.3.14.3.2.7. */
    public static final AlgorithmIdentifier desCBC = make(new int[]{1, 3, 14, 3, 2, 7}, true);
    /** Triple DES (EDE) in CBC mode, 1.2.840.113549.3.7. */
    public static final AlgorithmIdentifier DES_EDE3_CBC =
        make(new int[]{1, 2, 840, 113549, 3, 7}, true);
    /** RC2 in CBC mode, 1.2.840.113549.3.2. */
    public static final AlgorithmIdentifier RC2_CBC = make(new int[]{1, 2, 840, 113549, 3, 2}, true);
    /** HMAC-SHA1 as used by the CMP password-based MAC, 1.3.6.1.5.5.8.1.2. */
    public static final AlgorithmIdentifier hmacSHA = make(new int[]{1, 3, 6, 1, 5, 5, 8, 1, 2}, true);

    private static AlgorithmIdentifier make(int[] arcs, boolean nullParams)
    {
        return new AlgorithmIdentifier(new ASN1ObjectID(arcs), nullParams);
    }
}
