/*
 * Builds, parses and encodes a CMS enveloped-data structure, in which one generated
 * content-encryption key encrypts the wrapped content and each recipient carries that key wrapped
 * for it. The wrapping uses a certificate's public key for key transport or a shared secret key
 * for KEK. Recipients live in a hashtable keyed by IssuerAndSerialNo, by an SPKI hex string or by
 * a KEK spec, and inputContent, addRecipient and getEnclosed all use those same keys.
 * getExposedContent lazily builds the DER encoding and caches it, and every mutator calls update
 * so that the cache is dropped. Only the enveloping constructor assigns the content-encryption key
 * that addRecipient wraps; parsed objects never set it.
 */
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Set;
import oracle.security.crypto.asn1.ASN1SetInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.FixedByteArrayOutputStream;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * This class represents the enveloped content info value
 * <br>CMSEnvelopedDataContentInfo ::= SEQUENCE {
 *     version CMSVersion,
 *     originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
 *     recipientInfos RecipientInfos,
 *     encryptedContentInfo EncryptedContentInfo,
 *     unprotectedAttrs [1] IMPLICIT UnprotectedAttributes OPTIONAL }
 *
 * <br>RecipientInfos ::= SET (SIZE (1..MAX)) OF RecipientInfo
 *
 * @see CMSContentInfo
 */
public class CMSEnvelopedDataContentInfo extends CMSContentInfo
{

  /**
   * Holds the content type, the algorithm identifier and the encrypted bytes; it stays null after
   * the no-argument constructor until parsing assigns it.
   */
  private EncryptedContentInfo eci;

  /**
   * Maps a recipient identifier to its RecipientInfo; putting an existing key replaces the earlier
   * recipient.
   */
  private Hashtable recipTable;

  /**
   * The single symmetric key that every added recipient wraps; only the enveloping constructor
   * assigns it.
   */
  private SecretKey contentEncryptionKey;

  /**
   * Assigned only when the object is parsed or encoded by getExposedContent, so getVersion sees
   * null before then; getVersionNumber and toString encode the object while it is null.
   */
  private ASN1Integer version;

  /**
   * Optional [0] field; when it is non-null the encoded version is forced to 2.
   */
  private OriginatorInfo origInfo;

  /**
   * Optional [1] field; when it is non-null the encoded version is forced to 2.
   */
  private AttributeSet unprotectedAttributes;

  /**
   * Mirrors the flag passed to eci; parsing sets it when the encrypted content is absent.
   */
  private boolean writeDetached = false;

  /**
   * Cached complete DER SEQUENCE; null means it must be rebuilt by the next getExposedContent.
   */
  private byte[] exposedContent = null;

  /**
   * Leaves eci, recipTable and the key null, so the object is usable only after it has been filled
   * by parsing.
   */
  public CMSEnvelopedDataContentInfo()
  {
    super(CMS.id_envelopedData);
  }

