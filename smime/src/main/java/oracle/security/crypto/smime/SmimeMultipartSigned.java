package oracle.security.crypto.smime;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import oracle.security.crypto.asn1.ASN1Date;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.cert.CertificateTrustPolicy;
import oracle.security.crypto.cms.CMS;
import oracle.security.crypto.cms.CMSContentInfo;
import oracle.security.crypto.cms.CMSDataContentInfo;
import oracle.security.crypto.cms.CMSSignedDataContentInfo;
import oracle.security.crypto.cms.CMSSignerInfo;
import oracle.security.crypto.cms.CMSUtils;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.smime.ess.ESSSecurityLabel;
import oracle.security.crypto.smime.ess.EquivalentLabels;
import oracle.security.crypto.smime.ess.MLExpansionHistory;
import oracle.security.crypto.smime.ess.ReceiptRequest;
import oracle.security.crypto.smime.ess.SigningCertificate;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;

/**
 * A multipart/signed message with two parts. The first holds the canonicalized content bytes in
 * data. The second is a detached CMS signature in sig, and all of its signatures are computed over
 * data.
 */
public class SmimeMultipartSigned
  extends MimeMultipart
  implements SmimeSignedObject
{

  private CMSDataContentInfo       data;
  private CMSSignedDataContentInfo sig;
  private AlgorithmIdentifier      digestAlgID;
  private String                   micalg;

  
  /**
   * Signing side. No body parts are added to the multipart itself: the content lives only in data,
   * and writeTo builds both parts from data and sig.
   */
  public SmimeMultipartSigned(MimeBodyPart bodyPart,
                              AlgorithmIdentifier digestAlgID)
    throws MessagingException
  {
    super();

    // Ensure headers are current.
    new BodyPartUpdater(bodyPart);
    
    // canonicalize the body part
    SmimeUtils.canonicalize(bodyPart);

    // These bytes, taken after canonicalization, are exactly what gets signed and later written
    // out. Canonicalizing after this point would make the sent bytes differ from the signed ones.
    UnsyncByteArrayOutputStream partBytes = new UnsyncByteArrayOutputStream();
    try
    {
      bodyPart.writeTo(partBytes);
    }
    catch (IOException ex)
    {
      throw new MessagingException("Unexpected I/O exception", ex);
    }

    // create the data content info from the canonicalized body part. 
    this.data = new CMSDataContentInfo(partBytes.toByteArray());

    // create the extra 'CMS Signed data content' 
    this.sig = new CMSSignedDataContentInfo(new CMSDataContentInfo());

    this.digestAlgID = digestAlgID;

    // compute the micalg.
    if (digestAlgID.getOID().equals(Smime.md5.getOID()))
    {
      this.micalg = "md5";
    }
    else if (digestAlgID.getOID().equals(Smime.sha_1.getOID()))
    {
      this.micalg = "sha1";
    }
    else
    {
      // can't compute micalg.
      this.micalg = null;
    }
  }

  /**
   * Parsing side. The input must have exactly two parts, and the second must be a pkcs7-signature
   * or x-pkcs7-signature part. Otherwise InvalidInputException is thrown.
   */
  public SmimeMultipartSigned(DataSource ds)
    throws MessagingException, IOException
  {
    super(ds);

    if (getCount() != 2)
      throw new InvalidInputException("Wrong number of body parts " +
                                      "for multipart/signed.");

    ContentType sigPartType =
      new ContentType(getBodyPart(1).getContentType());
    if (sigPartType.match("application/pkcs7-signature") ||
        sigPartType.match("application/x-pkcs7-signature"))
    {
      // great, this is the type we recognize and need.
    }
    else
    {
      throw new InvalidInputException("Signature has unrecognized " +
                                      "content type (" +
                                      sigPartType + ").");
    }

    // The first part is taken byte for byte as the content to verify. It must come out identical
    // to what the signer canonicalized, or verification fails.
    UnsyncByteArrayOutputStream partBytes = new UnsyncByteArrayOutputStream();
    getBodyPart(0).writeTo(partBytes);

    this.data = new CMSDataContentInfo(partBytes.toByteArray());

    // get the "content" of the signature bodypart and cast it to 
    // SmimeSigned. This should return a 
    // CMSSignedDataContentInfo by virtue of an installed DataHandler.
    try
    {
      // This depends on the data handler installed for the signature content type returning a
      // SmimeSigned. Any other content type is reported as a MessagingException.
      this.sig = ((SmimeSigned) getBodyPart(1).getContent()).getSD();
    }
    catch (ClassCastException ex)
    {
      // ... apparently not handled by installed handler.
      throw new MessagingException("Installed data handler generates " + 
                                   "invalid content.");
    }
  }

  /**
   * Get the signed data component of this object.
   * 
   * Not strictly for public consumption. Allows 
   * certificate management over the entire message
   * of this object.
   */
  CMSSignedDataContentInfo getSD()
  {
    return this.sig;
  }

  // the data content of this object.
  CMSContentInfo getCMSContentObject()
  {
    return this.data;
  }


  public void addSignature(PrivateKey signerKey, X509Certificate signerCert)
    throws NoSuchAlgorithmException, InvalidKeyException,
           IOException, CertificateEncodingException, SignatureException
  {
    // get the signer algorithm from the key and digestAlgID.
    Signature signature = Signature.getInstance(
                            CMSUtils.getSigAlgName(
                              signerKey.getAlgorithm(),
                              CMSUtils.getAlgoName(this.digestAlgID)));
    signature.initSign(signerKey);

    // add a new signer info.
    sig.addSignerInfo(
      signerCert,                         // signerCert
      new CMSSignerInfo(this.data,        // eContent
                        null,             // signedAttributes
                        signerKey,        // signerKey
                        signerCert,       // signerCert
                        this.digestAlgID, // digestAlgID
                        CMSUtils.getAlgoID(signerKey.getAlgorithm()),
                        null)); // unsignedAttributes
  }

  public void addSignature(PrivateKey signerKey, X509Certificate signerCert,
                           Date timeStamp)
    throws NoSuchAlgorithmException, InvalidKeyException,
           SignatureException, IOException, CertificateEncodingException
  {
    AttributeSet authAttribs = new AttributeSet();
    // The signing time becomes a signed attribute, so it is covered by the signature.
    authAttribs.addAttribute(CMS.id_signingTime, new ASN1Date(timeStamp));

    // get the signer algorithm from the key and digestAlgName.
    Signature signature = Signature.getInstance(
                            CMSUtils.getSigAlgName(
                              signerKey.getAlgorithm(),
                              CMSUtils.getAlgoName(this.digestAlgID)));
    signature.initSign(signerKey);

    // add a new signer info.
    sig.addSignerInfo(
      signerCert,                         // signerCert.
      new CMSSignerInfo(this.data,        // eContent
                        authAttribs,      // signedAttributes
                        signerKey,        // signerKey
                        signerCert,       // signerCert
                        this.digestAlgID, // digestAlgID
                        CMSUtils.getAlgoID(signerKey.getAlgorithm()),
                        null)); // unsignedAttributes
  }

  public void addSignature(PrivateKey signerKey, X509Certificate signerCert,
                           SmimeCapabilities smimeCaps)
    throws NoSuchAlgorithmException, InvalidKeyException,
           SignatureException, IOException, CertificateEncodingException
  {
    AttributeSet authAttribs = new AttributeSet();
    authAttribs.addAttribute(Smime.smimeCapabilities, smimeCaps);

    // get the signer algorithm from the key and digestAlgName.
    Signature signature = Signature.getInstance(
                            CMSUtils.getSigAlgName(
                              signerKey.getAlgorithm(),
                              CMSUtils.getAlgoName(this.digestAlgID)));
    signature.initSign(signerKey);

    // add a new signer info.
    sig.addSignerInfo(
      signerCert,                         // signerCert.
      new CMSSignerInfo(this.data,        // eContent
                        authAttribs,      // signedAttributes
                        signerKey,        // signerKey
                        signerCert,       // signerCert
                        this.digestAlgID, // digestAlgID
                        CMSUtils.getAlgoID(signerKey.getAlgorithm()),
                        null)); // unsignedAttributes
  }

  public void addSignature(PrivateKey signerKey,
                           X509Certificate signerCert,
                           Date timeStamp,
                           SmimeCapabilities smimeCaps)
    throws NoSuchAlgorithmException, InvalidKeyException,
           SignatureException, IOException, CertificateEncodingException
  {
    AttributeSet authAttribs = new AttributeSet();
    authAttribs.addAttribute(CMS.id_signingTime, new ASN1Date(timeStamp));
    authAttribs.addAttribute(Smime.smimeCapabilities, smimeCaps);

    // get the signer algorithm from the key and digestAlgName.
    Signature signature = Signature.getInstance(
                            CMSUtils.getSigAlgName(
                              signerKey.getAlgorithm(),
                              CMSUtils.getAlgoName(this.digestAlgID)));
    signature.initSign(signerKey);

    // add a new signer info.
    sig.addSignerInfo(
      signerCert,                         // signerCert.
      new CMSSignerInfo(this.data,        // eContent
                        authAttribs,      // signedAttributes
                        signerKey,        // signerKey
                        signerCert,       // signerCert
                        this.digestAlgID, // digestAlgID
                        CMSUtils.getAlgoID(signerKey.getAlgorithm()),
                        null)); // unsignedAttributes
  }

  /**
   * This overload uses the given digestAlgID, not the field. The micalg in the generated content
   * type still comes from the digest given to the constructor.
   */
  public void addSignature(PrivateKey signerKey,
                           X509Certificate signerCert,
                           AlgorithmIdentifier digestAlgID,
                           AttributeSet signedAttributes)
    throws NoSuchAlgorithmException,
           InvalidKeyException,
           SignatureException,
           IOException,
           CertificateEncodingException
  {
    // get the signer algorithm from the key and digestAlgName.
    Signature signature = Signature.getInstance(
                            CMSUtils.getSigAlgName(
                              signerKey.getAlgorithm(),
                              CMSUtils.getAlgoName(digestAlgID)));
    signature.initSign(signerKey);

    // The caller's signedAttributes go in as given. Passing null gives a signer info without
    // signed attributes, as in the two-argument overload.
    sig.addSignerInfo(
      signerCert,                         // signerCert.
      new CMSSignerInfo(this.data,        // eContent
                        signedAttributes, // signedAttributes
                        signerKey,        // signerKey
                        signerCert,       // signerCert
                        digestAlgID,      // digestAlgID
                        CMSUtils.getAlgoID(signerKey.getAlgorithm()),
                        null)); // unsignedAttributes
  }

  /**
   * Certificates and CRLs are stored in sig, so they travel inside the signature part, not the
   * content part.
   */
  public void addCertificate(X509Certificate cert)
  {
    sig.addCertificate(cert);
  }

  public void addCRL(CRL crl)
  {
    sig.addCRL(crl);
  }
  
  /**
   * Get the first part of this multipart, which
   * should be the enclosed signed part.
   */
  public MimeBodyPart getEnclosedBodyPart()
    throws InvalidInputException, MessagingException
  {
    return (MimeBodyPart) this.getBodyPart(0);
  }

  public Enumeration signers()
  {
    return sig.signers();
  }

  public Vector getCertificates()
  {
    return sig.getCertificates();
  }

  public Vector getCRLs()
  {
    return sig.getCRLs();
  }

  /**
   * Call this to verify the signature with the given signer's certificate.
   */
  public void verifySignature(X509Certificate signerCert)
    throws AuthenticationException, SignatureException
  {
    try
    {
      sig.verifySignature(signerCert,  // the signer's cert
                          this.data);  // the data that the sig was computed on
    }
    catch (NoSuchAlgorithmException ex)
    {
      // Checked failures from verification surface as AuthenticationException, carrying only the
      // cause's text.
      throw new AuthenticationException(ex.toString());
    }
    catch (CertificateEncodingException ex)
    {
      throw new AuthenticationException(ex.toString());
    }
    catch (IOException ex)
    {
      throw new AuthenticationException(ex.toString());
    }
  }




  /**
   * Call this to verify the signature with the given signer's certificate,
   * after checking the certificate against the sender addresses.
   */
  public void verifySignature(X509Certificate signerCert, Address[] senderAddresses)
    throws AuthenticationException, SignatureException
  {
    // get the "from" or "sender" email addresses and ensure 
    // that one of these matches the email address in the cert.

    if (senderAddresses == null)
      throw new AuthenticationException("No 'sender' or 'from' " +
                                        "addresses found.");

    // The sender address check runs before any signature computation. A null address array has
    // already been rejected above.
    oracle.security.crypto.smime.SmimeUtils.checkEmailAddress(signerCert, senderAddresses);

    try
    {
      sig.verifySignature(signerCert,  // the signer's cert
                          this.data);  // the data that the sig was computed on
    }
    catch (NoSuchAlgorithmException ex)
    {
      throw new AuthenticationException(ex.toString());
    }
    catch (CertificateEncodingException ex)
    {
      throw new AuthenticationException(ex.toString());
    }
    catch (IOException ex)
    {
      throw new AuthenticationException(ex.toString());
    }
  }

  /**
   * Call this to verify the signature using the given trust policy.
   */
  public void verify(CertificateTrustPolicy trustPolicy)
    throws AuthenticationException
  {
    sig.verify(trustPolicy, this.data);
  }
  
  public void verify(CertificateTrustPolicy trustPolicy, Address[] senderAddresses)
    throws AuthenticationException
  {
    // Wraps the caller's policy together with the sender addresses before verification.
    sig.verify(new MailTrustPolicy(trustPolicy, senderAddresses), this.data);
  }

  public ESSSecurityLabel getESSSecurityLabel(X509Certificate signerCert)
    throws AuthenticationException, SignatureException
    {
      ESSSecurityLabel vsl = null;
			
      // First verify the named signer's signature, then read the label from that signer's info. An
      // InvalidInputException from either step is reported as a missing label.
      try
      {
	  sig.verifySignature(signerCert,  // the signer's cert
			      this.data);  // the data that the sig was computed on
	  //Extract the vsl
	  CMSSignerInfo sigInfo = sig.getSignerInfo(signerCert);
	  vsl = new ESSSecurityLabel(sigInfo);
      }
      catch (NoSuchAlgorithmException ex)
      {
	  throw new AuthenticationException(ex.toString());
      }
      catch (InvalidInputException ex) // vsl was null
      {
	  throw new SignatureException ("Could not find ESSSecurityLabel with Verifiable Signature");
      }
      catch (IOException ex)
      {
	  throw new AuthenticationException(ex.toString());
      }
      catch (CertificateEncodingException ex)
      {
	  throw new AuthenticationException(ex.toString());
      }
			
      //Check to see that each signature has the same vsl.
      Enumeration e = sig.signers();
		
      while(e.hasMoreElements())
      {
	  CMSSignerInfo sigInfo = (CMSSignerInfo)e.nextElement();
	  ESSSecurityLabel sl;
	  try
	  {
	      sl = new ESSSecurityLabel(sigInfo);
	      if (!vsl.equals(sl))
	      {
		  throw new AuthenticationException("ESSSecurityLabels " +
						    "MUST be identical");
	      }
	  }
	  catch (InvalidInputException ex) // if there is no sl in this sigInfo
	  {
	      continue;
	  }
      }
      return vsl;
    }

    public EquivalentLabels getEquivalentLabels(X509Certificate signerCert)
      throws AuthenticationException, SignatureException
    {
      EquivalentLabels labels = null;
		
      try
      {
	  sig.verifySignature(signerCert,  // the signer's cert
			      this.data);  // the data that the sig was computed on
	  //Extract the labels
	  CMSSignerInfo sigInfo = sig.getSignerInfo(signerCert);
	  labels = new EquivalentLabels(sigInfo);
      }
      catch (NoSuchAlgorithmException ex)
      {
	  throw new AuthenticationException(ex.toString());
      }
      catch (InvalidInputException ex) // labels was null
      {
	  throw new SignatureException ("Could not find EquivalentLabels with Verifiable Signature");
      }
      catch (IOException ex)
      {
	  throw new AuthenticationException(ex.toString());
      }
      catch (CertificateEncodingException ex)
      {
	  throw new AuthenticationException(ex.toString());
      }
			
      //Check to see that each signature has the same labels.
      Enumeration e = sig.signers();
		
      while(e.hasMoreElements())
      {
	  CMSSignerInfo sigInfo = (CMSSignerInfo)e.nextElement();
	  EquivalentLabels otherLabels;
	  try
	  {
	      otherLabels = new EquivalentLabels(sigInfo);
	      if (!labels.equals(otherLabels))
	      {
		  throw new AuthenticationException("EquivalentLabels " +
						    "MUST be identical");
	      }
	  }
	  catch (InvalidInputException ex) // if there is no otherLabels in this sigInfo
	  {
	      continue;
	  }
      }
      return labels;
    }

    public SigningCertificate getSigningCertificate(X509Certificate signerCert)
      throws AuthenticationException, SignatureException
    {
      // No cross-signer comparison is done here; only the named signer's attribute is returned.
      try
      {
	  sig.verifySignature(signerCert,  // the signer's cert
			      this.data);  // the data that the sig was computed on
	  //Extract the SigningCertificate
	  CMSSignerInfo sigInfo = sig.getSignerInfo(signerCert);
	  return new SigningCertificate(sigInfo);
      }
      catch (NoSuchAlgorithmException ex)
      {
	  throw new AuthenticationException(ex.toString());
      }
      catch (InvalidInputException ex) // SigningCertificate was null
      {
	  throw new SignatureException ("Could not find SigningCertificate with Verifiable Signature");
      }
      catch (IOException ex)
      {
	  throw new AuthenticationException(ex.toString());
      }
      catch (CertificateEncodingException ex)
      {
	  throw new AuthenticationException(ex.toString());
      }
    }

    public MLExpansionHistory getMLExpansionHistory(X509Certificate signerCert)
      throws AuthenticationException, SignatureException
    {
      MLExpansionHistory history = null;
		
      try
      {
	  sig.verifySignature(signerCert,  // the signer's cert
			      this.data);  // the data that the sig was computed on
	  //Extract the history
	  CMSSignerInfo sigInfo = sig.getSignerInfo(signerCert);
	  history = new MLExpansionHistory(sigInfo);
      }
      catch (NoSuchAlgorithmException ex)
      {
	  throw new AuthenticationException(ex.toString());
      }
      catch (InvalidInputException ex) // history was null
      {
	  throw new SignatureException ("Could not find MLExpansionHistory with Verifiable Signature");
      }
      catch (IOException ex)
      {
	  throw new AuthenticationException(ex.toString());
      }
      catch (CertificateEncodingException ex)
      {
	  throw new AuthenticationException(ex.toString());
      }
			
      //Check to see that each signature has the same history.
      Enumeration e = sig.signers();
		
      // Expansion histories, where present, must be identical across signers. Signers without one
      // are skipped.
      while(e.hasMoreElements())
      {
	  CMSSignerInfo sigInfo = (CMSSignerInfo)e.nextElement();
	  MLExpansionHistory otherHistory;
	  try
	  {
	      otherHistory = new MLExpansionHistory(sigInfo);
	      if (!history.equals(otherHistory))
	      {
		  throw new AuthenticationException("MLExpansionHistory's" +
						    " MUST be identical");
	      }
	  }
	  catch (InvalidInputException ex) // if there is no otherHistory in this sigInfo
	  {
	      continue;
	  }
      }
      return history;
    }

    public ReceiptRequest getReceiptRequest(X509Certificate signerCert)
      throws AuthenticationException, SignatureException
    {
      ReceiptRequest request = null;
		
      try
      {
	  sig.verifySignature(signerCert,  // the signer's cert
			      this.data);  // the data that the sig was computed on
	  //Extract the request
	  CMSSignerInfo sigInfo = sig.getSignerInfo(signerCert);
	  request = new ReceiptRequest(sigInfo);
      }
      catch (NoSuchAlgorithmException ex)
      {
	  throw new AuthenticationException(ex.toString());
      }
      catch (InvalidInputException ex) // request was null
      {
	  throw new SignatureException ("Could not find ReceiptRequest with Verifiable Signature"
					+ ex.toString());
      }
      catch (IOException ex)
      {
	  throw new AuthenticationException(ex.toString());
      }
      catch (CertificateEncodingException ex)
      {
	  throw new AuthenticationException(ex.toString());
      }
			
      //Check to see that each signature has the same request.
      Enumeration e = sig.signers();
		
      // Receipt requests, where present, must be identical across signers. Signers without one are
      // skipped.
      while(e.hasMoreElements())
      {
	  CMSSignerInfo sigInfo = (CMSSignerInfo)e.nextElement();
	  ReceiptRequest otherRequest;
	  try
	  {
	      otherRequest = new ReceiptRequest(sigInfo);
	      if (!request.equals(otherRequest))
	      {
		  throw new AuthenticationException("ReceiptRequest's " +
						    "MUST be identical");
	      }
	  }
	  catch (InvalidInputException ex) // if there is no otherRequest in this sigInfo
	  {
	      continue;
	  }
      }
      return request;
    }
		
  /**
   * Generate the content type string that should be set in the Content-Type
   * header, including the boundary.
   *
   * @param useStandardContentTypes If true, it will use the content type
   *                                "application/pkcs7-signature" as the
   *                                protocol. If false, it will use
   *                                "application/x-pkcs7-signature".
   *                                The default if generateContentType() is 
   *                                called without an argument is true. 
   */
  public String generateContentType(boolean useStandardContentTypes) 
  {
      // The protocol value chosen here is written by writeTo as the Content-Type of the signature
      // part.
      if (useStandardContentTypes)
      {
	  return makeContentType("application/pkcs7-signature");
      }
      else
      {
	  return makeContentType("application/x-pkcs7-signature");
      }
  }

  /**
   * Generate the content type string that should be set in the Content-Type
   * header, including the boundary.
   * Equivalent to generateContentType(true).
   */
  public String generateContentType() 
  {
      return generateContentType(true);
  }

  /**
   * Get the content type of the multipart/signed bodypart. The boundary is set
   * thus:
   * the first four (4) characters MUST be "SMS:".
   * The rest of the boundary is the base-64 encoding of the data SHA-1
   * fingerprint.
   * The method defaults to using the content type
   * "application/pkcs7-signature" as the protocol. To override this behavior,
   * call generateContentType(false) to use "application/x-pkcs7-signature".
   *
   * @return the boundary and content type of this multipart.
   */
  public String getContentType()
  {
    // Nothing is cached, so each call recomputes the SHA-1 over data. The boundary is stable
    // because it depends only on the data bytes.
    return generateContentType();
  }

  private String makeContentType(String protocol)
  {
    // figure out fingerprint of whole data.
    byte[] digest = null;
    try
    {
      // Smime.sha_1 is SHA-1.
      MessageDigest sha = MessageDigest.getInstance(CMSUtils.getAlgoName(Smime.sha_1));
      digest = sha.digest(this.data.getData());
    }
    catch (NoSuchAlgorithmException ex)
    {
      try
      {
        // try with another "algorithm name" for SHA_1
        MessageDigest md = MessageDigest.getInstance("SHA1");
        digest = md.digest(this.data.getData());
      }
      catch (NoSuchAlgorithmException exc)
      {
        // give up...
      }
    }

    StringBuffer sb = new StringBuffer();
    sb.append("multipart/signed; protocol=\"");
    sb.append(protocol);
    // Each following parameter starts a folded header line: CRLF, then a tab.
    sb.append("\";\r\n");
    if (micalg != null)
    {
      sb.append("\tmicalg=");
      sb.append(micalg);
      sb.append(";\r\n");
    }
    // The quotes are required because ':' and the base-64 characters '/', '+' and '=' are not
    // allowed in an unquoted MIME parameter value. For example, the 20-byte SHA-1 encodes to 28
    // base-64 characters, giving a 32-character boundary with "SMS:".
    sb.append("\tboundary=\"SMS:");

    // boundary is "SMS: + base-64 encoded sha-1 hash of everything in data
    sb.append(Utils.toBase64(digest, false));
    
    sb.append('"');

    return sb.toString();
  }


  // for this class, there are no headers to update.
  protected void updateHeaders() { } 

  /**
   * Marshal this object into an output stream. The "protocol" parameter
   * of contentType gives the content type of the signature part, and the
   * "boundary" parameter gives the string used to separate the body parts.
   */
   
  public void writeTo(OutputStream os, String contentType)
    throws IOException, MessagingException
  {
    // extract protocol and boundary.
    ContentType ct = new ContentType(contentType);
    // Protocol and boundary are read back from the supplied content type, so it should be the
    // string produced by generateContentType for this object.
    String protocol = ct.getParameter("protocol");
    StringBuffer sb = new StringBuffer();
    sb.append("--");
    sb.append(ct.getParameter("boundary"));
    // The delimiter is "--" plus the boundary. Boundary and headers must be pure ASCII.
    byte[] boundary = sb.toString().getBytes("ASCII");
    byte[] eol = "\r\n".getBytes("ASCII");

    // write out first part.
    os.write(boundary);
    os.write(eol);

    // The data bytes are written exactly as stored, with no re-encoding, so the receiver gets the
    // same bytes that were digested and signed.
    os.write(this.data.getData());

    // second boundary
    os.write(eol);
    // Under MIME rules, the CRLF just written belongs to this delimiter, not to the content. The
    // signed content therefore ends at the last data byte.
    os.write(boundary);
    os.write(eol);

    // signature body part header.
    os.write(new StringBuffer("Content-Type: ").append(protocol).
             toString().getBytes("ASCII"));
    os.write(eol);
    os.write("Content-Transfer-Encoding: base64".getBytes("ASCII"));
    os.write(eol);
    os.write(eol);

    // The DER form of sig is base-64 encoded with CRLF line breaks, matching the transfer-encoding
    // header above.
    os.write(Utils.toBase64(Utils.toBytes(this.sig), "\r\n").getBytes("ASCII"));

    // The closing delimiter is the boundary followed by "--", which ends the multipart.
    os.write(boundary);
    os.write("--".getBytes("ASCII"));
    os.write(eol);
  }

}
