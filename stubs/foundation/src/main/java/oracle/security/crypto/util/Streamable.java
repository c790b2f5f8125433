// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An object that can be read from and written to a stream in an encoded form.
 */
public interface Streamable
{
    /**
     * Reads the encoding of this object from the stream, replacing its contents.
     */
    void input(InputStream is) throws IOException;

    /**
     * Writes the encoding of this object to the stream.
     */
    void output(OutputStream os) throws IOException;

    /**
     * Returns the number of bytes <code>output</code> writes.
     */
    int length();
}
