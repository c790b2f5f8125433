package oracle.security.crypto.tsp;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import oracle.security.crypto.asn1.ASN1Boolean;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.X509ExtensionSet;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;
import oracle.security.crypto.util.Utils;

/**
 * Specifies a <tt>TSPTimeStampReq</tt> message, as defined by the IETF PKIX in the standard RFC
 * 3161 as follows:
 * 
 * <pre>
 * 		TimeStampReq ::= SEQUENCE {
 * 		   version                    INTEGER  { v1(1) },
 * 		   messageImprint             MessageImprint,
 * 			--a hash algorithm OID and the hash value of the data to be
 * 			--time-stamped
 * 		   reqPolicy                  TSAPolicyId				  OPTIONAL,
 * 		   nonce                      INTEGER                     OPTIONAL,
 * 		   certReq                    BOOLEAN                     DEFAULT FALSE,
 * 		   extensions                 [0] IMPLICIT Extensions     OPTIONAL	  }
 * </pre>
 * 
 */
public class TSPTimeStampReq extends TSPMessage {
	/**
	 * Only version 1 is handled. parseMessage rejects any other value, and getEncoded writes the
	 * literal 1.
	 */
	private final int version = 1;

	private MessageImprint messageImprint;

	private TSAPolicyID reqPolicy;

	private BigInteger nonce;

	/**
	 * Stays false when the field is absent, matching DEFAULT FALSE in the syntax.
	 */
	private boolean certReq = false;

	private X509ExtensionSet extensions;

	// Cached ASN.1 DER encoding of this object.
	private byte[] cache;

	// Constructors

	/**
	 * Creates a new TSPTimeStampReq object with all fields set to null.
	 */
	public TSPTimeStampReq() {
		// The cast selects the BigInteger overload; a bare null would be ambiguous between byte[]
		// and BigInteger.
		this(null, null, (BigInteger) null, false, null);
	}

	/**
	 * 
	 * Creates a new timestamp request using the given <code>MessageImprint</code>. This
	 * constructor is the simplest way to create a valid timestamp request.
	 * 
	 * @param mi
	 *            <code>MessageImprint</code> object associated with this request. The default
	 *            value is <code>null</code>.
	 */
	public TSPTimeStampReq(MessageImprint mi) {
		this(mi, null, (BigInteger) null, false, null);
	}

	/**
	 * Creates a new timestamp request using the given fields.
	 * 
	 * In general, when supplied with arguments for which a default exists (false for certReq and
	 * null for the object references), this constructor is the most simply way to create a useable
	 * <tt>TSPTimeStampReq</tt> object.
	 * 
	 * @param mi
	 *            <code>MessageImprint</code> object associated with this request. The default
	 *            value is <code>null</code>.
	 * @param reqPolicy
	 *            <code>TSAPolicyID</code> ID the <code>TSA</code> must use to generate this
	 *            request.
	 * @param nonce
	 *            Integer value associated with this request. The default value is <code>null
	 * </code>.
	 * @param certReq
	 *            Field indicating whether the <code>TSA</code> must include a TSA certificate in
	 *            the response. The default value is <code>false</code>.
	 * @param extensions
	 *            <code>X509ExtensionSet</code> object associated with this request. The default
	 *            value is <code>null</code>.
	 */
	public TSPTimeStampReq(MessageImprint mi, TSAPolicyID reqPolicy, byte[] nonce,
			boolean certReq, X509ExtensionSet extensions) {
		messageImprint = mi;
		this.reqPolicy = reqPolicy;
		if (nonce != null) {
			// The bytes are read as big-endian two's complement, so a leading byte of 0x80 or more
			// gives a negative nonce: {0x80} becomes -128. An empty array makes BigInteger throw
			// NumberFormatException.
			this.nonce = new BigInteger(nonce.clone());
		}
		this.certReq = certReq;
		this.extensions = extensions;
	}

