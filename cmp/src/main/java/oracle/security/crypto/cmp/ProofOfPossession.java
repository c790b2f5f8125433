package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.util.OutputGenerationException;
import oracle.security.crypto.util.StreamableOutputException;

/**
 * ProofOfPossession is used by the client to prove that it is in possession
 * of the private key corresponding to the public key for which it wishes
 * to have a certificate.
 */

public abstract class ProofOfPossession implements ASN1Object {

	// Possible types
	public static class Type {
		// POPMethods tags
		public static final Type RA_VERIFIED = new Type(0);
		public static final Type SIGNATURE = new Type(1);
		public static final Type KEY_ENCIPHERMENT = new Type(2);
		public static final Type KEY_AGREEMENT = new Type(3);

		private int value;

		/**
		 * Types are fixed shared instances compared by identity, and value is the POPMethods
		 * context tag.
		 */
		private Type(int value) { this.value = value; }

		public int getValue() { return value; }

		public String toString() {
			switch(value) {
			case 0: return "raVerified";
			case 1: return "signature";
			case 2: return "keyEncipherment";
			case 3: return "keyAgreement";
			default: return "tag" + value;
			}
		}
	}

	// Possible subsequentMessage values
	public static class SubsequentMsg {
		// SubsequentMessage
		public static final SubsequentMsg ENCR_CERT = new SubsequentMsg(0);
		public static final SubsequentMsg CHALLENGE_RESP = new SubsequentMsg(1);

		private int value;

		private SubsequentMsg(int value) { this.value = value; }

		int getValue() { return value; }

		public String toString() {
			switch(value) {
			case 0: return "encrCert";
			case 1: return "challengeResp";
			default: return "tag" + value;
			}
		}
	}

	private transient ASN1Object contents;

	// Accessor methods
	public abstract Type getType();

	// static constructor methods
	public static ProofOfPossession inputInstance(InputStream is)
		  throws IOException {
		// Reads the identifier octet and keeps its low five bits, so only single-octet tags are
		// recognised. For example, 0xA1 gives tag 1.
		PushbackInputStream pis = new PushbackInputStream(is);
		int id = pis.read();
		int tag = (id & 0x1f);
		ProofOfPossession pop = null;

		if (tag == 0) {
			// replace the implicit tag with the NULL tag
			pis.unread(5);
			pop = new RAVerifiedPOP(pis);
		}
		else if (tag == 1) {
			// replace the implicit tag with the SEQUENCE tag
			pis.unread((id & 0x20) + 16);
			pop = new SignaturePOP(pis);
		}
		else if (tag == 2) {
			// Tags 2 and 3 are explicit, so the original octet is pushed back and the inner value
			// is read through the constructed wrapper.
			pis.unread(id);
			ASN1ConstructedInputStream cis = new ASN1ConstructedInputStream(pis, 2);
			pop = new KeyEnciphermentPOP(cis);
			cis.terminate();
		}
		else if (tag == 3) {
			pis.unread(id);
			ASN1ConstructedInputStream cis = new ASN1ConstructedInputStream(pis, 3);
			pop = new KeyAgreementPOP(cis);
			cis.terminate();
		}
		else throw new ASN1FormatException("Unexpected POP tag: " + tag);

		return pop;
	}

	// Abstract methods
	abstract ASN1Object toASN1Object(); // generates contents
	abstract void clearCache(); // invalidates internal caches to update

	// Concrete methods
	public void output(OutputStream os) throws IOException {
		// Output failures from an incomplete structure are rethrown as OutputGenerationException.
		try { toASN1().output(os); }
		catch(StreamableOutputException soe) {
			throw new OutputGenerationException(soe.toString());
		}
	}

	public int length() { return toASN1().length(); }

	// Private and protected methods
	void update() {
		// Clears this class's tagged encoding and then the subclass cache, so both are rebuilt on
		// the next output.
		contents = null;
		clearCache();
	}

	private ASN1Object toASN1() {
		if (contents == null) {
			// The tag comes from the subclass type and must match the tag that inputInstance
			// dispatches on.
			int tag = getType().getValue();
			ASN1Object pop = toASN1Object();

			if (tag == 0 || tag == 1) {
				// RAVerifiedPOP and SignaturePOP are implicitly tagged
				contents = ASN1Utils.addImplicitTag(pop, tag);
			}
			else if (tag == 2 || tag == 3) {
				// explicitly tagged
				contents = new ASN1GenericConstructed(pop, tag);
			}
			else throw new StreamableOutputException
					   ("Unrecognized proof-of-possession tag: " + tag);
		}

		return contents;
	}
}
