/*
 * Writes the ContentInfo-style wrapper for streamed content. writeInitial emits the SEQUENCE
 * header and OID, and unless content is absent or signatures are external, the [0] and OCTET
 * STRING headers. write calls fill a 512-byte buffer, and writeFinal flushes it and closes each
 * open element, so the three must run in that order. With createExternalSignatures set, content is
 * accepted but never written.
 */
package oracle.security.crypto.cms;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Utils;

class CIOutputStream extends FilterOutputStream {

	private int BUF_SIZE = 512;

	private byte[] buf = new byte[BUF_SIZE];

	private int count = 0;

	private boolean createExternalSignatures;

	private ASN1ObjectID contentType;

	CIOutputStream(OutputStream out, ASN1ObjectID contentType,
			boolean createExternalSignatures) {
		super(out);
		this.contentType = contentType;
		this.createExternalSignatures = createExternalSignatures;
	}

	void writeInitial() throws IOException {
		writeInitial(true);
	}

	private boolean wroteContentHeader = false;

	void writeInitial(boolean hasContent) throws IOException {
		// SEQUENCE header, indefinite length
		ASN1Utils.outputHeader(out, 16, 0);
		contentType.output(out);
		if (hasContent && !createExternalSignatures) {
			// [0] explicit content, followed by an OCTET STRING header
			ASN1Utils.outputHeader(out, 0, 128);
			ASN1Utils.outputHeader(out, 4, 0);
			wroteContentHeader = true;
		}
	}

	private void processChunk(byte[] b, int off, int len) throws IOException {
		if (!createExternalSignatures)
			ASN1OctetString.outputValue(out, b, off, len);
	}

	private void flushBuffer() throws IOException {
		if (count > 0) {
			processChunk(buf, 0, count);
			count = 0;
		}
	}

	void writeFinal() throws IOException {
		flushBuffer();
		// Two end-of-contents markers close the OCTET STRING and then the [0]; the final one
		// closes the SEQUENCE.
		if (wroteContentHeader) {
			ASN1Utils.outputEndOfContents(out);
			ASN1Utils.outputEndOfContents(out);
		}
		ASN1Utils.outputEndOfContents(out);
	}

	public void write(int ch) throws IOException {
		buf[count++] = (byte) ch;
		if (count == BUF_SIZE) {
			flushBuffer();
		}
	}

	public void write(byte b[], int off, int len) throws IOException {
		// Data that fits the free space is coalesced: with count 500, len 12 fills the buffer and
		// emits 512 bytes, while len 20 emits the 500 buffered bytes and then the 20 as their own
		// chunk.
		if (len <= BUF_SIZE - count) {
			System.arraycopy(b, off, buf, count, len);
			count += len;
			if (count == BUF_SIZE) {
				flushBuffer();
			}
		} else {
			flushBuffer();
			processChunk(b, off, len);
		}
	}

	public void flush() throws IOException {
		flushBuffer();
		out.flush();
	}
}
