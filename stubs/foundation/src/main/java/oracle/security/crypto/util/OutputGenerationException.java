// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.util;

/**
 * Thrown when an object cannot be encoded, for example because a required field is missing.
 */
public class OutputGenerationException extends java.io.IOException
{
    private static final long serialVersionUID = 1L;

    public OutputGenerationException(String message)
    {
        super(message);
    }

    public OutputGenerationException(Exception cause)
    {
        super(cause == null ? null : cause.toString(), cause);
    }
}
