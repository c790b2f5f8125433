package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1BitString;
import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1String;
import oracle.security.crypto.util.Utils;

/**
 * <P>PKIStatusInfo is a general structure used to transmit information
 * about a status, plus failure information if applicable.</P>
 *
 * <BLOCKQUOTE><CODE><PRE>
 * PKIStatusInfo ::= SEQUENCE {
 *                      status        PKIStatus,
 *                      statusText    SEQUENCE SIZE (1..MAX) OF UTF8String OPTIONAL,
 *                      failInfo      PKIFailureInfo OPTIONAL   }
 *
 * PKIStatus ::= INTEGER {
 *      granted           (0),  -- you got exactly what you asked for
 *      grantedWithMods   (1),  -- you got something like what you asked for; the 
 *                              -- requester must check to see if the granted
 *                              -- certificate is acceptable.
 *      rejection         (2),  -- you don't get it, more information elsewhere
 *                              -- in the message
 *      waiting           (3),  -- leave the request open for more input
 *      revocationWarning (4),  -- revocation of an imminent certificate is 
 *                              -- pending
 *      revocationNotification (5),  -- the certificate in question has been 
 *                                   -- revoked
 *      keyUpdateWarning  (6)   -- update already done for the keypair
 *                                 specified in the message
 * }          
 *
 * PKIFailureInfo ::= BIT STRING {
 *      badAlg            (0),  -- unrecognized or unsupported Algorithm 
 *                              -- Identifier 
 *      badMessageCheck   (1),  -- integrity check failed (e.g., signature did 
 *                              -- not verify) 
 *      badRequest        (2),  -- transaction not permitted or supported 
 *      badTime           (3),  -- messageTime was not sufficiently close to 
 *                              -- the system time, as defined by local policy 
 *      badCertId         (4),  -- no certificate could be found matching the 
 *                              -- provided criteria 
 *      badDataFormat     (5),  -- the data submitted has the wrong format 
 *      wrongAuthority    (6),  -- the authority indicated in the request is 
 *                              -- different from the one creating the response 
 *                              -- token
 *      incorrectData     (7),  -- the requester's data is incorrect (for 
 *                              -- notary services)
 *      missingTimeStamp  (8),  -- when the timestamp is missing but should be 
 *                              -- there (by policy)
 *      badPOP            (9),  -- the proof-of-possession failed
 *      certRevoked       (10), -- the certificate specified in a revocation
 *                              -- request was already revoked
 *      certConfirmed     (11), -- the entity promised to enroll, and now has a
 *                              -- cert
 *      wrongIntegrity    (12), -- the integrity on the key update was bad
 *      badRecipientNonce (13), -- a previous nonce was returned to the client,
 *                              -- who did not protect it with proof-of-possession
 *      timeNotAvailable  (14), -- no time source available 
 *      unacceptedPolicy  (15), -- an unacceptable certificate template was 
 *                              -- requested (maybe your CA doesn't do SSL 
 *                              -- certs?)
 *      unacceptedExtension (16), -- an unacceptable extension was requested
 *      addInfoNotAvailable (17), -- the info referenced by a previous message
 *                                -- is not yet available, try again later
 *      badSenderNonce    (18),   -- sender nonce was modified improperly
 *      badCertTemplate   (19),   -- certTemplate returned had an unacceptable
 *                                -- flaw
 *      signerNotTrusted  (20),   -- the signer of the message is not trusted
 *      transactionIdInUse (21),  -- attempted to use a transaction ID in
 *                                -- a message that is still in use
 *      unsupportedVersion(22),   -- cannot support protocol version
 *      notAuthorized     (23),   -- caller not authorized
 *      systemUnavail     (24),   -- systems temporarily unavailable
 *      systemFailure     (25),   -- some catastrophic system failure
 *      duplicateCertReq  (26)
 * }  
 * </PRE></CODE></BLOCKQUOTE>
 */
public class PKIStatusInfo implements ASN1Object {

