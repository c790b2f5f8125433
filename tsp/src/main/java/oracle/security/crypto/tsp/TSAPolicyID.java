package oracle.security.crypto.tsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.util.Utils;

/**
 * 
 * <p>
 * <tt>TSAPolicyID</tt> encodes the policy a <tt>TSA</tt> must use when issuing a <tt>TimeStampToken</tt>.
 * 
 * <p>
 * The IETF PKIX TSP standard is as follows:
 * 
 * <pre>
 * TSAPolicyId ::= OBJECT IDENTIFIER
 * </pre>
 * 
 */
public class TSAPolicyID implements ASN1Object {
	/**
	 * The whole encoding is this OBJECT IDENTIFIER, with no enclosing sequence. It stays null
	 * until a constructor sets it.
	 */
	private ASN1ObjectID id;

	/**
	 * Construct a <tt>TSAPolicyID<tt> by reading its representation from the input stream.
	 *
	 * @param is
	 *           The <tt>InputStream</tt> to read from.
	 * @throws IOException
	 *            in IO error or illegal value of TSA policy identifier.           
	 */
	public TSAPolicyID(InputStream is) throws IOException {
		input(is);
	}

	/**
	 * Construct a <tt>TSAPolicyID<tt> from an object identifier.
	 *
	 * @param id
	 *           The <tt>TSAPolicyID</tt> value.
	 * @throws IOException
	 *            declared only; this constructor does not throw it.
	 */
	public TSAPolicyID(ASN1ObjectID id) throws IOException {
		// No copy is made; the given identifier object is shared with the caller.
		this.id = id;
	}

	/**
	 * Serializes this object to an <tt>OutputStream</tt>.
	 *
	 * @param os
	 *           The <tt>OutputStream</tt> to write to.
	 * @throws IOException
	 *             if output fails.
	 */
	public void output(OutputStream os) throws IOException {
		id.output(os);
	}

	/**
	 * Read a <tt>TSAPolicyID<tt> object from an input stream.
	 *
	 * @param is
	 *            The <tt>InputStream</tt> to read from.
	 * @throws IOException
	 *            in IO error or illegal value of TSA policy identifier.           
	 */
	public void input(InputStream is) throws IOException {
		// Replaces any previous identifier with the one read from the stream.
		id = new ASN1ObjectID(is);
	}

	/**
	 * Get the encoded length of the policy identifier
	 * 
	 * @return The encoded length of the policy identifier.
	 */
	public int length() {
		try {
			// Any failure, including an unset id, is reported as -1.
			return id.length();
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Get the policy identifier as an <code>ASN1ObjectID</code>.
	 * 
	 * @return The <tt>ASN1ObjectID<tt> policy
	 * identifier.
	 */
	public ASN1ObjectID getID() {
		return id;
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
		TSAPolicyID pid = (TSAPolicyID) o;
		// Compared by encoding, so two instances holding the same OID are equal.
		if (Utils.areEqual(Utils.toBytes(this), Utils.toBytes(pid))) {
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
		return id.toString();
	}
}