	/**
	 * Does the same thing as the above constructor, but with the nonce set be to a BigInteger.
	 * 
	 */
	public TSPTimeStampReq(MessageImprint mi, TSAPolicyID reqPolicy, BigInteger nonce,
			boolean certReq, X509ExtensionSet extensions) {
		messageImprint = mi;
		this.reqPolicy = reqPolicy;
		if (nonce != null) {
			this.nonce = nonce;
		}
		this.certReq = certReq;
		this.extensions = extensions;
	}

	/**
	 * Construct an object from an resource input stream. The TimeStampReq may be sent in its DER
	 * encoded form by content-type <code>application/timestamp-query</code>, using the POST
	 * method.
	 * 
	 * @param is
	 *            The <tt>InputStream</tt> to input the byte array.
	 */
	public TSPTimeStampReq(InputStream is) throws IOException {
		input(is);
	}

	/** Return integer version value. */
	public int getVersion() {
		return this.version;
	}

	/** Return TSPMessageImprint object. */
	public MessageImprint getMessageImprint() {
		return messageImprint;
	}

	/**
	 * Set a MessageImprint
	 * 
	 * @param mi
	 *            The <tt>MessageImprint</tt> to associate with this timestamp query.
	 */
	public void setMessageImprint(MessageImprint mi) {
		messageImprint = mi;
		update();
	}

	/** Return TSAPolicyID object. */
	public TSAPolicyID getReqPolicy() {
		return reqPolicy;
	}

	/** Set a TSAPolicyID object */
	public void setReqPolicy(TSAPolicyID id) {
		reqPolicy = id;
		update();
	}

	/**
	 * Get the nonce
	 * 
	 * @return The nonce associated with the query, or <tt>null</tt> if none is set.
	 */
	public byte[] getNonce() {
		// toByteArray gives the minimal two's complement form, which can differ from the bytes
		// supplied: {0x00, 0x01} comes back as {0x01}.
		return this.nonce != null ? this.nonce.toByteArray() : null;
	}

	/**
	 * Get the nonce as a BigInteger. Being a BigInteger it may be negative, if the bytes come from
	 * a negative DER coding. Far fetch in practice, but possible. ASN.1 requires a two's complement
	 * encoding.
	 * 
	 * @return the nonce as a BigInteger
	 */
	public BigInteger getNonceAsBigInteger() {
		return this.nonce;
	}

	/**
	 * Set the Nonce as an BigInteger object.
	 * 
	 * @param data
	 *            <code>BigInteger</code> object containing the Nonce data.
	 */
	public void setNonce(BigInteger data) {
		nonce = data;
		update();
	}

	/**
	 * Set the Nonce in an internal BigInteger object.
	 * 
	 * @param data
	 *            <code>byte[]</code> array containing the Nonce data.
	 */
	public void setNonce(byte[] data) {
		nonce = new BigInteger(data.clone());
		update();
	}

	/**
	 * Does the TSQ request the TSA's cert?
	 * 
	 * @return <tt>true</tt> if the TSA's certificate is requested, <tt>false</tt>
	 *         otherwise.
	 */
	public boolean getCertReq() {
		return certReq;
	}

	/**
	 * Sets whether the TSA's signing certificate is requested in the response.
	 * 
	 * @param b
	 *            The certificate request flag.
	 */
	public void setCertReq(boolean b) {
		certReq = b;
		update();
	}

	/**
	 * Get this object's X509ExtensionSet
	 * 
	 * @return The <tt>X509ExtensionSet</tt> associated with this message.
	 */
	public X509ExtensionSet getExtensions() {
		return extensions;
	}

	/**
	 * Set this object's X509ExtensionSet
	 * 
	 * @param ext
	 *            The <tt>X509ExtensionSet</tt> to be set.
	 */
	public void setExtensions(X509ExtensionSet ext) {
		extensions = ext;
		update();
	}

