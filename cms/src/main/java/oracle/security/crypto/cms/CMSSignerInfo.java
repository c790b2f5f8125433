package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.Attribute;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X500Name;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * This class represents the CMS SignerInfo:
 * <br>SignerInfo ::= SEQUENCE {
 *     version CMSVersion,
 *     sid SignerIdentifier,
 *     digestAlgorithm DigestAlgorithmIdentifier,
 *     signedAttrs [0] IMPLICIT SignedAttributes OPTIONAL,
 *     signatureAlgorithm SignatureAlgorithmIdentifier,
 *     signature SignatureValue,
 *     unsignedAttrs [1] IMPLICIT UnsignedAttributes OPTIONAL }
 * <br>SignerIdentifier ::= CHOICE {
 *     issuerAndSerialNumber IssuerAndSerialNumber,
 *     subjectKeyIdentifier [0] SubjectKeyIdentifier }
 *
 * <p>The signer is identified by issuer and serial number (version 1) or by
 * subject key identifier (version 3). When signed attributes are present,
 * they carry the content type and the message digest of the content, and
 * the signature covers their DER encoding; otherwise it covers the content
 * itself.</p>
 */
public class CMSSignerInfo implements ASN1Object
{
  private ASN1Integer version;
  /**
   * Exactly one identifier is set: iasn for version 1, spki for version 3.
   */
  private IssuerAndSerialNo iasn = null;
  private byte[] spki = null;
  private AlgorithmIdentifier digestAlgID;
  private AttributeSet signedAttributes;
  private AlgorithmIdentifier digestEncryptionAlgID;
  private byte[] encryptedDigest;
  private AttributeSet unsignedAttributes;

  /**
   * Signs the content for a signer identified by issuer and serial number.
   *
   * @param contentInfo the content to be signed
   * @param signedAttributes signed attributes, may be null; the content type
   *        and message digest are added to a copy of them
   * @param signerKey the signer's private key
   * @param signerCert certificate corresponding to the private key
   * @param digestAlgID the message-digest algorithm
   * @param digestEncryptionAlgID the signature algorithm written out
   * @param unsignedAttributes unsigned attributes, may be null
   */
  public CMSSignerInfo(CMSContentInfo contentInfo, AttributeSet signedAttributes,
      PrivateKey signerKey, X509Certificate signerCert,
      AlgorithmIdentifier digestAlgID, AlgorithmIdentifier digestEncryptionAlgID,
      AttributeSet unsignedAttributes)
    throws NoSuchAlgorithmException, InvalidKeyException, SignatureException,
           IOException, CertificateEncodingException
  {
    // Re-encoding through X509 yields the issuer and serial number. This is the only constructor
    // that throws CertificateEncodingException.
    this.iasn = new IssuerAndSerialNo(new X509(signerCert.getEncoded()));
    this.version = new ASN1Integer(1L);
    sign(contentInfo, signedAttributes, signerKey, digestAlgID,
        digestEncryptionAlgID, unsignedAttributes);
  }

  /**
   * Signs the content for a signer identified by subject key identifier.
   *
   * @param useSPKI64 true for the 64-bit key identifier, false for the
   *        160-bit one
   */
  public CMSSignerInfo(CMSContentInfo contentInfo, AttributeSet signedAttributes,
      PrivateKey signerKey, X509Certificate signerCert,
      AlgorithmIdentifier digestAlgID, AlgorithmIdentifier digestEncryptionAlgID,
      AttributeSet unsignedAttributes, boolean useSPKI64)
    throws NoSuchAlgorithmException, InvalidKeyException, SignatureException
  {
    // The identifier length follows useSPKI64. The version is 3 either way.
    this.spki = useSPKI64 ? CMSUtils.generateSPKI64(signerCert)
      : CMSUtils.generateSPKI160(signerCert);
    this.version = new ASN1Integer(3L);
    sign(contentInfo, signedAttributes, signerKey, digestAlgID,
        digestEncryptionAlgID, unsignedAttributes);
  }

  /**
   * Wraps a signature computed elsewhere, for a signer identified by issuer
   * and serial number. The signed attributes are taken as they are.
   */
  public CMSSignerInfo(IssuerAndSerialNo iasn, AlgorithmIdentifier digestAlgID,
      AlgorithmIdentifier digestEncryptionAlgID, AttributeSet signedAttributes,
      AttributeSet unsignedAttributes, byte[] encryptedDigest)
  {
    // The signed attributes are stored unchanged. They must already hold the content type and
    // message digest, and encryptedDigest must cover their Utils.toBytes() encoding for
    // verifySignature() to succeed.
    this.iasn = iasn;
    this.version = new ASN1Integer(1L);
    setFields(digestAlgID, digestEncryptionAlgID, signedAttributes,
        unsignedAttributes, encryptedDigest);
  }

