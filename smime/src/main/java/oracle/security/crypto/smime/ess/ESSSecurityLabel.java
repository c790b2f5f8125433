package oracle.security.crypto.smime.ess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Set;
import oracle.security.crypto.asn1.ASN1SetInputStream;
import oracle.security.crypto.asn1.ASN1String;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.Attribute;
import oracle.security.crypto.cms.CMSSignerInfo;
import oracle.security.crypto.smime.Smime;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;
import oracle.security.crypto.util.Utils;

/**
   The ESSSecurityLabel is a signed attribute of a SignerInfo, a Set consisting of 
   the following elements: the Security Policy Identifier, the Security Classification, 
   the Privacy Mark, and the Security Categories.  
   Note that the Security Policy Identifier element MUST be present.  All of the other elements 
   may be absent. 
   <BLOCKQUOTE>
   <PRE>   ESSSecurityLabel ::= SET {
              security-policy-identifier SecurityPolicyIdentifier,
              security-classification ESSSecurityClassification OPTIONAL,
              privacy-mark ESSPrivacyMark OPTIONAL,
              security-categories SecurityCategories OPTIONAL }

            SecurityPolicyIdentifier ::= OBJECT IDENTIFIER

            ESSSecurityClassification ::= INTEGER 
                                            (256 | (unmarked(0), unclassified(1), 
                                            restricted(2), confidential(3), secret(4), 
                                            top-secret(5)))

            ESSPrivacyMark ::= CHOICE {
              pString      PrintableString (SIZE (1..ub-privacy-mark-length)), 
              utf8String   UTF8String (SIZE (1..MAX))    }

            SecurityCategories ::= SET SIZE (1..ub-security-categories) OF
                                            SecurityCategory
                                            
            SecurityCategory ::= SEQUENCE {
              type  [0] OBJECT IDENTIFIER,
              value [1] ANY DEFINED BY type }
    </PRE>
    </BLOCKQUOTE>
    The Security Policy Identifier is an object identifier indicating the security policy under which 
    the message is sent.

    The Security Classification is an optional integer between 0 and 256 identifying the sensitivity 
    of the content; constants exist for unmarked, unclassified, restricted, confidential, secret and 
    top-secret.
    
    The Privacy Mark element is an optional string, encoded as a PrintableString or a UTF8String.

    The Security Categories element is an optional set of type and value pairs, keyed by the type.
 **/
public class ESSSecurityLabel implements ASN1Object
{
  private ASN1ObjectID securityPolicyID;
  private ASN1Integer securityClassification;
  private String privacyMark;
  /**
   * Selects the privacy mark encoding. True writes a UTF8String (tag 12) and false a
   * PrintableString (tag 19).
   */
  boolean useUTF8privMark;
  private Hashtable securityCategories;
  /**
   * Cached encoding, cleared by each setter so that output, length, equals and hashCode rebuild
   * it.
   */
  private ASN1Set contents;

  public static final int UNMARKED      	= 0;
  public static final int UNCLASSIFIED  	= 1;
  public static final int RESTRICTED    	= 2;
  public static final int CONFIDENTIAL  	= 3;
  public static final int SECRET        	= 4;
  public static final int TOP_SECRET    	= 5;
  /**
   * Upper bound for the classification. The setter and input accept values from 0 to 256
   * inclusive.
   */
  public static final int UB_INTEGER_OPTIONS 	= 256;

  /**
     The maximum length of the privacy Mark (limiting the PrintableString to this length).
  */
  public static final int UB_PRIVACY_MARK_LENGTH = 128;

  /**
     The maximum number of security Categories.
  */
  public static final int UB_SECURITY_CATEGORIES = 64;

  /**
     Create a new ESSSecurityLabel from an input stream.
  */
  public ESSSecurityLabel(InputStream is) throws IOException
  {
    input(is);
    this.contents = null;
  }

