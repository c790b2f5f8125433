package oracle.security.crypto.tsp;

import java.io.IOException;

/**
 * Signals that an HTTP time-stamp request is not a POST of content type
 * <tt>application/timestamp-query</tt>.
 */
public class InvalidHttpRequestException extends IOException {

	/**
	 * Creates a new <tt>InvalidHttpRequestException</tt> with the given message.
	 * 
	 * @param msg
	 *            The detail message.
	 */
	public InvalidHttpRequestException(String msg) {
		// As an IOException, it is caught by any IOException handler; no cause is attached.
		super(msg);
	}
}
