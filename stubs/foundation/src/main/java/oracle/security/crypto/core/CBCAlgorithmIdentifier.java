// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.core;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;

/**
 * The identifier of a block cipher in CBC mode, whose parameters are the IV as an OCTET STRING.
 */
public class CBCAlgorithmIdentifier extends AlgorithmIdentifier
{
    /**
     * Creates the identifier for the cipher <code>oid</code> with the initialization vector
     * <code>iv</code>.
     */
    public CBCAlgorithmIdentifier(ASN1ObjectID oid, byte[] iv)
    {
        this.oid = oid;
        this.params = new ASN1OctetString(iv);
    }

    /**
     * Returns the initialization vector.
     */
    public byte[] getIV()
    {
        return ((ASN1OctetString)params).getValue();
    }
}
