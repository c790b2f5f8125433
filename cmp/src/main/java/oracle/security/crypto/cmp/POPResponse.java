/*
 * Holds the challenge integers of a proof-of-possession response and converts them to and from a
 * SEQUENCE OF INTEGER. The integers keep their insertion order. toASN1Object encodes them lazily
 * into a cached sequence, addChallengeInt and input call update() when the list changes, and
 * clearCache() drops the cached sequence.
 */
package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.util.Utils;

/**
 * POPResponse holds the challenge integers of a proof-of-possession
 * response message body.
 */

public class POPResponse extends PKIMessageBody {

	private static final Type TYPE = Type.POP_RESPONSE;

	// SequenceOf Integer challengeInts
	private Vector challengeInts = new Vector();

	/**
	 * Cached SEQUENCE, either built by toASN1Object or kept from input so that re-encoding returns
	 * the received form.
	 */
	private transient ASN1Object contents;

	// Constructors
	public POPResponse() { }

	public POPResponse(BigInteger challengeInt) {
		challengeInts.addElement(challengeInt);
	}

	public POPResponse(InputStream is) throws IOException { input(is); }

	// Setup methods
	public void addChallengeInt(BigInteger challengeInt) {
		challengeInts.addElement(challengeInt);
		update();
	}

	// Accessor methods
	public Vector getChallengeInts() { return challengeInts; }

	public Type getType() { return TYPE; }

	public String toString() {
		return TYPE + " { challengeInts = " +
			Utils.toString(challengeInts) + " }";
	}

	public void input(InputStream is) throws IOException {
		update();

		contents = new ASN1Sequence(is);

		ASN1SequenceInputStream sis = new ASN1SequenceInputStream
			  (Utils.toStream(contents));

		// Empties the list so a parse replaces earlier integers; the loop reads INTEGERs until the
		// sequence ends, and an empty sequence leaves the list empty.
		challengeInts.removeAllElements();
		while (sis.hasMoreData())
			challengeInts.addElement(ASN1Integer.inputValue(sis));

		sis.terminate();
	}

	/**
	 * Encodes the integers in list order, so 5 then 7 gives SEQUENCE { INTEGER 5, INTEGER 7 };
	 * each element must be a BigInteger or the cast fails.
	 */
	ASN1Object toASN1Object() {
		if (contents == null) {
			ASN1Sequence s = new ASN1Sequence();
			int n = challengeInts.size();
			for (int i=0; i<n; ++i)
				s.addElement(new ASN1Integer
							 ((BigInteger)challengeInts.elementAt(i)));

			contents = s;
		}

		return contents;
	}

	void clearCache() {
		contents = null;
	}
}
