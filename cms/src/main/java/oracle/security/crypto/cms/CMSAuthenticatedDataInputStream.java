/*
 * Parses CMS AuthenticatedData lazily. The first read or getter runs ensureReadInitial, which
 * walks the header: version, originatorInfo, the recipient SET to recover the
 * content-authentication key, MAC and digest algorithms, and the encapsulated content opened
 * through CIInputStream. Each content byte read goes to the caller, the optional digest, and an
 * in-memory copy. At end of content, ensureTerminated parses the trailer (authenticated
 * attributes, MAC, unauthenticated attributes), closes nested streams and checks field
 * consistency. verifyMAC is meant to run last and recomputes the HMAC from the recovered key.
 */
package oracle.security.crypto.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1SetInputStream;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

public class CMSAuthenticatedDataInputStream extends CMSInputStream {

	/**
	 * True when input starts at the AuthenticatedData SEQUENCE itself, so the ContentInfo OID and
	 * [0] wrapper are neither parsed nor closed here.
	 */
	private final boolean readingFromConnector;

	private PrivateKey recipientPrivateKey;

	private SecretKey keyEncryptionKey;

	private IssuerAndSerialNo recipientIASN;

	/**
	 * Replaced during header parsing by the OID CIInputStream reads; id_data is what getters see
	 * only before that.
	 */
	private ASN1ObjectID enclosedContentType = CMS.id_data;

	private OriginatorInfo origInfo;

	private AttributeSet authenticatedAttribs;

	private AttributeSet unauthenticatedAttribs;

	private ASN1Integer version;

	/**
	 * Both identifiers come from CMSUtils and the recipient certificate. A key-transport entry
	 * whose SPKI-based identifier matches either one, by hex-string comparison, is used.
	 */
	private byte[] recipientSPKI64;

	private byte[] recipientSPKI160;

	/**
	 * Created only when a digestAlgorithm field is present.
	 */
	private MessageDigest md;
	/**
	 * Holds every content byte returned by read, so the whole content stays in memory until
	 * termination snapshots it into bosData.
	 */
	private ByteArrayOutputStream bos;
	private byte[] bosData;

	private AlgorithmIdentifier macAlgorithm;

	private AlgorithmIdentifier digestAlgID;

	private byte[] macCode;
	
	/**
	 * Digest of the content read, set at termination when md exists.
	 */
	private byte[] dig;

	//--------- AuthenticatedData
	//--------- with private key recipients
	public CMSAuthenticatedDataInputStream(InputStream in,
			PrivateKey recipientPrivateKey, X509Certificate recipientCert)
			throws CertificateEncodingException, IOException,
			NoSuchAlgorithmException {
		super(in);
		this.recipientPrivateKey = recipientPrivateKey;
		// The recipient's issuer and serial number are taken from a re-parse of the certificate's
		// DER encoding.
		this.recipientIASN = new IssuerAndSerialNo(new X509(recipientCert.getEncoded()));
		recipientSPKI64 = CMSUtils.generateSPKI64(recipientCert);
		recipientSPKI160 = CMSUtils.generateSPKI160(recipientCert);
		readingFromConnector = false;
	}

	public CMSAuthenticatedDataInputStream(CMSInputConnector conn,
			PrivateKey recipientPrivateKey, X509Certificate recipientCert)
			throws CertificateEncodingException, NoSuchAlgorithmException,
			IOException {
		super(conn.getInputStream());
		this.recipientPrivateKey = recipientPrivateKey;
		this.recipientIASN = new IssuerAndSerialNo(new X509(recipientCert.getEncoded()));
		recipientSPKI64 = CMSUtils.generateSPKI64(recipientCert);
		recipientSPKI160 = CMSUtils.generateSPKI160(recipientCert);
		readingFromConnector = true;
	}