  /**
   * PKIStatus codes.
   */
  public static class Status {

    /**
     * you got exactly what you asked for
     */
    public static final Status GRANTED = new Status(0);

    /**
     * you got something like what you asked for; the
     * requester must check to see if the granted
     * certificate is acceptable.
     */
    public static final Status GRANTED_WITH_MODS = new Status(1);

    /**
     * you don't get it, more information elsewhere
     * in the message
     */
    public static final Status REJECTION = new Status(2);

    /**
     * leave the request open for more input
     */
    public static final Status WAITING = new Status(3);

    /**
     * revocation of an imminent certificate is pending
     */
    public static final Status REVOCATION_WARNING = new Status(4);

    /**
     * the certificate in question has been revoked
     */
    public static final Status REVOCATION_NOTIFICATION = new Status(5);

    /**
     * update already done for the keypair specified
     */
    public static final Status KEY_UPDATE_WARNING = new Status(6);

    // Concise list to aid conversion.
    static final Status[] LIST = new Status[] { GRANTED, 
                                                GRANTED_WITH_MODS,
                                                REJECTION,
                                                WAITING,
                                                REVOCATION_WARNING,
                                                REVOCATION_NOTIFICATION,
                                                KEY_UPDATE_WARNING };

    private int value;

    /**
     * The constructor is private, so the constants above are the only instances. equals relies on
     * this when it compares statuses by reference. The value is also the index into LIST, which
     * input uses to map a decoded code back to a constant, so LIST order must follow the codes.
     */
    private Status (int value) {
      this.value = value;
    }

    /**
     * Returns the numeric status code.
     */   
    public int getValue ( ) {
      return value;
    }

    /**
     * Converts this object to a printable string.
     */
    public String toString () {
      switch (value) {
        case 0: return "accepted";
        case 1: return "grantedWithMods";
        case 2: return "rejection";
        case 3: return "waiting";
        case 4: return "revocationWarning";
        case 5: return "revocationNotification";
        case 6: return "keyUpdateWarning";
        default: return "code " + value;
      }
    }
  }

  /**
   * PKIFailureInfo codes.
   */
  public static class Failure {
    /**
     * unrecognized or unsupported Algorithm
     * Identifier
     */
    public static final Failure BAD_ALG = new Failure(0);

    /**
     * integrity check failed (e.g., signature did
     * not verify)
     */
    public static final Failure BAD_MESSAGE_CHECK = new Failure(1);

    /**
     * transaction not permitted or supported
     */
    public static final Failure BAD_REQUEST = new Failure(2);

    /**
     * messageTime was not sufficiently close to
     * the system time, as defined by local policy
     */
    public static final Failure BAD_TIME = new Failure(3);

    /**
     * no certificate could be found matching the
     * provided criteria
     */
    public static final Failure BAD_CERT_ID = new Failure(4);


    /**
     * the data submitted has the wrong format
     */
    public static final Failure BAD_DATA_FORMAT = new Failure(5);

    /**
     * the authority indicated in the request is
     * different from the one creating the response
     * token
     */
    public static final Failure WRONG_AUTHORITY = new Failure(6);

    /**
     * the requester's data is incorrect (for
     * notary services)
     */
    public static final Failure INCORRECT_DATA = new Failure(7);

    /**
     * when the timestamp is missing but should be
     * there (by policy)
     */
    public static final Failure MISSING_TIME_STAMP = new Failure(8);

    /**
     * the proof-of-possession failed
     */
    public static final Failure BAD_POP = new Failure(9);
    /**
     * the certificate specified in a revocation
     * request was already revoked
     */
    public static final Failure CERT_REVOKED = new Failure(10);
    /**
     * the entity promised to enroll, and now has a
     * cert
     */
    public static final Failure CERT_CONFIRMED = new Failure(11);
    /**
     * the integrity on the key update was bad
     */
    public static final Failure WRONG_INTEGRITY = new Failure(12);
    /**
     * a previous nonce was returned to the client,
     * who did not protect it with proof-of-possession
     */
    public static final Failure BAD_RECIPIENT_NONCE = new Failure(13);

