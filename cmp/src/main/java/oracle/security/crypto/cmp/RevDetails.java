/*
 * Pairs a certificate template with optional CRL entry extensions and converts them to and from a
 * SEQUENCE. input() reads the template and then, only if more data follows, the extension set.
 * toASN1 writes the same elements in that order and caches the result, which output() and length()
 * share. update() drops that cache whenever the fields change or are read again.
 */
package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cert.X509Extension;
import oracle.security.crypto.cert.X509ExtensionSet;
import oracle.security.crypto.util.Utils;

/**
 * RevDetails defines certificate revocation parameters
 */

public class RevDetails implements ASN1Object {

	// Variables
	private CertTemplate certDetails;
	/**
	 * Null unless it is given to the constructor, added through addExtension, or found after the
	 * template while parsing.
	 */
	private X509ExtensionSet crlEntryDetails;

	private transient ASN1Object contents;

	// Constructors
	public RevDetails() { }

	public RevDetails(CertTemplate certTemp) {
		this(certTemp, null);
	}

	public RevDetails(CertTemplate certTemp, X509ExtensionSet extensions) {
		certDetails = certTemp;
		crlEntryDetails = extensions;
	}

	public RevDetails(InputStream is) throws IOException { input(is); }

	// Accessor methods
	public CertTemplate getCertTemplate() { return certDetails; }

	public X509ExtensionSet getExtensions() { return crlEntryDetails; }

	/**
	 * Returns null when no extension set exists; otherwise the lookup is handed to the set.
	 */
	public X509Extension getExtension(ASN1ObjectID id) {
		return (crlEntryDetails != null) ?
			crlEntryDetails.getExtension(id) : null;
	}

	// Service methods
	public void addExtension(X509Extension ext) {
		// The set is created on first use, and the cached encoding is dropped so the new extension
		// is included.
		if (crlEntryDetails == null)
			crlEntryDetails = new X509ExtensionSet();
		crlEntryDetails.addExtension(ext);
		update();
	}

	public String toString() {
		StringBuffer s = new StringBuffer();
		// Requires certDetails to be set.
		s.append("certDetails = " + certDetails.toString());
		if (crlEntryDetails != null)
			s.append("crlEntryDetails = " + crlEntryDetails.toString());
		return s.toString();
	}

	public void input(InputStream is) throws IOException {
		update();

		// The parsed sequence becomes the cached encoding, so output() writes back what was read.
		contents = new ASN1Sequence(is);

		ASN1SequenceInputStream sis =
			  new ASN1SequenceInputStream(Utils.toStream(contents));

		certDetails = new CertTemplate(sis);
		if (sis.hasMoreData())
			crlEntryDetails = new X509ExtensionSet(sis);
		else
			crlEntryDetails = null;

		sis.terminate();
	}

	public void output(OutputStream os) throws IOException {
		toASN1().output(os);
	}

	public int length() { return toASN1().length(); }

	private ASN1Object toASN1() {
		if (contents == null) {
			ASN1Sequence s = new ASN1Sequence();

			s.addElement(certDetails);
			if (crlEntryDetails != null) s.addElement(crlEntryDetails);

			contents = s;
		}

		return contents;
	}

	private void update() { contents = null; }
}
