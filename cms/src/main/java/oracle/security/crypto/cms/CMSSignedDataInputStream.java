package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1SetInputStream;
import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * Class for reading a signedData object.
 */
public class CMSSignedDataInputStream extends CMSInputStream {
    private ASN1Integer version;
    private Hashtable sigTable;
    private Hashtable digestTable;
    private Vector certificates;
    private Vector crls;
    private boolean readingFromConnector;
    private ASN1ObjectID encapContentType;
    private Datacontent originaldata;


    /**
     * Constructor for instantiating a signedData input stream.
     */
    public CMSSignedDataInputStream(InputStream in) {
	super(in);
	readingFromConnector = false;
	originaldata = new Datacontent();
    }

    /**
     * Constructor for instantiating a signedData input stream.
     */
    public CMSSignedDataInputStream(CMSInputConnector conn) {
	super(conn.getInputStream());
	readingFromConnector = true;
	originaldata = new Datacontent();
    }

    private boolean readInitial = false;
    private boolean terminated = false;

    private ASN1ConstructedInputStream ci_in;
    private ASN1ConstructedInputStream cic_in;

    private ASN1ConstructedInputStream sd_in;
    private CIInputStream content_in;
    /**
     * Parses the header lazily, once, up to the start of the encapsulated content. Without a
     * connector, the ContentInfo SEQUENCE, the id-signedData OID and the [0] wrapper are consumed
     * first. With a connector, the stream already sits at the SignedData SEQUENCE.
     */
    private void ensureReadInitial() throws IOException {
	if (! readInitial) {
	    if (! readingFromConnector) {
		ci_in = new ASN1SequenceInputStream(in);
		if (! CMS.id_signedData.equals(new ASN1ObjectID(ci_in)))
		    throw new InvalidInputException("Content-type 'id-signedData' " + "expected.");
		cic_in = new ASN1ConstructedInputStream(ci_in,0);
		sd_in = new ASN1SequenceInputStream(cic_in);
	    } else 
		sd_in = new ASN1SequenceInputStream(in);

	    version = new ASN1Integer(sd_in);
	    // Only versions 1 and 3 are accepted, and the check happens before the digest algorithm
	    // set is read.
	    if (!(version.equals(1) || version.equals(3)))
		throw new VersionException("Expected Version 1 or 3 but got " + version.getValue());

	    digestTable = new Hashtable();

	    try {
		ASN1SetInputStream digestAlgIDs = new ASN1SetInputStream(sd_in);
		while (digestAlgIDs.hasMoreData()) {
		    AlgorithmIdentifier digestAlgID = new AlgorithmIdentifier(digestAlgIDs);
		    // A repeated identifier keeps the digest created for its first occurrence, so each
		    // algorithm is fed every content byte exactly once.
		    if (digestTable.get(digestAlgID) == null)
			digestTable.put(digestAlgID, MessageDigest.getInstance(CMSUtils.getAlgoName(digestAlgID)));
		}
		digestAlgIDs.terminate();
	    } catch (NoSuchAlgorithmException ex) {
		// An unknown digest is reported as malformed input rather than as a provider error.
		throw new InvalidInputException("Unrecognized algorithm identifier or invalid parameters");
	    }
	    // The content reader must be created only after the digest algorithm set has been fully
	    // consumed, because it reads the next element of the SignedData SEQUENCE.
	    content_in = new CIInputStream(sd_in);
	    encapContentType = content_in.getContentType();
	    readInitial = true;
	}
    }

