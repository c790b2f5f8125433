// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.asn1;

import oracle.security.crypto.util.Streamable;

/**
 * An ASN.1 value: it is read with <code>input</code> and written in DER with
 * <code>output</code>; <code>length</code> is the size of that encoding.
 */
public interface ASN1Object extends Streamable
{
}
