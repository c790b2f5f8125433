package oracle.security.crypto.smime.ess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.Attribute;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cms.CMSSignerInfo;
import oracle.security.crypto.cms.ESSCertID;
import oracle.security.crypto.smime.Smime;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;
import oracle.security.crypto.util.Utils;

/**
 *  The class represents the SigningCertificate attribute defined in 5.4 of
 *  RFC2634. It identifies the certificate of the signer (the first
 *  <code>ESSCertID</code>) and optionally other certificates and the
 *  policies under which they may be used.
 *  It is defined as follows:
 *  <pre>
 *
 *  SigningCertificate ::= SEQUENCE {
 *    certs SEQUENCE OF ESSCertID,
 *    policies SEQUENCE OF PolicyInformation OPTIONAL
 *  }
 *  </pre>
 *  The policies are kept as the ASN.1 objects read.
 */
public class SigningCertificate implements ASN1Object
{
  /**
   * Vector of ESSCertID, the signer's certificate first.
   */
  private Vector certs;
  /**
   * Vector of PolicyInformation ASN.1 objects, or null.
   */
  private Vector policies;
  /**
   * Cached encoding, reset to null wherever certs or policies are set.
   */
  private ASN1Sequence contents;

  /**
   * Creates a SigningCertificate from the signed attribute of the supplied signerInfo.
   * @param si The SignerInfo carrying the signingCertificate attribute.
   * @exception InvalidInputException If the supplied SignerInfo does not contain
   *            a well formed signingCertificate.
   */
  public SigningCertificate(CMSSignerInfo si) throws InvalidInputException
  {
    try
    {
      // Each missing level is reported as InvalidInputException, as is a value of the wrong class
      // via the ClassCastException handler.
      if (si == null) throw new InvalidInputException("No SignerInfo Present");
      AttributeSet attrs = si.getSignedAttributes();
      Attribute vals = (attrs == null) ? null : attrs.getAttribute(Smime.id_aa_signingCertificate);
      if (vals == null) throw new InvalidInputException("SigningCertificate Values is NULL");
      // Exactly one attribute value is accepted.
      if (vals.getValues().size() != 1) throw new InvalidInputException(
          "SigningCertificate Must Be Single Valued");
      // The value is re-encoded and parsed; it is the object itself on the signing side.
      try { input(new UnsyncByteArrayInputStream(Utils.toBytes(
          (ASN1Object)vals.getValues().elementAt(0)))); }
      catch(IOException ex) { throw new InvalidInputException(ex.toString()); }
      contents = null;
    }
    catch(ClassCastException ex) { throw new InvalidInputException(ex.toString()); }
  }

  /**
   * @param certs <code>Vector</code> of <code>ESSCertID</code>, the signer's certificate first.
   * @param policies <code>Vector</code> of PolicyInformation ASN.1 objects, or null.
   */
  public SigningCertificate(Vector certs, Vector policies)
  {
    this.certs = certs;
    this.policies = policies;
    contents = null;
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof SigningCertificate)) return (false);
    // Equality is by DER encoding, so certificate order and the presence of policies both count.
    return (Utils.areEqual(Utils.toBytes(this),Utils.toBytes((SigningCertificate)obj)));
  }
  public int hashCode()
  { return(new String(Utils.toBytes(this)).hashCode()); }

  /**
   * @return <code>Vector</code> of <code>ESSCertID</code>.
   */
  public Vector getESSCertIDs()
  { return(certs); }

  public void input(InputStream in) throws IOException
  {
    ASN1SequenceInputStream seq = new ASN1SequenceInputStream(in);
    // certs is mandatory and comes first; an empty SEQUENCE gives an empty Vector.
    ASN1SequenceInputStream cs = new ASN1SequenceInputStream(seq);
    certs = new Vector();
    while (cs.hasMoreData()) certs.addElement(new ESSCertID(cs));
    cs.terminate();
    // Reset before the optional part so no stale policies survive a repeated input call.
    policies = null;
    if (seq.hasMoreData())
    {
      ASN1SequenceInputStream ps = new ASN1SequenceInputStream(seq);
      policies = new Vector();
      while (ps.hasMoreData()) policies.addElement(ASN1Utils.inputASN1Object(ps));
      ps.terminate();
    }
    seq.terminate();
    contents = null;
  }

  private ASN1Sequence toASN1Sequence()
  {
    if (contents == null)
    {
      ASN1Sequence res = new ASN1Sequence();
      res.addElement(new ASN1Sequence(certs));
      // A null policies Vector omits the field. An empty Vector writes an empty SEQUENCE, and
      // input then gives an empty Vector rather than null.
      if (policies != null) res.addElement(new ASN1Sequence(policies));
      contents = res;
    }
    return(contents);
  }
  public void output(OutputStream out) throws IOException
  { toASN1Sequence().output(out); }
  public int length() { return(toASN1Sequence().length()); }
}