    /**
     * Reads the trailer once: optional [0] certificates, optional [1] CRLs, then the mandatory
     * signerInfos set, in that order. It assumes the content has already been read to its end.
     */
    private void ensureTerminated() throws IOException {
	if (! terminated) {
	    if (sd_in.getCurrentTag() == 0) {
		// Sets Certs
		sd_in.setCurrentTag(17); // Makes de-taggable to SET
		// When the [0] field is absent, certificates stays null and getCertificates() returns
		// null; crls behaves the same way.
		certificates = new Vector();
		ASN1SetInputStream certs = new ASN1SetInputStream(sd_in);
		try {
		    while (certs.hasMoreData())
			certificates.addElement(CMSUtils.toX509JCECertificate(new X509(certs)));
		    certs.terminate();
		} catch (CertificateException ex) {
		    throw new IOException(ex.toString());
		}
	    }
	    if (sd_in.getCurrentTag() == 1) {
		// Sets CRL's
		sd_in.setCurrentTag(17); // Makes de-taggable to SET
		crls = new Vector();
		ASN1SetInputStream cs = new ASN1SetInputStream(sd_in);
		while (cs.hasMoreData())
		    crls.addElement(new CRL(cs));
		cs.terminate();
	    }
	    // The signerInfos set is mandatory, so running out of data here is an error.
	    if (! sd_in.hasMoreData())
		throw new InvalidInputException("Unexpected end of stream");

	    sigTable = new Hashtable();
	    ASN1SetInputStream sis = new ASN1SetInputStream(sd_in);
	    while (sis.hasMoreData()) {
		// A later signer with the same SPKI or IASN key replaces an earlier one in sigTable.
		CMSSignerInfo si = new CMSSignerInfo(sis);

		// Signers are keyed by the hex form of their SPKI, or else by their IASN
		if (si.getSPKI() !=  null)
		    sigTable.put(Utils.toHexString(si.getSPKI()),si);
		else if(si.getIASN() != null)
		    sigTable.put(si.getIASN(),si);
		else
		    throw new InvalidInputException("Signer Identifier must be IASN or SPKI");
	    }
	    sis.terminate();
	    // Streams are closed innermost first. The [0] and ContentInfo streams are closed only when
	    // this object opened them.
	    sd_in.terminate();
	    if (! readingFromConnector) {
		cic_in.terminate();
		ci_in.terminate();
	    }
	    // Finishes and resets each running digest, discarding the result. Verification works from
	    // the buffered content instead.
	    Enumeration e = digestTable.elements();
	    while (e.hasMoreElements()) {
		MessageDigest md = (MessageDigest)e.nextElement();
		md.digest();
	    }
	    terminated = true;
	}
    }

    /**
     * Returns the body content type.
     */
    public ASN1ObjectID getEnclosedContentType() throws IOException {
	ensureReadInitial();
	return encapContentType;
    }

    /**
     * Gets the signerInfo's populating the signature table.
     */
    public Enumeration signers() throws IOException {
	// Reading the trailer here needs the content to have been consumed already; terminate() drains
	// any remaining content first.
	ensureTerminated();
	return sigTable.elements();
    }

    /**
     * Returns the Certificates.
     */
    public Vector getCertificates() throws IOException {
	ensureTerminated();
	return certificates;
    }

    /**
     * Returns the CRL's.
     */
    public Vector getCRLs() throws IOException {
	ensureTerminated();
	return crls;
    }

    /**
     * Return the signer information for the specified signer.
     * It first attempts to use the IASN for the lookup.
     * Failing this, it tries the 64-bit SPKI and then the 160-bit SPKI.
     */
    public CMSSignerInfo getSignerInfo(X509Certificate signerCert)
	throws UnknownSignerException, IOException,
	CertificateEncodingException, NoSuchAlgorithmException {
	// sigTable exists only after ensureTerminated(). SPKI signers are stored under the hex string
	// of their identifier, so both the 64-bit and the 160-bit SPKI forms are tried in hex.
	ensureTerminated();
	CMSSignerInfo si = (CMSSignerInfo)sigTable.get(new IssuerAndSerialNo(new X509(signerCert.getEncoded())));
	if (si == null)
	    si = (CMSSignerInfo)sigTable.get(Utils.toHexString(CMSUtils.generateSPKI64(signerCert)));
	if (si == null)
	    si = (CMSSignerInfo)sigTable.get(Utils.toHexString(CMSUtils.generateSPKI160(signerCert)));
	if (si == null)
	    throw new UnknownSignerException("Specified signer could not be found");
	return si;
    }

    /**
     * Verify the signature using the specified signer identifier.
     *
     * @param signerCert	signer's certificate
     * @throws AuthenticationException
     *				digest algorithm not found in list, signature
     *				did not match, or stream not at end.
     * @throws UnknownSignerException	specified signer has not signed the content
     */
    public void verifySignature(X509Certificate signerCert)
	throws AuthenticationException, UnknownSignerException {
	// Verification needs at least the header to have been parsed.
	if (!readInitial)
	    throw new AuthenticationException("No input read");
	try {
	    ensureTerminated();
	    CMSSignerInfo si = getSignerInfo(signerCert);
	    // The digest object only proves that the signer's algorithm was declared in the header; it
	    // is not passed to the check.
	    MessageDigest md = (MessageDigest)digestTable.get(si.getDigestAlgID());
	    if (md == null)
		throw new AuthenticationException("Message digest algorithm was not declared.");
	    // The signature is checked over the bytes buffered by read(), so all content must have
	    // passed through this stream.
	    si.verifySignature(originaldata.getContent(),encapContentType,signerCert.getPublicKey());
	} catch (IOException ex) {
	    // Any IOException, including a parse failure in the trailer, is reported with this
	    // message.
	    throw new AuthenticationException("Not at end of stream");
	} catch (CertificateEncodingException ex) {
	    throw new AuthenticationException(ex.toString());
	} catch (NoSuchAlgorithmException ex) {
	    throw new AuthenticationException(ex.toString());
	} catch (SignatureException ex) {
	    throw new AuthenticationException(ex.toString());
	}
    }