	//--------- with KEK recipients
	public CMSAuthenticatedDataInputStream(InputStream in,
			SecretKey keyEncryptionKey) {
		super(in);
		this.keyEncryptionKey = keyEncryptionKey;
		readingFromConnector = false;
	}

	public CMSAuthenticatedDataInputStream(CMSInputConnector conn,
			SecretKey keyEncryptionKey) {
		super(conn.getInputStream());
		this.keyEncryptionKey = keyEncryptionKey;
		readingFromConnector = true;
	}

	//---------

	private boolean readInitial = false;

	private boolean terminated = false;

	private ASN1ConstructedInputStream ci_in;

	private ASN1ConstructedInputStream cic_in;

	private ASN1ConstructedInputStream ed_in;

	private CIInputStream content_in;

	/**
	 * Set by the first recipient entry that yields a key; used as the HMAC key in verifyMAC.
	 */
	private byte[] contentAuthenticationKey = null;

	private String contentAuthenticationKeyAlgo = null;

	/**
	 * Guarded by readInitial, so the parse runs once. Fields are read in their encoded order, and
	 * each later step depends on ed_in being positioned by the one before.
	 */
	private void ensureReadInitial() throws IOException {
		if (!readInitial) {
			if (!readingFromConnector) {
				ci_in = new ASN1SequenceInputStream(in);

				if (!CMS.id_ct_authData.equals(new ASN1ObjectID(ci_in))) {
					throw new InvalidInputException(
							"Content-type 'authenticatedData' expected.");
				}
				cic_in = new ASN1ConstructedInputStream(ci_in, 0);
				ed_in = new ASN1SequenceInputStream(cic_in);
			} else {
				ed_in = new ASN1SequenceInputStream(in);
			}
			version = new ASN1Integer(ed_in);
			// Any version other than 0 or 2 is rejected before further parsing.
			if (!version.equals(0) && !version.equals(2))
				throw new VersionException(
						"Expected Version 0 or 2 but Got "
								+ version.getValue());
			if (ed_in.getCurrentTag() == 0) {
				// [0] originatorInfo, read as SEQUENCE
				ed_in.setCurrentTag(16);
				origInfo = new OriginatorInfo(ed_in);
			}
			try {
				// Entries are scanned until one yields a key. If the SET runs out first, parsing
				// fails with "Recipient not found."
				boolean foundRecipient = false;
				ASN1SetInputStream ris = new ASN1SetInputStream(ed_in);
				while (true) {
					if (!ris.hasMoreData())
						throw new InvalidInputException("Recipient not found.");
					CMSRecipientInfo ri = CMSRecipientInfo
							.inputInstance(ris);
					if (ri instanceof CMSKeyTransRecipientInfo) {
						CMSKeyTransRecipientInfo ktri = (CMSKeyTransRecipientInfo) ri;
						if (ktri.getSPKI() == null) {
							// case 1: must have issuer & serial no
							if (ktri.getIASN().equals(recipientIASN)) {
								// Key-transport matches are used only when a private key was
								// supplied. A stream built with a key-encryption key passes over
								// every such entry.
								if (recipientPrivateKey != null) {
									contentAuthenticationKey = ktri
											.getContentAuthenticationKey(recipientPrivateKey);
									contentAuthenticationKeyAlgo = ktri
											.getKeyAlgo();
									foundRecipient = true;
								}
							}
						} else if (Utils.toHexString(ktri.getSPKI())
								.equals(Utils.toHexString(recipientSPKI64))) {
							// case 2: 64bit SPKI
							if (recipientPrivateKey != null) {
								contentAuthenticationKey = ktri
										.getContentAuthenticationKey(recipientPrivateKey);
								contentAuthenticationKeyAlgo = ktri
										.getKeyAlgo();
								foundRecipient = true;
							}
						} else if (Utils.toHexString(ktri.getSPKI())
								.equals(Utils.toHexString(recipientSPKI160))) {
							// case 3: 160bit SPKI
							if (recipientPrivateKey != null) {
								contentAuthenticationKey = ktri
										.getContentAuthenticationKey(recipientPrivateKey);
								contentAuthenticationKeyAlgo = ktri
										.getKeyAlgo();
								foundRecipient = true;
							}
						}
					} else if (ri instanceof CMSKEKRecipientInfo) {
						// No identifier is compared here. Each KEK recipient is tried once a
						// key-encryption key was supplied; one whose key does not unwrap with it
						// is passed over.
						CMSKEKRecipientInfo kekri = (CMSKEKRecipientInfo) ri;
						if (keyEncryptionKey != null) {
							try {
								contentAuthenticationKey = kekri
										.getContentAuthenticationKey(keyEncryptionKey);
								contentAuthenticationKeyAlgo = keyEncryptionKey
										.getAlgorithm();
								foundRecipient = true;
							} catch (InvalidKeyException ex) {
								// wrapped under another KEK: try the next recipient
							}
						}
					}
					// The first usable entry wins. Entries after it are never decoded, and the
					// terminate call below skips past them so ed_in moves to the MAC algorithm.
					if (foundRecipient)
						break;
				}
				ris.terminate(true);
			} catch (InvalidKeyException ex) {
				// Failures while recovering the key, other than the KEK mismatch caught above,
				// surface as InvalidInputException.
				throw new InvalidInputException(ex);
			} catch (NoSuchAlgorithmException ex) {
				throw new InvalidInputException(ex);
			} catch (NoSuchPaddingException ex) {
				throw new InvalidInputException(ex);
			} catch (IllegalBlockSizeException ex) {
				throw new InvalidInputException(ex);
			} catch (BadPaddingException ex) {
				throw new InvalidInputException(ex);
			} catch (InvalidKeySpecException ex) {
				throw new InvalidInputException(ex);
			} catch (InvalidAlgorithmParameterException ex) {
				throw new InvalidInputException(ex);
			}

			macAlgorithm = new AlgorithmIdentifier(ed_in);
			// Optional [1] digestAlgorithm; its presence decides whether the
			// authenticated-attributes path is used.
			if (ed_in.getCurrentTag() == 1) {
				// [1] digestAlgorithm, read as SEQUENCE
				ed_in.setCurrentTag(16);
				digestAlgID = new AlgorithmIdentifier(ed_in);
			}
			
			// The CIInputStream consumes the encapsulated content element, and its OID becomes the
			// enclosed content type.
			content_in = new CIInputStream(ed_in);
			enclosedContentType = content_in.getContentType();

			if (digestAlgID != null) {
				try {
					// An unsupported digest name is reported as an IOException from the header
					// parse.
					md = MessageDigest.getInstance(CMSUtils.getAlgoName(digestAlgID));
				} catch (NoSuchAlgorithmException ex) {
					throw new IOException("Message Digest Algorithm not Supported "+ex.toString());
				}
			}
			bos = new ByteArrayOutputStream();
			readInitial = true;
		}
	}

