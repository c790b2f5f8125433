// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;

/**
 * Streams the elements of a SEQUENCE (universal tag 16, or an IMPLICIT tagged one after
 * <code>setCurrentTag(16)</code>), with a definite or an indefinite length.
 */
public class ASN1SequenceInputStream extends ASN1ConstructedInputStream
{
    /**
     * Reads the SEQUENCE header from <code>is</code>.
     */
    public ASN1SequenceInputStream(InputStream is) throws IOException
    {
        super(is, readUniversalHeader(is, 16));
    }
}
