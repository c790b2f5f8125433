package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X500Name;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.CBCAlgorithmIdentifier;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * Recipient identified by issuer and serial number (version 0) or by SPKI bytes (version 2). The
 * constructors encrypt the key; the getters decrypt it with the matching private key.
 */
public class CMSKeyTransRecipientInfo extends CMSRecipientInfo {

  private IssuerAndSerialNo iasn = null;
  private AlgorithmIdentifier keyEncryptionAlgID = null;
  private byte[] encryptedKey = null;
  private String encryptedKeyAlgo=null;
  private byte[] spki = null;
  /**
   * Never read; useSPKI64() checks the SPKI length instead.
   */
  private boolean useSPKI64 = false;

  /**
   * Constructs an empty CMSKeyTransRecipientInfo
   */
  public CMSKeyTransRecipientInfo() {
  }

  /**
   * Creates a new CMSKeyTransRecipientInfo
   *
   * @param contentEncryptionKey    the Symmetric Key
   * @param keyEncryptionKey        the public key of the Recipient
   * @param iasn                    the issuer name and serial number of
   *                                the Recipient Cert
   * @param keyEncryptionAlgID      the keyEncryptionAlgID
   */
  public CMSKeyTransRecipientInfo(SecretKey contentEncryptionKey,
                                  PublicKey keyEncryptionKey,
                                  IssuerAndSerialNo iasn,
                                  AlgorithmIdentifier keyEncryptionAlgID)
      throws NoSuchAlgorithmException, NoSuchPaddingException,
      InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

