package oracle.security.crypto.smime.ess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.Attribute;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.GeneralNames;
import oracle.security.crypto.cms.CMSSignerInfo;
import oracle.security.crypto.smime.Smime;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;
import oracle.security.crypto.util.Utils;

/**
 *  The class represents the ReceiptRequest defined in 2.7 of RFC2634.
 *  A <code>ReceiptRequest</code> is a signed attribute by which the
 *  originator asks the recipients for a signed receipt.
 *  It is defined as follows:
 *  <pre>
 *
 *  ReceiptRequest ::= SEQUENCE {
 *    signedContentIdentifier ContentIdentifier,
 *    receiptsFrom ReceiptsFrom,
 *    receiptsTo SEQUENCE SIZE (1..ub-receiptsTo) OF GeneralNames
 *  }
 *
 *  ContentIdentifier ::= OCTET STRING
 *
 *  ReceiptsFrom ::= CHOICE {
 *    allOrFirstTier [0] AllOrFirstTier,
 *    receiptList [1] SEQUENCE OF GeneralNames
 *  }
 *
 *  AllOrFirstTier ::= INTEGER {
 *    allReceipts (0),
 *    firstTierRecipients (1)
 *  }
 *  </pre>
 *  The receiptsFrom tags are implicit.
 */
public class ReceiptRequest implements ASN1Object
{
  /**
   * Type-safe constants for the AllOrFirstTier values. An unknown value read
   * from a message is kept, so it can be reported.
   */
  public static class AllOrFirstTier
  {
    /**
     * Compared by value in equals and hashCode, so an instance built by input matches the
     * constants.
     */
    int value;
    public static final AllOrFirstTier ALL_RECIPIENTS = new AllOrFirstTier(0);
    public static final AllOrFirstTier FIRST_TIER_RECIPIENTS = new AllOrFirstTier(1);
    /**
     * Package-private: outside code uses the two constants, while input builds a new instance for
     * whatever integer a message carries.
     */
    AllOrFirstTier(int value)
    {
      this.value = value;
    }
    public int getValue()
    { return(value); }
    public String toString()
    {
      // Compares values, not references, because parsed instances are never the constants
      // themselves.
      if (value == ALL_RECIPIENTS.getValue()) return("AllOrFirstTier: ALL_RECIPIENTS");
      if (value == FIRST_TIER_RECIPIENTS.getValue()) return("AllOrFirstTier: FIRST_TIER_RECIPIENTS");
      return("AllOrFirstTier: " + value);
    }
    /**
     * Instances are compared by value.
     */
    public boolean equals(Object obj)
    {
      if (!(obj instanceof AllOrFirstTier)) return(false);
      return(value == ((AllOrFirstTier)obj).getValue());
    }
    public int hashCode()
    { return(value); }
  }

  private byte[] signedContentIdentifier;
  /**
   * Set when receiptsFrom is allOrFirstTier; receiptList is then null.
   */
  private AllOrFirstTier allOrFirstTier;
  /**
   * Vector of GeneralNames, set when receiptsFrom is receiptList.
   */
  private Vector receiptList;
  /**
   * Vector of GeneralNames to which the receipts are sent.
   */
  private Vector receiptsTo;
  /**
   * Cached encoding built by toASN1Sequence. Every path that sets the fields resets it to null, so
   * the cache never outlives the values it was built from.
   */
  private ASN1Sequence contents;

  /**
   * Creates a ReceiptRequest from the signed attribute of the supplied signerInfo.
   * @param si The SignerInfo carrying the receiptRequest attribute.
   * @exception InvalidInputException If the supplied SignerInfo does not contain
   *            a well formed receiptRequest.
   */
  public ReceiptRequest(CMSSignerInfo si) throws InvalidInputException
  {
    try
    {
      // Each missing level (signerInfo, signed attributes, the attribute itself) is reported as
      // InvalidInputException rather than a NullPointerException.
      if (si == null) throw new InvalidInputException("No SignerInfo Present");
      AttributeSet attrs = si.getSignedAttributes();
      Attribute vals = (attrs == null) ? null : attrs.getAttribute(Smime.id_aa_receiptRequest);
      if (vals == null) throw new InvalidInputException("ReceiptRequest Values is NULL");
      // The attribute must carry exactly one value; zero or several are rejected, not merged.
      if (vals.getValues().size() != 1) throw new InvalidInputException(
          "ReceiptRequest Must Be Single Valued");
      // The value is re-encoded and parsed; it is the object itself on the signing side.
      try { input(new UnsyncByteArrayInputStream(Utils.toBytes(
          (ASN1Object)vals.getValues().elementAt(0)))); }
      catch(IOException ex) { throw new InvalidInputException(ex.toString()); }
      contents = null;
    }
    catch(ClassCastException ex) { throw new InvalidInputException(ex.toString()); }
  }

