// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.core;

import java.security.GeneralSecurityException;

/**
 * Thrown when a MAC cannot be computed or checked.
 */
public class InvalidMACException extends GeneralSecurityException
{
    private static final long serialVersionUID = 1L;

    public InvalidMACException(String message)
    {
        super(message);
    }
}
