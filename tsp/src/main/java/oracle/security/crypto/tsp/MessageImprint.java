package oracle.security.crypto.tsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.Utils;

/**
 * 
 * A timestamp query structure, as defined by the IETF PKIX TSP standard as follows:
 * 
 * <pre>
 *       MessageImprint ::= SEQUENCE &quot;{&quot;
 *           hashAlgorithm                AlgorithmIdentifier,
 *           hashedMessage                OCTET STRING &quot;}&quot;
 * </pre>
 * 
 * 
 */
public class MessageImprint implements ASN1Object {
	// Cached ASN.1 DER encoding of this object.
	private ASN1Sequence cache;

	/**
	 * Both fields must be set before encoding; toASN1Sequence throws TSPFormatException if either
	 * is null.
	 */
	private AlgorithmIdentifier hashAlgorithm;

	private byte[] hashedMessage;

	/**
	 * 
	 * Creates a new instance of this class with the given parameters. One can elect to pass a
	 * message that has been explicitly hashed by the caller, or one can pass it an existing message
	 * and elect to have it hashed with the given algorithm.
	 * 
	 * @param alg
	 *            The <tt>AlgorithmIdentifier</tt> for the algorithm used to hash this message.
	 * @param message
	 *            The byte array containing the data to be hashed.
	 * @param hashMessage
	 *            If set to <tt>true</tt> then this constructor hashes the <tt>message</tt>
	 *            parameter with the algorithm named by <tt>alg</tt>; otherwise <tt>message</tt>
	 *            is taken as the hash itself.
	 */
	public MessageImprint(AlgorithmIdentifier alg, byte[] message, boolean hashMessage)
			throws NoSuchAlgorithmException {
		// Assigned before hashing because getHash reads the algorithm name from this field.
		hashAlgorithm = alg;
		if (hashMessage) {
			hashedMessage = getHash(message);
		} else {
			// Copied so later changes to the caller's array do not alter this imprint.
			hashedMessage = message.clone();
		}
	}

	/**
	 * 
	 * Deserializes this object from an <tt>InputStream</tt> containing its DER encoding.
	 * 
	 * @param is
	 *            The <tt>InputStream</tt> to read from.
	 * @throws IOException
	 *             if input fails or encoding is invalid.
	 */
	public MessageImprint(InputStream is) throws IOException {
		input(is);
	}

	/**
	 * Serializes this object to an <tt>OutputStream</tt>.
	 * 
	 * @param os
	 *            The <tt>OutputStream</tt> to write to.
	 * @throws IOException
	 *             if output fails.
	 */
	public void output(OutputStream os) throws IOException {
		toASN1Sequence().output(os);
	}

	/**
	 * Deserializes this object from an <tt>InputStream</tt>. This method allows this class to serve
	 * as a composite object.
	 * 
	 * @param is
	 *            The <tt>InputStream</tt> to read from.
	 * @throws IOException
	 *             if input fails.
	 */
	public void input(InputStream is) throws IOException {
		cache = new ASN1Sequence(is);
		// Exactly two elements are required: the algorithm identifier and the hash octet string.
		if (cache.size() != 2) {
			throw new TSPFormatException("Invalid format for messageImprint field");
		}
		hashAlgorithm = new AlgorithmIdentifier((ASN1Sequence) cache.elementAt(0));
		hashedMessage = ((ASN1OctetString) cache.elementAt(1)).getValue();
	}

	/**
	 * Gets the length of the deserialized representation of this object.
	 * 
	 * @return The length of the deserialized representation, or -1 if this object cannot be so
	 *         represented.
	 */
	public int length() {
		// Returns -1 when either field is unset, because building the sequence then throws.
		try {
			return toASN1Sequence().length();
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * 
	 * Returns the <tt>AlgorithmIdentifier</tt> object representing the algorithm used to generate
	 * the <tt>hashedMessage</tt>.
	 * 
	 * @return The <tt>AlgorithmIdentifier</tt> used to hash the message.
	 */
	public AlgorithmIdentifier getHashAlgorithm() {
		return hashAlgorithm;
	}

	/**
	 * Returns the hash of the message to be timestamped.
	 * 
	 * @return A byte array containing the hashed message.
	 */
	public byte[] getHashedMessage() {
		// A copy is returned so callers cannot change the stored hash.
		return hashedMessage.clone();
	}

	/**
	 * Determines if this object is deeply equal to specified object
	 * 
	 * @param o
	 *            The object to determine equality with.
	 * @return <tt>true</tt> if this object is equal to the specified object, <tt>false</tt>
	 *         otherwise.
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		MessageImprint mi = (MessageImprint) o;
		// Equality is by DER encoding, so algorithm and hash must both match byte for byte.
		if (Utils.areEqual(Utils.toBytes(this), Utils.toBytes(mi))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns a printed representation of this object.
	 * 
	 * @return A printed representation of this object.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("{ hashAlgorithm = ");
		sb.append(hashAlgorithm);
		sb.append(", hashedMessage = ");
		sb.append(Utils.toHexString(hashedMessage));
		sb.append(" }");
		return sb.toString();
	}

	private ASN1Sequence toASN1Sequence() throws IOException {
		// The sequence is built once and then reused by output and length.
		if (cache != null) {
			return cache;
		}

		ASN1Sequence seq = new ASN1Sequence();
		if (hashAlgorithm != null) {
			seq.addElement(hashAlgorithm);
			if (hashedMessage != null) {
				seq.addElement(new ASN1OctetString(hashedMessage));
				cache = seq;
				return seq;
			} else {
				throw new TSPFormatException("hashedMessage field not set");
			}
		} else {
			throw new TSPFormatException("hashAlgorithm field not set");
		}
	}

	private byte[] getHash(byte[] data) throws NoSuchAlgorithmException {
		// The digest name comes from TSPUtils.getAlgoName. An algorithm unknown to the installed
		// providers raises NoSuchAlgorithmException.
		MessageDigest md = MessageDigest.getInstance(TSPUtils.getAlgoName(hashAlgorithm));
		return md.digest(data);
	}

	private void update() {
		cache = null;
	}
}