  /**
   * Creates a new CMS 'enveloped data' type enveloping the specified content
   * info.
   *
   * @param contentInfo The content to be enveloped
   * @param contentEncryptionAlgID The content encryption algorithm
   * @exception  java.security.NoSuchAlgorithmException, javax.crypto.NoSuchPaddingException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException
   */
  public CMSEnvelopedDataContentInfo(CMSContentInfo contentInfo,
      AlgorithmIdentifier contentEncryptionAlgID)
      throws java.security.NoSuchAlgorithmException,
      javax.crypto.NoSuchPaddingException, javax.crypto.BadPaddingException,
      javax.crypto.IllegalBlockSizeException
  {
    super(CMS.id_envelopedData);
    if (contentInfo == null)
    {
      throw new IllegalArgumentException("Null Content Info");
    }
    // The generator is seeded explicitly from 20 bytes of system seed before it is handed to the
    // key generator.
    SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
    byte[] seed = SecureRandom.getSeed(20);
    sr.setSeed(seed);

    // The key generator is chosen by the name getAlgoName returns with the flag set, which is the
    // same name getEnclosed passes when it unwraps the key.
    String algoName = CMSUtils.getAlgoName(contentEncryptionAlgID, true);
    KeyGenerator kg = KeyGenerator.getInstance(algoName);
    kg.init(sr);
    contentEncryptionKey = kg.generateKey();

    Cipher cipher = null;
    String cipherAlgoName = null;
    try
    {

      // The transformation name comes from getAlgoName without the flag, with a padding suffix
      // added by addPadding.
      cipherAlgoName = CMSUtils
          .addPadding(CMSUtils.getAlgoName(contentEncryptionAlgID));
      cipher = Cipher.getInstance(cipherAlgoName);
      // CBC transformations get a fresh random one-block IV; any other mode is initialised without
      // parameters.
      if (cipherAlgoName.indexOf("CBC") != -1)
      {
        byte[] iv = CMSUtils.generateRandomBytes(cipher.getBlockSize());
        cipher.init(Cipher.ENCRYPT_MODE, contentEncryptionKey,
            new IvParameterSpec(iv));
      }
      else
      {
        cipher.init(Cipher.ENCRYPT_MODE, contentEncryptionKey);
      }
    }
    catch (java.security.InvalidKeyException ex)
    {
      // Key and parameter failures are both rethrown as NoSuchAlgorithmException, so callers
      // handle one exception type; the key case appends the transformation name to the message.
      throw new java.security.NoSuchAlgorithmException(
          ex.toString() + cipherAlgoName);

    }
    catch (java.security.InvalidAlgorithmParameterException ex1)
    {
      throw new java.security.NoSuchAlgorithmException(ex1.toString());

    }
    // The initialised cipher encrypts the supplied content inside EncryptedContentInfo; the
    // recipient table starts empty and is filled by addRecipient.
    eci = new EncryptedContentInfo(contentInfo, cipher);
    recipTable = new Hashtable();
  }

  /**
   * Reads the encoding from the stream through the inherited input method.
   */
  public CMSEnvelopedDataContentInfo(InputStream is) throws IOException
  {
    super(CMS.id_envelopedData);
    input(is);
  }

  public boolean isDetached()
  {
    // Detached means the encrypted content bytes are absent, either after parsing or after
    // writeDetached(true).
    if (eci.getEncryptedContent() == null)
    {
      return true;
    }
    return false;
  }

  /**
   * Installs an encoding directly; getExposedContent returns it unchanged until update clears it.
   */
  protected void setExposedContent(byte[] expContent)
  {
    this.exposedContent = expContent;
  }

