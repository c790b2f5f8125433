package oracle.security.crypto.cms;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X500Name;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.Utils;

/**
 * Specification of information necessary to build a CMS
 * 'KeyTransRecipientInfo' object.
 */
public class CMSKeyTransRecipientInfoSpec implements CMSRecipientInfoSpec
{
  /**
   * Exactly one identifier is filled in: iasn when the recipient is named by issuer and serial
   * number, SPKI when named by subject key identifier. The other one stays null.
   */
  private IssuerAndSerialNo iasn;
  private AlgorithmIdentifier keyEncryptionAlgID;
  private PublicKey recipientKey;
  /**
   * Stays null for the issuer-and-serial constructors. Otherwise it holds the 8-byte (64) or
   * 160-bit key identifier.
   */
  private byte [] SPKI  = null;
  private boolean useSPKI64  = false;

  /**
   * Create information sufficient to build a 'KeyTransRecipientInfo' object
   * identified by issuer and serial number, with the 'keyEncryption'
   * algorithm set equal the recipient's public key algorithm.
   *
   * @param   cert  the certificate used to encrypt the content encryption key
   *		in the resulting 'KeyTransRecipientInfo' object
   * @exception IOException If information can not be extracted from
   *                          incoming certificate
   * @exception CertificateEncodingException If the certificate is invalid
   * @exception NoSuchAlgorithmException If the certificate's public
   *                          key algorithm is unknown.
   */
  public CMSKeyTransRecipientInfoSpec(X509Certificate cert)
    throws IOException, CertificateEncodingException, NoSuchAlgorithmException
  {
    // The key-encryption algorithm comes from the algorithm name of the certificate's public key.
    this(cert, CMSUtils.getAlgoID(cert.getPublicKey().getAlgorithm()));
  }

  /**
   * Create information sufficient to build a 'KeyTransRecipientInfo' object
   * identified by issuer and serial number, with the 'keyEncryption'
   * algorithm set to the specified algorithm.
   *
   * @param   cert       the certificate used to encrypt the content
   * encryption key in the resulting 'KeyTransRecipientInfo' object
   * @param   keyEncryptionAlgID algorithm identifier for the algorithm used
   * to encrypt the content encryption key in the resulting
   * 'KeyTransRecipientInfo' object
   */
  public CMSKeyTransRecipientInfoSpec(X509Certificate cert,
      AlgorithmIdentifier keyEncryptionAlgID)
    throws IOException, CertificateEncodingException
  {
    // The certificate is re-encoded and parsed into the library's X509 type so issuer and serial
    // number can be taken from it. getEncoded can throw CertificateEncodingException, and parsing
    // can throw IOException.
    this(new IssuerAndSerialNo(new X509(cert.getEncoded())),
        keyEncryptionAlgID, cert.getPublicKey());
  }

  /**
   * Used only by the issuer-and-serial constructors, so SPKI stays null and useSPKI64 stays false.
   */
  private CMSKeyTransRecipientInfoSpec(IssuerAndSerialNo iasn,
      AlgorithmIdentifier keyEncryptionAlgID, PublicKey recipientKey)
  {
    this.iasn = iasn;
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    this.recipientKey = recipientKey;
  }

  /**
   * Create information sufficient to build a 'KeyTransRecipientInfo' object
   * identified by subject key identifier, with the 'keyEncryption'
   * algorithm set equal the recipient's public key algorithm.
   *
   * @param   cert  the certificate used to encrypt 
   * the content encryption key
   * @param   useSPKI64 true for use SubjectKeyIdentifier-64 to identify signer
   * /recipient; false for use SubjectKeyIdentifier-160.
   */
  public CMSKeyTransRecipientInfoSpec(X509Certificate cert,
      boolean useSPKI64)
    throws NoSuchAlgorithmException
  {
    this(cert, CMSUtils.getAlgoID(cert.getPublicKey().getAlgorithm()),
        useSPKI64);
  }