    /**
     * no time source available
     */
    public static final Failure TIME_NOT_AVAILABLE = new Failure(14);

    /**
     * an unacceptable certificate template was
     * requested (maybe your CA doesn't do SSL
     * certs?)
     */
    public static final Failure UNACCEPTED_POLICY = new Failure(15);

    /**
     * an unacceptable extension was requested
     */
    public static final Failure UNACCEPTED_EXTENSION = new Failure(16);

    /**
     * the info referenced by a previous message
     * is not yet available, try again later
     */
    public static final Failure ADD_INFO_NOT_AVAILABLE = new Failure(17);

    /**
     * sender nonce was modified improperly
     */
    public static final Failure BAD_SENDER_NONCE = new Failure(18);

    /**
     * certTemplate returned had an unacceptable
     * flaw
     */
    public static final Failure BAD_CERT_TEMPLATE = new Failure(19);

    /**
     * the signer of the message is not trusted
     */
    public static final Failure SIGNER_NOT_TRUSTED = new Failure(20);

    /**
     * attempted to use a transaction ID in
     * a message that is still in use
     */
    public static final Failure TRANSACTION_ID_IN_USE = new Failure(21);

    /**
     * cannot support protocol version
     */
    public static final Failure UNSUPPORTED_VERSION = new Failure(22);

    /**
     * caller not authorized
     */
    public static final Failure NOT_AUTHORIZED = new Failure(23);
    /**
     * systems temporarily unavailable
     */
    public static final Failure SYSTEM_UNAVAILABLE = new Failure(24);
    /**
     * some catastrophic system failure
     */
    public static final Failure SYSTEM_FAILURE = new Failure(25);

    /**
     * duplicate certificate request
     */
    public static final Failure DUPLICATE_CERT_REQ = new Failure(26);

    // Concise list to aid conversion.
    private static final Failure[] LIST = new Failure[] { 
      BAD_ALG,
      BAD_MESSAGE_CHECK,
      BAD_REQUEST,
      BAD_TIME,
      BAD_CERT_ID,
      BAD_DATA_FORMAT,
      WRONG_AUTHORITY,
      INCORRECT_DATA,
      MISSING_TIME_STAMP,
      BAD_POP,
      CERT_REVOKED,
      CERT_CONFIRMED,
      WRONG_INTEGRITY,
      BAD_RECIPIENT_NONCE,
      TIME_NOT_AVAILABLE,
      UNACCEPTED_POLICY,
      UNACCEPTED_EXTENSION,
      ADD_INFO_NOT_AVAILABLE,
      BAD_SENDER_NONCE,
      BAD_CERT_TEMPLATE,
      SIGNER_NOT_TRUSTED,
      TRANSACTION_ID_IN_USE,
      UNSUPPORTED_VERSION,
      NOT_AUTHORIZED,
      SYSTEM_UNAVAILABLE,
      SYSTEM_FAILURE,
      DUPLICATE_CERT_REQ
    };

    private int value;

    /**
     * The constructor is private, so only the constants above exist. The value is both the bit
     * position in failInfo and the index into LIST, which getFailures uses to map set bits back to
     * constants. LIST order must therefore follow the codes.
     */
    private Failure (int value) {
      this.value = value;
    }

    /**
     * Returns the numeric failure code.
     */   
    public int getValue ( ) {
      return value;
    }

