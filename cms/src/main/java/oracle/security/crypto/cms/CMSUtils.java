package oracle.security.crypto.cms;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.SecretKey;

import oracle.security.crypto.asn1.ASN1BitString;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.CryptoUtils;
import oracle.security.crypto.util.StreamableInputException;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;
import oracle.security.crypto.util.Utils;

/**
 * A collection of utilities for processing CMS objects: algorithm name
 * mapping, random bytes, subject key identifiers and certificate and key
 * conversions.
 */
public class CMSUtils
{
  /**
   * The maps are built lazily on first lookup; their unsynchronized initialisation can run more
   * than once under concurrent first calls.
   */
  private static Hashtable algoNamemap = null;
  private static Hashtable algoIdmap = null;
  private static Hashtable algoOIDmap = null;

  private static SecureRandom random = null;

  private static void setMapping()
  {
    algoNamemap = new Hashtable();
    algoIdmap = new Hashtable();

    // The name-to-identifier map uses upper-cased keys, so lookups are case-insensitive; when
    // several names map to one identifier, the last one registered becomes that identifier's name,
    // e.g. RSA over "RSA/ /NoPadding" and DESede/CBC/NoPadding over the padded form.
    setAlgoName("SHA-1", CMS.sha_1);
    // Registered after "SHA-1", so getAlgoName returns "SHA1" for sha_1, while getAlgoID still
    // accepts both spellings.
    setAlgoName("SHA1", CMS.sha_1);
    setAlgoName("MD5", CMS.md5);
    // The key name "DSA" resolves to the DSA-with-SHA-1 signature identifier, and the later
    // "SHA-1withDSA" becomes that identifier's name.
    setAlgoName("DSA", CMS.id_dsa_with_sha_1);
    setAlgoName("SHA-1withDSA", CMS.id_dsa_with_sha_1);
    setAlgoName("SHAwithDSA", CMS.dsaWithSHA);
    setAlgoName("RSA/ /NoPadding", CMS.rsaEncryption);
    setAlgoName("RSA", CMS.rsaEncryption);
    setAlgoName("DESede/ /PKCS5Padding", CMS.id_alg_CMS3DESwrap);
    setAlgoName("DESede", CMS.id_alg_CMS3DESwrap);
    setAlgoName("DES/CBC/PKCS5Padding", AlgID.desCBC);
    // desCBC ends up named "DES/CBC/NoPadding"; ECIInputStream turns that back into the padded
    // form with addPadding.
    setAlgoName("DES/CBC/NoPadding", AlgID.desCBC);
    setAlgoName("RC2/ /PKCS5Padding", CMS.id_alg_CMSRC2wrap);
    setAlgoName("RC2", CMS.id_alg_CMSRC2wrap);
    setAlgoName("DESede/CBC/PKCS5Padding", CMS.des_ede3_cbc);
    setAlgoName("DESede/CBC/NoPadding", CMS.des_ede3_cbc);
    setAlgoName("RC2/CBC/PKCS5Padding", CMS.rc2_cbc);
    setAlgoName("RC2/CBC/NoPadding", CMS.rc2_cbc);
    setAlgoName("HmacSHA1", CMS.hmac_SHA_1);
  }

  private static void setOIDMapping()
  {
    algoOIDmap = new Hashtable();
    // Fallback keyed by OID, used when the AlgorithmIdentifier itself is not found, e.g. when it
    // carries other parameters (an IV, or absent rather than NULL parameters).
    algoOIDmap.put(CMS.sha_1.getOID(), "SHA1");
    algoOIDmap.put(CMS.md5.getOID(), "MD5");
    algoOIDmap.put(CMS.id_dsa_with_sha_1.getOID(), "SHA-1withDSA");
    algoOIDmap.put(CMS.dsaWithSHA.getOID(), "SHAwithDSA");
    algoOIDmap.put(CMS.rsaEncryption.getOID(), "RSA");
    algoOIDmap.put(CMS.id_alg_CMS3DESwrap.getOID(), "DESede");
    // Fallback names are the unpadded forms, matching the primary map, e.g. "DESede/CBC/NoPadding"
    // for des_ede3_cbc.
    algoOIDmap.put(AlgID.desCBC.getOID(), "DES/CBC/NoPadding");
    algoOIDmap.put(CMS.id_alg_CMSRC2wrap.getOID(), "RC2");
    algoOIDmap.put(CMS.des_ede3_cbc.getOID(), "DESede/CBC/NoPadding");
    algoOIDmap.put(CMS.rc2_cbc.getOID(), "RC2/CBC/NoPadding");
    algoOIDmap.put(CMS.hmac_SHA_1.getOID(), "HmacSHA1");
  }

  private static void setAlgoName(String name, AlgorithmIdentifier algID)
  {
    // A later name for the same identifier overwrites the earlier one here, while every name keeps
    // its own entry in algoIdmap.
    algoNamemap.put(algID, name);
    algoIdmap.put(name.toUpperCase(), algID);
  }

