/*
 * Models a signature-based proof of possession with three parts: an optional poposkInput sequence,
 * the signature algorithm, and the signature bytes. poposkInput holds an authInfo choice followed
 * by the SubjectPublicKeyInfo, where authInfo is either an explicitly [0]-tagged sender name or a
 * password-based MAC over the public key. Two constructors build poposkInput from a key plus a
 * sender or a password, and sign() then signs its DER encoding with the JCA Signature named by
 * sigAlgID. input() parses an encoded structure, and the getters decode poposkInput into transient
 * fields on first use. output() and length() share a cached encoding that cannot be built until a
 * signature exists.
 */
package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

import oracle.security.crypto.asn1.ASN1BitString;
import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.GeneralName;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.PBMacAlgID;
import oracle.security.crypto.core.PasswordBasedMAC;
import oracle.security.crypto.util.CryptoUtils;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.Utils;

class POPOSigningKey implements ASN1Object {

	// Variables
	private ASN1Sequence poposkInput;
	/**
	 * Names the signature algorithm; CMPUtils.getAlgoName maps it to the JCA name used both for
	 * signing and for verifying.
	 */
	private AlgorithmIdentifier sigAlgID;
	/**
	 * Raw signature bytes, null until sign() or input() sets them; toASN1 refuses to encode while
	 * this is null.
	 */
	private byte[] signature;
	/**
	 * Cached encoding, either built by toASN1 or the sequence read by input(); sign() and update()
	 * clear it so the next output rebuilds it.
	 */
	private transient ASN1Object contents;

	// Set once the fields below have been decoded from poposkInput
	private transient boolean decodedPoposkInput = false;

	// authInfo choice of poposkInput
	private transient GeneralName sender; // Tag 0

	/**
	 * SEQUENCE of macAlgID and the MAC as a BIT STRING; it is set only when authInfo is the MAC
	 * choice, and then sender is null.
	 */
	private transient ASN1Sequence pkMac;
	private transient AlgorithmIdentifier macAlgID;
	private transient byte[] macBytes;

	// used part of poposkInput for signing purposes
	private transient ASN1Sequence spki;

	private transient PublicKey pubKey;
	private transient oracle.security.crypto.core.PublicKey oraPubKey;

	// Constructors
	public POPOSigningKey(AlgorithmIdentifier sigAlgID) {
		// poposkInput stays null here, so toASN1 writes only the algorithm and the signature.
		this.sigAlgID = sigAlgID;
	}

	/**
	 * Sender form of authInfo: the name is wrapped in an explicit [0] tag and followed by the SPKI
	 * built from the key converted to the library's key type; a key that cannot be converted
	 * surfaces as InvalidKeyException.
	 */
	public POPOSigningKey(AlgorithmIdentifier sigAlgID, PublicKey pubKey,
		  GeneralName sender) throws InvalidKeyException {
		poposkInput = new ASN1Sequence();
		this.sender = sender;
		poposkInput.addElement(new ASN1GenericConstructed(sender, 0));
		this.pubKey = pubKey;
		spki = CryptoUtils.subjectPublicKeyInfo
						   (CMPUtils.toPhaosPublicKey(pubKey));
		poposkInput.addElement(spki);
		this.sigAlgID = sigAlgID;
		oraPubKey = CMPUtils.toPhaosPublicKey(pubKey);
	}

	public POPOSigningKey(AlgorithmIdentifier sigAlgID, PublicKey pubKey,
		  byte[] password, SecureRandom sr)
			throws AlgorithmIdentifierException {

		// salt plus password make up at least 20 bytes
		int saltLen = 8;
		// Pads the salt so that salt plus password reach 20 bytes, never going below 8: a 5-byte
		// password gives moreSalt 7 and a 15-byte salt, while a password of 12 or more bytes keeps
		// the salt at 8.
		int moreSalt = 20 - (password.length + saltLen);
		if (moreSalt > 0) saltLen += moreSalt;

		byte[] salt = new byte [saltLen];

		// Mixes 20 bytes from SecureRandom's seed generator into sr before the salt is drawn.
		sr.setSeed(SecureRandom.getSeed(20));

		sr.nextBytes(salt);

		PasswordBasedMAC pbmac = new PasswordBasedMAC(
			  new PBMacAlgID(salt, AlgID.sha1, BigInteger.valueOf(1024),
							 AlgID.hmacSHA), password);

		try {
			this.pubKey = pubKey;

			oraPubKey = CMPUtils.toPhaosPublicKey(pubKey);
			spki = CryptoUtils.subjectPublicKeyInfo(oraPubKey);
			// The MAC covers the DER encoding of the SPKI, the same bytes that follow pkMac in
			// poposkInput.
			macBytes = pbmac.computeDigest(Utils.toBytes(spki));
		}
		catch(InvalidKeyException exc) {
			// A key that cannot be converted is reported as AlgorithmIdentifierException, the only
			// checked exception this constructor declares.
			throw new AlgorithmIdentifierException(exc.toString());
		}

		pkMac = new ASN1Sequence();
		// Taken back from pbmac, so the encoded identifier is the one the MAC was computed with.
		macAlgID = pbmac.getAlgID();
		pkMac.addElement(macAlgID);
		pkMac.addElement(new ASN1BitString(macBytes));

		// pkMac comes first as the authInfo choice; decodePoposkInput tells it apart from the
		// sender form by its SEQUENCE tag 16.
		poposkInput = new ASN1Sequence();
		poposkInput.addElement(pkMac);
		poposkInput.addElement(spki);

		this.sigAlgID = sigAlgID;
	}

