package oracle.security.crypto.smime.ess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Enumeration;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1GenericPrimitive;
import oracle.security.crypto.asn1.ASN1Null;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cert.GeneralNames;
import oracle.security.crypto.util.Utils;

/**
 *  The class represents the MLReceiptPolicy defined in 4.4.2 of RFC2634.
 *  An <code>MLReceiptPolicy</code> object contains information about the
 *  mail list publishing policy. It is defined as follows:
 *  <pre>
 *
 *    MLReceiptPolicy ::= CHOICE {
 *       none [0] NULL,
 *       insteadOf [1] GeneralNames,
 *       inAdditionTo [2] GeneralNames
 *  }
 *  </pre>
 */
public class MLReceiptPolicy implements ASN1Object
{
  /**
   * Type-safe constants for the three CHOICE arms. Their int values are the context tag numbers
   * [0], [1] and [2].
   */
  public static class PolicyType
  {
  	int type;
  	public static final PolicyType NONE = new PolicyType(0);
    public static final PolicyType INSTEAD_OF = new PolicyType(1);
    public static final PolicyType IN_ADDITION_TO = new PolicyType(2);
  	PolicyType(int type)
  	{
	  this.type = type;
	}
	public int getType()
	{ return(type); }
	public String toString()
	{
	  if(type == IN_ADDITION_TO.getType())
		return("ML Receipt Policy: " + "IN_ADDITION_TO");
	  if(type == INSTEAD_OF.getType())
		return("ML Receipt Policy: " + "INSTEAD_OF");
	  return("ML Receipt Policy: " + "NONE");
    }
    /**
     * Instances are compared by tag number, so equality does not depend on object identity.
     */
    public boolean equals(Object obj)
    {
  	  if(!(obj instanceof PolicyType)) return(false);
  	  return(type == ((PolicyType)obj).getType());
    }
    public int hashCode()
    { return(type); }
  }
  private PolicyType policyType;
  private Vector generalNames;
  /**
   * Cached encoding, cleared by every mutator.
   */
  private ASN1Object contents;
  /**
   * Constructor for empty policy (ie: NONE) with no generalNames vector available.
   * @param policyType <code>PolicyType.NONE</code>
   */
  public MLReceiptPolicy(PolicyType policyType)
  {
    this.policyType = policyType;
    generalNames = null;
    contents = null;
  }
  /**
   * Constructor with singleton <code>GeneralNames</code> object.
   * @param policyType A <code>PolicyType</code> constant indicating policy type.
   * @param generalNames A <code>GeneralNames</code> object to include.
   */
  public MLReceiptPolicy(PolicyType policyType, GeneralNames generalNames)
  {
  	this.policyType = policyType;
  	// A null GeneralNames leaves the list null. output then refuses INSTEAD_OF or IN_ADDITION_TO
  	// with no names.
  	if (generalNames != null)
    {
  	  this.generalNames = new Vector();
      this.generalNames.addElement(generalNames);
    }
    contents = null;
  }
  /**
   * Constructor including <code>GeneralNames</code> object vector to include.
   * @param policyType A <code>PolicyType</code> constant indicating policy type.
   * @param generalNames A <code>Vector</code> of of <code>GeneralNames</code> objects to include.
   */
  public MLReceiptPolicy(PolicyType policyType, Vector generalNames)
  {
  	this.policyType = policyType;
  	if ((generalNames != null) && (generalNames.size()>0))
    {
      this.generalNames = new Vector();
      int j = generalNames.size();
      for(int i = 0; i < j; i++)
      	this.generalNames.addElement((GeneralNames)generalNames.elementAt(i));
    }
    contents = null;
  }
  public MLReceiptPolicy(InputStream in) throws IOException
  {
    input(in);
    contents = null;
  }
  public boolean equals(Object obj)
  {
	if (!(obj instanceof MLReceiptPolicy)) return (false);
    return (Utils.areEqual(Utils.toBytes(this),Utils.toBytes((MLReceiptPolicy)obj)));
  }
  public int hashCode()
  { return(new String(Utils.toBytes(this)).hashCode()); }
  /**
   * Append a <code>GeneralNames</code> object to this objects <code>Vector</code> of
   * <code>GeneralNames</code>
   * @param generalNames the <code>GeneralNames</code> object to include.
   */
  public void addReceiptPolicyValues(GeneralNames generalNames)
  {
    if(this.generalNames == null)
	  this.generalNames = new Vector();
    this.generalNames.addElement(generalNames);
    contents = null;
  }
  /**
   * Append a <code>Vector</code> of <code>GeneralNames</code> objects to this objects existing
   * <code>Vector</code> of <code>GeneralNames</code>
   * @param generalNames A <code>Vector</code> of <code>GeneralNames</code> objects to include.
   */
  public void addReceiptPolicyValues(Vector generalNames)
  {
    if(this.generalNames == null)
	  this.generalNames = new Vector();
	int j = generalNames.size();
	for(int i=0; i< j; i++)
      this.generalNames.addElement(generalNames.elementAt(i));
    contents = null;
  }
  /**
   * Remove a <code>GeneralNames</code> object from this objects existing <code>Vector</code>
   * of <code>GeneralNames</code>.
   * @param generalNames The <code>GeneralNames</code> object to remove.
   * @return <code>true</code> if the generalNames was in the current list and
   *         properly removed. Otherwise <code>false</code>
   */
  public boolean removeReceiptPolicyValues(GeneralNames generalNames)
  {
    if(generalNames == null || this.generalNames == null) return(false);
	// The cache is cleared before removing, even if no element ends up matching.
	contents = null;
    return(this.generalNames.removeElement(generalNames));
  }
  /**
   * Remove a <code>Vector</code> of <code>GeneralNames</code> objects from this objects existing
   * <code>Vector</code> of <code>GeneralNames</code>.
   * @param generalNames The <code>Vector</code> of <code>GeneralNames</code> objects to remove.
   * @return <code>true</code> if the generalNames was in the current list and <i>at least one</i>
   *         element of the vector, generalNames elements were properly removed. Otherwise <code>false</code>
   */
  public boolean removeReceiptPolicyValues(Vector generalNames)
  {
    if(generalNames == null || this.generalNames == null) return(false);
    contents = null;
    boolean res = false;
    if (generalNames.size() > 0)
    {
      int j = generalNames.size();
      for(int i = 0; i < j; i++)
      	if(res == false)
          res = this.generalNames.removeElement(generalNames.elementAt(i));
        else this.generalNames.removeElement(generalNames.elementAt(i));
    }
    return(res);
  }
  /**
   * Get the type of ML Receipt policy represented by this object instance.
   * @return <code>PolicyType</code> constant corresponding to the MLReceiptPolicy
   *         represented by this object instance.
   */
  public PolicyType getMLReceiptPolicyType()
  { return(policyType); }
  /**
   * Get the current <code>Vector</code> of <code>GeneralNames</code> objects, if any, held
   * in this objects contents.
   * @return <code>Vector</code> of GeneralNames when policyTypems equal INSTEAD_OF and
   *         INADDITION_TO. Otherwise null.
   */
  public Vector getReceiptNames()
  {
    // For NONE, null is returned even when names were added through addReceiptPolicyValues.
    if(policyType.equals(PolicyType.NONE))
      return(null);
    else
      return(generalNames);
  }
  /**
   * Get an <code>Enumeration</code> of the contained <code>GeneralNames</code> objects if present.
   * @return <code>Enumeration</code> of the contained <code>GeneralNames</code> objects if present.
   *         In the case where policyType equals <code>PolicyType.NONE</code>, <code>NULL</code> will get returned.
   */
  public Enumeration receiptNames()
  {
    if((generalNames == null) || (policyType == PolicyType.NONE))
      return(null);
    else
      return(generalNames.elements());
  }
  /**
   * Reads the CHOICE by its first byte: 0x80 is primitive [0], 0xA1 is constructed [1], and 0xA2
   * is constructed [2].
   */
  public void input(InputStream in) throws IOException
  {
	PushbackInputStream pushback = new PushbackInputStream(in);
	int ch = pushback.read();
	// the context-specific tag is replaced by the universal tag of the underlying type
	if (ch == 0x80)
  	{
  	  // 0x05 is the universal NULL tag. Pushing it back lets ASN1Null parse the rest of the
  	  // element.
  	  pushback.unread(5);
      policyType = PolicyType.NONE;
      generalNames = null;
      new ASN1Null(pushback);
    }
	else if (ch == 0xA1)
    {
      // 0x30 is the universal SEQUENCE tag. Pushing it back lets the sequence reader parse the [1]
      // contents as a list of GeneralNames.
      pushback.unread(48);
      policyType = PolicyType.INSTEAD_OF;
      ASN1SequenceInputStream gns = new ASN1SequenceInputStream(pushback);
      if (gns.hasMoreData())
      {
      	generalNames = new Vector();
		while (gns.hasMoreData()) generalNames.addElement(new GeneralNames(gns));
        gns.terminate();
      }
      else throw new IOException("unexpected end of stream which reading MLReceiptPolicy");
    }
    else if (ch == 0xA2)
    {
      pushback.unread(48);
      policyType = PolicyType.IN_ADDITION_TO;
      ASN1SequenceInputStream gns = new ASN1SequenceInputStream(pushback);
      if (gns.hasMoreData())
      {
      	generalNames = new Vector();
		while (gns.hasMoreData()) generalNames.addElement(new GeneralNames(gns));
        gns.terminate();
      }
      else throw new IOException("unexpected end of stream which reading MLReceiptPolicy");
    }
    else throw new IOException("Unrecognized MLReceiptPolicyType: " + (ch & 0x1F));
    contents = null;
  }
  private ASN1Object toASN1()
  {
   	if (contents == null)
    {
  	  // The tag numbers here mirror the first bytes accepted by input, so written output parses
  	  // back to the same policy type.
  	  if(policyType.equals(PolicyType.INSTEAD_OF))
  		contents = new ASN1GenericConstructed(generalNames,1);
  	  else if(policyType.equals(PolicyType.IN_ADDITION_TO))
  		contents = new ASN1GenericConstructed(generalNames,2);
  	  else contents = new ASN1GenericPrimitive(new ASN1Null(),0);
    }
  	return(contents);
  }
  public void output(OutputStream out) throws IOException
  {
	// INSTEAD_OF and IN_ADDITION_TO must carry at least one GeneralNames, or nothing is written.
	if (((generalNames == null) || (generalNames.size() < 1)) &&
	  (policyType.equals(PolicyType.INSTEAD_OF) || policyType.equals(PolicyType.IN_ADDITION_TO)))
	   throw new IOException("MLReceiptPolicy is not NONE: list of GeneralNames MUST be Present");
  	toASN1().output(out);
  }
  public int length()
  { return(toASN1().length()); }
  public String toString()
  {
    StringBuffer sb = new StringBuffer("MLReceiptPolicy: ");
	sb.append("\nType: " + policyType);
    sb.append("GeneralNames: " +
                ((generalNames == null)? "None\n" : generalNames.toString()));
    return sb.toString();
  }
}