    /**
     * Reads the next byte of data from this input stream.
     *
     * @throws IOException
     */
    public int read() throws IOException {
	ensureReadInitial();
	// Every byte returned to the caller is also fed to each digest and buffered. End of content
	// (-1) triggers reading the trailer.
	int ch = content_in.read();	 
	if (ch == -1) {
	    ensureTerminated();
	}
        else {
	    Enumeration e = digestTable.elements();
	    while (e.hasMoreElements()) {
		MessageDigest md = (MessageDigest)e.nextElement();
		md.update((byte)ch);
	    }
	    originaldata.update((byte)ch);
        }	
	return ch;

    }

    /**
     * Reads bytes from the underlying stream.
     *
     * @param buffer	buffer into which data is read
     * @param offset	start offset of the data
     * @param len	number of bytes to read
     * @throws IOException
     */
    public int read(byte[] buffer, int offset, int len) throws IOException {
	ensureReadInitial();
	// Only the efflen bytes actually read are digested and buffered, not len.
	int efflen = content_in.read(buffer, offset, len);
	if (efflen == -1) {
	    ensureTerminated();
	} else {
	    Enumeration e = digestTable.elements();
	    while (e.hasMoreElements()) {
		MessageDigest md = (MessageDigest)e.nextElement();
		md.update(buffer, offset, efflen);
	    }
	    originaldata.update(buffer, offset, efflen);
	}
	return efflen;
    }

    /**
     * Returns an estimate of the number of bytes that can be read from
     * the underlying stream.
     */
    public int available() throws IOException {
	ensureReadInitial();
	return content_in.available();
    }

    /**
     * Skipping would bypass digesting and buffering, so it is refused.
     */
    public long skip(long n) throws IOException {
	throw new IOException("Skip not implemented.");
    }

    public boolean markSupported() {
	return false;
    }

    public void mark(int readlimit) {
    }
    public void reset() throws IOException {
	throw new IOException("mark/reset not supported");
    }

    /**
     * Closes the input stream.
     * Should be called after reading to reach end of stream.
     */
    public void terminate() throws IOException {
	if (! terminated) {
	    ensureReadInitial();
	    // Bytes drained here do not pass through read() and so are not buffered for verification.
	    content_in.ensureTerminated();
	    ensureTerminated();
	}
    }

    /**
     * Returns the version number.  Identifier by integer.
     */
    public BigInteger getVersionNumber() throws IOException {
	ensureReadInitial();
	return version.getValue();
    }

    /**
     * Returns the version.  Identifier by raw integer.
     */
    public ASN1Integer getVersion() throws IOException {
	ensureReadInitial();
	return version;
    }

    /**
     * Returns a enumeration of digestAlgIDs used.
     */
    public Enumeration getDigestAlgIDs() throws IOException {
	ensureReadInitial();
	// The identifiers are the table's keys; its values are the running MessageDigest objects.
	return digestTable.keys();
    }


    // Accumulates the content read so far, for signature verification
    final class Datacontent {
	/**
	 * len counts the valid bytes; buffer may be longer.
	 */
	int len = 0;
	byte[] buffer = null;

	private void ensureCapacity(int needed) {
		if (buffer == null) {
			buffer = new byte[needed];
		} else if (needed > buffer.length) {
			// Capacity doubles, or jumps straight to the needed size if doubling is too small. For
			// example, a 10-byte buffer receiving 25 more bytes needs 35, which exceeds 20, so
			// capacity becomes 35. The first allocation is exactly the requested size.
			int capacity = buffer.length << 1;
			if (capacity < needed)
				capacity = needed;
			buffer = Arrays.copyOf(buffer, capacity);
		}
	}

	private byte[] getContent() {
		// Returns null before any byte arrives, the buffer itself when exactly full, and otherwise
		// a trimmed copy.
		if (buffer == null || buffer.length == len)
			return buffer;
		return Arrays.copyOf(buffer, len);
	}
	
	public Datacontent() {
    	}
		
	public void update(byte ch) {	
		int length = len + 1;
		ensureCapacity(length);
		buffer[len] = ch;
		len = length;
	}
	
	public void update(byte[] buff, int offset, int count) {
		int length = len + count;
		ensureCapacity(length);
		System.arraycopy(buff,offset,buffer,len,count);
		len = length; 
	}
    }
}