	public POPOSigningKey(InputStream is) throws IOException { input(is); }

	// public methods

	public void sign(PrivateKey privKey, SecureRandom sr)
		  throws SignatureException {
		// Signs the DER encoding of poposkInput as built by the key-and-sender or key-and-password
		// constructors.
		sign(poposkInput, privKey, sr);
	}

	/**
	 * Signs the DER encoding of any object with sigAlgID's algorithm and replaces signature; a
	 * missing algorithm or an unusable key becomes SignatureException.
	 */
	public void sign(ASN1Object tbs, PrivateKey privKey, SecureRandom sr)
		  throws SignatureException {
		try {
			Signature sig =
				  Signature.getInstance(CMPUtils.getAlgoName(sigAlgID));
			sig.initSign(privKey, sr);
			sig.update(Utils.toBytes(tbs));
			signature = sig.sign();
			// Drops the cached encoding, which still holds any earlier signature.
			contents = null;
		}
		catch(NoSuchAlgorithmException nsae) {
			throw new SignatureException(nsae.toString());
		}
		catch(InvalidKeyException ike) {
			throw new SignatureException(ike.toString());
		}
	}

	/**
	 * Checks the stored signature against the encoded certReq rather than against poposkInput.
	 */
	public boolean verifySignature(PublicKey pubKey, CertRequest certReq)
		  throws SignatureException {
		return verifySignature(pubKey, Utils.toBytes(certReq));
	}

	public boolean verifySignature(PublicKey pubKey) 
		  throws SignatureException {
		return verifySignature(pubKey, Utils.toBytes(poposkInput));
	}

	/**
	 * Returns false for a signature that does not match, while an unknown algorithm or an unusable
	 * key throws SignatureException.
	 */
	private boolean verifySignature(PublicKey pubKey, byte[] tbs)
		  throws SignatureException {
		try {
			Signature sig = Signature.getInstance
				  (CMPUtils.getAlgoName(sigAlgID));
			sig.initVerify(pubKey);
			sig.update(tbs);
			return sig.verify(signature);
		}
		catch(NoSuchAlgorithmException nsae) {
			throw new SignatureException(nsae.toString());
		}
		catch(InvalidKeyException ike) {
			throw new SignatureException(ike.toString());
		}
	}

	// Accessor methods
	public AlgorithmIdentifier getSignatureAlgID() { return sigAlgID; }
	public byte[] getSignatureBytes() { return signature; }

	public GeneralName getSenderName() {
		decodePoposkInput();
		return sender;
	}

	public ASN1Sequence getPKMac() {
		decodePoposkInput();
		return pkMac;
	}

	public AlgorithmIdentifier getMacAlgID() {
		decodePoposkInput();
		return macAlgID;
	}

	public byte[] getMacBytes() {
		decodePoposkInput();
		return macBytes;
	}

	public ASN1Sequence getSPKI() {
		decodePoposkInput();
		return spki;
	}

	/**
	 * After decoding, this key is rebuilt from spki through CMPUtils.toJCEPublicKey, so it need
	 * not be the object passed to a constructor.
	 */
	public PublicKey getPublicKey() {
		decodePoposkInput();
		return pubKey;
	}

	/**
	 * Decodes poposkInput first, so a malformed one makes this throw IllegalArgumentException;
	 * authInfo shows whichever of sender or publicKeyMAC was decoded.
	 */
	public String toString() {
		decodePoposkInput();
		StringBuffer buf = new StringBuffer();
		buf.append('{');

		if (poposkInput != null) {
			buf.append(" poposkInput = {");

			buf.append(" authInfo = {");

			if (sender != null) {
				buf.append(" sender = "); buf.append(sender);
			}
			if (pkMac != null) {
				buf.append(" publicKeyMAC = {");
				buf.append(" algId = "); buf.append(macAlgID);
				buf.append(", value = ");
				buf.append(macBytes != null ?
						   Utils.toHexString(macBytes) : "null");
				buf.append(" }");
			}

			buf.append(" }");

			buf.append(", publicKey = {");
			buf.append(" algorithm = ");
			buf.append(pubKey != null ? pubKey.getAlgorithm() : "null");
			buf.append(", subjectPublicKey = ");
			buf.append(pubKey);
			buf.append(" }");

			buf.append(" }");
		}

		buf.append(", algorithmIdentifier = "); buf.append(sigAlgID);

		buf.append(", signature = ");
		buf.append(signature != null ? Utils.toHexString(signature) : "null");

		buf.append(" }");

		return buf.toString();
	}