  /**
   * Wraps a signature computed elsewhere, for a signer identified by
   * subject key identifier.
   */
  public CMSSignerInfo(byte[] spki, AlgorithmIdentifier digestAlgID,
      AlgorithmIdentifier digestEncryptionAlgID, AttributeSet signedAttributes,
      AttributeSet unsignedAttributes, byte[] encryptedDigest)
  {
    this.spki = spki;
    this.version = new ASN1Integer(3L);
    setFields(digestAlgID, digestEncryptionAlgID, signedAttributes,
        unsignedAttributes, encryptedDigest);
  }

  /**
   * Reads a SignerInfo from the input stream.
   */
  public CMSSignerInfo(InputStream is) throws IOException
  {
    input(is);
  }

  private void setFields(AlgorithmIdentifier digestAlgID,
      AlgorithmIdentifier digestEncryptionAlgID, AttributeSet signedAttributes,
      AttributeSet unsignedAttributes, byte[] encryptedDigest)
  {
    this.digestAlgID = digestAlgID;
    this.digestEncryptionAlgID = digestEncryptionAlgID;
    this.signedAttributes = signedAttributes;
    this.unsignedAttributes = unsignedAttributes;
    this.encryptedDigest = encryptedDigest;
  }

  private void sign(CMSContentInfo contentInfo, AttributeSet signedAttrs,
      PrivateKey signerKey, AlgorithmIdentifier digestAlgID,
      AlgorithmIdentifier digestEncryptionAlgID, AttributeSet unsignedAttrs)
    throws NoSuchAlgorithmException, InvalidKeyException, SignatureException
  {
    String digestName = CMSUtils.getAlgoName(digestAlgID);
    byte[] data = contentInfo.getExposedContent();
    // A null exposed content is signed as zero bytes.
    if (data == null)
      data = new byte[0];
    ASN1ObjectID contentType = contentInfo.getContentType();
    // Signed attributes are required for content other than id-data.
    if (signedAttrs == null && !contentType.equals(CMS.id_data))
      signedAttrs = new AttributeSet();
    if (signedAttrs != null)
    {
      // a copy, so the caller's set is not changed
      signedAttrs = (AttributeSet) signedAttrs.clone();
      signedAttrs.addAttribute(CMS.id_contentType, contentType);
      signedAttrs.addAttribute(CMS.id_messageDigest, new ASN1OctetString(
          MessageDigest.getInstance(digestName).digest(data)));
      // From here the signature covers the encoded attribute set. The content enters only through
      // the message-digest attribute.
      data = Utils.toBytes(signedAttrs);
    }
    // The signature algorithm comes from the key and the digest name. digestEncryptionAlgID is
    // only recorded.
    Signature sig = Signature.getInstance(
        CMSUtils.getSigAlgName(signerKey.getAlgorithm(), digestName));
    sig.initSign(signerKey);
    sig.update(data);
    setFields(digestAlgID, digestEncryptionAlgID, signedAttrs, unsignedAttrs,
        sig.sign());
  }

  /**
   * Verifies the signature over the given content.
   *
   * @param contentInfo the signed content
   * @param key the signer's public key
   * @exception AuthenticationException the signature, content type or
   *            message digest does not match, or the algorithm is unknown
   * @exception SignatureException the signature value is malformed
   */
  public void verifySignature(CMSContentInfo contentInfo, PublicKey key)
    throws AuthenticationException, SignatureException
  {
    verifySignature(contentInfo.getExposedContent(),
        contentInfo.getContentType(), key);
  }

  /**
   * Verifies the signature over the given content bytes (for id-data the
   * document bytes, otherwise the encoded inner object).
   *
   * @param content the signed content bytes; null is taken as empty
   * @param contentType the type of the signed content
   * @param key the signer's public key
   * @exception AuthenticationException the signature, content type or
   *            message digest does not match, or the algorithm is unknown
   * @exception SignatureException the signature value is malformed
   */
  public void verifySignature(byte[] content, ASN1ObjectID contentType,
      PublicKey key)
    throws AuthenticationException, SignatureException
  {
    // Null is taken as empty, as sign() does, so an empty body verifies against the digest of zero
    // bytes.
    if (content == null)
      content = new byte[0];
    try
    {
      String digestName = CMSUtils.getAlgoName(digestAlgID);
      byte[] data = content;
      if (signedAttributes != null)
      {
        // singleValue() returns null for a missing or multi-valued attribute, which never equals
        // contentType, so the check fails. contentType must not be null.
        if (!contentType.equals(singleValue(CMS.id_contentType)))
          throw new AuthenticationException(
              "The 'contentType' attribute does not match the content");
        // The digest is checked against the content itself, before the signature over the
        // attributes is checked. A missing, repeated or non-OCTET STRING value fails.
        ASN1Object digest = singleValue(CMS.id_messageDigest);
        if (!(digest instanceof ASN1OctetString)
            || !Utils.areEqual(((ASN1OctetString) digest).getValue(),
                MessageDigest.getInstance(digestName).digest(content)))
          throw new AuthenticationException(
              "The 'messageDigest' attribute does not match the content");
        // From here the signature is checked over the re-encoded attribute set, the same
        // Utils.toBytes() form that sign() signs.
        data = Utils.toBytes(signedAttributes);
      }
      // The algorithm comes from the public key and the digest name. digestEncryptionAlgID is not
      // consulted.
      Signature sig = Signature.getInstance(
          CMSUtils.getSigAlgName(key.getAlgorithm(), digestName));
      sig.initVerify(key);
      sig.update(data);
      // A false result becomes AuthenticationException. A malformed signature value makes verify()
      // throw SignatureException, which propagates to the caller.
      if (!sig.verify(encryptedDigest))
        throw new AuthenticationException("Signature verification failed");
    }
    catch (NoSuchAlgorithmException ex)
    {
      // An unknown algorithm or an unusable key is reported as an authentication failure.
      throw new AuthenticationException(ex.toString());
    }
    catch (InvalidKeyException ex)
    {
      throw new AuthenticationException(ex.toString());
    }
  }

