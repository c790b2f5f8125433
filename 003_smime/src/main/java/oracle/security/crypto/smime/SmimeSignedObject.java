package oracle.security.crypto.smime;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.cert.CertificateTrustPolicy;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.smime.ess.ESSSecurityLabel;
import oracle.security.crypto.smime.ess.EquivalentLabels;
import oracle.security.crypto.smime.ess.MLExpansionHistory;
import oracle.security.crypto.smime.ess.ReceiptRequest;
import oracle.security.crypto.smime.ess.SigningCertificate;
import oracle.security.crypto.util.InvalidInputException;

/**
 * The common interface of the signed S/MIME objects: opaque signed data
 * (<code>SmimeSigned</code>), clear-signed multipart/signed
 * (<code>SmimeMultipartSigned</code>) and signed receipts
 * (<code>SmimeSignedReceipt</code>).
 */
public interface SmimeSignedObject extends SmimeObject
{
  /**
   * Adds a certificate to this object.
   */
  public void addCertificate(X509Certificate cert);

  /**
   * Adds a certificate revocation list to this object.
   */
  public void addCRL(CRL crl);

  /**
   * Adds a SignerInfo with the given signed attributes (or <code>null</code>).
   */
  public void addSignature(PrivateKey signerKey,
                           X509Certificate signerCert,
                           AlgorithmIdentifier digestAlgID,
                           AttributeSet signedAttributes)
    throws NoSuchAlgorithmException, InvalidKeyException, SignatureException,
           IOException, CertificateEncodingException;

  /**
   * @return Enumeration of CMSSignerInfo objects
   */
  public Enumeration signers();

  /**
   * @return Vector of certificates
   */
  public Vector getCertificates();

  /**
   * @return Vector of CRL objects
   */
  public Vector getCRLs();

  /**
   * Obtain the signed body part.
   */
  public MimeBodyPart getEnclosedBodyPart()
    throws InvalidInputException, MessagingException;

  /**
   * Verify the signature made with the given signer's certificate.
   */
  public void verifySignature(X509Certificate signerCert)
    throws AuthenticationException, SignatureException;

  /**
   * Verify the signature made with the given signer's certificate, after
   * checking the certificate's e-mail address against the sender addresses.
   */
  public void verifySignature(X509Certificate signerCert, Address[] senderAddresses)
    throws AuthenticationException, SignatureException;

  /**
   * Verify all signatures and certificates under the given trust policy.
   */
  public void verify(CertificateTrustPolicy trustPolicy)
    throws AuthenticationException;

  /**
   * Verify all signatures and certificates under the given trust policy,
   * together with the sender addresses.
   */
  public void verify(CertificateTrustPolicy trustPolicy, Address[] senderAddresses)
    throws AuthenticationException;

  public ESSSecurityLabel getESSSecurityLabel(X509Certificate signerCert)
    throws AuthenticationException, SignatureException;

  public EquivalentLabels getEquivalentLabels(X509Certificate signerCert)
    throws AuthenticationException, SignatureException;

  public SigningCertificate getSigningCertificate(X509Certificate signerCert)
    throws AuthenticationException, SignatureException;

  public MLExpansionHistory getMLExpansionHistory(X509Certificate signerCert)
    throws AuthenticationException, SignatureException;

  public ReceiptRequest getReceiptRequest(X509Certificate signerCert)
    throws AuthenticationException, SignatureException;

  /**
   * Generate a content type string for this object.
   *
   * @param useStandardContentTypes if false, the older "x-" types are used.
   */
  public String generateContentType(boolean useStandardContentTypes);
}
