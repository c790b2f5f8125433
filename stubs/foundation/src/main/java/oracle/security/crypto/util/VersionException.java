// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.util;

import java.math.BigInteger;

/**
 * Thrown when an encoding carries a version number this code does not accept.
 */
public class VersionException extends InvalidInputException
{
    private static final long serialVersionUID = 1L;

    public VersionException(String message)
    {
        super(message);
    }

    /**
     * @param got the version found in the encoding
     * @param expected the version that was expected
     */
    public VersionException(BigInteger got, int expected)
    {
        super("Expected version " + expected + " but got " + got);
    }
}
