package oracle.security.crypto.cms;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgorithmIdentifier;

/**
 * Specification of information necessary to build a CMS 'SignerInfo'
 * object while a signedData object is streamed out by
 * {@link CMSSignedDataOutputStream}.
 */
public class CMSSignerInfoSpec
{
  /**
   * Exactly one identifier is filled in: iasn when the signer is named by issuer and serial
   * number, SPKI (the 160-bit key identifier) when named by subject key identifier.
   */
  private IssuerAndSerialNo iasn = null;
  private byte [] SPKI = null;
  private PrivateKey signerKey;
  private AlgorithmIdentifier digestAlgID;
  private AlgorithmIdentifier digestEncryptionAlgID;
  private AttributeSet authenticatedAttributes;
  private AttributeSet unauthenticatedAttributes;

  /**
   * Create information sufficient to build a 'SignerInfo' object identified
   * by issuer and serial number, with the signature algorithm taken from
   * the signer key's algorithm.
   *
   * @param signerKey  the signer's private key
   * @param signerCert certificate corresponding to the private key
   * @param digestAlgID the message-digest algorithm
   * @param authenticatedAttributes signed attributes, may be null
   * @param unauthenticatedAttributes unsigned attributes, may be null
   * @exception IOException If information can not be extracted from the certificate
   * @exception CertificateEncodingException If the certificate is invalid
   * @exception NoSuchAlgorithmException If the key algorithm is unknown
   */
  public CMSSignerInfoSpec(PrivateKey signerKey, X509Certificate signerCert,
      AlgorithmIdentifier digestAlgID, AttributeSet authenticatedAttributes,
      AttributeSet unauthenticatedAttributes)
    throws IOException, CertificateEncodingException, NoSuchAlgorithmException
  {
    // Delegates with useSPKI false, so this constructor always identifies the signer by issuer and
    // serial number.
    this(signerKey, signerCert, digestAlgID, authenticatedAttributes,
        unauthenticatedAttributes, false);
  }

  /**
   * Create information sufficient to build a 'SignerInfo' object, identified
   * by the 160-bit subject key identifier when useSPKI is true, otherwise by
   * issuer and serial number.
   */
  public CMSSignerInfoSpec(PrivateKey signerKey, X509Certificate signerCert,
      AlgorithmIdentifier digestAlgID, AttributeSet authenticatedAttributes,
      AttributeSet unauthenticatedAttributes, boolean useSPKI)
    throws IOException, CertificateEncodingException, NoSuchAlgorithmException
  {
    // Only one of SPKI and iasn is set here and the other stays null, which is what isSPKI and
    // getIASN rely on.
    if (useSPKI)
      SPKI = CMSUtils.generateSPKI160(signerCert);
    else
      iasn = new IssuerAndSerialNo(new X509(signerCert.getEncoded()));
    this.signerKey = signerKey;
    this.digestAlgID = digestAlgID;
    // The signature algorithm comes only from the key's algorithm name. "RSA" gives rsaEncryption
    // and "DSA" gives id_dsa_with_sha_1; a name missing from the CMSUtils table, such as "EC",
    // throws NoSuchAlgorithmException.
    this.digestEncryptionAlgID = CMSUtils.getAlgoID(signerKey.getAlgorithm());
    // Both attribute sets are kept by reference, not copied.
    this.authenticatedAttributes = authenticatedAttributes;
    this.unauthenticatedAttributes = unauthenticatedAttributes;
  }

  /**
   * True when the signer is identified by subject key identifier.
   */
  public boolean isSPKI()
  {
    return SPKI != null;
  }

  /**
   * Null when the signer is identified by subject key identifier.
   */
  public IssuerAndSerialNo getIASN()
  {
    return iasn;
  }

  /**
   * Returns the 160-bit subject key identifier of the signer's certificate.
   */
  public byte[] generate160BitSPKI()
  {
    // Returns the stored array itself, so changes by the caller alter this spec. It is null when
    // the signer is identified by issuer and serial number.
    return SPKI;
  }

  public PrivateKey getSignerKey()
  {
    return signerKey;
  }

  public AlgorithmIdentifier getDigestAlgID()
  {
    return digestAlgID;
  }

  public AlgorithmIdentifier getDigestEncryptionAlgID()
  {
    return digestEncryptionAlgID;
  }

  /**
   * Returns a copy, since the writer adds the content-type and
   * message-digest attributes to it; null when there are none.
   */
  public AttributeSet getAuthenticatedAttributes()
  {
    return authenticatedAttributes == null ? null
      : (AttributeSet) authenticatedAttributes.clone();
  }

  public AttributeSet getUnauthenticatedAttributes()
  {
    // Unlike the authenticated set, this returns the stored set itself, or null.
    return unauthenticatedAttributes;
  }
}