  /**
     Create a new ESSSecurityLabel from a SignerInfo.
  */
  public ESSSecurityLabel(CMSSignerInfo si) throws InvalidInputException
  {
    try {
      if (si == null) {
	throw new InvalidInputException("No SignerInfo Present");
      }
      Attribute vals = si.getSignedAttributes().getAttribute(Smime.id_aa_securityLabel);
      if (vals == null) {
	throw new InvalidInputException("SecurityLabel Values is NULL");
      }
      // Exactly one attribute value is accepted; zero or several are rejected.
      if (vals.getValues().size() != 1) {
	throw new InvalidInputException("SecurityLabel Must Be Single Valued");
      }
      try {
	// The value is re-encoded and parsed by input, so the same checks apply as for a stream.
	input(new UnsyncByteArrayInputStream(Utils.toBytes((ASN1Set)vals.getValues().elementAt(0))));
      }
      catch(IOException ex) {
	throw new InvalidInputException(ex.toString());
      }
      this.contents = null;
    }
    catch(ClassCastException ex) {
      throw new InvalidInputException(ex.toString());
    }
    catch (ArrayIndexOutOfBoundsException ex) {
      throw new InvalidInputException(ex.toString());
    }
  }

  /**
     Create a new ESSSecurityLabel with a particular security policy.
     @param securityPolicyID the assertors security policy
  */
  public ESSSecurityLabel(ASN1ObjectID securityPolicyID)
  {
    this.securityPolicyID = securityPolicyID;
    this.securityClassification = null;
    this.privacyMark = null;
    this.securityCategories = null;
    this.contents = null;
  }

  /**
     Create a new ESSSecurityLabel with a particular security policy and security classification.
     @param securityPolicyID the assertors security policy
     @param secClass a value of unmarked, unclassified, etc.
  */
  public ESSSecurityLabel(ASN1ObjectID securityPolicyID,
			  int secClass) throws InvalidInputException
  {
    this.securityPolicyID = securityPolicyID;
    // The range check goes through the setter, so an out-of-range class fails the constructor.
    setSecurityClassification(secClass);
    this.privacyMark = null;
    this.securityCategories = null;
    this.contents = null;
  }

  /**
     Create a new ESSSecurityLabel with a particular security policy, security classification 
     and privacy mark.
     @param securityPolicyID the assertors security policy
     @param secClass a value of unmarked, unclassified, etc.
     @param privMark the privacy mark.
     @param useUTF8, if true uses UTF8 encoding of the privacy mark.
  */
  public ESSSecurityLabel(ASN1ObjectID securityPolicyID,
			  int secClass,
			  String privMark, boolean useUTF8) throws InvalidInputException
  {
    this.securityPolicyID = securityPolicyID;
    setSecurityClassification(secClass);
    setPrivacyMark(privMark, useUTF8);
    this.securityCategories = null;
    this.contents = null;
  }

  /**
     Does a compare of contents.
  */
  public boolean equals(Object o)
  {
    if (!(o instanceof ESSSecurityLabel))
      return false;
    return Utils.areEqual(Utils.toBytes(this), Utils.toBytes((ESSSecurityLabel)o));
  }

  /**
     Returns the value of a hash code for an ESSSecurityLabel object.
  */
  public int hashCode()
  {
    return new String(Utils.toBytes(this)).hashCode();
  }

  /**
     Set the securityClassification.
     @param secClass a value of unmarked, unclassified, etc.
  */
  public void setSecurityClassification(int secClass) throws InvalidInputException
  {
    if(secClass < 0) {
      throw new InvalidInputException("The value of securityClassification is less the minimum allowed: " + 0);
    }
    if(secClass > UB_INTEGER_OPTIONS) {
      throw new InvalidInputException("The value of securityClassification exceeds the maximum allowed:" + UB_INTEGER_OPTIONS);
    }
    this.securityClassification = new ASN1Integer(secClass);
    this.contents = null;
  }

  /**
     Set the privacyMark.
     @param privacyMark the privacy mark.
     @param useUTF8, if true uses UTF8 encoding of the privacy mark.
  */
  public void setPrivacyMark(String privacyMark, boolean useUTF8)throws InvalidInputException
  {
    if(privacyMark == null || privacyMark.length() < 1) {
      throw new  InvalidInputException("Null or Zero length privacyMark not allowed");
    }
    // Only the PrintableString form is limited to 128 characters. A UTF8 mark has no upper bound
    // here.
    if(!useUTF8 && (privacyMark.length() > UB_PRIVACY_MARK_LENGTH)) {
      throw new  InvalidInputException("The length of the privacyMark exceed the maximum allowed: "+UB_PRIVACY_MARK_LENGTH);
    }
    this.privacyMark = privacyMark;
    this.useUTF8privMark = useUTF8;
    this.contents = null;
  }

