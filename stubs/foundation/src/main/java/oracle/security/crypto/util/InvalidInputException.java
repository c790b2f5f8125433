// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.util;

/**
 * Thrown when an encoding cannot be read. It is an IOException, so input methods throw it directly.
 */
public class InvalidInputException extends java.io.IOException
{
    private static final long serialVersionUID = 1L;

    public InvalidInputException(String message)
    {
        super(message);
    }

    public InvalidInputException(Exception cause)
    {
        super(cause == null ? null : cause.toString(), cause);
    }
}
