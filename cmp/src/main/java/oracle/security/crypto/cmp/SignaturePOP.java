package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.cert.GeneralName;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.InvalidMACException;
import oracle.security.crypto.core.PasswordBasedMAC;
import oracle.security.crypto.util.CryptoUtils;
import oracle.security.crypto.util.Utils;

/**
 * Used by the end entity to provide the Certificate Authority (CA)
 * with a proof of possession of the private key corresponding to the
 * public key for which a new certificate is being requested.
 * This class is used for PKIMessages of type CertReqMessages providing
 * proof of possession of a signing key.
 *
 * @see POPOSigningKey
 */
public class SignaturePOP extends ProofOfPossession
{
    private static final Type TYPE = Type.SIGNATURE;


    /**
     * Null after the no-argument constructor until input() runs. Only toString tolerates that; the
     * sign, verify and getter methods dereference it.
     */
    private POPOSigningKey poposk;

    /**
     * Once set, this is the same object as poposk; clearCache drops it.
     */
    private transient ASN1Object contents;



    /**
     * The constructor to input an object.
     * @see #input
     */
    public SignaturePOP()
    {
    }


    /**
     * A constructor for signature proof-of-possession.
     * The signature is absent here because it is calculated later.
     * This constructor only sets the signature algorithm identifier.
     *
     * @param sigAlgID the algorithm identifier used to sign
     */
    public SignaturePOP(AlgorithmIdentifier sigAlgID)
    {
        poposk = new POPOSigningKey(sigAlgID);
    }


    /**
     * A constructor for a signature proof-of-possession that
     * includes a sender's name.
     * The MAC is absent here because it is calculated later.
     *
     * @param  sigAlgID  the algorithm identifier used to sign
     * @param  pubKey    the public key being proven to be possessed.
     * @param  sender    the PKIHeader's sender name
     * @exception InvalidKeyException  if trouble with pubKey
     */
    public SignaturePOP(AlgorithmIdentifier sigAlgID,
                        PublicKey pubKey, 
                        GeneralName sender)
        throws InvalidKeyException
    {
        poposk = new POPOSigningKey(sigAlgID, pubKey, sender);
    }


    /**
     * A constructor for a signature proof-of-possession that
     * includes public key proof.
     * The public key and its MAC are present so that
     * an RA/CA can confirm the certificate request.
     * The signature is absent here because it is calculated later.
     *
     * @param sigAlgID the algorithm identifier used to sign
     * @param pubKey the public key being proven to be possessed
     * @param password the shared secret string--i.e., for the MAC
     * @exception AlgorithmIdentifierException should not occur
     * @exception NoSuchAlgorithmException should not occur
     */
    public SignaturePOP(AlgorithmIdentifier sigAlgID,
                        PublicKey pubKey,
                        byte[] password)
        throws AlgorithmIdentifierException, NoSuchAlgorithmException
    {
        // SecureRandom.getInstance throws NoSuchAlgorithmException when no provider offers
        // SHA1PRNG, hence the declared exception.
        this(sigAlgID, pubKey, password,
             SecureRandom.getInstance("SHA1PRNG"));
    }


    /**
     * A constructor for a signature proof-of-possession that
     * includes public key proof.
     * The public key and its MAC are present so that
     * an RA/CA can confirm the certificate request.
     * The signature is absent here because it is calculated later.
     *
     * @param sigAlgID the algorithm identifier used to sign
     * @param pubKey the public key being proven to be possessed
     * @param password the shared secret string--i.e., for the MAC
     * @param sr specifies the SHA1PRNG RandomNumberGenerator
     *           for the iv inside the MAC algorithm identifier.
     * @exception AlgorithmIdentifierException should not occur
     */
    public SignaturePOP(AlgorithmIdentifier sigAlgID,
                        PublicKey pubKey,
                        byte[] password,
                        SecureRandom sr)
        throws AlgorithmIdentifierException
    {
        // sr supplies the random part of the MAC algorithm identifier. The same password must
        // later be given to verify(pubKey, password) for the MAC to match.
        poposk = new POPOSigningKey(sigAlgID, pubKey, password, sr);
    }