	/**
	 * Expects the content element already consumed, either by read returning -1 or through
	 * terminate. It then parses the rest of the SEQUENCE in order.
	 */
	private void ensureTerminated() throws IOException {
		if (!terminated) {
			if (ed_in.getCurrentTag() == 2) {
				// [2] authenticated attributes, read as SET
				ed_in.setCurrentTag(17);
				authenticatedAttribs = new AttributeSet(ed_in);
			}
			
			// The MAC value is mandatory and follows the optional [2] directly.
			macCode = new ASN1OctetString(ed_in).getValue();
			
			if (ed_in.hasMoreData()) {
				// After the MAC, only a [3] element may follow; anything else is rejected.
				if(ed_in.getCurrentTag() != 3)
					throw new InvalidInputException("Expected Unauthenticated Attributes");
				// [3] unauthenticated attributes, read as SET
				ed_in.setCurrentTag(17);
				unauthenticatedAttribs = new AttributeSet(ed_in);
			}
			
			ed_in.terminate();
			
			// Inner [0] before outer SEQUENCE, and only when this stream opened them.
			if (!readingFromConnector) {
				cic_in.terminate();
				ci_in.terminate();
			}
			
			if (md != null)
				dig = md.digest();
			
			bosData = bos.toByteArray();
			bos.close();
			
			if (!enclosedContentType.equals(CMS.id_data) && authenticatedAttribs == null)
				throw new IOException(
						"AuthenticatedAttributes MUST be present if the "
								+ " Encapsulated Content-Type is not CMS.id_data ");
			// digestAlgorithm and authenticated attributes go together. For example, a [1] present
			// with no [2] is rejected, as is the reverse.
			if ((digestAlgID == null && authenticatedAttribs != null)
					|| (digestAlgID != null && authenticatedAttribs == null))
				throw new InvalidInputException("Digest Algorithm and "
								+ "AuthenticatedAttributes  MUST "
								+ "Both be present or Not at all");
			terminated = true;
		}
	}

