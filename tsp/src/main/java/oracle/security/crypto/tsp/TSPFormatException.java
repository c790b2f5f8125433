package oracle.security.crypto.tsp;

import java.io.IOException;

/**
 * Signals that a time-stamp protocol message is badly formed or lacks a field its encoding needs.
 */
public class TSPFormatException extends IOException {

	/**
	 * Creates a new <tt>TSPFormatException</tt> with the given message.
	 * 
	 * @param msg
	 *            The detail message.
	 */
	public TSPFormatException(String msg) {
		// Being an IOException, it passes through methods declared to throw IOException, such as
		// parseMessage and getEncoded.
		super(msg);
	}

	/**
	 * Creates a new <tt>TSPFormatException</tt> caused by the given exception.
	 * 
	 * @param cause
	 *            The exception that made the message unreadable.
	 */
	public TSPFormatException(Throwable cause) {
		// The detail message becomes the cause's toString, as with any cause-only Throwable
		// constructor.
		super(cause);
	}
}