  /**
   * Returns the algorithm identifier for a JCE algorithm or transformation
   * name, such as "RSA" or "DESede/CBC/PKCS5Padding"; case is ignored.
   *
   * @exception NoSuchAlgorithmException if the name is not known.
   */
  public static AlgorithmIdentifier getAlgoID(String name)
    throws NoSuchAlgorithmException
  {
    if (algoIdmap == null)
      setMapping();
    // Upper-casing matches the keys stored by setAlgoName. A null name throws
    // NullPointerException.
    AlgorithmIdentifier algID = (AlgorithmIdentifier) algoIdmap.get(name.toUpperCase());
    if (algID == null)
      throw new NoSuchAlgorithmException("Algorithm " + name + " is not supported");
    return algID;
  }

  /**
   * Returns the JCE name associated with the specified algorithm identifier.
   */
  public static String getAlgoName(AlgorithmIdentifier algID)
    throws NoSuchAlgorithmException
  {
    return getAlgoName(algID, false);
  }

  /**
   * Returns the JCE name associated with the specified algorithm
   * identifier; with removeMode true only the part before the first '/'
   * is returned, e.g. "DESede" for "DESede/CBC/NoPadding".
   */
  public static String getAlgoName(AlgorithmIdentifier algID, boolean removeMode)
    throws NoSuchAlgorithmException
  {
    if (algoNamemap == null)
      setMapping();
    String name = (String) algoNamemap.get(algID);
    if (name == null)
    {
      if (algoOIDmap == null)
        setOIDMapping();
      name = (String) algoOIDmap.get(algID.getOID());
      if (name == null)
        throw new NoSuchAlgorithmException("Algorithmid " + algID + " is not supported");
    }
    // A name without '/' is returned whole; for example "RSA" stays "RSA" and "DES/CBC/NoPadding"
    // gives "DES" in removeMode.
    int index = name.indexOf('/');
    if (removeMode && index != -1)
      return name.substring(0, index);
    return name;
  }

  /**
   * Turns an unpadded transformation into the PKCS #5 padded one, e.g.
   * "DESede/CBC/NoPadding" becomes "DESede/CBC/PKCS5Padding"; other names are
   * returned unchanged.
   */
  public static String addPadding(String algoName)
  {
    // Only the first "NoPadding" counts, and anything after it is dropped along with it.
    int index = algoName.indexOf("NoPadding");
    if (index == -1)
      return algoName;
    return algoName.substring(0, index) + "PKCS5Padding";
  }

  /**
   * Returns the JCE signature name for a key algorithm and a digest name,
   * e.g. "SHA1withRSA" for ("RSA", "SHA1").
   */
  public static String getSigAlgName(String keyAlgorithm, String digestName)
  {
    StringBuffer sb = new StringBuffer();
    // Hyphens are dropped from the digest name only, so "SHA-1" and "SHA1" both give
    // "SHA1withRSA". The key algorithm is appended as given, except "EC" in any case, which
    // becomes "ECDSA", e.g. "SHA1withECDSA".
    for (int i = 0; i < digestName.length(); i++)
      if (digestName.charAt(i) != '-')
        sb.append(digestName.charAt(i));
    sb.append("with");
    sb.append(keyAlgorithm.equalsIgnoreCase("EC") ? "ECDSA" : keyAlgorithm);
    return sb.toString();
  }

  /**
   * Returns the given number of random bytes.
   */
  public static byte[] generateRandomBytes(int length)
  {
    // One SecureRandom is created on first use and shared by all later calls. Length 0 gives an
    // empty array, and a negative length throws NegativeArraySizeException.
    if (random == null)
      random = new SecureRandom();
    byte[] bytes = new byte[length];
    random.nextBytes(bytes);
    return bytes;
  }

  /**
   * Returns the 160-bit subject key identifier of the certificate's key:
   * the SHA-1 hash of the subjectPublicKey BIT STRING value (RFC 5280,
   * 4.2.1.2, method 1).
   */
  public static byte[] generateSPKI160(X509Certificate cert)
    throws NoSuchAlgorithmException
  {
    byte[] keyBits;
    try
    {
      ASN1Sequence spki = new ASN1Sequence(
          new UnsyncByteArrayInputStream(cert.getPublicKey().getEncoded()));
      // Element 0 of SubjectPublicKeyInfo is the algorithm identifier and element 1 the
      // subjectPublicKey BIT STRING. Only the BIT STRING value is hashed, not its tag and length.
      keyBits = ((ASN1BitString) spki.elementAt(1)).getValue();
    }
    catch (IOException ex)
    {
      // The parse failure is rethrown with only its message text kept.
      throw new StreamableInputException(ex.toString());
    }
    // The result is always 20 bytes.
    return MessageDigest.getInstance("SHA1").digest(keyBits);
  }

