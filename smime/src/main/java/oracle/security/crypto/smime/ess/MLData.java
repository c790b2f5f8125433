package oracle.security.crypto.smime.ess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import oracle.security.crypto.asn1.ASN1Date;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.cms.CMSUtils;
import oracle.security.crypto.util.Utils;

/**
 *  The class represents the MLData defined in 4.4.1 of RFC2634.
 *  An <code>MLData</code> object contains information about each
 *  expansion of a mailing list.
 *  It is defined as follows:
 *  <pre>
 *
 *  MLData ::= SEQUENCE {
 *   mailListIdentifier CHOICE {
 *      issuerAndSerialNumber IssuerAndSerialNumber, --preffered
 *      subjectKeyIdentifier SubjectKeyIdentifier
 *   },
 *   expansionTime GeneralizedTime,
 *   mlReceiptPolicy MLReceiptPolicy OPTIONAL
 *  }
 *  </pre>
 *
 * @see MLExpansionHistory
 * @see MLReceiptPolicy
 */
public class MLData implements ASN1Object
{
  private IssuerAndSerialNo iasn;
  private byte[] ski;
  private ASN1Date expansionTime;
  private MLReceiptPolicy policy;
  private ASN1Sequence contents;
  /**
   * Constructor identifying the entity by issuer and serial number.
   * @param cert the certificate corresponding to the specific private key for this entity id.
   * @param expansionTime The last egeneralized date / time that the void entity was expanded
   * @exception IOException on mangled data.
   * @exception CertificateEncodingException Cert can not be encoded.
   */
  public MLData(X509Certificate cert,Date expansionTime)
    throws CertificateEncodingException, IOException
  {
  	// The mailListIdentifier is carried as issuer and serial number, so ski stays null.
  	// toASN1Sequence picks the CHOICE arm by whether ski is null.
  	iasn = new IssuerAndSerialNo(new X509(cert.getEncoded()));
    ski = null;
    this.expansionTime = new ASN1Date(expansionTime,true);
    contents = null;
  }
  /**
   * This constructor identifies the list by a subjectKeyIdentifier that CMSUtils derives from the
   * certificate. When is64 is true, generateSPKI64 is used; otherwise generateSPKI160. iasn stays
   * null.
   */
  public MLData(X509Certificate cert,Date expansionTime,boolean is64)
    throws NoSuchAlgorithmException
  {
  	iasn = null;
  	if(is64) ski = CMSUtils.generateSPKI64(cert);
    else ski = CMSUtils.generateSPKI160(cert);
    // The true flag passed to ASN1Date selects the form used for expansionTime, which the ASN.1
    // definition gives as GeneralizedTime.
    this.expansionTime = new ASN1Date(expansionTime,true);
    contents = null;
	}
  /**
   * Constructor including the optional mailListReceiptPolicy field.
   * @param cert the certificate corresponding to the specific private key for this entity id.
   * @param expansionTime The last egeneralized date / time that the void entity was expanded
   * @param policy Optional mailing list receipt policy to apply.
   * @exception IOException on mangled data.
   * @exception CertificateEncodingException Cert can not be encoded.
   */
	public MLData(X509Certificate cert,Date expansionTime,MLReceiptPolicy policy)
	  throws CertificateEncodingException, IOException
  {
    iasn = new IssuerAndSerialNo(new X509(cert.getEncoded()));
    ski = null;
    this.expansionTime = new ASN1Date(expansionTime,true);
    this.policy = policy;
    contents = null;
  }
  public MLData(X509Certificate cert,Date expansionTime,boolean is64,MLReceiptPolicy policy)
  	throws NoSuchAlgorithmException
  {
  	iasn = null;
  	if(is64) ski = CMSUtils.generateSPKI64(cert);
    else ski = CMSUtils.generateSPKI160(cert);
    this.expansionTime = new ASN1Date(expansionTime,true);
    this.policy = policy;
    contents = null;
  }
  public MLData(InputStream in) throws IOException
  {
	input(in);
    // Clearing the cache after parsing makes the next output or length rebuild the encoding from
    // the parsed fields.
    contents = null;
  }
  public boolean equals(Object obj)
  {
  	if (!(obj instanceof MLData)) return (false);
	// Equality compares the DER encodings, so two objects are equal exactly when they would be
	// written out identically.
	return (Utils.areEqual(Utils.toBytes(this),Utils.toBytes((MLData)obj)));
  }
  public int hashCode()
  { return(new String(Utils.toBytes(this)).hashCode()); }
  /**
   * Get the mail list entity, itentified by <code>Issuer and Serial Number</code>
   * @return The <code>Issuer and Serial Number</code> of the mailing list entity,
   *         if it was identified by that method, otherwise NULL
   */
  public IssuerAndSerialNo getIASN() { return(iasn); }
  /**
   * Get the mail list entity, itentified by the SPKI, subjectKeyIdentifier.
   * @return The SPKI, subjectKeyIdentifier of the mailing list entity,
   *         if it was identified by its SPKI otherwise NULL
   */
  public byte[] getSKI() { return(ski); }
  /**
   * Get the Generalized date / time that the entity was expanded.
   * @return The generalized time that the entity was expanded.
   */
  public ASN1Date getExpansionTime() { return(expansionTime); }
  /**
   * If present get the Mailing List Receipt Policy
   * @return The Mailing List Receipt Policy to be applied if present
   *         otherwise null
   */
  public MLReceiptPolicy getMLReceiptPolicy()
  { return(policy); }
  /**
   * Parses one MLData SEQUENCE. The first element's tag decides the CHOICE arm, then expansionTime
   * must follow. A receipt policy is read only if more data remains in the sequence.
   */
  public void input(InputStream in) throws IOException
  {
  	ASN1SequenceInputStream seq = new ASN1SequenceInputStream(in);
  	contents = null;
    // SEQUENCE tag: issuerAndSerialNumber
    if (seq.getCurrentTag() == 16)
    {
  	  iasn = new IssuerAndSerialNo(seq);
      ski = null;
    }
    // OCTET STRING tag: subjectKeyIdentifier
    else if (seq.getCurrentTag() == 4)
    {
  	  iasn = null;
      ski = ASN1OctetString.inputValue(seq);
    }
    else
      throw new IOException("Unknown/Unsupported Entity Identifier Tag: " + seq.getCurrentTag());
  	// The expansionTime element is required after the identifier, whichever identifier arm was
  	// read.
  	expansionTime = new ASN1Date(seq);
  	if (seq.hasMoreData()) policy = new MLReceiptPolicy(seq);
  	// terminate is called last so the whole sequence is consumed once the optional policy has been
  	// checked.
  	seq.terminate();
  }
  /**
   * The encoding is built lazily and cached in contents. The ski field decides the identifier arm:
   * when ski is null, iasn is written; otherwise an OCTET STRING holding ski.
   */
  private ASN1Sequence toASN1Sequence()
  {
    if (contents == null)
    {
      ASN1Sequence res = new ASN1Sequence();
      if (ski == null) res.addElement(iasn);
      else res.addElement(new ASN1OctetString(ski));
      res.addElement(expansionTime);
	  // The policy is written only when present, which matches the OPTIONAL field.
	  if (policy != null) res.addElement(policy);
	  contents = res;
    }
    return(contents);
  }
  public void output(OutputStream out) throws IOException
  { toASN1Sequence().output(out); }
  public int length() { return(toASN1Sequence().length()); }
  public String toString()
  {
    StringBuffer sb = new StringBuffer("Entity Identifier: ");
	// toString checks iasn rather than ski to choose the identifier label, so exactly one of the
	// two is expected to be set.
	if (iasn != null) sb.append("IASN - " + iasn.toString());
    else sb.append("SPKI - " + Utils.toHexString(ski));
    sb.append("\nExpansion Time: " + expansionTime.getValue());
    sb.append("\nMLReceiptPolicy: " + policy);
    return(sb.toString());
  }
}
