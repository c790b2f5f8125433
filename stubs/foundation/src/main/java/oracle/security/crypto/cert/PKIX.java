// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.cert;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * PKIX object identifiers.
 */
public final class PKIX
{
    private PKIX() { }

    /** id-kp-timeStamping, 1.3.6.1.5.5.7.3.8. */
    public static final ASN1ObjectID id_kp_timeStamping =
        new ASN1ObjectID(new int[]{1, 3, 6, 1, 5, 5, 7, 3, 8});
}