  /**
   * Returns the 64-bit subject key identifier of the certificate's key: the
   * four bits 0100 followed by the low 60 bits of the 160-bit identifier
   * (RFC 5280, 4.2.1.2, method 2).
   */
  public static byte[] generateSPKI64(X509Certificate cert)
    throws NoSuchAlgorithmException
  {
    byte[] spki160 = generateSPKI160(cert);
    byte[] spki64 = new byte[8];
    // Bytes 12 to 19 are the last 64 bits of the 20-byte hash.
    System.arraycopy(spki160, 12, spki64, 0, 8);
    // The high nibble is forced to 0100, so a first byte of 0xA7 becomes 0x47.
    spki64[0] = (byte)((spki64[0] & 0x0F) | 0x40);
    return spki64;
  }

  /**
   * Sets odd parity on each byte of a DES or Triple-DES key, in place. The
   * bytes changed are those getEncoded returns, so the key is changed only
   * when its class hands out its own array; keys made by the JCE DESede key
   * generator already have odd parity.
   *
   * @param key the key to adjust
   * @param mode the cipher mode the key is going to be used in
   */
  public static void setKeyParity(SecretKey key, int mode)
  {
    byte[] k = key.getEncoded();
    for (int i = 0; i < k.length; i++)
    {
      // The old low bit is dropped before counting; for example, 0x00 becomes 0x01 and 0x03
      // becomes 0x02.
      int b = k[i] & 0xFE;
      // the low bit makes the count of set bits odd
      k[i] = (byte)(b | ((Integer.bitCount(b) & 1) ^ 1));
    }
  }

  /**
   * Converts a Vector of X509Certificate (or X509) objects into a Vector of
   * X509 objects; null gives null.
   */
  public static Vector toX509Vector(Vector certs)
    throws CertificateEncodingException
  {
    if (certs == null)
      return null;
    Vector v = new Vector();
    for (int i = 0; i < certs.size(); i++)
    {
      Object cert = certs.elementAt(i);
      // X509 elements are added as the same objects. An element that is neither X509 nor
      // X509Certificate throws ClassCastException.
      v.addElement(cert instanceof X509 ? cert
                   : convertX509((X509Certificate) cert));
    }
    return v;
  }

  /**
   * Converts a Vector of X509 (or X509Certificate) objects into a Vector of
   * X509Certificate objects; null gives null.
   */
  public static Vector toJCECertVector(Vector certs)
    throws CertificateException
  {
    if (certs == null)
      return null;
    Vector v = new Vector();
    for (int i = 0; i < certs.size(); i++)
    {
      Object cert = certs.elementAt(i);
      // X509Certificate elements are added as the same objects. An element that is neither type
      // throws ClassCastException.
      v.addElement(cert instanceof X509Certificate ? cert
                   : toX509JCECertificate((X509) cert));
    }
    return v;
  }

  /**
   * Converts an X509 object into a JCE X509Certificate.
   */
  public static X509Certificate toX509JCECertificate(X509 cert)
    throws CertificateException
  {
    return (X509Certificate) CertificateFactory.getInstance("X.509")
      .generateCertificate(new UnsyncByteArrayInputStream(cert.getEncoded()));
  }

  /**
   * Converts a JCE X509Certificate into an X509 object.
   */
  public static X509 convertX509(X509Certificate cert)
    throws CertificateEncodingException
  {
    try
    {
      // A parse IOException becomes CertificateEncodingException without its cause.
      return new X509(cert.getEncoded());
    }
    catch (IOException ex)
    {
      throw new CertificateEncodingException("IO Exception occured while encoding the certificate");
    }
  }

  /**
   * Converts a public key of this library into a JCE public key; RSA, DSA
   * and EC keys are known.
   */
  public static PublicKey toJCEPublicKey(oracle.security.crypto.core.PublicKey key)
    throws NoSuchAlgorithmException, InvalidKeySpecException
  {
    ASN1Sequence spki = CryptoUtils.subjectPublicKeyInfo(key);
    // The key algorithm OID is the first element of the AlgorithmIdentifier, which is itself the
    // first element of SubjectPublicKeyInfo.
    ASN1ObjectID keyAlg = (ASN1ObjectID) ((ASN1Sequence) spki.elementAt(0)).elementAt(0);
    String name;
    // Only the RSA, DSA and EC key OIDs are accepted. Any other key algorithm throws before a
    // KeyFactory is requested.
    if (keyAlg.equals(CMS.rsaEncryption.getOID()))
      name = "RSA";
    else if (keyAlg.equals(new ASN1ObjectID(new int[] {1, 2, 840, 10040, 4, 1})))
      name = "DSA";
    else if (keyAlg.equals(new ASN1ObjectID(new int[] {1, 2, 840, 10045, 2, 1})))
      name = "EC";
    else
      throw new NoSuchAlgorithmException("Unsupported public key algorithm " + keyAlg);
    // The whole SubjectPublicKeyInfo is re-encoded, since X509EncodedKeySpec takes that DER
    // structure.
    return KeyFactory.getInstance(name).generatePublic(
        new X509EncodedKeySpec(Utils.toBytes(spki)));
  }
}
