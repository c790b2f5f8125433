package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.FixedByteArrayOutputStream;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/** 
 * Representation of cms 'id-encryptedData' type <br>
 * Default constructor should be followed with one of the 
 * input methods (either input or inputObject) <br>
 * See also: CMSEncryptedDataInputStream<br>
 * See also: CMSEncryptedDataOutputStream<br>
 */
public class CMSEncryptedDataContentInfo extends CMSContentInfo {
  /**
   * 0 without unprotected attributes, 2 with them; kept in step wherever the attributes change.
   */
  private ASN1Integer version;
  private EncryptedContentInfo eci; 
  private AttributeSet unprotectedAttributes;
  private boolean writeDetached = false;
  /**
   * A cached encoding; update() clears it so the next getExposedContent() rebuilds it from the
   * current fields.
   */
  private byte[] exposedContent = null;
  
  /**
   * Default contructor. Should be used in conjunction with the input methods
   */
  public CMSEncryptedDataContentInfo() {
    // Leaves eci null; an input method must run before most getters, which otherwise throw
    // NullPointerException.
    super(CMS.id_encryptedData);
  }  
  
  /**
   * Constructs an 'id-encryptedData' from inner data type.
   * @param contentInfo the inner content info to encrypt
   * @param contentEncryptionKey the secretkey
   * @param contentEncryptionAlgID algorithm id for content encryption key
   * @exception NoSuchAlgorithmException if encryption algorith isnt found
   * @exception InvalidKeyException if the key is invalid
   * @exception NoSuchPaddingException if the algorithm isnt padded properly
   * @exception IllegalBlockSizeException if the block size is incorrect 
   * @exception BadPaddingException if the padding is incorrect
   */
  public CMSEncryptedDataContentInfo(CMSContentInfo contentInfo,
                                     SecretKey contentEncryptionKey,
                                     AlgorithmIdentifier contentEncryptionAlgID) 
  throws NoSuchAlgorithmException, InvalidKeyException, 
         NoSuchPaddingException, IllegalBlockSizeException, 
         BadPaddingException {
    this(contentInfo, contentEncryptionKey, contentEncryptionAlgID, null);
  }
  
  /**
   * Constructs an 'id-encryptedData' from inner data type.
   * 
   * @param contentInfo the inner content info to encrypt
   * @param contentEncryptionKey the secretkey
   * @param contentEncryptionAlgID algorithm id for content encryption key
   * @param unprotectedAttributes the optional unprotected attributes
   * @exception NoSuchAlgorithmException if encryption algorith isnt found
   * @exception InvalidKeyException if the key is invalid
   * @exception NoSuchPaddingException if the algorithm isnt padded properly
   * @exception IllegalBlockSizeException if the block size is incorrect 
   * @exception BadPaddingException if the padding is incorrect
   */
  public CMSEncryptedDataContentInfo(CMSContentInfo contentInfo,
                                     SecretKey contentEncryptionKey,
                                     AlgorithmIdentifier contentEncryptionAlgID,
                                     AttributeSet unprotectedAttributes)
  throws NoSuchAlgorithmException, InvalidKeyException,
      NoSuchPaddingException, IllegalBlockSizeException,
      BadPaddingException {
    super(CMS.id_encryptedData);
    if (contentInfo == null)
      throw new IllegalArgumentException("Null Content Info");

    // Padding is added to the algorithm name so content of any length can be encrypted.
    String algoName = CMSUtils.addPadding(CMSUtils.getAlgoName(contentEncryptionAlgID));
    Cipher cipher = Cipher.getInstance(algoName);
    try {
      // Only CBC modes get an IV; it is one block of random bytes.
      if (algoName.indexOf("CBC") != -1) {
        byte[] ivbytes = CMSUtils.generateRandomBytes(cipher.getBlockSize());
        IvParameterSpec ivParams = new IvParameterSpec(ivbytes);
        cipher.init(Cipher.ENCRYPT_MODE, contentEncryptionKey, ivParams);
      }
      else
        cipher.init(Cipher.ENCRYPT_MODE, contentEncryptionKey);
    } 
    catch (InvalidAlgorithmParameterException ex) {
      // Parameter errors are reported as InvalidKeyException to keep the declared exception list.
      throw new InvalidKeyException(ex.toString());
    }

    eci = new EncryptedContentInfo(contentInfo, cipher);
    this.unprotectedAttributes = unprotectedAttributes;
    if (unprotectedAttributes == null)
        version = new ASN1Integer(0L);
    else
        version = new ASN1Integer(2L);
  }
  