  /**
     Add a security category.
  */
  public void addSecurityCategory(ASN1ObjectID type, ASN1Object value) throws InvalidInputException
  {
    if(securityCategories == null) {
      securityCategories = new Hashtable();
    }
    // The count is checked before put, so at 64 entries even a call that would replace an existing
    // type is refused. A repeated type replaces the earlier value and does not grow the count.
    if((securityCategories.size()+1) > UB_SECURITY_CATEGORIES) {
      throw new InvalidInputException("Operation failed. The maximum number of securityCategories has been reached.");
    }
    // Hashtable rejects a null type or value with NullPointerException.
    securityCategories.put(type, value);
    this.contents = null;
  }

  /**
     Get the security policy identifier.
  */
  public ASN1ObjectID getSecurityPolicyIdentifier()
  {
    return securityPolicyID;
  }

  /**
     Return the security classification, which will be an integer between 0 and 256. 
     Constants exist for the optional values. If not present returns -1.
  */
  public int getSecurityClassification()
  {
    if(securityClassification != null) {
      return securityClassification.intValue();
    }
    // -1 marks absence because it lies outside the valid range of 0 to 256.
    return -1;
  }

  /**
     Get the optional privacy mark which may be a PrintableString or UTF8String.
  */
  public String getPrivacyMark()
  {
    return privacyMark;
  }

  /**
     True if the PrivacyMark is encoded as a UTF8String.
  */
  public boolean isUTF8StringPrivacyMark()
  {
    return useUTF8privMark;
  }

  /**
     Get the optional security categories.
  */
  public Hashtable getSecurityCategories()
  {
    return securityCategories;
  }