  /**
   * Request receipts from all recipients or from the first tier recipients.
   * @param signedContentIdentifier identifies the content the receipt is requested for.
   * @param allOrFirstTier <code>AllOrFirstTier.ALL_RECIPIENTS</code> or
   *        <code>AllOrFirstTier.FIRST_TIER_RECIPIENTS</code>.
   * @param receiptsTo <code>Vector</code> of <code>GeneralNames</code> to send the receipts to.
   */
  public ReceiptRequest(byte[] signedContentIdentifier, AllOrFirstTier allOrFirstTier,
                        Vector receiptsTo)
  {
    this.signedContentIdentifier = signedContentIdentifier;
    this.allOrFirstTier = allOrFirstTier;
    this.receiptList = null;
    this.receiptsTo = receiptsTo;
    contents = null;
  }

  /**
   * Request receipts from the listed recipients only.
   * @param signedContentIdentifier identifies the content the receipt is requested for.
   * @param receiptList <code>Vector</code> of <code>GeneralNames</code> of the recipients asked.
   * @param receiptsTo <code>Vector</code> of <code>GeneralNames</code> to send the receipts to.
   */
  public ReceiptRequest(byte[] signedContentIdentifier, Vector receiptList, Vector receiptsTo)
  {
    this.signedContentIdentifier = signedContentIdentifier;
    this.allOrFirstTier = null;
    this.receiptList = receiptList;
    this.receiptsTo = receiptsTo;
    contents = null;
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof ReceiptRequest)) return (false);
    // Equality is by DER encoding, so the order of names in both vectors counts.
    return (Utils.areEqual(Utils.toBytes(this),Utils.toBytes((ReceiptRequest)obj)));
  }
  public int hashCode()
  { return(new String(Utils.toBytes(this)).hashCode()); }

  public byte[] getSignedContentIdentifier()
  { return(signedContentIdentifier); }
  /**
   * @return the AllOrFirstTier value, or null if receipts are requested
   *         from a receipt list.
   */
  public AllOrFirstTier getAllOrFirstTier()
  { return(allOrFirstTier); }
  /**
   * @return <code>Vector</code> of <code>GeneralNames</code>, or null if
   *         receipts are requested by AllOrFirstTier.
   */
  public Vector getReceiptList()
  { return(receiptList); }
  /**
   * @return <code>Vector</code> of <code>GeneralNames</code>.
   */
  public Vector getReceiptsTo()
  { return(receiptsTo); }

  public void input(InputStream in) throws IOException
  {
    ASN1SequenceInputStream seq = new ASN1SequenceInputStream(in);
    signedContentIdentifier = ASN1OctetString.inputValue(seq);
    // After the octet string only the context tags [0] and [1] of the ReceiptsFrom CHOICE are
    // accepted; any other tag fails.
    int tag = seq.getCurrentTag();
    if (tag == 0)
    {
      // [0] IMPLICIT INTEGER
      seq.setCurrentTag(2);
      // Any integer is kept, including values other than 0 and 1, so toString can show them.
      allOrFirstTier = new AllOrFirstTier(ASN1Integer.inputValue(seq).intValue());
      receiptList = null;
    }
    else if (tag == 1)
    {
      // [1] IMPLICIT SEQUENCE OF GeneralNames
      seq.setCurrentTag(16);
      allOrFirstTier = null;
      // The tag was rewritten to SEQUENCE (16) above so inputGeneralNames can read the implicitly
      // tagged list.
      receiptList = inputGeneralNames(seq);
    }
    else throw new InvalidInputException("Unrecognized ReceiptsFrom Tag: " + tag);
    // receiptsTo always follows receiptsFrom. An empty SEQUENCE yields an empty Vector; the SIZE
    // (1..) bound is not checked here.
    receiptsTo = inputGeneralNames(seq);
    seq.terminate();
    contents = null;
  }

  private static Vector inputGeneralNames(InputStream in) throws IOException
  {
    // Reads one SEQUENCE OF GeneralNames; an empty sequence gives an empty Vector, never null.
    ASN1SequenceInputStream seq = new ASN1SequenceInputStream(in);
    Vector v = new Vector();
    while (seq.hasMoreData()) v.addElement(new GeneralNames(seq));
    seq.terminate();
    return(v);
  }

  private ASN1Sequence toASN1Sequence()
  {
    // Built once and reused. Changes made later to the Vectors returned by the getters do not show
    // in output or length.
    if (contents == null)
    {
      ASN1Sequence res = new ASN1Sequence();
      res.addElement(new ASN1OctetString(signedContentIdentifier));
      // A non-null allOrFirstTier selects [0] and receiptList is ignored; otherwise receiptList is
      // written as constructed [1].
      if (allOrFirstTier != null)
        res.addElement(ASN1Utils.addImplicitTag(new ASN1Integer(allOrFirstTier.getValue()), 0));
      else res.addElement(new ASN1GenericConstructed(receiptList, 1));
      res.addElement(new ASN1Sequence(receiptsTo));
      contents = res;
    }
    return(contents);
  }
  public void output(OutputStream out) throws IOException
  { toASN1Sequence().output(out); }
  public int length() { return(toASN1Sequence().length()); }
}
