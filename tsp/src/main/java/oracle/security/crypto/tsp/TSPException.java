package oracle.security.crypto.tsp;

/**
 * Signals a time-stamp protocol error: an invalid or inconsistent message, or a response or
 * token that fails validation. It is unchecked, so a message may raise it while building its
 * encoding.
 */
public class TSPException extends RuntimeException {

	/**
	 * Creates a new <tt>TSPException</tt> with the given message.
	 * 
	 * @param msg
	 *            The detail message.
	 */
	public TSPException(String msg) {
		// Only the message is kept; this class takes no cause.
		super(msg);
	}
}
