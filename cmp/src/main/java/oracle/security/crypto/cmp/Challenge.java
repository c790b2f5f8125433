/*
 * Builds and reads one proof-of-possession challenge. The building constructor digests a random
 * integer into the witness and encrypts a Rand structure of that integer and the sender under the
 * requester's public key. The key holder later recovers both through getRandomInt and getSender,
 * each of which decrypts the challenge anew through decryptRand. input and toASN1 move the three
 * fields to and from a DER sequence cached in contents, which output and length share.
 */
package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cert.GeneralName;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.StreamableInputException;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;
import oracle.security.crypto.util.Utils;

/**
 * One proof-of-possession challenge of a {@link POPChallenge}.
 *
 * <pre>
 * Challenge ::= SEQUENCE {
 *         owf                 AlgorithmIdentifier  OPTIONAL,
 *         witness             OCTET STRING,
 *         challenge           OCTET STRING }
 *         -- the encryption of Rand under the public key
 *
 * Rand ::= SEQUENCE {
 *         int                 INTEGER,
 *         sender              GeneralName }
 * </pre>
 */
public class Challenge implements ASN1Object {

    private AlgorithmIdentifier owf;

    private byte[]   witness;

    private byte[]   challenge;

    /**
     * Cached encoding; null after update until toASN1 rebuilds it.
     */
    private transient ASN1Object   contents;

    /**
     * Makes a challenge for the holder of the private key of pubKey: the witness is the owf
     * digest of randomInt, and Rand is encrypted under pubKey.
     */
    public Challenge(AlgorithmIdentifier owf, BigInteger randomInt,
        GeneralName sender, PublicKey pubKey)
        throws NoSuchAlgorithmException, InvalidKeyException,
               NoSuchPaddingException, IllegalBlockSizeException,
               BadPaddingException {
        this.owf = owf;
        // owf must map to a JCA digest name through CMPUtils.getAlgoName, such as SHA1 or SHA-256.
        // The digest input is the two's-complement big-endian form of the integer, so 255 is
        // hashed as the two bytes 00 FF.
        witness = MessageDigest.getInstance(CMPUtils.getAlgoName(owf))
            .digest(randomInt.toByteArray());
        ASN1Sequence rand = new ASN1Sequence();
        rand.addElement(new ASN1Integer(randomInt));
        // sender is the second Rand element, so the decrypted sequence reads the integer first and
        // then the GeneralName.
        rand.addElement(sender);
        // The transformation is only the key's algorithm name, for example "RSA", so the
        // provider's default mode and padding apply; decryptRand builds its cipher the same way,
        // so both sides must resolve to the same defaults.
        Cipher cipher = Cipher.getInstance(pubKey.getAlgorithm());
        cipher.init(Cipher.ENCRYPT_MODE, pubKey);
        challenge = cipher.doFinal(Utils.toBytes(rand));
    }

    public Challenge(InputStream is)
        throws IOException {
        input(is);
    }

    /** Returns the owf digest algorithm, or null if absent. */
    public AlgorithmIdentifier getDigestAlgID() {
        return owf;
    }

    public byte[] getWitness() {
        return witness;
    }

    /** Decrypts Rand with privKey and returns its integer. */
    public BigInteger getRandomInt(PrivateKey privKey)
        throws NoSuchAlgorithmException, InvalidKeyException,
               NoSuchPaddingException, IllegalBlockSizeException,
               BadPaddingException {
        try {
            // Decrypts on every call and reads only the first Rand element; the result is not
            // compared with the witness here.
            return ASN1Integer.inputValue(decryptRand(privKey));
        } catch (IOException ex) {
            throw new StreamableInputException(ex.toString());
        }
    }

    /** Decrypts Rand with privKey and returns its sender. */
    public GeneralName getSender(PrivateKey privKey)
        throws NoSuchAlgorithmException, InvalidKeyException,
               NoSuchPaddingException, IllegalBlockSizeException,
               BadPaddingException {
        try {
            ASN1SequenceInputStream sis = decryptRand(privKey);
            // The integer is read and discarded to reach the sender.
            ASN1Integer.inputValue(sis);
            return new GeneralName(sis);
        } catch (IOException ex) {
            throw new StreamableInputException(ex.toString());
        }
    }

    private ASN1SequenceInputStream decryptRand(PrivateKey privKey)
        throws IOException, NoSuchAlgorithmException, InvalidKeyException,
               NoSuchPaddingException, IllegalBlockSizeException,
               BadPaddingException {
        Cipher cipher = Cipher.getInstance(privKey.getAlgorithm());
        cipher.init(Cipher.DECRYPT_MODE, privKey);
        // Returns a stream over the elements of the decrypted Rand sequence; each caller reads as
        // many elements as it needs.
        return new ASN1SequenceInputStream(
            new UnsyncByteArrayInputStream(cipher.doFinal(challenge)));
    }

    public String toString() {
        StringBuffer s = new StringBuffer("{ ");
        if (owf != null)
            s.append("owf = " + owf + ", ");
        s.append("witness = " + Utils.toHexString(witness));
        s.append(", challenge = " + Utils.toHexString(challenge) + " }");
        return s.toString();
    }

    public void input(InputStream is)
        throws IOException {
        update();

        // The parsed sequence becomes the cached encoding, so re-encoding returns the bytes that
        // were read.
        contents = new ASN1Sequence(is);
        ASN1SequenceInputStream sis =
            new ASN1SequenceInputStream(Utils.toStream(contents));

        // owf is the only SEQUENCE; the two other fields are OCTET STRINGs.
        owf = (sis.getCurrentTag() == 0x10) ? new AlgorithmIdentifier(sis) : null;
        witness = ASN1OctetString.inputValue(sis);
        challenge = ASN1OctetString.inputValue(sis);
        sis.terminate();
    }

    public void output(OutputStream os)
        throws IOException {
        toASN1().output(os);
    }

    public int length() {
        return toASN1().length();
    }

    private ASN1Object toASN1() {
        if (contents == null) {
            ASN1Sequence seq = new ASN1Sequence();
            // owf is written only when present; witness and challenge are always written, in that
            // order.
            if (owf != null)
                seq.addElement(owf);
            seq.addElement(new ASN1OctetString(witness));
            seq.addElement(new ASN1OctetString(challenge));
            contents = seq;
        }
        return contents;
    }

    private void update() {
        contents = null;
    }
}