  protected byte[] getExposedContent()
  {
    // Builds the encoding only when no cached copy exists; an object with no eci yields null
    // instead of an encoding.
    if (exposedContent == null)
    {
      if (eci == null)
      {
        return null;
      }
      try
      {
        // figure out version

        UnsyncByteArrayOutputStream edStore = new UnsyncByteArrayOutputStream();
        // Version 0 requires no originator info, every recipient reporting version 0 and no
        // unprotected attributes; any other case gives 2. For example, one KEK recipient with
        // version 4 makes the envelope version 2.
        boolean version0 = true;
        if (origInfo != null)
        {
          version0 = false;
        }

        if (version0)
        {
          // The loop stops at the first recipient whose version is not 0.
          Enumeration e = recipTable.elements();
          while (version0 && e.hasMoreElements())
          {
            CMSRecipientInfo ris = (CMSRecipientInfo) e.nextElement();
            if (!ris.getVersion().equals(0))
            {
              version0 = false;
            }
          }
        }
        if (this.unprotectedAttributes != null)
        {
          version0 = false;
        }
        if (version0)
        {
          version = new ASN1Integer(0L);
        }
        else
        {
          version = new ASN1Integer(2L);
        }
        // Fields are written in ASN.1 order: version, optional [0] originator info, the recipient
        // SET, the encrypted content info, then optional [1] attributes.
        version.output(edStore);
        // orig info
        if (this.origInfo != null)
        {
          ASN1Utils.addImplicitTag(origInfo, 0).output(edStore);
        }
        // Key-transport entries must report version 0 or 2 and are written untagged; KEK entries
        // must report 4 and get an implicit [2] tag; any other type aborts with an IOException.
        ASN1Set recipInfoSet = new ASN1Set();
        Enumeration enr = recipTable.elements();
        while (enr.hasMoreElements())
        {
          CMSRecipientInfo rcp = (CMSRecipientInfo) enr.nextElement();
          if (rcp instanceof CMSKeyTransRecipientInfo)
          {
            ASN1Integer ver = new ASN1Integer(
                ((CMSKeyTransRecipientInfo) rcp).getVersionNumber());
            if (ver.equals(0) || ver.equals(2))
            {
              recipInfoSet.addElement(rcp);
            }
            else
            {
              throw new IOException("Version 0/2 but Not KeyTransportRecipientInfo");
            }
          }
          else
            if (rcp instanceof CMSKEKRecipientInfo)
            {
              ASN1Integer ver = new ASN1Integer(
                  ((CMSKEKRecipientInfo) rcp).getVersionNumber());
              if (ver.equals(4))
              {
                recipInfoSet.addElement(ASN1Utils.addImplicitTag(rcp, 2));
              }
              else
              {
                throw new IOException("Version 4 but Not KEKRecipientInfo");
              }
            }
            else
            {
              throw new IOException("Unknown/Unsupported RecipientInfo ");
            }
        }
        // The body is gathered without the outer header so that its total length is known before
        // the header is built.
        recipInfoSet.output(edStore);
        this.eci.output(edStore);
        if (this.unprotectedAttributes != null)
        {
          ASN1Utils.addImplicitTag(unprotectedAttributes, 1).output(edStore);
        }
        byte[] buf = edStore.toByteArray();
        // The SEQUENCE header is derived from the body length, and the fixed-size stream is sized
        // to exactly header plus body.
        byte[] hdrbuf = Utils.toBytes(ASN1Sequence.makeHeader(buf.length));
        FixedByteArrayOutputStream bos = new FixedByteArrayOutputStream(
            hdrbuf.length + buf.length);
        bos.write(hdrbuf, 0, hdrbuf.length);
        bos.write(buf, 0, buf.length);
        exposedContent = bos.toByteArray();
      }
      catch (IOException ex)
      {
        // IOExceptions are rethrown as an unchecked StreamableOutputException, and a
        // NullPointerException from unset fields is reported as an uninitialized object.
        throw new StreamableOutputException(ex.toString());
      }
      catch (NullPointerException ex)
      {
        throw new StreamableOutputException("CMS Object is not initialized: "
            + ex.toString());
      }
    }

    // Returns the cached array itself, so callers share it with this object.
    return exposedContent;
  }
  /**
   * Return the protocol version, 0 or 2.
   *
   * @return Version number of enveloped data content info
   */
  public BigInteger getVersionNumber()
  {
    // Forces an encoding when the version has not yet been assigned, so the returned value is
    // computed from the current fields.
    if (version == null)
      getExposedContent();
    return this.version.getValue();
  }

  /**
   * Get the version as ASN1 Object
   * @return version number
   */
  public ASN1Integer getVersion()
  {
    return version;
  }

  /**
   * Return the object identifier of the contained content info
   *
   * @return Object identifier of the content
   */
  public ASN1ObjectID getEnclosedContentType()
  {
    return eci.getContentType();
  }