  /**
     Return a text representation of our contents.
  */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("ESS Security Label\n");
    sb.append("Security Policy Identifier: "+securityPolicyID+"\n");
    if(securityClassification != null) {
      sb.append("Security Classification: "+securityClassification.intValue()+"\n");
    }
    else {
      sb.append("Security Classification: Not Present\n");
    }
    if(privacyMark != null) {
      sb.append("Privacy Mark: "+privacyMark+"\n");
    }
    else {
      sb.append("Privacy Mark: Not Present\n");
    }
    if(securityCategories != null) {
      sb.append("Security Policies:");
      Enumeration e = securityCategories.keys();
      while(e != null && e.hasMoreElements()) {
	// Only the category types are listed; values are not printed.
	sb.append(((ASN1ObjectID)e.nextElement()).toString()+" ; ");
      }
    }
    else{
      sb.append("Security Policies: Not Present\n");
    }
    return sb.toString();
  }

  /**
     Input an ESSSecurityLabel from an input stream. 
  */
  public void input(InputStream is) throws IOException
  {
    // Fields and the cached encoding are cleared first, so elements absent from this stream do not
    // keep values from an earlier read.
    this.contents = null;
    securityPolicyID = null;
    securityClassification = null;
    privacyMark = null;
    this.securityCategories = null;
    ASN1SetInputStream si = new ASN1SetInputStream(is);
    // A SET has no fixed order, so each element is identified by its tag. If a tag repeats, the
    // later element overwrites the earlier one.
    while(si.hasMoreData()) {
      int tag = si.getCurrentTag();
      if(tag == 6) {//OBJECT IDENTIFIER
	securityPolicyID = new ASN1ObjectID(si);
      }
      else if(tag == 2) {//INTEGER
	securityClassification = new ASN1Integer(si);
	if(securityClassification.intValue() < 0) {
	  throw new InvalidInputException("The value of securityClassification is lesser than the minimum allowed");
	}
	if(securityClassification.intValue() > UB_INTEGER_OPTIONS) {
	  throw new InvalidInputException("The value of securityClassification is bigger than the maximum allowed");
	}
      }
      else if(tag == 19) {//PrintableString
	privacyMark = new ASN1String(si).getValue();
	useUTF8privMark = false;
	if(privacyMark == null || privacyMark.length() < 1) {
	  throw new  InvalidInputException("Null or Zero length privacyMark is not allowed");
	}
	// The same 128-character cap as in setPrivacyMark applies, to the PrintableString form only.
	if((privacyMark.length() > UB_PRIVACY_MARK_LENGTH)) {
	  throw new  InvalidInputException("The length of privacyMark is bigger than the maximum allowed");
	}
      }
      else if(tag == 12) {//UTF8String
	privacyMark = new ASN1String(si).getValue();
	if(privacyMark == null || privacyMark.length() < 1) {
	  throw new  InvalidInputException("Null or Zero length privacyMark is not allowed");
	}
	useUTF8privMark = true;
      }
      else if(tag == 17) {//Security Categories
	ASN1SetInputStream si1 = new ASN1SetInputStream(si);
	// An empty categories SET leaves securityCategories null, the same as when the element is
	// absent.
	if(si1.hasMoreData()) {
	  securityCategories = new Hashtable();
	  while(si1.hasMoreData()) {
	    ASN1SequenceInputStream seq = new ASN1SequenceInputStream(si1);
	    if(seq.getCurrentTag() != 0) {
	      throw new IOException("Expected Implicit [0] in Security Category");
	    }
	    // The type arrives under implicit [0]. Retagging it as OBJECT IDENTIFIER (6) lets
	    // ASN1ObjectID parse it.
	    seq.setCurrentTag(6);
	    ASN1ObjectID objID = new ASN1ObjectID(seq);
	    ASN1Object obj = null;
	    // A category without a value is skipped and not stored. If every category lacks a value,
	    // the empty table fails the check below.
	    if(seq.hasMoreData()) {
	      obj = ASN1Utils.inputASN1Object(seq);
	      securityCategories.put(objID, obj);
	    }
	    seq.terminate();
	  }
	  if(securityCategories.size() < 1) {
	    throw new  InvalidInputException("Expected securityCategories");
	  }
	  if(securityCategories.size() > UB_SECURITY_CATEGORIES) {
	    throw new InvalidInputException("The length of securityCategories is bigger than the maximum allowed");
	  }
	}
	si1.terminate();
      }
      else {
	throw new InvalidInputException("Unrecognized element in ESSSecurityLabel");
      }
    }
    si.terminate();
    if(securityPolicyID == null) {
      throw new InvalidInputException("Security Policy Identifier MUST be present");
    }
  }

  /**
     Output as an ASN1Set to an output stream.
  */
  public void output(OutputStream os) throws IOException
  {
    // The policy identifier is the one required element. length() builds the set without this
    // check.
    if(securityPolicyID == null) {
      throw new IOException("Security Policy Identifier MUST be specified");
    }
    toASN1Set().output(os);
  }

  /**
     Returns the length of the ASN1Set representation.
  */
  public int length()
  {
    return toASN1Set().length();
  }

  private ASN1Set toASN1Set()
  {
    if(this.contents != null) {
      return this.contents;
    }
    ASN1Set set = new ASN1Set();
    set.addElement(securityPolicyID);
    if(this.securityClassification != null) {
      set.addElement(this.securityClassification);
    }
    if(this.privacyMark != null) {
      // 12 is UTF8String, 19 is PrintableString
      if(useUTF8privMark) {
	set.addElement(new oracle.security.crypto.asn1.ASN1String(privacyMark,
								  12));
      }
      else {
	set.addElement(new oracle.security.crypto.asn1.ASN1String(privacyMark,
								  19));
      }
    }
    if(securityCategories != null) {
      ASN1Set set1 = new ASN1Set();
      // Hashtable key order is not defined, so categories may be written in any order.
      Enumeration e = securityCategories.keys();
      while(e.hasMoreElements()) {  
	Object obj = e.nextElement();
	ASN1Sequence seq = new ASN1Sequence();
	// Type and value get implicit [0] and [1] tags to match SecurityCategory.
	seq.addElement(ASN1Utils.addImplicitTag((ASN1ObjectID)obj, 0));
	seq.addElement(ASN1Utils.addImplicitTag((ASN1Object)securityCategories.get(obj), 1));
	set1.addElement(seq);
      }
      set.addElement(set1);
    }
    this.contents = set;
    return this.contents;
  }
}
