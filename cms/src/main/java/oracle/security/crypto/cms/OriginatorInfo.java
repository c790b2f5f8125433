package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1SetInputStream;
import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.cert.X509;

/***************************************************************************
 * oracle.security.crypto.cms.OriginatorInfo
 * 
 * 
 *         The <code>OriginatorInfo</code> syntax contains the CMS
 *         OriginatorInfo syntax type.
 ***************************************************************************
 */

public class OriginatorInfo implements ASN1Object {
	/**
	 * contents caches the encoded sequence. Every mutator sets it to null, so the next output or
	 * length call rebuilds it.
	 */
	private Vector certChoices; // Vector<CertificateChoices>
	private Vector certLists; // Vector<CertificateList>
	private ASN1Sequence contents = null;

	/**
	 * Constructor -
	 * 
	 * Constructor for an OriginatorInfo.
	 */
	public OriginatorInfo() {
	}

	/**
	 * Constructor -
	 * 
	 * Constructor for an OriginatorInfo.
	 * 
	 * @param certSet
	 *            a collection of CertificateChoices objects identifying one or
	 *            more certificates, including attribute certificates
	 * @param certRevocationLists -
	 *            a vector of CertificateRevocationLists
	 * @exception CertificateException
	 *                if there is a problem in creating the X.509 certificates
	 */
	public OriginatorInfo(Vector certSet, Vector certRevocationLists)
			throws CertificateException {
		this.certChoices = CMSUtils.toX509Vector(certSet);
		this.certLists = certRevocationLists;
		contents = null;
	}

	/**
	 * Constructor -
	 * 
	 * Constructor for an OriginatorInfo.
	 * 
	 * @param is
	 *            an input stream to read in the entire OriginatorInfo data from
	 * @exception IOException
	 *                if there is a problem reading data
	 */
	public OriginatorInfo(InputStream is) throws IOException {
		input(is);
		// Clears any cached encoding so that the fields just read are what gets written.
		contents = null;
	}

	/**
	 * Add this X509Certificate to the list of certificates
	 */
	public void addCertificate(X509Certificate cert) throws IOException {
		try {
			if (certChoices == null)
				certChoices = new Vector();
			// The certificate is stored as an X509 built from its encoding. An encoding failure is
			// reported as an IOException.
			certChoices.addElement(new X509(cert.getEncoded()));
			contents = null;
		} catch (CertificateEncodingException ex) {
			throw new IOException(ex.toString());
		}
	}

	/**
	 * Add this Vector of X509Certificates to the list of certificates
	 */
	public void addCertificate(Vector certs) throws CertificateException {
		if (certChoices == null)
			certChoices = new Vector();
		int j = certs.size();
		for (int i = 0; i < j; i++)
			certChoices.addElement(certs.elementAt(i));
		// The whole list, earlier entries included, is converted again after the new ones are
		// appended.
		certChoices = CMSUtils.toX509Vector(certChoices);
		contents = null;
	}

	/**
	 * Add this X509CRL to the list of CRLs
	 */
	public void addCRL(CRL crl) {
		if (certLists == null)
			certLists = new Vector();
		certLists.addElement(crl);
		contents = null;
	}

	/**
	 * Add this Vector of X509CRLs to the list of CRLs
	 */
	public void addCRL(Vector crls) {
		if (certLists == null)
			certLists = new Vector();
		int j = crls.size();
		for (int i = 0; i < j; i++)
			certLists.addElement(crls.elementAt(i));
		contents = null;
	}

	/**
	 * Get the entire certificate set.
	 * 
	 * @return the certSet a collection of CertificateChoices objects
	 *         identifying one or more certificates, including attribute
	 *         certificates.
	 */
	public Vector getCertificateSet() throws CertificateException {
		return CMSUtils.toJCECertVector(certChoices);
	}

	/**
	 * Get the certificate revocation lists.
	 * 
	 * @return the certRevocationLists, or null if none are present.
	 */
	public Vector getCertificateRevocationLists() {
		// This returns the internal vector itself. Changes made through it are not seen by the
		// cached contents.
		return this.certLists;
	}

	/**
	 * input.
	 * 
	 * @param is
	 *            an input stream to read in the OriginatorInfo data from
	 * @exception IOException
	 *                if there is a problem reading data
	 */
	public void input(InputStream is) throws IOException {
		// Both fields are optional and fixed in order: [0] certificates, then [1] CRLs. An absent
		// field leaves its vector null. Decoded entries are appended to any vectors already
		// present.
		ASN1SequenceInputStream seq = new ASN1SequenceInputStream(is);
		if (seq.hasMoreData()
				&& (seq.getCurrentTag() == 0)) {
			// The implicit context tag is replaced with the SET tag so that ASN1SetInputStream
			// accepts the element.
			seq.setCurrentTag(17);
			ASN1SetInputStream certs = new ASN1SetInputStream(seq);
			while (certs.hasMoreData()) {
				if (certChoices == null)
					certChoices = new Vector();
				certChoices.addElement(new X509(certs));
			}
			certs.terminate();
		}
		if (seq.hasMoreData()
				&& (seq.getCurrentTag() == 1)) {
			seq.setCurrentTag(17);
			ASN1SetInputStream cs = new ASN1SetInputStream(seq);
			while (cs.hasMoreData()) {
				if (certLists == null)
					certLists = new Vector();
				certLists.addElement(new CRL(cs));
			}
			cs.terminate();
		}

		seq.terminate();
		contents = null;
	}

	/**
	 * output.
	 * 
	 * @param os
	 *            an output stream to write out the OriginatorInfo data to
	 * @exception IOException
	 *                if there is a problem writing data
	 */
	public void output(OutputStream os) throws IOException {
		toASN1Sequence().output(os);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.security.crypto.asn1.ASN1Object#length()
	 */
	public int length() {
		return toASN1Sequence().length();
	}

	// helper method.
	private ASN1Sequence toASN1Sequence() {
		// Built lazily. An absent vector is left out, while a non-null empty vector is still
		// written as an empty tagged element.
		if (contents == null) {
			contents = new ASN1Sequence();
			if (certChoices != null)
				contents.addElement(new ASN1GenericConstructed(certChoices,
						0));
			if (certLists != null)
				contents.addElement(new ASN1GenericConstructed(certLists,
						1));
		}
		return contents;
	}
}