	/**
	 * Runs once per parse. It clears every derived field, then reads the authInfo choice and the
	 * SPKI from poposkInput, so values set by a constructor are replaced by ones rebuilt from the
	 * encoding. Parse and algorithm errors become IllegalArgumentException, which keeps checked
	 * exceptions out of the getters. With poposkInput null, all fields stay null but the flag is
	 * still set.
	 */
	private void decodePoposkInput() {
		if (! decodedPoposkInput) {
			clearPoposkInputCache();
			if (poposkInput != null) {
				try {
					ASN1SequenceInputStream sis = new ASN1SequenceInputStream
						  (Utils.toStream(poposkInput));

					// Tag 0 is the explicitly tagged sender name, tag 16 is the pkMac SEQUENCE,
					// and any other tag is rejected.
					if (sis.getCurrentTag() == 0) {
						ASN1ConstructedInputStream cis =
							  new ASN1ConstructedInputStream(sis, 0);
						sender = new GeneralName(cis);
						cis.terminate();
						pkMac = null;
						macAlgID = null;
						macBytes = null;
					}
					else if (sis.getCurrentTag() == 16) {
						pkMac = new ASN1Sequence(sis);
						macAlgID = new PBMacAlgID
							  (Utils.toStream(pkMac.elementAt(0)));
						// Element 1 of pkMac is the BIT STRING holding the MAC value.
						macBytes = ((ASN1BitString)pkMac.elementAt(1))
							  .getValue();
						sender = null;
					}
					else throw new ASN1FormatException(
						  "Unexpected tag " + sis.getCurrentTag());

					// The SPKI follows either authInfo choice and yields both key forms.
					spki = new ASN1Sequence(sis);
					oraPubKey = CryptoUtils.inputSPKI(spki);
					pubKey = CMPUtils.toJCEPublicKey(oraPubKey);

					sis.terminate();
				}
				catch(IOException ioe) {
					throw new IllegalArgumentException(ioe.toString());
				}
				catch(NoSuchAlgorithmException nsae) {
					throw new IllegalArgumentException(nsae.toString());
				}
			}

			decodedPoposkInput = true;
		}
	}

	/**
	 * Replaces all state from a stream: caches are cleared first, and the sequence read is kept as
	 * contents so output re-emits the received form.
	 */
	public void input(InputStream is) throws IOException {
		update();

		contents = new ASN1Sequence(is);

		ASN1SequenceInputStream sis = new ASN1SequenceInputStream
			  (Utils.toStream(contents));

		// poposkInput is optional and is recognized only by the implicit [0] tag on the first
		// element; when it is absent, the first element is sigAlgID.
		if (sis.getCurrentTag() == 0) {
			// implicitly tagged poposkInput is read back as a sequence
			sis.setCurrentTag(16);
			poposkInput = new ASN1Sequence(sis);
		}
		else {
			poposkInput = null;
		}

		sigAlgID = new AlgorithmIdentifier(sis);
		signature = ASN1BitString.inputValue(sis);

		sis.terminate();
	}

	public void output(OutputStream os) throws IOException {
		toASN1().output(os);
	}

	public int length() { return toASN1().length(); }

	/**
	 * Builds the encoding once and caches it. poposkInput, if present, gets implicit tag [0] so
	 * input() can find it again. A null signature throws StreamableOutputException, so output()
	 * and length() need sign() or input() to run first.
	 */
	ASN1Object toASN1() {
		if (contents == null) {
			ASN1Sequence s = new ASN1Sequence();
			if (poposkInput != null)
				s.addElement(ASN1Utils.addImplicitTag(poposkInput, 0));
			s.addElement(sigAlgID);

			if (signature == null)
				throw new StreamableOutputException
					  ("Structure invalid without signature");
			s.addElement(new ASN1BitString(signature));

			contents = s;
		}

		return contents;
	}

	/**
	 * Called before parsing so that no value from the previous state survives.
	 */
	private void update() {
		contents = null;
		clearPoposkInputCache();
	}

	/**
	 * Resetting the flag makes the next getter decode poposkInput again.
	 */
	private void clearPoposkInputCache() {
		decodedPoposkInput = false;

		// sender
		sender = null;

		// pkMac
		pkMac = null;
		macAlgID = null;
		macBytes = null;

		// spki
		spki = null;

		pubKey = null;
	}
}