  /**
   * Constructs an 'id-encryptedData' object(from a raw byte stream).
   * See CMSEncryptedDataInputStream constructor.
   * @see CMSEncryptedDataInputStream#CMSEncryptedDataInputStream
   */
  public CMSEncryptedDataContentInfo(InputStream is) throws IOException {
    super(CMS.id_encryptedData);
    input(is);
  }
  
  /** 
   * Toggle flag 
   * This indicates whether to write objects with or without writing
   * the encapsulated content. Objects without encapsulated content
   * can be thought of as 'detached'.
   */
  public void writeDetached(boolean writeDetachedObject) {
      writeDetached = writeDetachedObject;
      // Passed to eci too, since the encrypted content info decides whether its content is
      // written; update() drops the stale cache.
      eci.writeDetached(writeDetachedObject);
      update();
  }

  /**
   * Is this a detached object?
   */
  public boolean isDetached() {
    // Detached means no encrypted octets are held, whether set that way or parsed that way.
    if (eci.getEncryptedContent() == null)
      return true;
    return false;
  }
  
  /**
	 * @see oracle.security.crypto.cms.CMSContentInfo#setExposedContent
	 */
  protected void setExposedContent(byte[] expContent) {
   exposedContent = expContent;
  }

	/* (non-Javadoc)
	 * @see oracle.security.crypto.cms.CMSContentInfo#getExposedContent()
	 */
  protected byte[] getExposedContent() {
    if (exposedContent == null) {
      if (eci == null) return null;
      try {
        UnsyncByteArrayOutputStream edStore = new UnsyncByteArrayOutputStream();
        // The version is recomputed here because setUnprotectedAttributes does not change it.
        if (unprotectedAttributes == null) 
          version = new ASN1Integer(0L);
        else
          version = new ASN1Integer(2L);
          
        version.output(edStore);
        eci.output(edStore);
        if (unprotectedAttributes != null) 
          ASN1Utils.addImplicitTag(unprotectedAttributes, 1).output(edStore);
        byte[] buf = edStore.toByteArray();
        // The SEQUENCE header needs the body length, so the body is encoded first and the header
        // is placed in front of it. For example, a 300-byte body gets a 4-byte header, 304 bytes
        // in all.
        byte[] hdrbuf = Utils.toBytes(ASN1Sequence.makeHeader(buf.length));
        FixedByteArrayOutputStream bos =
           new FixedByteArrayOutputStream(hdrbuf.length + buf.length);
        bos.write(hdrbuf, 0, hdrbuf.length);
        bos.write(buf, 0, buf.length); 
        exposedContent = bos.toByteArray();
      }
      catch (IOException ex) {
        throw new StreamableOutputException(ex.toString());
      }
      catch (NullPointerException ex) {
        // The default constructor leaves eci null until input runs, which surfaces here as this
        // exception.
        throw new StreamableOutputException("CMS Object is not initialized: " + ex.toString());
      }
    }
    return exposedContent;
  }
  
  /**
   * Gets the contentType of the 'inner' content
   */
  public ASN1ObjectID getEnclosedContentType() {
    return eci.getContentType();
  }
  
  /**
   * Gets the algorithm identifier of the content encryption algorithm
   */
  public AlgorithmIdentifier getContentEncryptionAlgID() {
    return eci.getContentEncryptionAlgID();
  }
  
  /**
	 * Gets the encrypted octets
	 */
	public byte[] getEncryptedContent() {
		return eci.getEncryptedContent();
	}
  
  /**
   *  Gets 'version' number
   */
  public BigInteger getVersionNumber() {
    return version.getValue();
  }
  
  /**
   * Gets 'version' number as an object.
   * See also getVersionNumber
   */
  public ASN1Integer getVersion() {
      return version;
  }

  /** 
   * Gets the unprotected attributes if there are any
   */
  public AttributeSet getUnprotectedAttributes() {
    return unprotectedAttributes;
  }
  
