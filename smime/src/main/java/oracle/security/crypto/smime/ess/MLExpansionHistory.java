package oracle.security.crypto.smime.ess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cert.Attribute;
import oracle.security.crypto.cms.CMSSignerInfo;
import oracle.security.crypto.smime.Smime;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;
import oracle.security.crypto.util.Utils;

/**
 *  The class represents the MLExpansionHistory defined in 4.4 of RFC2634.
 *  An <code>MLExpansionHistory</code> object contains a sequence of
 *  <code>MLData</code> objects identifying each entity expansion.
 *  Ordered from beginning to end, where the end is the last expansion.
 *  The last expansion should refer to the entity / list that last
 *  published the message.
 *  It is defined as follows:
 *  <pre>
 *  MLExpansionHistory ::= SEQUENCE SIZE (1..ub-ml-expansion-history) OF MLData
 *  </pre>
 *
 * @see MLData
 * @see MLReceiptPolicy
 */
public class MLExpansionHistory implements ASN1Object
{
  /**
   * Holds the MLData entries in expansion order, with the last entry being the most recent
   * expansion.
   */
  private Vector vect;
  /**
   * Cached encoding of vect. Every mutator sets it back to null.
   */
  private ASN1Sequence contents;
  /**
   * Upper bound on the number of MLData entries, used for ub-ml-expansion-history.
   */
  public static final int UB_ML_EXPANSION_HISTORY = 64;
	public MLExpansionHistory(InputStream in) throws IOException
	{
	  input(in);
	  contents = null;
	}
  /**
   * Creates an MLExpansionHistory Attribute from the supplied signerInfo
   * @param si The SignerInfo to use to generate the MLExpansionHistory
   * @exception InvalidInputException If the supplied SignerInfo does not contain
   *            an mlExpansionHistory.
   */
  public MLExpansionHistory(CMSSignerInfo si) throws InvalidInputException
  {
    try
    {
      if (si == null) throw new InvalidInputException("No SignerInfo Present");
      // The attribute is looked up among the signed attributes only.
      Attribute vals = si.getSignedAttributes().getAttribute(Smime.id_aa_mlExpandHistory);
      if (vals == null) throw new InvalidInputException("mlExpansionHistory Values is NULL");
      // The attribute must have exactly one value. That value is then re-encoded and parsed as an
      // MLExpansionHistory.
      if (vals.getValues().size() != 1) throw new InvalidInputException(
          "mlExpansionHistory Must Be Single Valued");
      vect = new Vector();
      // The cast or the element access may fail on a malformed attribute. Those failures are
      // caught below and reported as InvalidInputException, as are IOExceptions from parsing.
      try { input(new UnsyncByteArrayInputStream(Utils.toBytes(
          (ASN1Sequence)vals.getValues().elementAt(0)))); }
      catch(IOException ex) { throw new InvalidInputException(ex.toString()); }
      // These size checks repeat the ones in input. Each entry costs one MLData parse.
      if(vect.size() < 1) throw new InvalidInputException(
          "mlExpansionHistory MUST NOT be Empty");
      if(vect.size() > UB_ML_EXPANSION_HISTORY) throw new InvalidInputException(
          "mlExpansionHistory Mamimum allowed size exceeded");
      contents = null;
    }
    catch(ClassCastException ex) { throw new InvalidInputException(ex.toString()); }
    catch(ArrayIndexOutOfBoundsException ex)
    { throw new InvalidInputException(ex.toString()); }
  }
  /**
   * Creates an Singleton MLExpansionHistory with the supplied MLData value
   * @param mlData The MLData to include.
   */
  public MLExpansionHistory(MLData mlData)
  {
    vect = new Vector();
    vect.addElement(mlData);
    contents = null;
  }
  /**
   * Constructor using and vector to initialize the contained MLData values.
   * @param mlDatas The MLData elements valid
   * @exception InvalidInputException On invalid input. Such as Null or Zero length vector, mlDatas.
   */
  public MLExpansionHistory(Vector mlDatas) throws InvalidInputException
  {
  	if ((mlDatas != null) && (mlDatas.size() >= 1))
    {
      int j = mlDatas.size();
      // A vector of more than UB_ML_EXPANSION_HISTORY elements is rejected here, as in input.
      if (j > UB_ML_EXPANSION_HISTORY)
      	throw new InvalidInputException("Maximum number of MLData elements will be exceeded: " +
				String.valueOf(UB_ML_EXPANSION_HISTORY));
      vect  = new Vector();
      // Each element is cast while copying, so a non-MLData element throws ClassCastException.
      // Copying means later changes to the caller's vector do not affect this object.
      for(int i=0; i < j; i++) vect.addElement((MLData)mlDatas.elementAt(i));
      contents = null;
    }
    else throw new InvalidInputException("Null or Empty MLData elements");
  }
  public boolean equals(Object obj)
  {
  	if (!(obj instanceof MLExpansionHistory)) return (false);
	return (Utils.areEqual(Utils.toBytes(this),Utils.toBytes((MLExpansionHistory)obj)));
  }
  public int hashCode()
  { return(new String(Utils.toBytes(this)).hashCode()); }
  /**
   * Add an MLData object to ths MLExpansionHistory object. Guaranteeing <= UB_ML_EXPANSION_HISTORY.
   * @param mlData The MLData object to include.
   * @exception InvalidInputException On Invalid input. Such as (mlData == null) or (vector.size() >= UB_ML_EXPANSION_HISTORY)
   */
  public void addMLData(MLData mlData) throws InvalidInputException
  {
  	if(mlData == null) throw new InvalidInputException("Null MLData Element");
  	// For example, with 64 entries already present, 64 + 1 > 64 throws, so addMLData never grows
  	// the list past the bound.
  	if((vect.size() + 1) > UB_ML_EXPANSION_HISTORY) throw new InvalidInputException(
		"Maximum number of MLData elements will be exceeded: " + String.valueOf(UB_ML_EXPANSION_HISTORY));
    vect.addElement(mlData);
    contents = null;
  }
  /**
   * Add a vector of MLData objects to this MLExpansionHistory object. If exceeding
   * UB_ML_EXPANSION_HISTORY will throw InvalidInputException
   * @param mlDatas The MLData elements to append.
   * @exception InvalidInputException On Invalid input. Such as (mlDatas == null) or (vect.size() + mlDatas.size() > UB_ML_EXPANSION_HISTORY)
   */
  public void addMLData(Vector mlDatas) throws InvalidInputException
  {
    if(mlDatas == null) throw new InvalidInputException("Null MLData Elements");
    // The check runs before any element is added, so an oversized batch leaves vect unchanged.
    if(vect.size() + mlDatas.size() > UB_ML_EXPANSION_HISTORY) throw new InvalidInputException(
      "Maximum number of MLData elements will be exceeded: " + String.valueOf(UB_ML_EXPANSION_HISTORY));
    int j = mlDatas.size();
    for (int i = 0; i < j; i++) vect.addElement((MLData)mlDatas.elementAt(i));
    contents = null;
  }
  /**
   * Returns the internal vector itself. Changes made through it bypass the bound checks and do not
   * clear the cached encoding.
   */
  public Vector getMLDatas()
  { return(vect); }
  /**
   * Enumerate the MLData objects inside, if any.
   * @return <code>Enumeration</code> of MLData objects. If none are present, null will be returned.
   */
  public Enumeration mldatas()
  {
    if ((vect != null) && (vect.size() >= 1)) return(vect.elements());
    else return(null);
  }
  public String toString()
  {
    return ("MLExpansionHistory contains " + vect.size() + " mailing list data elements");
	}
	/**
	 * vect is replaced only when the sequence has at least one element. An empty sequence throws
	 * after terminate.
	 */
	public void input(InputStream in) throws IOException
	{
	  ASN1SequenceInputStream seq = new ASN1SequenceInputStream(in);
	  if (seq.hasMoreData())
	  {
	  	vect = new Vector();
	  	contents = null;
	  	while(seq.hasMoreData()) vect.addElement(new MLData(seq));
	  }
	  seq.terminate();
	  if ((vect != null) && (vect.size() >= 1))
	  {
	  	if(vect.size() > UB_ML_EXPANSION_HISTORY) throw new InvalidInputException(
          "mlExpansionHistory Mamimum allowed size exceeded");
	  }
      else throw new InvalidInputException("mlExpansionHistory MUST NOT be Empty");
	}
	public void output(OutputStream out) throws IOException
	{
	  // An empty history is never written, because the definition requires SIZE (1..ub).
	  if ((vect != null) && (vect.size() >= 1)) toASN1Sequence().output(out);
      else throw new InvalidInputException("mlExpansionHistory MUST NOT be Empty");
	}
    public int length()
    { return(toASN1Sequence().length()); }
    private ASN1Sequence toASN1Sequence()
    {
      if(contents == null) contents = new ASN1Sequence(vect);
	  return(contents);
    }
}
