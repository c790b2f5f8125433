package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Object;

/**
 * PKIMessageBody is the base of every CMP message body. Each body is written
 * under its PKIBody choice tag, explicitly tagged.
 *
 * <pre>
 * PKIBody ::= CHOICE {
 *       ir       [0]  CertReqMessages,
 *       ip       [1]  CertRepMessage,
 *       ...
 *       certConf [24] CertConfirmContent }
 * </pre>
 *
 * @see PKIMessage
 */
public abstract class PKIMessageBody implements ASN1Object {

	// Possible types
	public static class Type {
		// PKIBody tags
		public static final Type INITIALIZATION_REQUEST = new Type(0);
		public static final Type INITIALIZATION_RESPONSE = new Type(1);
		public static final Type PKCS10_CERT_REQUEST = new Type(4);
		public static final Type POP_CHALLENGE = new Type(5);
		public static final Type POP_RESPONSE = new Type(6);
		public static final Type KEY_UPDATE_REQUEST = new Type(7);
		public static final Type KEY_UPDATE_RESPONSE = new Type(8);
		public static final Type KEY_RECOVERY_REQUEST = new Type(9);
		public static final Type KEY_RECOVERY_RESPONSE = new Type(10);
		public static final Type REVOCATION_REQUEST = new Type(11);
		public static final Type REVOCATION_RESPONSE = new Type(12);
		public static final Type CA_KEY_UPDATE_ANNOUNCEMENT = new Type(15);
		public static final Type REVOCATION_ANNOUNCEMENT = new Type(17);
		public static final Type NESTED_MESSAGE = new Type(20);
		public static final Type GENERAL_RESPONSE = new Type(22);
		public static final Type CERTIFICATE_CONFIRM = new Type(24);

		private int value;

		/**
		 * Types are fixed shared instances compared by identity, and value is the PKIBody
		 * context tag.
		 */
		private Type(int value) { this.value = value; }

		/**
		 * The value is both the explicit tag that toASN1 writes and the tag that inputInstance
		 * dispatches on.
		 */
		public int getValue() { return value; }

		public String toString() {
			switch(value) {
			case 0: return "ir";
			case 1: return "ip";
			case 4: return "p10cr";
			case 5: return "popdecc";
			case 6: return "popdecr";
			case 7: return "kur";
			case 8: return "kup";
			case 9: return "krr";
			case 10: return "krp";
			case 11: return "rr";
			case 12: return "rp";
			case 15: return "ckuann";
			case 17: return "rann";
			case 20: return "nested";
			case 22: return "genp";
			case 24: return "certConf";
			default: return "tag" + value;
			}
		}
	}

	private transient ASN1Object contents;

	public PKIMessageBody() { }

	// Accessor methods
	public abstract Type getType();

	// static constructor methods

	/**
	 * Reads one explicitly tagged PKIBody and returns the body class of its tag.
	 */
	public static PKIMessageBody inputInstance(InputStream is)
		  throws IOException {
		// Peeks the identifier octet; the tag number is its low five bits.
		PushbackInputStream pis = new PushbackInputStream(is);
		// read() takes exactly one byte from is, and unread hands it back to pis. That way cis
		// starts at the identifier octet itself.
		int id = pis.read();
		// For example, identifier octet 0xA8 has low five bits 01000, giving tag 8, which is a kup
		// body.
		int tag = (id & 0x1f);
		pis.unread(id);
		ASN1ConstructedInputStream cis = new ASN1ConstructedInputStream(pis, tag);
		PKIMessageBody body = null;

		switch(tag) {
		case 0: body = new InitializationRequest(cis); break;
		case 1: body = new InitializationResponse(cis); break;
		case 4: body = new PKCS10CertReq(cis); break;
		case 5: body = new POPChallenge(cis); break;
		case 6: body = new POPResponse(cis); break;
		case 7: body = new KeyUpdateRequest(cis); break;
		case 8: body = new KeyUpdateResponse(cis); break;
		case 9: body = new KeyRecoveryRequest(cis); break;
		case 10: body = new KeyRecoveryResponse(cis); break;
		case 11: body = new RevocationRequest(cis); break;
		case 12: body = new RevocationResponse(cis); break;
		case 15: body = new CAKeyUpdateAnn(cis); break;
		case 17: body = new RevAnnouncement(cis); break;
		case 20: body = new NestedMessage(cis); break;
		case 22: body = new GeneralResponse(cis); break;
		case 24: body = new CertConfirm(cis); break;
		// Tags with no Type constant, such as 2, 3 or 13, stop the read with a format error.
		default: throw new ASN1FormatException("Unsupported PKIBody tag: " + tag);
		}
		// Closes the explicit choice tag once the body constructor has read its content.
		cis.terminate();

		return body;
	}

	// Abstract methods
	abstract ASN1Object toASN1Object(); // generates contents
	abstract void clearCache(); // invalidates internal caches to update

	// Concrete methods
	public void output(OutputStream os) throws IOException {
		toASN1().output(os);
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
		// The subclass content is wrapped in an explicit tag equal to the Type value. For example,
		// a kup body becomes [8] around its CertRepMessage.
		if (contents == null)
			contents = new ASN1GenericConstructed(toASN1Object(), getType().getValue());
		return contents;
	}
}