    /**
     * A constructor to input SignaturePOP from an InputStream.
     * @see   #input
     */
    public SignaturePOP(InputStream is)
        throws IOException
    {
        input(is);
    }


    /**
     * Returns TYPE (SIGNATURE).
     * @return this instance's type
     */
    public Type getType()
    {
        return TYPE;
    }


    /**
     * Signs the proof-of-possession using the private key that
     * corresponds to the public key.
     * @param priv private key that corresponds to the public
     *             key being proven to be possessed
     * @param sr specifies the RandomNumberGenerator used for
     *           RSA blinding and such. If null, will use SHA1PRNG.
     */
    public void sign(PrivateKey priv, SecureRandom sr)
        throws SignatureException
    {
        try {
            // A null sr falls back to a fresh SHA1PRNG instance. Its NoSuchAlgorithmException is
            // rethrown as SignatureException, so callers handle a single exception type.
            poposk.sign(priv, (sr != null) ?
                              sr :
                              SecureRandom.getInstance("SHA1PRNG"));
            // The tagged encoding cached for output still holds any earlier signature.
            update();
        } catch (NoSuchAlgorithmException ex) { // not likely
            throw new SignatureException(ex.toString());
        }
    }


    /**
     * Signs the certificate request (CertRequest) portion of a CertReqMsg.
     * @param  certReq the CertRequest (see CertReqMessages)
     * @param  priv the private key that corresponds to the public 
     *         key being proven to be possessed
     * @param  sr specifies the RandomNumberGenerator used for
     *            RSA blinding and such. If null, will use SHA1PRNG.
     */
    public void sign(CertRequest certReq, PrivateKey priv, SecureRandom sr)
        throws SignatureException
    {
        try {
            // Same fallback and exception mapping as sign(PrivateKey, SecureRandom), but the
            // signature covers certReq.
            poposk.sign(certReq, priv, (sr != null) ? 
                                       sr :
                                       SecureRandom.getInstance("SHA1PRNG"));
            // The tagged encoding cached for output still holds any earlier signature.
            update();
        } catch (NoSuchAlgorithmException ex) { // not likely
            throw new SignatureException(ex.toString());
        }
    }


    /**
     * Verifies that the signature given by signaturePOP is
     * correct for the CertReqMsg's CertRequest.
     *
     * @param pubKey the public key (from the CertTemplate)
     * @param certReq the CertReqMsg's CertRequest
     * @exception SignatureException if problem verifying signature
     * @see POPOSigningKey#verifySignature(PublicKey,CertRequest)
     */
    public boolean verify(PublicKey pubKey, CertRequest certReq)
        throws SignatureException
    {
        return poposk.verifySignature(pubKey, certReq);
    }


    /**
     * Verifies that the signature given by signaturePOP is
     * correct for the PKIHeader's message fields.
     * Does not include SubjectPublicKeyInfo bytes nor a MAC-based integrity.
     *
     * @param pubKey   the public key (from the CertTemplate).
     * @param sender   the sender GeneralName from the PKIHeader
     * @exception SignatureException if problem verifying signature
     * @see POPOSigningKey#verifySignature(PublicKey)
     */
    public boolean verify(PublicKey pubKey, GeneralName sender)
        throws SignatureException
    {
        // The sender name must match before the signature is checked; a mismatch returns false
        // without verifying. sender must not be null, since equals is called on it.
        if (!sender.equals(poposk.getSenderName()))
            return false;

        return poposk.verifySignature(pubKey);
    }