  /**
   * The single value of a signed attribute; null when absent or not single valued.
   */
  private ASN1Object singleValue(ASN1ObjectID type)
  {
    Vector vals = signedAttributes.getAttributeValues(type);
    if (vals == null || vals.size() != 1)
      return null;
    return (ASN1Object) vals.elementAt(0);
  }

  public BigInteger getVersionNumber()
  {
    return version.getValue();
  }

  /**
   * True when the signer is identified by subject key identifier.
   */
  public boolean isSPKI()
  {
    return spki != null;
  }

  /**
   * Null when the signer is identified by issuer and serial number.
   */
  public byte[] getSPKI()
  {
    return spki;
  }

  /**
   * Null when the signer is identified by subject key identifier.
   */
  public IssuerAndSerialNo getIASN()
  {
    return iasn;
  }

  public X500Name getIssuer()
  {
    // Valid only for issuer-and-serial signers. iasn is null for SPKI signers, so this call throws
    // NullPointerException for them, as does getSerialNo().
    return iasn.getIssuer();
  }

  public BigInteger getSerialNo()
  {
    return iasn.getSerialNo();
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
   * Returns the signature value.
   */
  public byte[] getEncryptedDigest()
  {
    return encryptedDigest;
  }

  /**
   * Null when there are no signed attributes.
   */
  public AttributeSet getSignedAttributes()
  {
    return signedAttributes;
  }

  /**
   * Null when there are no unsigned attributes.
   */
  public AttributeSet getUnsignedAttributes()
  {
    return unsignedAttributes;
  }

  public void input(InputStream is) throws IOException
  {
    ASN1SequenceInputStream si = new ASN1SequenceInputStream(is);
    version = new ASN1Integer(si);
    // Any other version is rejected before the identifier is read.
    if (!version.equals(1) && !version.equals(3))
      throw new VersionException("Expected Version 1 or 3 But got " +
                                 version.getValue());
    // [0] is the subject key identifier, read as OCTET STRING.
    if (si.getCurrentTag() == 0)
    {
      si.setCurrentTag(4);
      spki = ASN1OctetString.inputValue(si);
      iasn = null;
    }
    else
    {
      iasn = new IssuerAndSerialNo(si);
      spki = null;
    }
    digestAlgID = new AlgorithmIdentifier(si);
    signedAttributes = null;
    // Tag [0] at this position is signedAttrs, not the identifier, because the identifier and
    // digestAlgorithm have already been read.
    if (si.getCurrentTag() == 0)
    {
      // read the implicitly tagged attributes as a SET
      si.setCurrentTag(17);
      signedAttributes = new AttributeSet(si);
    }
    digestEncryptionAlgID = new AlgorithmIdentifier(si);
    encryptedDigest = ASN1OctetString.inputValue(si);
    unsignedAttributes = null;
    // Only unsignedAttrs [1] may follow the signature. Any other element is rejected.
    if (si.hasMoreData())
    {
      if (si.getCurrentTag() != 1)
        throw new InvalidInputException("Expected Unsigned Attributes");
      si.setCurrentTag(17);
      unsignedAttributes = new AttributeSet(si);
    }
    si.terminate();
  }

  public void output(OutputStream os) throws IOException
  {
    toASN1Sequence().output(os);
  }

  public int length()
  {
    // The sequence is rebuilt on each call, so the length always matches what output() writes.
    return toASN1Sequence().length();
  }

  private ASN1Sequence toASN1Sequence()
  {
    ASN1Sequence seq = new ASN1Sequence();
    seq.addElement(version);
    // The constructors set exactly one identifier. A non-null spki selects the [0] form.
    if (spki != null)
      seq.addElement(ASN1Utils.addImplicitTag(new ASN1OctetString(spki), 0));
    else
      seq.addElement(iasn);
    seq.addElement(digestAlgID);
    // The [0] tag replaces the SET tag only on the wire. The signature covers the attributes' own
    // SET encoding, and input() restores tag 17 before reading.
    if (signedAttributes != null)
      seq.addElement(ASN1Utils.addImplicitTag(signedAttributes, 0));
    seq.addElement(digestEncryptionAlgID);
    seq.addElement(new ASN1OctetString(encryptedDigest));
    if (unsignedAttributes != null)
      seq.addElement(ASN1Utils.addImplicitTag(unsignedAttributes, 1));
    return seq;
  }
}
