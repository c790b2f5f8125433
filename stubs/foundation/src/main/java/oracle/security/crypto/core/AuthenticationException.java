// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.core;

import java.security.GeneralSecurityException;

/**
 * Thrown when a signature, MAC or certificate cannot be authenticated.
 */
public class AuthenticationException extends GeneralSecurityException
{
    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message)
    {
        super(message);
    }
}