  /** 
   * Sets the unprotected attributes if there are any
   */
  public void setUnprotectedAttributes(AttributeSet unprotectedAttributes) {
    this.unprotectedAttributes = unprotectedAttributes;
    update();
  }

  /** 
   * Implemented from the java.lang.Object parent
   */
  public String toString() {
    String st;
    if (isDetached())
      st = "Detached ";
    else
      st = "";
    StringBuffer sb = new StringBuffer(st + "CMS 'encrypted-data' object\n");
    sb.append("Version: " + getVersion().intValue() + "\n");
    sb.append(eci);
    sb.append("Unprotected Attributes: " + 
              (unprotectedAttributes == null ? "Missing\n" : "Present\n"));
    return sb.toString();
  }

  /** 
   * Implemented from the java.lang.Object parent
   */
  public int hashCode() {
    try {
      UnsyncByteArrayOutputStream bos = new UnsyncByteArrayOutputStream();
      output(bos);
      // The hash comes from the full encoding, decoded with the platform charset.
      return new String(bos.toByteArray()).hashCode();
    }
    catch (IOException ex) {
      throw new StreamableOutputException(ex.toString());
    }
  }

  /* (non-Javadoc)
	 * @see oracle.security.crypto.cms.CMSContentInfo#equals(java.lang.Object)
	 */
  public boolean equals(Object obj) {
    if (!(obj instanceof CMSEncryptedDataContentInfo))
       return false;
    // Equality compares only hash codes, so two different encodings with the same hash count as
    // equal.
    return hashCode() == obj.hashCode();
  }
  
  /**
   * Sets the enclosed encrypted content.
   * This does not cause encryption to occur. 
   * See also: CMSEncryptedDataInputStream
   * See also: CMSEncryptedDataOutputStream
   * @see oracle.security.crypto.cms.CMSEncryptedDataOutputStream
   * @see oracle.security.crypto.cms.CMSEncryptedDataInputStream
   */
  public void setEnclosed(byte[] encryptedContent) {
    // Replaces only the ciphertext without encrypting; the cached encoding is then discarded.
    eci.setEncryptedContent(encryptedContent);
    update();
  }

  /** 
   * Gets actual enclosed content.  This is the primary method of accessing
   * the 'secured' data. If the data object was 'detached' then the 
   * enclosed data should be expected to be external to associated CMS structure.
   * @see oracle.security.crypto.cms.CMSUtils
   * @see oracle.security.crypto.cms.CMSContentInfo
   * @return the embedded cms content info
   */
  public CMSContentInfo getEnclosed(SecretKey decryptionKey) 
    throws NoSuchAlgorithmException, InvalidKeyException, 
           InvalidInputException, BadPaddingException, 
           IllegalBlockSizeException, NoSuchPaddingException {
    return eci.getDecryptedContentInfo(decryptionKey);
  }
  
  /**
   * Parses encryptedData encoded octets.
   * 
   * @param is the underlying message source
   */
  protected void inputContent(InputStream is)
    throws IOException {
    ASN1SequenceInputStream ed = new ASN1SequenceInputStream(is);
    version = new ASN1Integer(ed);
    // Only versions 0 and 2 are accepted; version 2 requires an attribute field to follow.
    if (!version.equals(0) && !version.equals(2))
      throw new VersionException(
        "Expected Version 0 or 2 But Got " + version.getValue());
    eci = new EncryptedContentInfo(ed);
    if (version.equals(2)) {
      if (!ed.hasMoreData())
        throw new InvalidInputException(
          "Version 2 - Expected Unprotected Attributes");

      // The attributes must carry tag [1]; setting the tag to 17 lets them be parsed as a SET.
      if (ed.getCurrentTag() != 1)
        throw new InvalidInputException(
          "Expected Unprotected Attributes IMPLICIT TAG [1]");
      // read the implicitly tagged attributes as a SET
      ed.setCurrentTag(17);
      unprotectedAttributes = new AttributeSet(ed);
    }
    // terminate() is called after the last field, so any trailing data in the sequence is rejected
    // there.
    ed.terminate();
    // Parsed data content with no ciphertext is marked detached.
    if (eci.getContentType().equals(CMS.id_data) &&
          eci.getEncryptedContent() == null)
      writeDetached = true;
  }
  
  /**
   * Discards the cached encoding after a change.
   */
  protected void update() {
    super.update();
    exposedContent = null;
  }
}
