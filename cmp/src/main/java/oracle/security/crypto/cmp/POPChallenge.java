/*
 * Holds an ordered list of proof-of-possession challenges and encodes them as one ASN.1 SEQUENCE.
 * A side table keyed by each challenge's witness bytes, read as a non-negative integer, keeps
 * witnesses unique whether challenges arrive through addChallenge or through input. addChallenge
 * rejects a first challenge that names no digest algorithm; later ones may omit it, and verify
 * then borrows the algorithm of the nearest earlier challenge. toASN1Object builds the encoded
 * sequence once and caches it in contents, and clearCache drops that cache so the next encoding
 * reflects the current list.
 */
package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cert.GeneralName;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.Utils;

/**
 * POPChallenge is the PKI message body carrying a set of
 * proof-of-possession Challenges.
 */
public class POPChallenge extends PKIMessageBody {

  private static final PKIMessageBody.Type TYPE = PKIMessageBody.Type.POP_CHALLENGE;

  private Vector challenges = new Vector ( );
  /**
   * Each key maps to itself, so only presence matters; the table exists to detect a repeated
   * witness without scanning the whole challenge list.
   */
  private Hashtable witnessTab = new Hashtable ( );

  private transient ASN1Object contents;

  public POPChallenge ( ) {
  }

  public POPChallenge (Challenge challenge) {
    addChallenge (challenge);
  }

  public POPChallenge (InputStream is)
      throws IOException {
    input (is);
  }

  /**
   * Adds a challenge to this POPChallenge.
   */
  public void addChallenge (Challenge challenge) {
    // Signum 1 reads the witness as unsigned, so a leading 0x80 byte still gives a positive key,
    // and arrays differing only in leading zeros share a key: {0x00, 0x05} and {0x05} both become
    // 5 and count as duplicates.
    BigInteger witNum = new BigInteger (1, challenge.getWitness ( ));
    if (witnessTab.get (witNum) != null) {
      throw new IllegalArgumentException ("Challenge random integer must be unique");
    }
    // Must specify the algorithm in the first challenge
    if (challenges.size ( ) == 0 && challenge.getDigestAlgID ( ) == null) {
      throw new IllegalArgumentException ("First challenge must specify the digest algorithm");
    }
    challenges.addElement (challenge);
    witnessTab.put (witNum, witNum);
    update ( );
  }

  /**
   * Gets a Vector of challenges contained in this POPChallenge.
   */
  public Vector getChallenges ( ) {
    return challenges;
  }

  /**
   * Verifies a challenge response.
   */
  public boolean verify (int challengeIndex, 
                         GeneralName sender,
                         PrivateKey privKey) 
     throws NoSuchAlgorithmException,
                  InvalidKeyException, 
                  BadPaddingException,
                  NoSuchPaddingException,
                  IllegalBlockSizeException {
    // An index outside the list makes Vector.elementAt throw ArrayIndexOutOfBoundsException before
    // any digest work is done.
    Challenge challenge = (Challenge) challenges.elementAt (challengeIndex);
    int i = challengeIndex;
    AlgorithmIdentifier algID = challenge.getDigestAlgID ( );
    // A challenge without an algorithm uses the one of the nearest preceding challenge
    while (algID == null && i > 0) {
      algID = ((Challenge) challenges.elementAt (--i)).getDigestAlgID ( );
    }
    if (algID == null) {
      throw new NoSuchAlgorithmException ("No digest algorithm found for challenge witness");
    }
    MessageDigest md = MessageDigest.getInstance (CMPUtils.getAlgoName (algID));
    // The random integer is recovered with the private key and digested in its two's-complement
    // byte form, and the digest must equal the stored witness byte for byte.
    byte[] witness = md.digest (challenge.getRandomInt (privKey).toByteArray ( )); 
    if (!Utils.areEqual (challenge.getWitness ( ), witness)) {
      return false;
    }
    // Both checks must pass, so a matching witness still yields false when the sender recovered
    // from the challenge differs from the one given.
    if (!sender.equals (challenge.getSender (privKey))) {
      return false;
    }
    return true;
  }

  /**
   * Returns the type of this PKIMessageBody.
   */
  public PKIMessageBody.Type getType ( ) {
    return TYPE;
  }

  /**
   * Returns a string representation of this PKIMessageBody.
   */
  public String toString ( ) {
    return TYPE + " { challenges = " + Utils.toString (challenges) + " }";
  }

  public void input (InputStream is)
      throws IOException {
    update ( );
    contents = new ASN1Sequence (is);
    // Now process the tags.
    ASN1SequenceInputStream sis = new ASN1SequenceInputStream (Utils.toStream (contents));
    // Both collections are emptied together so the uniqueness table only ever covers the
    // challenges read by this call.
    challenges.removeAllElements ( );
    witnessTab.clear ( );
    while (sis.hasMoreData ( )) {
      Challenge challenge = new Challenge (sis);
      BigInteger witNum = new BigInteger (1, challenge.getWitness ( ));
      if (witnessTab.get (witNum) != null) {
        throw new InvalidInputException ("Challenge random integers must be unique");
      }
      challenges.addElement (challenge);
      witnessTab.put (witNum, witNum);
    }
    sis.terminate ( );
  }

  ASN1Object toASN1Object ( ) {
    if (contents == null) {
      // The cached sequence is reused until clearCache runs, so edits to the list after encoding
      // do not reach the output before then.
      contents = new ASN1Sequence (challenges);
    }
    return contents;
  }

  void clearCache ( ) {
    contents = null;
  }

}