    this.iasn = iasn;
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    // Version 0 goes with the issuer-and-serial identifier; inputRecipientInfo enforces the same
    // pairing when reading.
    version = new ASN1Integer(0L);
    byte[] iv;
    String algoName = CMSUtils.getAlgoName(keyEncryptionAlgID);
    Cipher cipher = Cipher.getInstance(algoName);
    // The content key's algorithm name is kept so that getContentEncryptionKey(PrivateKey) can
    // unwrap to the same key type.
    encryptedKeyAlgo= contentEncryptionKey.getAlgorithm();
    byte[] key = contentEncryptionKey.getEncoded();
    try {
      // The branch depends on a substring of the JCE transformation name. Names containing "CBC"
      // take the IV path even when they also contain "RSA".
      if (algoName.indexOf("CBC") != -1) {
        // 8-byte IV, the size of a 64-bit block.
        iv = CMSUtils.generateRandomBytes(8);
        cipher.init(Cipher.ENCRYPT_MODE, keyEncryptionKey,
                    new IvParameterSpec(iv));
        // The random IV is stored in the algorithm identifier. That is the only place the decrypt
        // side can get it, and it is what routes decryption to the CBC branch.
        this.keyEncryptionAlgID = new CBCAlgorithmIdentifier(keyEncryptionAlgID.getOID(), iv);
        encryptedKey = cipher.doFinal(key);
      }
      else if (algoName.indexOf("RSA") != -1) {
        cipher.init(Cipher.WRAP_MODE, keyEncryptionKey);
        // wrap encrypts the key's encoded form. getContentEncryptionKey later uses unwrap with the
        // saved algorithm name.
        encryptedKey = cipher.wrap(contentEncryptionKey);
      }
      else {
        cipher.init(Cipher.ENCRYPT_MODE, keyEncryptionKey);
        encryptedKey = cipher.doFinal(key);
      }
    }
    catch (InvalidAlgorithmParameterException ex) {
      // The IV problem is reported as a key failure so the declared exceptions stay unchanged.
      throw new InvalidKeyException("Invalid AlgoParameter - IV");
    }
  }


  /**
   * Constructs a new CMSKeyTransRecipientInfo from an InputStream
   */
  public CMSKeyTransRecipientInfo(InputStream is) throws IOException {
    inputRecipientInfo(is);
  }

  /**
   * Creates a new CMSKeyTransRecipientInfo
   * @param contentEncryptionKey    the Symmetric Key
   * @param keyEncryptionKey        the public key of the Recipient
   * @param spki                    spki of the Recipient Cert
   * @param keyEncryptionAlgID      the keyEncryptionAlgID
   */
  public CMSKeyTransRecipientInfo(SecretKey contentEncryptionKey,
                                  PublicKey keyEncryptionKey, byte[] spki,
                                  AlgorithmIdentifier keyEncryptionAlgID)
      throws NoSuchAlgorithmException, NoSuchPaddingException,
      InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
    this.spki = spki;
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    // Version 2 marks an SPKI identifier; toASN1Sequence writes the [0] tag for it.
    this.version = new ASN1Integer(2L);
    byte[] iv;
    String algoName = CMSUtils.getAlgoName(keyEncryptionAlgID);
    encryptedKeyAlgo=contentEncryptionKey.getAlgorithm();
    Cipher cipher = Cipher.getInstance(algoName);
    try {
      if (algoName.indexOf("CBC") != -1) {
        iv = CMSUtils.generateRandomBytes(8);
        cipher.init(Cipher.ENCRYPT_MODE, keyEncryptionKey,
                    new IvParameterSpec(iv));
        this.keyEncryptionAlgID = new CBCAlgorithmIdentifier(
            keyEncryptionAlgID.getOID(), iv);
        encryptedKey = cipher.doFinal(contentEncryptionKey.getEncoded());
      }
      else if (algoName.indexOf("RSA") != -1) {
        cipher.init(Cipher.WRAP_MODE, keyEncryptionKey);
        encryptedKey = cipher.wrap(contentEncryptionKey);
      }
      else {
        cipher.init(Cipher.ENCRYPT_MODE, keyEncryptionKey);
        encryptedKey = cipher.doFinal(contentEncryptionKey.getEncoded());
      }
    }
    catch (InvalidAlgorithmParameterException ex) {
      throw new InvalidKeyException("Invalid AlgoParameter - IV");
    }
  }

  /**
   * Creates a new CMSKeyTransRecipientInfo to send the Hmac Key
   *
   * @param hmacKey    the Symmetric Key
   * @param hmacKeyAlgo the Algo for the Symmetric Key
   * @param keyEncryptionKey        the public key of the Recipient
   * @param iasn                    the issuer name and serial number of
   *                                the Recipient Cert
   * @param keyEncryptionAlgID      the keyEncryptionAlgID
   */
  public CMSKeyTransRecipientInfo(byte[] hmacKey,
                                  String hmacKeyAlgo,
                                  PublicKey keyEncryptionKey,
                                  IssuerAndSerialNo iasn,
                                  AlgorithmIdentifier keyEncryptionAlgID)
      throws NoSuchAlgorithmException, NoSuchPaddingException,
      InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

    this.iasn = iasn;
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    version = new ASN1Integer(0L);
    byte[] iv;
    String algoName = CMSUtils.getAlgoName(keyEncryptionAlgID);
    Cipher cipher = Cipher.getInstance(algoName);
    try {
      if (algoName.indexOf("CBC") != -1) {
        iv = CMSUtils.generateRandomBytes(8);
        cipher.init(Cipher.ENCRYPT_MODE, keyEncryptionKey,
                    new IvParameterSpec(iv));
        this.keyEncryptionAlgID = new CBCAlgorithmIdentifier(keyEncryptionAlgID.
            getOID(), iv);
        encryptedKey = cipher.doFinal(hmacKey);
      }
      else if (algoName.indexOf("RSA") != -1) {
        cipher.init(Cipher.WRAP_MODE, keyEncryptionKey);
        // A raw HMAC key has to become a SecretKey before it can be wrapped; hmacKeyAlgo names its
        // type.
        SecretKeySpec hKey = new SecretKeySpec(hmacKey,
                                               hmacKeyAlgo);
        encryptedKey = cipher.wrap(hKey);
      }
      else {
        cipher.init(Cipher.ENCRYPT_MODE, keyEncryptionKey);
        encryptedKey = cipher.doFinal(hmacKey);
      }
    }
    catch (InvalidAlgorithmParameterException ex) {
      throw new InvalidKeyException("Invalid AlgoParameter - IV");
    }
    // Set only after encryption succeeds, so a failure leaves no algorithm name behind.
    this.encryptedKeyAlgo=hmacKeyAlgo;
  }

  /**
   * Creates a new CMSKeyTransRecipientInfo to send the Hmac Key
   *
   * @param hmacKey    the Symmetric Key
   * @param hmacKeyAlgo the Algo for the Symmetric Key
   * @param keyEncryptionKey        the public key of the Recipient
   * @param spki the public key bytes of the Recipient Cert
   *  identifier.
   * @param keyEncryptionAlgID      the keyEncryptionAlgID
   */
  public CMSKeyTransRecipientInfo(byte[] hmacKey, String hmacKeyAlgo,
                                  PublicKey keyEncryptionKey, byte[] spki,
                                  AlgorithmIdentifier keyEncryptionAlgID)
  throws NoSuchAlgorithmException, NoSuchPaddingException,
      InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
    this.spki = spki;
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    this.version = new ASN1Integer(2L);
    byte[] iv;
    String algoName = CMSUtils.getAlgoName(keyEncryptionAlgID);
    Cipher cipher = Cipher.getInstance(algoName);
    encryptedKeyAlgo=hmacKeyAlgo;
    try {
      if (algoName.indexOf("CBC") != -1) {
        iv = CMSUtils.generateRandomBytes(8);
        cipher.init(Cipher.ENCRYPT_MODE, keyEncryptionKey,
                    new IvParameterSpec(iv));
        this.keyEncryptionAlgID = new CBCAlgorithmIdentifier(
            keyEncryptionAlgID.getOID(), iv);
        encryptedKey = cipher.doFinal(hmacKey);
      }
      else if (algoName.indexOf("RSA") != -1) {
        cipher.init(Cipher.WRAP_MODE, keyEncryptionKey);
        SecretKeySpec hKey = new SecretKeySpec(hmacKey,
                                               hmacKeyAlgo);
        encryptedKey = cipher.wrap(hKey);
      }
      else {
        cipher.init(Cipher.ENCRYPT_MODE, keyEncryptionKey);
        encryptedKey = cipher.doFinal(hmacKey);
      }
    }
    catch (InvalidAlgorithmParameterException ex) {
      throw new InvalidKeyException("Invalid AlgoParameter - IV");
    }
  }

  /**
   * The HashCode of CMSKeyTransRecipientInfo
   */
  public int hashCode() {
    try {
      UnsyncByteArrayOutputStream bos = new
          UnsyncByteArrayOutputStream();
      this.output(bos);
      return new String(bos.toByteArray()).hashCode();
    }
    catch (IOException ex) {
      throw new StreamableOutputException(ex.toString());
    }
  }

  /**
   * Compare with another CMSKeyTransRecipientInfo
   */
  public boolean equals(Object obj) {
    // Equality is equal hash codes only, so a hash collision counts as a match.
    if (! (obj instanceof CMSKeyTransRecipientInfo)) {
      return false;
    }
    return (this.hashCode() == obj.hashCode());
  }

  /**
   * Returns the issuer name and serial number
   */
  public IssuerAndSerialNo getIASN() {
    return iasn;
  }

  /**
   * Returns the serial number
   */
  public BigInteger getSerialNo() {
    // Throws NullPointerException for SPKI-identified recipients, where iasn is null.
    return iasn.getSerialNo();
  }

  /**
   * Returns the issuer name
   */
  public X500Name getIssuer() {
    return iasn.getIssuer();
  }

  /**
   * Returns the KeyEncryptionAlgID
   */
  public AlgorithmIdentifier getKeyEncryptionAlgID() {
    return keyEncryptionAlgID;
  }

  /**
   * Returns the Encrypted Key
   */
  public byte[] getEncryptedKey() {
    return encryptedKey;
  }

  public byte[] getSPKI() {
    return spki;
  }

  /**
   * True only for a 64-byte SPKI. Throws NullPointerException when the recipient is identified by
   * iasn.
   */
  public boolean useSPKI64() {
    return spki.length == 64;
  }

  public String getKeyAlgo() {
      return this.encryptedKeyAlgo;
  }

 /**
  * Returns the Content Encryption Key
  *
  * @param keyDecryptionKey   the private key, corresponding to the
  *                           the public key used in the constructor
  */
 public byte[] getContentEncryptionKey(PrivateKey keyDecryptionKey)
     throws NoSuchAlgorithmException, NoSuchPaddingException,
     InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
   String algoName = CMSUtils.getAlgoName(keyEncryptionAlgID);
   Cipher cipher = Cipher.getInstance(algoName);
   try {
     byte[] decryptedbytes = null;
     // Objects built by a CBC-path constructor hold a CBCAlgorithmIdentifier, and so do parsed
     // ones whose parameters are an IV; any other takes the unwrap branch.
     if (keyEncryptionAlgID instanceof CBCAlgorithmIdentifier) {
       cipher.init(Cipher.DECRYPT_MODE, keyDecryptionKey,
                   new IvParameterSpec( ( (CBCAlgorithmIdentifier)
                                         keyEncryptionAlgID).getIV()));
       decryptedbytes = cipher.doFinal(encryptedKey);
     }
     else {
       cipher.init(Cipher.UNWRAP_MODE, keyDecryptionKey);
       // Uses the algorithm saved at construction. It is null for parsed objects, whose key is
       // labelled as in the two-argument overload; only the encoded bytes are returned.
       decryptedbytes=cipher.unwrap(encryptedKey,
           encryptedKeyAlgo != null ? encryptedKeyAlgo : "DES",Cipher.SECRET_KEY).getEncoded();
     }
     return decryptedbytes;
   }
   catch (InvalidAlgorithmParameterException ed) {
     throw new InvalidKeyException("Invalid Algorithm Parameters _ IV");
   }
 }


 /**
  * Returns the Content Decryption Key
  *
  * @param keyDecryptionKey   the private key, corresponding to the
  *                           the public key used in the constructor
  * @param contentEncryptionAlgo  the Content Encryption Algo
  *        in the EncryptedContentInfo of the enveloped content
  */

 public byte[] getContentEncryptionKey(PrivateKey keyDecryptionKey, String contentEncryptionAlgo)
     throws NoSuchAlgorithmException, NoSuchPaddingException,
     InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
   String algoName = CMSUtils.getAlgoName(keyEncryptionAlgID);
   Cipher cipher = Cipher.getInstance(algoName);
   try {
     byte[] decryptedbytes = null;
     if (keyEncryptionAlgID instanceof CBCAlgorithmIdentifier) {
       cipher.init(Cipher.DECRYPT_MODE, keyDecryptionKey,
                   new IvParameterSpec( ( (CBCAlgorithmIdentifier)
                                         keyEncryptionAlgID).getIV()));
       decryptedbytes = cipher.doFinal(encryptedKey);
     }
     else {
       cipher.init(Cipher.UNWRAP_MODE, keyDecryptionKey);
       // The algorithm name only labels the unwrapped SecretKey; the method returns just its
       // encoded bytes. contentEncryptionAlgo is never used.
       String dummyAlgo = "DES";
       decryptedbytes=cipher.unwrap(encryptedKey,dummyAlgo,Cipher.SECRET_KEY).getEncoded();
     }
     return decryptedbytes;
   }
   catch (InvalidAlgorithmParameterException ed) {
     throw new InvalidKeyException("Invalid Algorithm Parameters _ IV");
   }
 }



  /**
   * Returns the Content Authentication Key
   *
   * @param keyDecryptionKey   the private key, corresponding to the
   *                           the public key used in the constructor
   * @return the decrypted hmac key
   */
  public byte[] getContentAuthenticationKey(PrivateKey keyDecryptionKey)
      throws NoSuchAlgorithmException, NoSuchPaddingException,
      InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

    String algoName = CMSUtils.getAlgoName(keyEncryptionAlgID);
    Cipher cipher = Cipher.getInstance(algoName);
    byte[] key = null;
    try {
      if (keyEncryptionAlgID instanceof CBCAlgorithmIdentifier) {
        cipher.init(Cipher.DECRYPT_MODE, keyDecryptionKey,
                    new IvParameterSpec( ( (CBCAlgorithmIdentifier)
                                          keyEncryptionAlgID).getIV()));
        key = cipher.doFinal(encryptedKey);
      }
      else {
        cipher.init(Cipher.UNWRAP_MODE, keyDecryptionKey);
        String dummyAlgo = "DES";
        key=cipher.unwrap(encryptedKey,dummyAlgo,Cipher.SECRET_KEY).getEncoded();
      }
      return key;
    }
    catch (InvalidAlgorithmParameterException ed) {
      // Unlike the other getters, the IV failure is reported here as NoSuchAlgorithmException.
      throw new NoSuchAlgorithmException("Invalid Algorithm Parameters - IV");
    }
  }

  /**
   * Returns the version number of this RecipientInfo struct
   */
  public BigInteger getVersionNumber() {
    return version.getValue();
  }

  public ASN1Integer getVersion() {
    return version;
  }

  /**
   * Set only by the constructors that take key material and by inputRecipientInfo. The empty
   * constructor leaves it null, so getVersion and toString then fail.
   */
  private ASN1Integer version = null;

  protected void inputRecipientInfo(InputStream is) throws IOException {
    ASN1SequenceInputStream si = new ASN1SequenceInputStream(is);
    // version number
    version = new ASN1Integer(si);

    // The version is checked against the allowed set first, then against the identifier choice
    // below.
    if (!version.equals(0) && !version.equals(2)) {
      throw new VersionException("Expected Version 0 or 2 But got " +
                                 version.getValue());
    }

    // Context tag [0] marks an SPKI identifier. It is retagged as OCTET STRING (4) so the
    // implicitly tagged value can be read as one.
    if (si.getCurrentTag() == 0) {
      if (!version.equals(2)) {
        throw new VersionException
            ("Expected Version 2 with SPKI but got " + version.getValue());
      }
      si.setCurrentTag(4);
      spki = new ASN1OctetString(si).getValue();
      iasn = null;
    }
    else {
      if (!version.equals(0)) {
        throw new VersionException
            ("Expected Version 0 with IASN but got " + version.getValue());
      }
      iasn = new IssuerAndSerialNo(si);
      spki = null;
    }

    keyEncryptionAlgID = new AlgorithmIdentifier(si);
    // An OCTET STRING parameter is the IV of a CBC key encryption, which the getters decrypt with.
    if (keyEncryptionAlgID.getParameters() instanceof ASN1OctetString)
      keyEncryptionAlgID = new CBCAlgorithmIdentifier(keyEncryptionAlgID.getOID(),
          ((ASN1OctetString)keyEncryptionAlgID.getParameters()).getValue());
    encryptedKey = new ASN1OctetString(si).getValue();
    si.terminate();
    // Clears the cached encoding so output reflects the fields just read.
    update();
  }

  public void output(OutputStream os) throws IOException {
    toASN1Sequence().output(os);
  }

  public int length() {
    return toASN1Sequence().length();
  }

  private ASN1Sequence contents = null;
  private void update() {
    contents = null;
  }

  /**
   * The encoding is built once and cached. The version written comes from whether spki is null,
   * not from the version field.
   */
  private ASN1Sequence toASN1Sequence() {
    if (contents == null) {
      ASN1Sequence seq = new ASN1Sequence();
      if (spki != null) {
        seq.addElement(new ASN1Integer(2L));
        seq.addElement(ASN1Utils.addImplicitTag(new ASN1OctetString(spki), 0));
      }
      else {
        seq.addElement(new ASN1Integer(0L));
        seq.addElement(iasn);
      }
      seq.addElement(keyEncryptionAlgID);
      seq.addElement(new ASN1OctetString(encryptedKey));
      contents = seq;
    }
    return contents;
  }

  /**
   * Returns printable version of this struct
   */
  public String toString() {
    StringBuffer sb =
        new StringBuffer("KeyTransRecipientInfo\n");
    sb.append("Version: " + version.intValue() + "\n");
    if (spki == null) {
      // Throws NullPointerException when both spki and iasn are null.
      sb.append("RecipientIdentifier: " + iasn.toString() + "\n");
    }
    else {
      sb.append("RecipientIdentifier: " + Utils.toHexString(spki) + "\n");
    }
    sb.append("Encryption AlgID: " + keyEncryptionAlgID + "\n");
    return sb.toString();
  }
}
