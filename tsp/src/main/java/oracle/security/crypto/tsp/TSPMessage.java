package oracle.security.crypto.tsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1Header;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.Utils;

/**
 * Abstract base of the time-stamp protocol messages, <code>{@link TSPTimeStampReq}</code> and
 * <code>{@link TSPTimeStampResp}</code>. A subclass decodes its fields from the DER encoding
 * in <code>parseMessage</code> and gives its encoding in <code>getEncoded</code>.
 */
public abstract class TSPMessage implements ASN1Object {

	/**
	 * Reads exactly one DER element from the input stream and hands its bytes to
	 * <code>parseMessage</code>. Nothing past the element is read, so the stream may be a live
	 * connection.
	 * 
	 * @param is
	 *            The <tt>InputStream</tt> to read from.
	 * @throws IOException
	 *             if input fails or the encoding is invalid.
	 */
	public void input(InputStream is) throws IOException {
		// Reading the header consumes the tag and length bytes. They are serialized again below so
		// that parseMessage receives the whole element, header included.
		ASN1Header header = new ASN1Header(is);
		byte[] head = Utils.toBytes(header);
		// The buffer holds the header plus the body. For example, a 4-byte header with a body
		// length of 300 gives 304 bytes.
		byte[] data = new byte[head.length + header.getBodyLength()];
		System.arraycopy(head, 0, data, 0, head.length);
		// The body fills the buffer starting at offset head.length, right after the copied header.
		Utils.inputByteArray(data, head.length, header.getBodyLength(), is);
		parseMessage(data);
	}

	/**
	 * Writes the DER encoding of this message.
	 * 
	 * @param os
	 *            The <tt>OutputStream</tt> to write to.
	 * @throws IOException
	 *             if output fails.
	 */
	public void output(OutputStream os) throws IOException {
		os.write(getEncoded());
	}

	/**
	 * Returns the length of the DER encoding of this message.
	 * 
	 * @return The length of the encoding in bytes.
	 */
	public int length() {
		try {
			// The length comes from building the full encoding, which for a response may sign a
			// token.
			return getEncoded().length;
		} catch (IOException ex) {
			// length() declares no checked exception, so the IOException from getEncoded is
			// rethrown unchecked.
			throw new StreamableOutputException(ex.toString());
		}
	}

	/**
	 * Decodes the fields of this message from its DER encoding.
	 * 
	 * @param data
	 *            The DER encoding of the whole message.
	 * @throws IOException
	 *             if the encoding is invalid.
	 */
	protected abstract void parseMessage(byte[] data) throws IOException;

	/**
	 * Returns the DER encoding of this message.
	 * 
	 * @return The DER encoding of the whole message.
	 * @throws IOException
	 *             if a field needed for the encoding is not set.
	 */
	protected abstract byte[] getEncoded() throws IOException;
}
