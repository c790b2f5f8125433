package oracle.security.crypto.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1Header;

/**
 * This class provides reading of octet string constructed types.
 * Similar to ConstructedInputStream.
 * 
 */
class OSInputStream extends FilterInputStream {
	private boolean primitive;
	private int bytesRemaining;
	private ASN1ConstructedInputStream cs;
	private OSInputStream sub;

	/**
	 * Constructor for a universal OCTET STRING.
	 * 
	 * @param in
	 *            input stream
	 * @throws IOException
	 */
	OSInputStream(InputStream in) throws IOException {
		this(in, 4, 0);
	}

	/**
	 * Constructor using an expected context-specific tag for this class.
	 * 
	 * @param in
	 *            input stream
	 * @param tag
	 *            expected tag
	 * @throws IOException
	 */
	OSInputStream(InputStream in, int tag) throws IOException {
		this(in, tag, 128);
	}

	/**
	 * Reads the header and checks it against the expected tag and tag class.
	 * 
	 * @param in
	 *            input stream
	 * @param tag
	 *            expected tag
	 * @param tagClassExpected
	 *            expected tag class
	 * @throws IOException
	 */
	private OSInputStream(InputStream in, int tag, int tagClassExpected)
			throws IOException {
		super(in);
		ASN1Header header = new ASN1Header(in);
		header.checkTag(tag);
		header.checkTagClass(tagClassExpected);
		if (header.getEncodingMethod() == 0) {
			primitive = true;
			bytesRemaining = header.getBodyLength();
		} else {
			primitive = false;
			cs = new ASN1ConstructedInputStream(in, header);
			// An empty constructed body ends the stream at once, so hasMoreData is false from the
			// start.
			if (!cs.hasMoreData()) {
				terminateCS();
			} else {
				sub = new OSInputStream(cs);
				// The first segment may be empty, so advanceCS runs here too. Without it,
				// hasMoreData could report data that is not there.
				advanceCS();
			}
		}
	}

	/**
	 * @return boolean if the object has more data to be read
	 */
	boolean hasMoreData() {
		if (primitive) {
			return bytesRemaining > 0;
		} else {
			return sub != null;
		}
	}

	/**
	 * Keeps the rule that sub is either null (all segments read and cs terminated) or still has
	 * data. It steps past empty segments and terminates cs once no segment is left.
	 */
	private void advanceCS() throws IOException {
		while (sub != null && !sub.hasMoreData()) {
			if (cs.hasMoreData()) {
				sub = new OSInputStream(cs);
			} else {
				terminateCS();
			}
		}
	}

	private void terminateCS() throws IOException {
		sub = null;
		cs.terminate();
	}

	/*
	 * Methods in the InputStream API (non-Javadoc)
	 * 
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException {
		if (primitive) {
			if (bytesRemaining == 0) {
				return -1;
			}

			int ch = super.read();
			if (ch == -1) {
				// The body length promised more bytes, so a short stream is a format error rather
				// than a normal end.
				throw new ASN1FormatException("Unexpected end of input");
			}

			bytesRemaining--;
			return ch;
		} else {
			if (sub == null) {
				return -1;
			}

			int ch = sub.read();
			advanceCS();
			return ch;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public int read(byte[] buffer, int offset, int len) throws IOException {
		if (len == 0)
			return 0;
		if (primitive) {
			if (bytesRemaining == 0) {
				return -1;
			}
			// Clamp to the remaining body length so a read never consumes bytes that follow this
			// string.
			len = (len <= bytesRemaining) ? len : bytesRemaining;
			int efflen = super.read(buffer, offset, len);
			if (efflen == -1) {
				throw new ASN1FormatException("Unexpected end of input");
			}
			bytesRemaining -= efflen;
			return efflen;
		} else {
			if (sub == null) {
				return -1;
			}
			// Bytes come from one segment per call, so callers may get fewer than len even when
			// more segments follow.
			int efflen = sub.read(buffer, offset, len);
			advanceCS();
			return efflen;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#available()
	 */
	public int available() throws IOException {
		if (primitive) {
			return Math.min(bytesRemaining, super.available());
		} else {
			if (sub == null)
				return 0;
			return Math.min(sub.available(), super.available());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.io.InputStream#skip(long)
	 */
	public long skip(long n) throws IOException {
		if (primitive) {
			long skipped = super.skip(Math.min(n, bytesRemaining));
			bytesRemaining -= skipped;
			return skipped;
		} else {
			long skipped = 0;
			while (skipped < n && hasMoreData()) {
				skipped += sub.skip(n - skipped);
				// A short skip inside a segment stops the loop instead of moving on to the next
				// segment.
				if (sub.hasMoreData()) {
					break;
				}
				advanceCS();
			}
			return skipped;
		}
	}

	/**
	 * mark Not supported
	 * 
	 * @return boolean if this is supported
	 */
	public boolean markSupported() {
		return false;
	}

	/**
	 * mark is not supported
	 * 
	 * @param readlimit
	 */
	public void mark(int readlimit) {
	}

	/**
	 * reset not supported
	 * 
	 * @throws IOException
	 */
	public void reset() throws IOException {
		throw new IOException("mark/reset not supported");
	}

}