  /**
   * Create information sufficient to build a 'KeyTransRecipientInfo' object
   * identified by subject key identifier, with the 'keyEncryption'
   * algorithm set to the specified algorithm.
   *
   * @param   cert  the certificate used to encrypt 
   * the content encryption key
   * @param   keyEncryptionAlgID algorithm identifier for
   *                             the algorithm used
   * to encrypt the content encryption key in the resulting
   *                 'KeyTransRecipientInfo' object
   * @param   useSPKI64 true for use SubjectKeyIdentifier-64 to identify signer
   * /recipient; false for use SubjectKeyIdentifier-160.
   */
  public CMSKeyTransRecipientInfoSpec(X509Certificate cert,
      AlgorithmIdentifier keyEncryptionAlgID, boolean useSPKI64)
    throws NoSuchAlgorithmException
  {
    // iasn is left null here; the recipient is identified by SPKI alone.
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    this.recipientKey = cert.getPublicKey();
    this.useSPKI64 = useSPKI64;
    // The flag picks the identifier variant: the 64 form when true, the 160 form when false.
    if(useSPKI64)
      SPKI = CMSUtils.generateSPKI64(cert);
    else
      SPKI = CMSUtils.generateSPKI160(cert);
  }

  /**
   * Create information sufficient to build a 'KeyTransRecipientInfo' object
   * identified by the given subject key identifier, with the 'keyEncryption'
   * algorithm set to the specified algorithm.
   *
   * @param   spki  subject public key identifier; an 8 byte identifier
   * selects SubjectKeyIdentifier-64
   * @param   keyEncryptionAlgID algorithm identifier for the algorithm used
   * to encrypt the content encryption key in the resulting
   *                 'KeyTransRecipientInfo' object
   * @param   recipientKey the recipient's public key
   */
  public CMSKeyTransRecipientInfoSpec(X509Certificate cert, byte [] spki,
      AlgorithmIdentifier keyEncryptionAlgID, PublicKey recipientKey)
  {
    // The array is stored as given, not copied, so later changes by the caller show through
    // getSPKI and hashCode.
    this.SPKI = spki;
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    this.recipientKey = recipientKey;
    // Only a length of exactly 8 selects the 64 form; any other length, such as 20, leaves
    // useSPKI64 false. A null spki throws NullPointerException here.
    if(spki.length == 8)
      this.useSPKI64 = true;
  }

  /**
   * returns the hashcode of this spec.
   */
  public int hashCode()
  {
    // The encodings are joined as strings in the platform charset, so specs with identical field
    // bytes get identical hash codes. Only the identifier in use, iasn or SPKI, is part of it.
    StringBuffer sb = new StringBuffer();
    if (iasn != null)
      sb.append(new String(Utils.toBytes(iasn)));
    sb.append(new String(Utils.toBytes(keyEncryptionAlgID)));
    sb.append(new String(recipientKey.getEncoded()));
    if (SPKI != null)
      sb.append(new String(SPKI));
    sb.append(useSPKI64);
    return (sb.toString().hashCode());
  }


  /**
   * returns whether the given spec is the same as this spec.
   */
  public boolean equals(Object cspec)
  {
    if( !(cspec instanceof CMSKeyTransRecipientInfoSpec) )
      return false;

    CMSKeyTransRecipientInfoSpec o = (CMSKeyTransRecipientInfoSpec) cspec;
    // check elements of the spec
    if( (iasn == null ? o.getIASN() == null : iasn.equals(o.getIASN())) &&
        (keyEncryptionAlgID.equals(o.getKeyEncryptionAlgID())) &&
        (recipientKey.equals(o.getRecipientKey())) &&
        (Utils.areEqual(SPKI, o.getSPKI())) &&
        (useSPKI64 == o.useSPKI64()))
    {
      // After the fields match, equal hash codes are also required, which compares the byte
      // encodings of identifier, algorithm, key and SPKI.
      return (hashCode() == o.hashCode());
    }
    return false;
  }

  /**
   * Null when the spec identifies the recipient by SPKI.
   */
  public IssuerAndSerialNo getIASN()
  {
    return iasn;
  }

  public X500Name getIssuer()
  {
    return iasn.getIssuer();
  }

  public BigInteger getSerialNo()
  {
    return iasn.getSerialNo();
  }

  public AlgorithmIdentifier getKeyEncryptionAlgID()
  {
    return keyEncryptionAlgID;
  }

  public PublicKey getRecipientKey()
  {
    return recipientKey;
  }

  /**
   * Returns the internal array itself; modifying it changes this spec.
   */
  public byte[] getSPKI()
  {
    return SPKI;
  }
  
  public boolean useSPKI64()
  {
    return useSPKI64;
  }

}