    /**
     * Performs a MAC to confirm knowledge of a shared password.
     * Contains a stronger shared-password integrity check than
     * when only the sender name is used.
     *
     * The implementation here expects that POPOSigningKey's
     * MAC value is based on a serialized version of
     * a SubjectPublicKeyInfo.
     *
     * @param pubKey the public key
     * @param  password  the shared string
     * @return false if the calculated MAC does not equal the MAC
     *         found in POPOSigningKey, otherwise the signature check
     * @exception SignatureException on errors
     * @exception InvalidMACException if the MAC algorithm identifier
     *            cannot be used
     */
    public boolean verify(PublicKey pubKey, byte[] password)
        throws SignatureException, InvalidMACException
    {
        try {
            // Rebuilds the MAC from the stored MAC algorithm identifier and the given password. An
            // identifier that cannot be used surfaces as InvalidMACException.
            PasswordBasedMAC pbmac =
                new PasswordBasedMAC(poposk.getMacAlgID(), password);

            // The MAC input is the encoded SubjectPublicKeyInfo of pubKey, so pubKey must be the
            // same key that was MACed when the POP was built.
            byte[] macBytes =
                pbmac.computeDigest(Utils.toBytes(
                    CryptoUtils.subjectPublicKeyInfo(
                        CMPUtils.toPhaosPublicKey(pubKey))));
            // A MAC mismatch returns false at once. True requires both the MAC and the signature
            // to check out.
            if (!Utils.areEqual(macBytes, poposk.getMacBytes()))
                return false;
        } catch (AlgorithmIdentifierException ex) {
            throw new InvalidMACException(ex.toString());
        } catch (InvalidKeyException ex) {
            // A key that cannot be converted for SubjectPublicKeyInfo is reported as
            // SignatureException.
            throw new SignatureException(ex.toString());
        }

        return poposk.verifySignature(pubKey);
    }


    /**
     * Returns the algorithm identifier used for the signature.
     *
     * @return AlgorithmIdentifier used for the signature
     */
    public AlgorithmIdentifier getSignatureAlgID()
    {
        return poposk.getSignatureAlgID();
    }


    /**
     * Returns the signature bytes.
     *
     * @return the signature bytes
     */
    public byte[] getSignatureBytes()
    {
        return poposk.getSignatureBytes();
    }


    /**
     * Returns the GeneralName that identifies the sender of the message,
     * or null.
     *
     * @return GeneralName of the sender
     */
    public GeneralName getSenderName()
    {
        return poposk.getSenderName();
    }


    /**
     * Returns the AlgorithmIdentifier of the MAC (or null if no MAC used).
     *
     * @return AlgorithmIdentifier of MAC or null
     */
    public AlgorithmIdentifier getMacAlgID()
    {
        return poposk.getMacAlgID();
    }


    /**
     * Returns the MAC bytes or null.
     *
     * @return MAC bytes or null
     */
    public byte[] getMacBytes()
    {
        return poposk.getMacBytes();
    }


    /**
     * Returns the public key used as part of the MAC,
     * or null if no MAC used.
     *
     * @return public key used in the MAC or null
     */
    public PublicKey getPublicKey()
    {
        return poposk.getPublicKey();
    }


    /**
     * Returns a string representation of this instance.
     * @return the String
     */
    public String toString()
    {
        return new StringBuffer()
            .append(TYPE)
            .append(" ")
            .append(poposk != null ? poposk.toString() : "= null")
            .toString();
    }


    /**
     * Inputs this instance from a stream.
     * @param  is         the InputStream
     * @exception IOException if errors encountered
     */
    public void input(InputStream is)
        throws IOException
    {
        // poposk is set before update() and contents after it, so the parsed POPOSigningKey ends
        // up as the cached encoding.
        poposk = new POPOSigningKey(is);
        update();
        contents = poposk;
    }


    ASN1Object toASN1Object()
    {
        if (contents == null) {
            // POPOSigningKey is itself the ASN1Object; no wrapper is added around it.
            contents = poposk;
        }

        return contents;
    }


    void clearCache()
    {
        contents = null;
    }
}
