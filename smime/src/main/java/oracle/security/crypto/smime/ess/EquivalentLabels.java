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
   The ESS Equivalent Labels attribute.
   <BLOCKQUOTE>
   <PRE>    EquivalentLabels ::= SEQUENCE OF ESSSecurityLabel
    </PRE>
   This field is a SEQUENCE of ESSSecurityLabels that are considered equivalent to one another.
   </BLOCKQUOTE>
*/
public class EquivalentLabels implements ASN1Object
{
  /**
   * Holds the labels in the order they were added or read, which is the order they are encoded in.
   */
  private Vector vect;
  /**
   * Cached encoding, cleared only by addSecurityLabel.
   */
  private ASN1Sequence contents;

  /**
     Create an equivalent labels instance from an input stream.
     See <b>ESSSecurityLabel</b> for more details.
  */
  public EquivalentLabels(InputStream is) throws IOException
  {
    input(is);
    this.contents = null;
  }

  /**
     Create an equivalent labels instance from a SignerInfo attribute.
     See <b>ESSSecurityLabel</b> for more details.
  */
  public EquivalentLabels(CMSSignerInfo si) throws InvalidInputException
  {
    try {
      if (si == null) {
	throw new InvalidInputException("No SignerInfo Present");
      }
      Attribute vals = si.getSignedAttributes().getAttribute(Smime.id_aa_equivalentLabels);
      if (vals == null) {
	throw new InvalidInputException("EquivalentLabels Values is NULL");
      }
      if (vals.getValues().size() != 1) {
	throw new InvalidInputException("EquivalentLabels Must Be Single Valued");
      }
      vect = new Vector();
      try {
	// The single value must be an ASN1Sequence. Anything else is reported as invalid input through
	// the ClassCastException handler.
	input(new UnsyncByteArrayInputStream(Utils.toBytes((ASN1Sequence)vals.getValues().elementAt(0))));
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
     Create an empty equivalent labels instance.
  */
  public EquivalentLabels()
  {
    vect = new Vector();
    this.contents = null;
  }

  /**
     Create an equivalent labels instance with a security label.
  */
  public EquivalentLabels(ESSSecurityLabel secLabel)
  {
    vect = new Vector();
    vect.addElement(secLabel);
    this.contents = null;
  }

  /**
     Create an equivalent labels instance with vector of security labels.
  */
  public EquivalentLabels(Vector secLabels)
  {
    vect = new Vector();
    for (int i = 0, j = secLabels.size(); i < j; i++) {
      // Each element is cast, so a vector holding anything other than an ESSSecurityLabel fails
      // here with ClassCastException. The elements are copied into a new vector; the caller's
      // vector is not kept.
      vect.addElement((ESSSecurityLabel)secLabels.elementAt(i));
    }
    this.contents = null;
  }

  /**
     Add a security label.
  */
  public void addSecurityLabel(ESSSecurityLabel secLabel)
  {
    vect.addElement(secLabel);
    this.contents = null;
  }

  /**
     Get a vector of security labels, or null if there are none.
  */
  public Vector getSecurityLabels()
  {
    // When empty this returns null, not an empty vector, whereas labels() returns an empty
    // enumeration. The vector returned is the internal one, and changes made through it do not
    // clear the cached encoding.
    if (vect.size() > 0) {
      return vect;
    }
    return null;
  }

  /**
     Get an enumeration of security labels.
  */
  public Enumeration labels()
  {
    return vect.elements();
  }

  public String toString()
  {
    return "Equivalent Labels contains "+vect.size()+" ESSSecurityLabels";
  }

  /**
     Does a content compare.
  */
  public boolean equals(Object o)
  {
    if (!(o instanceof EquivalentLabels))
      return false;
    // Equality compares encodings, so the same labels in a different order are not equal.
    return Utils.areEqual(Utils.toBytes(this), Utils.toBytes((EquivalentLabels)o));
  }

  /**
     Get a hashcode for the equivalent labels.
  */
  public int hashCode()
  {
    return new String(Utils.toBytes(this)).hashCode();
  }

  /**
     Input an equivalent label from an input stream.
  */
  public void input(InputStream is) throws IOException
  {
    ASN1SequenceInputStream seq = new ASN1SequenceInputStream(is);
    vect = new Vector();
    this.contents = null;
    // An empty SEQUENCE gives an empty vector. Each element is parsed as a full ESSSecurityLabel,
    // with all of its checks.
    if(seq.hasMoreData()) {
      while(seq.hasMoreData()) {
	vect.addElement(new ESSSecurityLabel(seq));
      }
    }
    seq.terminate();
  }

  /**
     Output the equivalent label to an output stream.
  */
  public void output(OutputStream os) throws IOException
  {
    toASN1Sequence().output(os);
  }

  /**
     Get the length of the equivalent label.
  */
  public int length()
  {
    return toASN1Sequence().length();
  }

  private ASN1Sequence toASN1Sequence()
  {
    if (this.contents == null) {
      this.contents = new ASN1Sequence(vect);
    }
    return this.contents;
  }
}
