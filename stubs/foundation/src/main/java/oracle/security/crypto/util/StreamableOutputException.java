// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.util;

/**
 * Unchecked form of an output failure, for places that cannot throw IOException (such as length()).
 */
public class StreamableOutputException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public StreamableOutputException(String message)
    {
        super(message);
    }
}
