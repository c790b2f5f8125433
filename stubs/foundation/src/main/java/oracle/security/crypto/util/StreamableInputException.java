// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.util;

/**
 * Unchecked form of an input failure, for places that cannot throw IOException.
 */
public class StreamableInputException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public StreamableInputException(String message)
    {
        super(message);
    }
}
