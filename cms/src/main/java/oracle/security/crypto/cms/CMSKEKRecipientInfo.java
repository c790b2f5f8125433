package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.security.crypto.asn1.ASN1Date;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * Recipient sharing a symmetric key-encryption key (KEK) with the
 * originator (RFC 5652, 6.2.3):
 * <br>KEKRecipientInfo ::= SEQUENCE {
 *     version CMSVersion,  -- always set to 4
 *     kekid KEKIdentifier,
 *     keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *     encryptedKey EncryptedKey }
 * <br>KEKIdentifier ::= SEQUENCE {
 *     keyIdentifier OCTET STRING,
 *     date GeneralizedTime OPTIONAL,
 *     other OtherKeyAttribute OPTIONAL }
 *
 * <p>The content key is wrapped with the CMS Triple-DES or RC2 key wrap
 * algorithm of RFC 3217, as named by the spec's key encryption algorithm
 * ({@link CMS#id_alg_CMS3DESwrap} or {@link CMS#id_alg_CMSRC2wrap}).</p>
 */
public class CMSKEKRecipientInfo extends CMSRecipientInfo {

  private static final byte[] WRAP_IV = { (byte)0x4a, (byte)0xdd, (byte)0xa2, (byte)0x2c,
                                          (byte)0x79, (byte)0xe8, (byte)0x21, (byte)0x05 };

  private ASN1Integer version = new ASN1Integer(4L);
  private byte[] keyIdentifier = null;
  private Date keyDate = null;
  private ASN1Sequence otherKeyAttribute = null;
  private AlgorithmIdentifier keyEncryptionAlgID = null;
  private byte[] encryptedKey = null;
  /**
   * Algorithm name given to the unwrapped key; null for parsed objects, which then use the
   * key-wrap algorithm's cipher name.
   */
  private String encryptedKeyAlgo = null;

  /**
   * Constructs an empty CMSKEKRecipientInfo, to be read by inputRecipientInfo.
   */
  CMSKEKRecipientInfo() {
  }

  /**
   * Creates a new CMSKEKRecipientInfo wrapping the content encryption key
   * under the spec's key encryption key.
   *
   * @param contentEncryptionKey the content encryption key
   * @param spec                 the KEK, its identifier and key wrap algorithm
   */
  public CMSKEKRecipientInfo(SecretKey contentEncryptionKey,
                             CMSKEKRecipientInfoSpec spec)
      throws NoSuchAlgorithmException, NoSuchPaddingException,
      InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
      InvalidAlgorithmParameterException, InvalidKeySpecException {
    this(contentEncryptionKey.getEncoded(), contentEncryptionKey.getAlgorithm(), spec);
  }

  /**
   * Creates a new CMSKEKRecipientInfo to send a content authentication (HMAC) key.
   *
   * @param key     the key bytes
   * @param keyAlgID the algorithm of the key
   * @param spec    the KEK, its identifier and key wrap algorithm
   */
  public CMSKEKRecipientInfo(byte[] key, AlgorithmIdentifier keyAlgID,
                             CMSKEKRecipientInfoSpec spec)
      throws NoSuchAlgorithmException, NoSuchPaddingException,
      InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
      InvalidAlgorithmParameterException, InvalidKeySpecException {
    this(key, CMSUtils.getAlgoName(keyAlgID, true), spec);
  }

  private CMSKEKRecipientInfo(byte[] key, String keyAlgo,
                              CMSKEKRecipientInfoSpec spec)
      throws NoSuchAlgorithmException, NoSuchPaddingException,
      InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
      InvalidAlgorithmParameterException {
    keyIdentifier = spec.getKeyIdentifier();
    keyDate = spec.getKeyDate();
    otherKeyAttribute = spec.getOtherKeyAttribute();
    keyEncryptionAlgID = spec.getKeyEncryptionAlgID();
    encryptedKeyAlgo = keyAlgo;
    // A spec built from an already encrypted key carries no KEK.
    if (spec.getSymmetricKey() == null)
      encryptedKey = spec.getEncryptedKey();
    else
      encryptedKey = wrap(spec.getSymmetricKey(), key);
  }

  /**
   * RFC 3217 key wrap: the key (for RC2 prefixed by its length and padded
   * to whole blocks) and its SHA-1 check value are encrypted under a random
   * IV; the IV and result are reversed and encrypted again under the fixed
   * IV 4adda22c79e82105.
   */
  private byte[] wrap(SecretKey kek, byte[] key)
      throws NoSuchAlgorithmException, NoSuchPaddingException,
      InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
      InvalidAlgorithmParameterException {
    byte[] lcek = key;
    if (isRC2Wrap()) {
      // Holds a one-byte length, the key, then random filler, rounded up to whole 8-byte blocks: a
      // 16-byte key gives (16 + 8) & ~7 = 24 bytes, and a 7-byte key gives 8.
      lcek = CMSUtils.generateRandomBytes((key.length + 8) & ~7);
      // The length has to fit in one byte, so keys of 0 to 255 bytes keep their size. unwrap reads
      // this byte back to strip the filler.
      lcek[0] = (byte)key.length;
      System.arraycopy(key, 0, lcek, 1, key.length);
    }
    // A fresh IV is drawn for every wrap. It becomes the first 8 bytes of temp2, which is how
    // unwrap gets it back after the outer decryption.
    byte[] iv = CMSUtils.generateRandomBytes(8);
    Cipher cipher = getCipher();
    cipher.init(Cipher.ENCRYPT_MODE, kek, new IvParameterSpec(iv));
    // The key block plus an 8-byte check value. With NoPadding every part must be a multiple of 8
    // bytes. For a 24-byte key this gives 32 bytes here and 40 in temp2, and the wrapped result is
    // also 40 bytes.
    byte[] lcekicv = new byte[lcek.length + 8];
    System.arraycopy(lcek, 0, lcekicv, 0, lcek.length);
    System.arraycopy(checkValue(lcek), 0, lcekicv, lcek.length, 8);
    byte[] temp2 = new byte[8 + lcekicv.length];
    System.arraycopy(iv, 0, temp2, 0, 8);
    System.arraycopy(cipher.doFinal(lcekicv), 0, temp2, 8, lcekicv.length);
    // The second pass runs over the reversed IV-and-ciphertext under the fixed IV. unwrap undoes
    // the steps in the opposite order.
    cipher.init(Cipher.ENCRYPT_MODE, kek, new IvParameterSpec(WRAP_IV));
    return cipher.doFinal(reverse(temp2));
  }

  /**
   * Reverses the key wrap; a wrong KEK or damaged key fails the check value.
   */
  private byte[] unwrap(SecretKey kek)
      throws NoSuchAlgorithmException, NoSuchPaddingException,
      InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
      InvalidAlgorithmParameterException {
    // The smallest valid result is 24 bytes: the IV, one block of key, and the check value.
    // Anything that is not whole 8-byte blocks cannot be decrypted without padding.
    if (encryptedKey.length < 24 || encryptedKey.length % 8 != 0)
      throw new InvalidKeyException("Wrapped key has the wrong length");
    Cipher cipher = getCipher();
    cipher.init(Cipher.DECRYPT_MODE, kek, new IvParameterSpec(WRAP_IV));
    // Decrypting the outer layer and reversing the bytes gives back IV || inner ciphertext as wrap
    // built it.
    byte[] temp2 = reverse(cipher.doFinal(encryptedKey));
    // The first 8 bytes are the random IV that wrap used for the inner encryption.
    cipher.init(Cipher.DECRYPT_MODE, kek, new IvParameterSpec(temp2, 0, 8));
    byte[] lcekicv = cipher.doFinal(temp2, 8, temp2.length - 8);
    byte[] lcek = new byte[lcekicv.length - 8];
    System.arraycopy(lcekicv, 0, lcek, 0, lcek.length);
    byte[] icv = new byte[8];
    System.arraycopy(lcekicv, lcek.length, icv, 0, 8);
    // The check value is compared before any key bytes are returned, so a wrong KEK ends here and
    // not with a bad key.
    if (!MessageDigest.isEqual(icv, checkValue(lcek)))
      throw new InvalidKeyException("Key unwrap integrity check failed");
    if (!isRC2Wrap())
      return lcek;
    // The & 0xFF keeps lengths from 128 to 255 from turning negative.
    int len = lcek[0] & 0xFF;
    // The stated length must fit within the decrypted blocks after the length byte. The filler
    // bytes after it are dropped.
    if (len > lcek.length - 1)
      throw new InvalidKeyException("Wrapped key length is not valid");
    byte[] key = new byte[len];
    System.arraycopy(lcek, 1, key, 0, len);
    return key;
  }

  /**
   * wrap and unwrap both use this test, so the RC2 length framing is applied and removed under the
   * same condition.
   */
  private boolean isRC2Wrap() throws NoSuchAlgorithmException {
    return CMSUtils.getAlgoName(keyEncryptionAlgID, true).equals("RC2");
  }

  private Cipher getCipher()
      throws NoSuchAlgorithmException, NoSuchPaddingException {
    // NoPadding because wrap and unwrap lay out whole blocks themselves; the algorithm identifier
    // alone picks the cipher.
    return Cipher.getInstance(CMSUtils.getAlgoName(keyEncryptionAlgID, true) + "/CBC/NoPadding");
  }

  private static byte[] checkValue(byte[] data) throws NoSuchAlgorithmException {
    // The check value is the first 8 bytes of the SHA-1 digest of the key block, including the RC2
    // filler.
    byte[] icv = new byte[8];
    System.arraycopy(MessageDigest.getInstance("SHA1").digest(data), 0, icv, 0, 8);
    return icv;
  }

  private static byte[] reverse(byte[] b) {
    byte[] r = new byte[b.length];
    for (int i = 0; i < b.length; i++)
      r[i] = b[b.length - 1 - i];
    return r;
  }

  /**
   * Returns the Content Encryption Key, unwrapped with the key encryption key.
   *
   * @param keyEncryptionKey the KEK shared with the originator
   */
  public SecretKey getContentEncryptionKey(SecretKey keyEncryptionKey)
      throws NoSuchAlgorithmException, NoSuchPaddingException,
      InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
      InvalidAlgorithmParameterException, InvalidKeySpecException {
    // Objects read from a stream have no saved name, so the key is labelled with the key-wrap
    // cipher's name.
    String algo = encryptedKeyAlgo != null ? encryptedKeyAlgo
      : CMSUtils.getAlgoName(keyEncryptionAlgID, true);
    return new SecretKeySpec(unwrap(keyEncryptionKey), algo);
  }

  /**
   * Returns the Content Authentication (HMAC) Key, unwrapped with the key
   * encryption key.
   *
   * @param keyEncryptionKey the KEK shared with the originator
   */
  public byte[] getContentAuthenticationKey(SecretKey keyEncryptionKey)
      throws NoSuchAlgorithmException, NoSuchPaddingException,
      InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
      InvalidAlgorithmParameterException, InvalidKeySpecException {
    return unwrap(keyEncryptionKey);
  }

  /**
   * Returns a spec with this recipient's key identifier, date and other key
   * attribute, under which the recipient tables key KEK recipients.
   */
  public CMSKEKRecipientInfoSpec getRecipientInfoSpec() throws InvalidInputException {
    // Built from the encrypted key, so the spec carries no KEK. Passing it to the constructor
    // again copies encryptedKey instead of wrapping.
    CMSKEKRecipientInfoSpec spec =
      new CMSKEKRecipientInfoSpec(keyEncryptionAlgID, encryptedKey, encryptedKeyAlgo);
    spec.setKeyIdentifier(keyIdentifier);
    spec.setKeyDate(keyDate);
    if (otherKeyAttribute != null)
      spec.setOtherKeyAttribute(otherKeyAttribute);
    return spec;
  }

  /**
   * Returns the version number of this RecipientInfo struct, always 4.
   */
  public BigInteger getVersionNumber() {
    return version.getValue();
  }

  public ASN1Integer getVersion() {
    return version;
  }

  protected void inputRecipientInfo(InputStream is) throws IOException {
    ASN1SequenceInputStream si = new ASN1SequenceInputStream(is);
    version = new ASN1Integer(si);
    // Only version 4 is accepted for a KEK recipient.
    if (!version.equals(4))
      throw new VersionException("Expected Version 4 But got " + version.getValue());
    ASN1SequenceInputStream kekid = new ASN1SequenceInputStream(si);
    keyIdentifier = ASN1OctetString.inputValue(kekid);
    // The optional fields are cleared so that reading into a reused object does not keep values
    // from the previous read.
    keyDate = null;
    otherKeyAttribute = null;
    // GeneralizedTime (24) is the optional date; a SEQUENCE is the other key attribute.
    if (kekid.hasMoreData() && kekid.getCurrentTag() == 24)
      keyDate = ASN1Date.inputValue(kekid);
    // Whatever follows the optional date is taken as the other key attribute.
    if (kekid.hasMoreData())
      otherKeyAttribute = new ASN1Sequence(kekid);
    // kekid is ended before the outer sequence goes on to the algorithm identifier.
    kekid.terminate();
    keyEncryptionAlgID = new AlgorithmIdentifier(si);
    encryptedKey = ASN1OctetString.inputValue(si);
    si.terminate();
    // A null name makes getContentEncryptionKey fall back to the key-wrap cipher name.
    encryptedKeyAlgo = null;
  }

  public void output(OutputStream os) throws IOException {
    toASN1Sequence().output(os);
  }

  public int length() {
    // The sequence is rebuilt on every call; nothing is cached.
    return toASN1Sequence().length();
  }

  private ASN1Sequence toASN1Sequence() {
    ASN1Sequence kekid = new ASN1Sequence();
    // The element order follows KEKIdentifier, which is the same order
    // CMSKEKRecipientInfoSpec.hashCode encodes.
    kekid.addElement(new ASN1OctetString(keyIdentifier));
    if (keyDate != null)
      kekid.addElement(new ASN1Date(keyDate, true));
    if (otherKeyAttribute != null)
      kekid.addElement(otherKeyAttribute);
    ASN1Sequence seq = new ASN1Sequence();
    seq.addElement(version);
    seq.addElement(kekid);
    seq.addElement(keyEncryptionAlgID);
    seq.addElement(new ASN1OctetString(encryptedKey));
    return seq;
  }

  /**
   * Returns printable version of this struct
   */
  public String toString() {
    StringBuffer sb = new StringBuffer("KEKRecipientInfo\n");
    sb.append("Version: " + version.intValue() + "\n");
    sb.append("KeyIdentifier: " + Utils.toHexString(keyIdentifier) + "\n");
    if (keyDate != null)
      sb.append("Date: " + keyDate + "\n");
    sb.append("Encryption AlgID: " + keyEncryptionAlgID + "\n");
    return sb.toString();
  }
}
