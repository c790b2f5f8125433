// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.asn1;

import java.io.IOException;

/**
 * Thrown when an encoding is not valid BER, or not the ASN.1 type that was expected.
 */
public class ASN1FormatException extends IOException
{
    private static final long serialVersionUID = 1L;

    public ASN1FormatException(String message)
    {
        super(message);
    }
}
