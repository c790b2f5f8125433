// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;

/**
 * Streams the elements of a SET (universal tag 17, or an IMPLICIT tagged one after
 * <code>setCurrentTag(17)</code>), with a definite or an indefinite length.
 */
public class ASN1SetInputStream extends ASN1ConstructedInputStream
{
    /**
     * Reads the SET header from <code>is</code>.
     */
    public ASN1SetInputStream(InputStream is) throws IOException
    {
        super(is, readUniversalHeader(is, 17));
    }
}