    /**
     * Converts this object to a printable string.
     */
    public String toString () {
      switch (value) {
        case 0: return "badAlg";
        case 1: return "badMessageCheck";
        case 2: return "badRequest";
        case 3: return "badTime";
        case 4: return "badCertId";
        case 5: return "badDataFormat";
        case 6: return "wrongAuthority";
        case 7: return "incorrectData";
        case 8: return "missingTimeStamp";
        case 9: return "badPOP";
        case 10: return "certRevoked";
        case 11: return "certConfirmed";
        case 12: return "wrongIntegrity";
        case 13: return "badRecipientNonce";
        case 14: return "timeNotAvailable";
        case 15: return "unacceptedPolicy";
        case 16: return "unacceptedExtension";
        case 17: return "addInfoNotAvailable";
        case 18: return "badSenderNonce";
        case 19: return "badCertTemplate";
        case 20: return "signerNotTrusted";
        case 21: return "transactionIdInUse";
        case 22: return "unsupportedVersion";
        case 23: return "notAuthorized";
        case 24: return "systemUnavail";
        case 25: return "systemFailure";
        case 26: return "duplicateCertReq";
        default: return "code " + value;
      }
    }
  }

  private Status status;
  private Vector statusText;
  /**
   * Indexed by failure code. When built through addFailure it has LIST.length entries (27). After
   * input it has exactly the decoded bit length, which may be shorter or longer.
   */
  private boolean[] failInfo;

  /**
   * The number of set bits in failInfo. getFailures sizes its result array from it.
   */
  private int failCount;
  /**
   * Cached encoding. update() clears it whenever a field changes, so toASN1 rebuilds it on next
   * use.
   */
  private ASN1Object contents;

  /**
   * Leaves status null. Call input before output or length, because toASN1 reads
   * status.getValue().
   */
  public PKIStatusInfo ( ) {
  }

  public PKIStatusInfo (Status status) {
    this.status = status;
  }

  public PKIStatusInfo (Status status, String text) {
    this.status = status;
    addStatusText (text);
  }

  public PKIStatusInfo (Status status, Failure failure) {
    this.status = status;
    addFailure (failure);
  }

  public PKIStatusInfo (Status status, String text, Failure failure) {
    this.status = status;
    addStatusText (text);
    addFailure (failure);
  }

  public PKIStatusInfo (InputStream is) throws IOException {
    input (is);
  }

  /**
   * Gets the status code for this PKIStatusInfo.
   */
  public Status getStatus ( ) {
    return status;
  }

  /**
   * Adds a status text string for this PKIStatusInfo.
   */
  public void addStatusText (String text) {
    // A null Vector means the statusText field is omitted from the encoding.
    if (statusText == null) {
      statusText = new Vector ( );
    }
    statusText.addElement (text);
    update ();
  }

  /**
   * Returns the first status text string in this PKIStatusInfo,
   * or null if no text was added.
   */
  public String getStatusText ( ) {
    return (statusText != null)? (String) statusText.elementAt (0) : null;
  }

  /**
   * Returns a Vector of status text strings contained in this
   * PKIStatusInfo, or null if no status text has been added.
   */
  public Vector getStatusTexts ( ) {
    // Returns the internal Vector itself, not a copy.
    return statusText;
  }

  /**
   * Adds a failure code to this PKIStatusInfo.
   */
  public void addFailure (Failure failure) {
    // Grows the array to LIST.length so every Failure value is a valid index. A decoded array may
    // be shorter, so the existing bits are kept. For example, a decoded 3-bit array becomes 27
    // entries with bits 0 to 2 unchanged.
    if (failInfo == null || failInfo.length < Failure.LIST.length) {
      boolean[] newFailInfo = new boolean[Failure.LIST.length];
      if (failInfo != null) {
        System.arraycopy (failInfo, 0, newFailInfo, 0, failInfo.length);
      }
      failInfo = newFailInfo;
    }
    if (!failInfo[failure.getValue ( )]) {
      failInfo[failure.getValue ( )] = true;
      failCount++;
    }
    update ();
  }