  /**
   * Returns the content encryption algorithm id
   * @return AlgorithmIdentifier
   */
  public AlgorithmIdentifier getContentEncryptionAlgID()
  {
    return this.eci.getContentEncryptionAlgID();
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();

    if (version == null)
      getExposedContent();
    // As in getVersionNumber, a null version triggers encoding first so that intValue can be read.
    sb.append("Version: " + version.intValue() + "\n");
    // The detached form omits the content summary and the recipient count, but recipients are
    // still listed below.
    if (isDetached())
    {
      sb.append("detached CMS 'envelopedData' object\n");
    }
    else
    {
      sb.append("CMS 'envelopedData' object, encloses " + eci.toString() + ", "
          + Utils.plural(recipTable.size(), "recipient") + "\n");
    }
    Enumeration e = recipTable.elements();
    while (e.hasMoreElements())
    {
      CMSRecipientInfo r = (CMSRecipientInfo) e.nextElement();
      sb.append("RecipientInfo: " + r.toString());
    }
    return sb.toString();
  }

  public Enumeration recipients()
  {
    return recipTable.elements();
  }

  public int hashCode()
  {
    try
    {
      UnsyncByteArrayOutputStream bos = new UnsyncByteArrayOutputStream();
      this.output(bos);
      // The hash is taken over the full encoded bytes decoded as a String with the platform
      // default charset, so any change to the encoding changes it.
      return (new String(bos.toByteArray())).hashCode();

    }
    catch (IOException ex)
    {
      throw new StreamableOutputException(ex.toString());
    }
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof CMSEnvelopedDataContentInfo))
    {
      return false;
    }
    // Two instances count as equal when the hash codes of their encodings match.
    return this.hashCode() == obj.hashCode();

  }

  /**
   * Set flag to indicate whether content info should be written out as a
   * detached block.
   *
   * @param writeDetached Write content as detached CMS object if true
   */
  public void writeDetached(boolean writeDetached)
  {
    this.writeDetached = writeDetached;
    // The flag is pushed into eci first so that the next encoding, rebuilt after update clears the
    // cache, reflects it.
    eci.writeDetached(writeDetached);
    update();
  }

  /**
   * Sets the enclosed content
   * @param encryptedContent encrypted content
   */
  public void setEnclosed(byte[] encryptedContent)
  {
    if (encryptedContent == null)
    {
      throw new IllegalArgumentException("Null Original Encrypted Content");
    }
    // Replaces only the encrypted bytes held by eci; the algorithm and content type are kept.
    eci.setEncryptedContent(encryptedContent);
    update();
  }

  /**
   * Adds a recipient
   * @param keyTransportCert: certificate
   * @param keyEncryptionAlgID: key encryption algorithm
   */
  public void addRecipient(java.security.cert.X509Certificate keyTransportCert,
      AlgorithmIdentifier keyEncryptionAlgID)
      throws java.security.cert.CertificateEncodingException,
      java.io.IOException, java.security.NoSuchAlgorithmException,
      javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException,
      java.security.InvalidKeyException,
      javax.crypto.NoSuchPaddingException
  {
    if (keyTransportCert == null)
    {
      throw new IllegalArgumentException("Null Recipient Certificate");
    }
    // Default to IASN as ID
    IssuerAndSerialNo iasn = new IssuerAndSerialNo(new X509(keyTransportCert
        .getEncoded()));
    recipTable
        .put(
            iasn,
            new CMSKeyTransRecipientInfo(this.contentEncryptionKey,
                keyTransportCert.getPublicKey(), iasn, keyEncryptionAlgID));
    update();
  }

  /**
   * Adds a recipient with different recipient identifiers (SKI)
   * @param keyTransportCert: certificate
   * @param keyEncryptionAlgID: key encryption algorithm
   * @param useSPKI64: if true, use 64-bit SKI
   */
  public void addRecipient(java.security.cert.X509Certificate keyTransportCert,
      AlgorithmIdentifier keyEncryptionAlgID, boolean useSPKI64)
      throws java.security.NoSuchAlgorithmException,
      javax.crypto.BadPaddingException, java.security.InvalidKeyException,
      javax.crypto.IllegalBlockSizeException,
      javax.crypto.NoSuchPaddingException
  {
    if (keyTransportCert == null)
    {
      throw new IllegalArgumentException("Null Recipient Certificate");
    }
    // The identifier bytes become the table key as a hex string; getEnclosed tries the 64-bit form
    // and then the 160-bit form, so either choice can be found again.
    byte[] spki = null;
    if (useSPKI64)
    {
      spki = CMSUtils.generateSPKI64(keyTransportCert);
    }
    else
    {
      spki = CMSUtils.generateSPKI160(keyTransportCert);
    }
    recipTable.put(Utils.toHexString(spki), new CMSKeyTransRecipientInfo(this.contentEncryptionKey,
        keyTransportCert.getPublicKey(), spki, keyEncryptionAlgID));
    update();

  }

  /**
   * Adds a recipient from a prepared spec. Key transport is keyed by IASN, or by the SPKI hex string
   * when the spec has one; KEK is keyed by the spec object, so lookups rely on the spec's
   * equality.
   */
  public void addRecipient(CMSRecipientInfoSpec ris)
      throws java.security.NoSuchAlgorithmException,
      oracle.security.crypto.util.InvalidInputException,
      java.security.InvalidKeyException, javax.crypto.BadPaddingException,
      javax.crypto.IllegalBlockSizeException,
      javax.crypto.NoSuchPaddingException,
      java.security.spec.InvalidKeySpecException,
      java.security.InvalidAlgorithmParameterException
  {
    if (ris instanceof CMSKeyTransRecipientInfoSpec)
    {
      CMSKeyTransRecipientInfoSpec kt = (CMSKeyTransRecipientInfoSpec) ris;
      // With no SPKI the entry is keyed by IASN, matching how inputContent keys parsed
      // key-transport recipients.
      if (kt.getSPKI() == null)
      {
        recipTable.put(
            kt.getIASN(),
            new CMSKeyTransRecipientInfo(this.contentEncryptionKey, kt
                .getRecipientKey(), kt.getIASN(), kt.getKeyEncryptionAlgID()));

      }
      else
      {
        recipTable.put(
            Utils.toHexString(kt.getSPKI()),
            new CMSKeyTransRecipientInfo(this.contentEncryptionKey, kt
                .getRecipientKey(), kt.getSPKI(), kt.getKeyEncryptionAlgID()));

      }
    }
    else
      if (ris instanceof CMSKEKRecipientInfoSpec)
      {
        CMSKEKRecipientInfoSpec kek = (CMSKEKRecipientInfoSpec) ris;
        // KEK entries are keyed by the spec itself, so getEnclosed finds them only if its rebuilt
        // spec compares equal.
        recipTable.put(kek, new CMSKEKRecipientInfo(this.contentEncryptionKey,
            kek));

      }
      else
      {
        // Any other spec type is rejected before the table or the cache changes.
        throw new InvalidInputException("Unrecognized CMSRecipientInfo Type");
      }
    update();

  }

  /**
   * Adds a recipient with Key Encipherment option and Assigning Key Identifier
   *
   * @param keyEncryptionAlgID
   * @param keyEncryptionKey
   * @param keyIdentifier
   * @param keyDate
   * @param otherKeyAttribute
   * @exception  java.security.NoSuchAlgorithmException, java.security.InvalidKeyException, oracle.security.crypto.util.InvalidInputException, java.security.spec.InvalidKeySpecException, java.security.InvalidAlgorithmParameterException, javax.crypto.NoSuchPaddingException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException
   */
  public void addRecipient(AlgorithmIdentifier keyEncryptionAlgID,
      SecretKey keyEncryptionKey, byte[] keyIdentifier, Date keyDate,
      ASN1Sequence otherKeyAttribute)
      throws java.security.NoSuchAlgorithmException,
      java.security.InvalidKeyException,
      oracle.security.crypto.util.InvalidInputException,
      java.security.spec.InvalidKeySpecException,
      java.security.InvalidAlgorithmParameterException,
      javax.crypto.NoSuchPaddingException,
      javax.crypto.IllegalBlockSizeException,
      javax.crypto.BadPaddingException
  {

    // The spec is built from the arguments, and the same spec serves as both table key and source
    // for wrapping the content key.
    CMSKEKRecipientInfoSpec spec = new CMSKEKRecipientInfoSpec(keyEncryptionAlgID,
        keyEncryptionKey, keyIdentifier, keyDate, otherKeyAttribute);
    recipTable.put(spec, new CMSKEKRecipientInfo(this.contentEncryptionKey, spec));
    update();

  }

  /**
   * Gets the enclosed content info
   *
   * @param privateKey PrivateKey
   * @param recipientCert X509Certificate
   * @return CMSContentInfo
   */
  public CMSContentInfo getEnclosed(PrivateKey privateKey,
      java.security.cert.X509Certificate recipientCert)
      throws java.security.NoSuchAlgorithmException,
      java.security.InvalidKeyException,
      oracle.security.crypto.cms.UnknownRecipientException,
      oracle.security.crypto.util.InvalidInputException,
      java.security.cert.CertificateEncodingException, java.io.IOException,
      javax.crypto.NoSuchPaddingException,
      javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException
  {
    /*
     * find recipientcert in table
     */
    CMSKeyTransRecipientInfo recip = (CMSKeyTransRecipientInfo) recipTable
        .get(new IssuerAndSerialNo(new X509(recipientCert.getEncoded())));
    // Lookup order is IASN, then the 64-bit SPKI hex, then the 160-bit SPKI hex; the first hit is
    // used.
    if (recip == null)
    {
      recip = (CMSKeyTransRecipientInfo) recipTable.get(Utils
          .toHexString(CMSUtils.generateSPKI64(recipientCert)));
    }
    if (recip == null)
    {
      recip = (CMSKeyTransRecipientInfo) recipTable.get(Utils
          .toHexString(CMSUtils.generateSPKI160(recipientCert)));
    }
    if (recip == null)
    {
      throw new oracle.security.crypto.cms.UnknownRecipientException(
          "No matching RecipientInfo found");
    }
    try
    {
      // The recipient unwraps the content key with the private key under the key algorithm name,
      // then eci decrypts and parses the enclosed content; a key-spec failure surfaces as
      // InvalidKeyException.
      return eci.getDecryptedContentInfo(recip.getContentEncryptionKey(
          privateKey, CMSUtils.getAlgoName(eci.getContentEncryptionAlgID(),
              true)));
    }
    catch (java.security.spec.InvalidKeySpecException ex)
    {
      throw new java.security.InvalidKeyException(ex.toString());

    }
  }

  /**
   * Get Enclosed Content
   *
   * @param symmetricKey: SecretKey
   * @param keyIdentifier: KekIdentifier
   * @exception  java.security.NoSuchAlgorithmException, java.security.InvalidKeyException, oracle.security.crypto.cms.UnknownRecipientException, oracle.security.crypto.util.InvalidInputException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException, javax.crypto.NoSuchPaddingException, java.security.InvalidAlgorithmParameterException, java.security.spec.InvalidKeySpecException
   * @return CMSContentInfo
   */
  public CMSContentInfo getEnclosed(SecretKey symmetricKey, byte[] keyIdentifier)
      throws java.security.NoSuchAlgorithmException,
      java.security.InvalidKeyException,
      oracle.security.crypto.cms.UnknownRecipientException,
      oracle.security.crypto.util.InvalidInputException,
      javax.crypto.BadPaddingException,
      javax.crypto.IllegalBlockSizeException,
      javax.crypto.NoSuchPaddingException,
      java.security.InvalidAlgorithmParameterException,
      java.security.spec.InvalidKeySpecException
  {
    // Delegates with no key date.
    return getEnclosed(symmetricKey, keyIdentifier, null);
  }

  /**
   * Get Enclosed Content
   *
   * @param symmetricKey: SecretKey
   * @param keyIdentifier: KekIdentifier
   * @param keyDate: key date, may be null
   * @exception  java.security.NoSuchAlgorithmException, java.security.InvalidKeyException, oracle.security.crypto.cms.UnknownRecipientException, oracle.security.crypto.util.InvalidInputException
   * @return CMSContentInfo
   */

  public CMSContentInfo getEnclosed(SecretKey symmetricKey, byte[] keyIdentifier,
      Date keyDate)
      throws java.security.InvalidKeyException,
      oracle.security.crypto.cms.UnknownRecipientException,
      oracle.security.crypto.util.InvalidInputException,
      java.security.NoSuchAlgorithmException,
      javax.crypto.BadPaddingException,
      javax.crypto.IllegalBlockSizeException,
      javax.crypto.NoSuchPaddingException,
      java.security.InvalidAlgorithmParameterException,
      java.security.spec.InvalidKeySpecException
  {
    // Delegates with no other-key attribute.
    return getEnclosed(symmetricKey, keyIdentifier, keyDate, null);
  }

  /**
   * Get Enclosed Content
   *
   * @param symmetricKey: SecretKey
   * @param keyIdentifier: KekIdentifier
   * @param keyDate: key date, may be null
   * @param otherKeyAttribute -the OtherKeyAttribute
   * @exception  java.security.InvalidKeyException, oracle.security.crypto.cms.UnknownRecipientException, oracle.security.crypto.util.InvalidInputException, java.security.NoSuchAlgorithmException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException, javax.crypto.NoSuchPaddingException, java.security.InvalidAlgorithmParameterException, java.security.spec.InvalidKeySpecException
   * @return CMSContentInfo
   */
  public CMSContentInfo getEnclosed(SecretKey symmetricKey, byte[] keyIdentifier,
      Date keyDate, ASN1Sequence otherKeyAttribute)
      throws java.security.InvalidKeyException,
      oracle.security.crypto.cms.UnknownRecipientException,
      oracle.security.crypto.util.InvalidInputException,
      java.security.NoSuchAlgorithmException,
      javax.crypto.BadPaddingException,
      javax.crypto.IllegalBlockSizeException,
      javax.crypto.NoSuchPaddingException,
      java.security.InvalidAlgorithmParameterException,
      java.security.spec.InvalidKeySpecException
  {
    // lookup spec is built with CMS3DESwrap as key encryption algorithm
    CMSKEKRecipientInfoSpec spec = new CMSKEKRecipientInfoSpec(
        CMS.id_alg_CMS3DESwrap, symmetricKey, keyIdentifier);
    // Optional fields are set on the lookup spec only when supplied, so it matches stored specs
    // built with the same optional values.
    if (keyDate != null)
    {
      spec.setKeyDate(keyDate);
    }

    if (otherKeyAttribute != null)
    {
      spec.setOtherKeyAttribute(otherKeyAttribute);
    }
    // The lookup depends on the spec's equals and hashCode matching those of the stored key.
    CMSRecipientInfo recip = (CMSRecipientInfo) recipTable.get(spec);

    if (recip == null)
    {
      throw new UnknownRecipientException("No matching RecipientInfo Found");
    }
    CMSKEKRecipientInfo recipient = null;
    // A match that is not a KEK entry is reported as an unknown recipient rather than cast.
    if (recip instanceof CMSKEKRecipientInfo)
    {
      recipient = (CMSKEKRecipientInfo) recip;

    }
    else
    {
      throw new UnknownRecipientException(
          "RecipientInfo is not of type Key Encipherment");
    }
    return eci.getDecryptedContentInfo(recipient
        .getContentEncryptionKey(symmetricKey));
  }

  protected void inputContent(InputStream is) throws IOException
  {
    // Parses fields in ASN.1 order and rejects any version other than 0 or 2 with a
    // VersionException.
    ASN1SequenceInputStream ed = new ASN1SequenceInputStream(is);
    version = new ASN1Integer(ed);
    if (version.equals(0) || version.equals(2))
    {
    }
    else
    {
      throw new VersionException("Expected Version 0 or 2 But Got "
          + version.getValue());
    }
    // Tag 0 at this position means originator info is present; otherwise the next element is the
    // recipient SET.
    if (ed.getCurrentTag() == 0)
    {
      // read the implicitly tagged field as a SEQUENCE
      ed.setCurrentTag(16);
      origInfo = new OriginatorInfo(ed);
    }
    else
    {
      origInfo = null;
    }
    // The table is rebuilt with the same keys addRecipient uses, so the getEnclosed lookups work
    // on parsed objects.
    recipTable = new Hashtable();
    ASN1SetInputStream ris = new ASN1SetInputStream(ed);
    while (ris.hasMoreData())
    {
      CMSRecipientInfo ri = CMSRecipientInfo.inputInstance(ris);
      if (ri instanceof CMSKeyTransRecipientInfo)
      {
        CMSKeyTransRecipientInfo ktri = (CMSKeyTransRecipientInfo) ri;
        if (ktri.getSPKI() == null)
        {
          recipTable.put(ktri.getIASN(), ktri);
        }
        else
        {
          recipTable.put(Utils.toHexString(ktri.getSPKI()), ktri);
        }
      }
      else
        if (ri instanceof CMSKEKRecipientInfo)
        {
          CMSKEKRecipientInfo kekri = (CMSKEKRecipientInfo) ri;
          recipTable.put(kekri.getRecipientInfoSpec(), kekri);
        }
        else
        {
          throw new IOException("Unknown CMSRecipientInfo Type");
        }
    }
    // The SET stream is closed before the encrypted content info is read from the enclosing
    // sequence.
    ris.terminate();
    eci = new EncryptedContentInfo(ed);
    // Any element after the encrypted content info must carry tag [1]; anything else fails the
    // parse.
    if (ed.hasMoreData())
    {
      if (ed.getCurrentTag() != 1)
      {
        throw new IOException("Expected Unprotected Attributes");
      }

      // read the implicitly tagged field as a SET
      ed.setCurrentTag(17);
      unprotectedAttributes = new AttributeSet(ed);
    }
    else
    {
      unprotectedAttributes = null;
    }
    // Closes the outer sequence after its last field.
    ed.terminate();
    // Absent encrypted content marks the parsed object as detached.
    if (this.eci.getEncryptedContent() == null)
    {
      writeDetached = true;
    }
  }

  /**
   * Obtain the encrypted content of the Enveloped Data
   *
   * @return OCTET STRING -the EncryptedContent
   */
  public byte[] getEncryptedContent()
  {
    // Null when the content is detached.
    return this.eci.getEncryptedContent();
  }

  /**
   *
   * @param oi orig info
   */
  public void setOriginatorInfo(OriginatorInfo oi)
  {
    // Setting or clearing the originator info changes the computed version, so the cached encoding
    // is dropped.
    this.origInfo = oi;
    update();
  }

  /**
   *
   * @return OriginatorInfo
   */
  public OriginatorInfo getOriginatorInfo()
  {
    return this.origInfo;
  }

  /**
   *
   * @param unprotectedAttributes Unprotected Attributes
   */
  public void setUnprotectedAttribs(AttributeSet unprotectedAttributes)
  {
    // Setting or clearing the attributes changes the computed version, so the cached encoding is
    // dropped.
    this.unprotectedAttributes = unprotectedAttributes;
    update();
  }

  /**
   *
   * @return AttributeSet Unprotected Attributes
   */
  public AttributeSet getUnprotectedAttribs()
  {
    return this.unprotectedAttributes;
  }

  protected void update()
  {
    // The superclass is notified first, then the local cache is cleared so the next
    // getExposedContent re-encodes.
    super.update();
    exposedContent = null;
  }

}
