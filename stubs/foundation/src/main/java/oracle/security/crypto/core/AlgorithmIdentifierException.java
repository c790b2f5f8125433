// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.core;

import java.security.GeneralSecurityException;

/**
 * Thrown when an algorithm identifier is not usable for the requested operation.
 */
public class AlgorithmIdentifierException extends GeneralSecurityException
{
    private static final long serialVersionUID = 1L;

    public AlgorithmIdentifierException(String message)
    {
        super(message);
    }
}