  /**
   * Add a list of failure code to this PKIStatusInfo.
   */
  public void addFailures (Failure[] failures) {
    // Same resizing as addFailure, done once before setting all the bits.
    if (failInfo == null || failInfo.length < Failure.LIST.length) {
      boolean[] newFailInfo = new boolean[Failure.LIST.length];
      if (failInfo != null) {
        System.arraycopy (failInfo, 0, newFailInfo, 0, failInfo.length);
      }
      failInfo = newFailInfo;
    }
    for (int i = 0; i < failures.length; i++) {
      if (!failInfo[failures[i].getValue ( )]) {
        failInfo[failures[i].getValue ( )] = true;
        failCount++;
      }
    }
    update ();
  }

  /**
   * Returns the value for a single failure code for
   * this PKIStatusInfo.
   */
  public boolean hasFailure (Failure failure) {
    int i = failure.getValue ( );
    // A decoded array can be shorter than the code being asked about. Positions past its end read
    // as false.
    return (failInfo != null && i < failInfo.length)? failInfo[i] : false;
  }

  /**
   * Returns a list of failure codes for this PKIStatusInfo,
   * or null if no failures have been added.
   */
  public Failure[] getFailures ( ) {
    // Null, not an empty array, when nothing has been recorded.
    if (failInfo == null || failCount == 0) {
      return null;
    }
    // Filled in ascending code order, regardless of the order the failures were added.
    Failure[] failures = new Failure[failCount];
    for (int i = 0, n = 0; i < failInfo.length; i++) {
      if (failInfo[i]) {
        failures[n++] = Failure.LIST[i];
      }
    }
    return failures;
  }

  /**
   * Returns a <CODE>String</CODE> representation of this object.
   *
   * @return a <CODE>String</CODE> representation of this object.
   */
  public String toString ( ) {
    StringBuffer s = new StringBuffer ( );
    s.append ("{ status = " + status);
    if (statusText != null) {
      s.append (", statusText = " + Utils.toString (statusText));
    }
    if (failInfo != null && failCount > 0) {
      s.append (", failInfo = { ");
      Failure[] f = getFailures ( );
      for (int i = 0; i < f.length; i++) {
        if (f[i] != null) {
          s.append (f[i].toString ( ));
        }
        if (i != f.length-1) {
          s.append (", ");
        }
      }
      s.append (" }");
    }
    s.append (" }");
    return s.toString ( );
  }