	/**
	 * Determines if this object is deeply equal to specified object
	 * 
	 * @param o
	 *            The object to determine equality with.
	 * @return <tt>true</tt> if this object is equal to the specified object,
	 *         <tt>false</tt> otherwise.
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		TSPTimeStampReq tsq = (TSPTimeStampReq) o;
		// Equality is by encoded bytes. A request parsed from a stream is compared by the bytes it
		// was received as.
		if (Utils.areEqual(Utils.toBytes(this), Utils.toBytes(tsq))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns a printable representation of this object.
	 * 
	 * @return A printable representation of this object.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("version = ");
		sb.append(version);
		sb.append(", ");
		sb.append("messageImprint = ");
		sb.append(messageImprint != null ? messageImprint.toString() : "null");
		sb.append(", ");
		sb.append("reqPolicy = ");
		sb.append(reqPolicy != null ? reqPolicy.toString() : "null");
		sb.append(", ");
		sb.append("nonce = ");
		sb.append(nonce != null ? Utils.toHexString(nonce.toByteArray()) : "null");
		sb.append(", ");
		sb.append("certReq = ");
		sb.append(certReq);
		sb.append(", ");
		sb.append("extensions = ");
		sb.append(extensions != null ? extensions.toString() : "null");
		return sb.toString();
	}

	/**
	 * Input internal data
	 */
	protected void parseMessage(byte[] data) throws IOException {
		ASN1SequenceInputStream sis = new ASN1SequenceInputStream(
				new UnsyncByteArrayInputStream(data));

		// Version
		int v;
		// The version must come first and must equal 1.
		if ((v = new ASN1Integer(sis).intValue()) != this.version) {
			throw new TSPFormatException("Unsupported version: " + v);
		}

		// MessageImprint
		messageImprint = new MessageImprint(sis);
		int tag;
		// Optional fields
		while (sis.available() > 0) {
			// Optional fields are told apart by tag number only: 6 OBJECT IDENTIFIER, 2 INTEGER, 1
			// BOOLEAN, 0 the context tag [0]. They are accepted in any order, and a repeated field
			// overwrites the earlier value.
			tag = sis.getCurrentTag();
			switch (tag) {
			case 6: // TSA Policy Id
				reqPolicy = new TSAPolicyID(sis);
				break;

			case 2: // Nonce
				nonce = new ASN1Integer(sis).getValue();
				break;

			case 1: // cert_req
				this.certReq = new ASN1Boolean(sis).getValue();
				break;

			case 0: // Extensions, [0] IMPLICIT; read as a SEQUENCE
				// The implicit tag replaces the SEQUENCE tag, so it is set back to 16 before
				// X509ExtensionSet parses the content.
				sis.setCurrentTag(16);
				extensions = new X509ExtensionSet(sis);
				break;

			default:
				// Any other tag ends parsing with TSPFormatException; fields read before it remain
				// set.
				throw new TSPFormatException("Unrecognized field.");
			}
		}
		// The received bytes are kept so getEncoded returns them unchanged. Rebuilding would
		// drop a certReq FALSE that the sender wrote.
		cache = data.clone();
	}

	/**
	 * Return the DER encoded form of this object.
	 */
	protected byte[] getEncoded() throws IOException {
		if (cache != null) {
			return cache;
		}
		ASN1Sequence seq = new ASN1Sequence();
		// Version 
		seq.addElement(new ASN1Integer(1L));
		// A fresh encoding needs messageImprint; without it TSPFormatException is thrown after the
		// version is added.
		if (messageImprint != null) {
			// MessageImprint
			seq.addElement(messageImprint);
			// Optional Fields
			if (reqPolicy != null) {
				seq.addElement(reqPolicy);
			}
			if (nonce != null) {
				seq.addElement(new ASN1Integer(nonce));
			}
			// certReq is DEFAULT FALSE, so DER writes it only when true.
			if (certReq) {
				seq.addElement(new ASN1Boolean(certReq));
			}
			if (extensions != null) {
				// Extensions are encoded with their SEQUENCE tag replaced by [0], the reverse of
				// the retagging in parseMessage.
				seq.addElement(ASN1Utils.addImplicitTag(extensions, 0));
			}
			cache = Utils.toBytes(seq);
			return cache.clone();
		}
		throw new TSPFormatException("messageImprint field not set");
	}

	// Other private methods
	private void update() {
		// Every setter calls this, so the next getEncoded rebuilds the encoding from the current
		// fields and caches it again.
		cache = null;
	}
}
