package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1Null;
import oracle.security.crypto.asn1.ASN1Object;

/**
 * RAVerifiedPOP is used when the registration authority (RA) has performed
 * sufficient due diligence to confirm that the end-entity owns the private
 * key corresponding to the public key for which it wants a certificate
 * issued to it.
 */

public class RAVerifiedPOP extends ProofOfPossession {

	private static final Type TYPE = Type.RA_VERIFIED;

	private transient ASN1Object contents;

	// Constructors
	public RAVerifiedPOP() { }

	public RAVerifiedPOP(InputStream is) throws IOException { input(is); }

	public Type getType() { return TYPE; }

	public String toString() { return TYPE + " { null }"; }

	// Service methods
	public void input(InputStream is) throws IOException {
		update();
		// The body is an ASN.1 NULL. When read through inputInstance, the context tag 0 has
		// already been replaced by the NULL tag.
		contents = new ASN1Null(is);
	}

	ASN1Object toASN1Object() {
		// A NULL carries no data, so a fresh one is built whenever none is cached.
		if (contents == null)
			contents = new ASN1Null();
		return contents;
	}

	void clearCache() { contents = null; }
}