  /**
   * Compare for equality.
   */
  public boolean equals (Object o) {
    if (o == null || !(o instanceof PKIStatusInfo)) {
      return false;
    }
    PKIStatusInfo s = (PKIStatusInfo) o;
    // Reference comparison is enough because Status instances are only the shared constants.
    if (status != s.status) {
      return false;
    }
    // Vector.equals compares element by element, so the order of the texts matters.
    if (statusText == null && s.statusText != null) {
      return false;
    }
    if (statusText != null && !statusText.equals (s.statusText)) {
      return false;
    }
    // Covers the same array and the case where both are null.
    if (failInfo == s.failInfo) {
      return true;
    }
    if (failInfo == null || s.failInfo == null) {
      return false;
    }
    // Arrays of different lengths are equal when their extra positions are all false. For example,
    // a decoded 3-entry array {false, true, false} equals a 27-entry array built by
    // addFailure(BAD_MESSAGE_CHECK).
    int size = Math.min (failInfo.length, s.failInfo.length);
    for (int i = 0; i < size; i++) {
      if (failInfo[i] != s.failInfo[i]) {
        return false;
      }
    }
    if (failInfo.length > s.failInfo.length) {
      for (int i = s.failInfo.length; i < failInfo.length; i++) {
        if (failInfo[i]) {
          return false;
        }
      }
    } else {
      for (int i = failInfo.length; i < s.failInfo.length; i++) {
        if (s.failInfo[i]) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Returns a hash code value for this object.
   *
   * @return a hash code value for this object.
   */
  public int hashCode ( ) {
    // Derived from toString, which shows the status, the texts and the set failure codes, the same
    // data equals compares.
    return toString ( ).hashCode ( );
  }

  /**
   * Input this object from an input stream.
   *
   * @param is an input stream.
   */
  public void input (InputStream is) throws IOException {
    // The parsed sequence stays cached as contents. Until a mutator calls update(), output and
    // length reproduce the encoding that was read.
    update ();
    contents = new ASN1Sequence (is);
    // Now process the tags.
    ASN1SequenceInputStream sis = new ASN1SequenceInputStream (Utils.toStream (contents));
    // Codes outside 0 to 6, including negative ones, fall outside Status.LIST and are reported as
    // a format error.
    int s = ASN1Integer.inputValue (sis).intValue ( );
    try {
      status = Status.LIST[s];
    } catch (ArrayIndexOutOfBoundsException ex) {
      throw new ASN1FormatException ("Unknown CMP status code: " + s);
    }
    // 16 is the universal SEQUENCE tag
    if (sis.hasMoreData () && sis.getCurrentTag ( ) == 16) {
      ASN1SequenceInputStream tis = new ASN1SequenceInputStream (sis);
      // Reuses an existing Vector, so one obtained earlier from getStatusTexts now holds the
      // decoded texts.
      if (statusText == null) {
        statusText = new Vector ( );
      } else {
        statusText.removeAllElements ( );
      }
      while (tis.hasMoreData ( )) {
        statusText.addElement (ASN1String.inputValue (tis));
      }
      tis.terminate ();
    } else {
      // An absent field resets to null, so getStatusText then returns null.
      statusText = null;
    }
    // 3 is the universal BIT STRING tag
    if (sis.hasMoreData () && sis.getCurrentTag ( ) == 3) {
      ASN1BitString b = new ASN1BitString (sis);
      // Sized from the decoded bit length, not from Failure.LIST.length.
      failInfo = new boolean[b.bitLength ( )];
      failCount = 0;
      int i = 0;
      try {
        for (; i < failInfo.length; i++) {
          failInfo[i] = b.testBit (i);
          if (failInfo[i]) {
            // A set bit past the known codes has no Failure to stand for it.
            if (i >= Failure.LIST.length) {
              throw new ASN1FormatException ("Unknown CMP failure code: " + i);
            }
            failCount++;
          }
        }
      } catch (ArrayIndexOutOfBoundsException ex) {
        throw new ASN1FormatException ("Unknown CMP failure code: " + i);
      }
    } else {
      // An absent failInfo clears any failures left from earlier use of this object.
      failInfo = null;
      failCount = 0;
    }
    sis.terminate ();
  }

  /**
   * Output this object to an output stream.
   *
   * @param os an output stream.
   */
  public void output (OutputStream os) throws IOException {
    toASN1 ().output (os);
  }

  /**
   * Returns the length of this object when encoded.
   *
   * @return the length of this object when encoded.
   */
  public int length ( ) {
    return toASN1 ().length ( );
  }

  /**
   * Fields are written in the ASN.1 order: status, then the optional statusText, then the optional
   * failInfo. A failInfo with no recorded failures is omitted.
   */
  private ASN1Object toASN1 ( ) {
    if (contents == null) {
      ASN1Sequence s = new ASN1Sequence ( );
      s.addElement (new ASN1Integer (status.getValue ( )));

      if (statusText != null) {
        ASN1Sequence t = new ASN1Sequence ( );
        int n = statusText.size ( );
        for (int i = 0; i < n; i++) {
          // 12 is the UTF8String tag
          t.addElement (new ASN1String ((String) statusText.elementAt (i), 
                                        12));
        }
        s.addElement (t);
      }

      if (failInfo != null && failCount > 0) {
        ASN1BitString b = new ASN1BitString (failInfo.length);
        // Bit i of the string is failure code i.
        for (int i = 0; i < failInfo.length; i++) {
          if (failInfo[i]) {
            b.setBit (i);
          }
        }
        s.addElement (b);
      }

      contents = s;

    }
    return contents;
  }

  /**
   * Every mutator calls this, so a stale encoding is never output.
   */
  private void update ( ) {
    contents = null;
  }

}
