/*
 * Reads a ContentInfo-style SEQUENCE. The constructor parses the content-type OID eagerly, and
 * exposes the optional [0] explicit content as bytes through an OSInputStream over the [0]
 * element. Reads pass straight to that body stream until it returns -1. ensureTerminated then
 * closes the [0] and afterwards the SEQUENCE, leaving the underlying input just past the element.
 * With no [0] after the OID, the SEQUENCE is closed at once and every read returns -1; callers
 * that stop early must call ensureTerminated to skip the rest.
 */
package oracle.security.crypto.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;

class CIInputStream extends FilterInputStream {

	private ASN1ConstructedInputStream ci_in;

	private ASN1ConstructedInputStream cic_in;

	private InputStream body_in;

	private boolean terminated = false;

	private ASN1ObjectID eContentType;

	CIInputStream(InputStream in) throws IOException {
	    super(in);
	    ci_in = new ASN1SequenceInputStream(in);
	    eContentType = new ASN1ObjectID(ci_in);
	    if (ci_in.hasMoreData()) {
		cic_in = new ASN1ConstructedInputStream(ci_in, 0);
		body_in = new OSInputStream(cic_in);
	    } else {
		ci_in.terminate();
		terminated = true;
	    }
	}

	ASN1ObjectID getContentType() {
	    return eContentType;
	}

	/**
	 * Safe to call more than once. Content not yet read is read past, then the inner [0] stream is
	 * closed before the outer SEQUENCE it is nested in.
	 */
	void ensureTerminated() throws IOException {
	    if (!terminated) {
		byte[] buf = new byte[512];
		while (body_in.read(buf, 0, buf.length) != -1)
		    ;
		cic_in.terminate();
		ci_in.terminate();
	    }
	    terminated = true;
	}

	public int read() throws IOException {
	    if (terminated)
		return -1;
	    int ch = body_in.read();
	    if (ch == -1)
		ensureTerminated();
	    return ch;
	}

	public int read(byte[] buffer, int offset, int len) throws IOException {
	    if (terminated)
		return -1;
	    int efflen = body_in.read(buffer, offset, len);
	    if (efflen == -1)
		ensureTerminated();
	    return efflen;
	}

	public int available() throws IOException {
	    if (terminated)
		return 0;
	    return body_in.available();
	}

	public long skip(long n) throws IOException {
	    if (terminated)
		return 0;
	    return body_in.skip(n);
	}

	public boolean markSupported() {
	    return false;
	}

	public void mark(int readlimit) {
	}

	public void reset() throws IOException {
	    throw new IOException("mark/reset not supported");
	}
}