	public ASN1ObjectID getEnclosedContentType() throws IOException {
		ensureReadInitial();
		return enclosedContentType;
	}

	/**
	 * Fails unless the header was parsed. It also forces the trailer parse, so content should be
	 * read to its end first; any IOException from that parse is reported as "Not at end of
	 * stream".
	 */
	public void verifyMAC() throws AuthenticationException {
		if (!readInitial) { 
			throw new AuthenticationException("No input read");
		}
		try {
			ensureTerminated();
		} catch (IOException ex) {
			throw new AuthenticationException("Not at end of stream");
		}
		// Without a digestAlgorithm, the HMAC covers the raw content bytes. With one, the
		// attribute checks below run and the HMAC covers a digest of the attribute set's encoding
		// from Utils.toBytes.
		byte[] digest = bosData;
		if (md != null) {
			digest = dig;
			ASN1ObjectID announcedContentType;
			try {
				// The contentType attribute must exist, have exactly one value, and equal the OID
				// of the encapsulated content.
				Vector vals = authenticatedAttribs.getAttributeValues(CMS.id_contentType);
				if (vals == null)
					throw new AuthenticationException(
							"The 'contentType' attribute is missing");
				if (vals.size() != 1)
					throw new AuthenticationException(
							"The 'contentType' attribute is not single valued");
				announcedContentType = (ASN1ObjectID) vals.elementAt(0);
			} catch (ClassCastException ex) {
				throw new AuthenticationException(
						"The value of the 'contentType' attribute has the wrong type");
			}
			if (!announcedContentType.equals(enclosedContentType))
				throw new AuthenticationException(
						"The value of the 'contentType' attribute is incorrect");
			byte[] announcedDigest;
			try {
				Vector vals = authenticatedAttribs.getAttributeValues(CMS.id_messageDigest);
				if (vals == null)
					throw new AuthenticationException(
							"The 'messageDigest' attribute is missing");
				if (vals.size() != 1)
					throw new AuthenticationException(
							"The 'messageDigest' attribute is not single valued");
				announcedDigest = ((ASN1OctetString) vals.elementAt(0)).getValue();
			} catch (ClassCastException ex) {
				throw new AuthenticationException(
						"The value of the 'messageDigest' attribute has the wrong type");
			}
			// The messageDigest attribute must match the digest accumulated during reads.
			if (!Utils.areEqual(digest, announcedDigest))
				throw new AuthenticationException(
						"The value of the 'messageDigest' attribute is incorrect");
			
			
			try {
				digest = MessageDigest.getInstance(CMSUtils.getAlgoName(digestAlgID))
						.digest(Utils.toBytes(authenticatedAttribs));
			}catch (NoSuchAlgorithmException ex) {
				throw new AuthenticationException(ex.toString());
			}
		}
		
		try {
			AlgorithmIdentifier hmacDigest = null;
			// Only hmac_SHA_1 is accepted. The Mac name is "Hmac" followed by CMSUtils' name for
			// SHA-1.
			if(macAlgorithm.equals(CMS.hmac_SHA_1)) {
				hmacDigest = AlgID.sha_1;
			} else {
				throw new AuthenticationException("unsupported HMAC Algorithm: "+macAlgorithm);
			}
			String algoName = CMSUtils.getAlgoName(hmacDigest);
			
			// The key's algorithm label comes from macAlgorithm, overriding the value stored
			// during recipient processing.
			contentAuthenticationKeyAlgo = CMSUtils.getAlgoName(macAlgorithm);
			//hmac Algo = Hmac + Message Digest Algo Name
			Mac mac = Mac.getInstance("Hmac"+algoName);
			SecretKeySpec secretKey = new SecretKeySpec(contentAuthenticationKey, contentAuthenticationKeyAlgo);
			mac.init(secretKey);
			if(digest == null)
				digest = new byte[0];
			byte hmacCode[] = mac.doFinal(digest);
			// Mismatch between the stored MAC and the recomputed one fails verification.
			if(!Utils.areEqual(macCode, hmacCode)) {
				throw new AuthenticationException(" MAC is invalid");
			}
		} catch (NoSuchAlgorithmException ex) {
			throw new AuthenticationException(ex.toString());
		} catch (InvalidKeyException ex) {
			throw new AuthenticationException(ex.toString());
		}
	}


	/**
	 * Every byte returned updates the digest and the buffered copy. At -1 the trailer is parsed.
	 */
	public int read() throws IOException {
		ensureReadInitial();
		int ch = content_in.read();
		if (ch == -1) {
			ensureTerminated();
		} else {
			if (md != null)
				md.update((byte) ch);
			bos.write((byte) ch);
		}
		return ch;
	}

	/**
	 * Only the efflen bytes actually read are fed onward, so a short read feeds just that many.
	 */
	public int read(byte[] buffer, int offset, int len) throws IOException {
		ensureReadInitial();
		int efflen = content_in.read(buffer, offset, len);
		if (efflen == -1) {
			ensureTerminated();
		} else {
			if (md != null) {
				md.update(buffer, offset, efflen);
			}
			bos.write(buffer, offset, efflen);
		}
		return efflen;
	}

	public int available() throws IOException {
		ensureReadInitial();
		return content_in.available();
	}

	public long skip(long n) throws IOException {
		// Content must pass through read so the digest and buffer see every byte; skipping is
		// refused.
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
	 * Drains unread content through CIInputStream, then parses the trailer. Drained bytes bypass
	 * md and bos, so later MAC and digest checks see only what read returned.
	 */
	public void terminate() throws IOException {
		ensureReadInitial();
		if (!terminated) {
			content_in.ensureTerminated();
			ensureTerminated();
		}
	}

	public OriginatorInfo getOriginatorInfo() throws IOException {
		ensureReadInitial();
		return origInfo;
	}

	public AttributeSet getAuthenticatedAttributes() throws IOException {
		// Trailing fields lie after the content, so fetching them discards any unread content
		// first.
		terminate();
		return authenticatedAttribs;
	}

	public AttributeSet getUnauthenticatedAttributes() throws IOException {
		terminate();
		return unauthenticatedAttribs;
	}

	public BigInteger getVersionNumber() throws IOException {
		ensureReadInitial();
		return version.getValue();
	}

	public ASN1Integer getVersion() throws IOException {
		ensureReadInitial();
		return version;
	}

	public AlgorithmIdentifier getMACAlgID() throws IOException {
		ensureReadInitial();
		return macAlgorithm;
	}

	public AlgorithmIdentifier getDigestAlgID() throws IOException {
		ensureReadInitial();
		return digestAlgID;
	}

	public byte[] getMAC() throws IOException {
		terminate();
		return macCode;
	}
}
