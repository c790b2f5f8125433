/*
 * Static helpers for checking RFC 3161 time-stamp responses, plus tables that map between
 * algorithm names and algorithm identifiers. Callers can check that a TSA certificate carries a
 * critical id-kp-timeStamping key purpose, that a message imprint's hash length fits its
 * algorithm, that a response's status agrees with whether a token is present, and that a token's
 * single signer names and verifies against a given certificate. The lookup tables are filled once
 * in the static initializer and only read after that; validateMessageImprint uses them through
 * getAlgoName.
 */
package oracle.security.crypto.tsp;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.cert.Attribute;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.PKIX;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.cert.X509ExtensionSet;
import oracle.security.crypto.cert.ext.ExtKeyUsageExtension;
import oracle.security.crypto.cmp.PKIStatusInfo;
import oracle.security.crypto.cms.CMS;
import oracle.security.crypto.cms.CMSSignedDataContentInfo;
import oracle.security.crypto.cms.CMSSignerInfo;
import oracle.security.crypto.cms.ESSCertID;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.util.Utils;

/**
 * A collection of utilities for processing Time Stamp Messages.
 */
public class TSPUtils {
  
  /**
   * The maps are built once when the class is initialised, so no lookup sees a map before it is
   * filled.
   */
  private static Hashtable algoNamemap = null;
  /**
   * Maps an upper-cased algorithm name to its AlgorithmIdentifier, so getAlgoID lookups ignore
   * case.
   */
  private static Hashtable algoIdmap = null;
  /**
   * Fallback map from a bare OID to a name, used by getAlgoName when the identifier itself is not
   * a key in algoNamemap.
   */
  private static Hashtable algoOIDmap = null;

  static {
    // This block must come after the three "= null" field initializers: static initializers run in
    // textual order, so placed earlier its maps would be reset to null.
    setMapping();
    setOIDMapping();
  }

  /** Constant holding DEFAULT_RandomGenerator_ALGO */
  public static final String DEFAULT_RandomGenerator_ALGO = "SHA1PRNG";

  public static final String HASH_ALG_MD5 = "MD5";
  public static final String HASH_ALG_MD2 = "MD2";
  public static final String HASH_ALG_SHA_1 = "SHA1";

  /**
   * Checks that the certificate has a critical extended key usage
   * extension containing the id-kp-timeStamping key purpose.
   */
  public static void verifyKeyPurposeID(X509Certificate cert) throws TSPException, IOException
  {
    // This instance is only used to get the extension type for the lookup; it is then replaced by
    // the extension found in the certificate.
    ExtKeyUsageExtension ekue = new ExtKeyUsageExtension();
                                                                                
    X509ExtensionSet extensions =null;
                                                                                
    // A certificate whose parsed extension set is null fails here with the same message as a
    // missing key purpose.
    if((extensions = TSPUtils.getExtensionSet(cert)) == null)
        throw new TSPException("KeyPurposeID id-kp-timeStamping not present in signing certificate.");
    if((ekue = (ExtKeyUsageExtension)extensions.getExtension(ekue.getType())) == null)
        throw new TSPException("KeyPurposeID id-kp-timeStamping not present in signing certificate.");
    if(!ekue.hasKeyPurpose(PKIX.id_kp_timeStamping))
        throw new TSPException("KeyPurposeID id-kp-timeStamping not present in signing certificate.");
    // The key purpose alone is not enough: the extended key usage extension must also be marked
    // critical.
    if(!ekue.getCritical())
        throw new TSPException("KeyPurposeID id-kp-timeStamping is present in signing certificate but extended key usage fiels extension is not marked  critical.");
                                                                                
}



  /**
   * Compares the digest length of the named algorithm with the length of the supplied hash; for
   * example, a SHA-1 imprint must hold 20 bytes, so a 16-byte value throws. An identifier that
   * getAlgoName cannot map throws NoSuchAlgorithmException before any length is compared.
   */
  public static void validateMessageImprint(MessageImprint mi) throws TSPException, NoSuchAlgorithmException {
    AlgorithmIdentifier hashAlgorithm = mi.getHashAlgorithm();
    byte[] hashedMessage = mi.getHashedMessage();
    MessageDigest messageDigest = MessageDigest.getInstance(getAlgoName(hashAlgorithm));
    int digLength = messageDigest.getDigestLength();
    int hmLength = hashedMessage.length;
    if(digLength != hmLength)
      throw new TSPException("Length of hashedMessage ("+ hmLength + ")"
        + " does not match length specified by hashAlgorithm "+ hashAlgorithm + ":"
       +  " ("+ digLength + ")" + " for the messageImprint field.");
  }
  
  
  public static void validateStatus(TSPTimeStampResp tsr)  throws TSPException {
  
    
    PKIStatusInfo status = tsr.getStatus();
    if (status == null) 
      throw new TSPException("status field is not set");
    int statusVal = status.getStatus().getValue();
    // Only PKIStatus values 0 to 5 are accepted; anything else is rejected before the token is
    // examined.
    if (!((statusVal >= 0) && (statusVal <= 5)))
      throw new TSPException("Unsupported value for PKIStatus: "+ statusVal);
    // On a TSPTimeStampResp this may build and sign a token from its TSTInfo when none is held
    // yet, so the presence test reflects what would be encoded.
    CMSSignedDataContentInfo timeStampToken =  tsr.getTimeStampToken();
    // A token is required exactly when the status is granted or grantedWithMods; for example,
    // status 3 with a token present throws the MUST NOT message.
    if (timeStampToken == null && ((statusVal == PKIStatusInfo.Status.GRANTED.getValue()) 
      || (statusVal == PKIStatusInfo.Status.GRANTED_WITH_MODS.getValue())))
        throw new TSPException("timeStampToken MUST be present when status contains a PKIStatus value of "+ statusVal);
    else if (timeStampToken != null && (statusVal != PKIStatusInfo.Status.GRANTED.getValue())
      && (statusVal != PKIStatusInfo.Status.GRANTED_WITH_MODS.getValue()))
        throw new TSPException("timeStampToken MUST NOT be present when status contains a PKIStatus value of "+ statusVal);
    if(timeStampToken == null) {
      PKIStatusInfo.Failure[] failInfo = status.getFailures();
      // When there is no token, failInfo must be non-null. An empty array passes, because the loop
      // below then has nothing to check.
      if (failInfo == null) 
        throw new TSPException("failInfo missing from status field when timeStampToken is not present");
      int length = failInfo.length;
      for(int i=0; i < length; i++) { 
        int failureVal = failInfo[i].getValue();
        // Each failure bit must be one of the listed values; for example, a failure value of 1
        // throws "Unsupported value for PKIFailureInfo: 1".
        switch (failureVal) {
          case 0 :  // badAlg
          case 2 :  // badRequest
          case 5 :  // badDataFormat
          case 14 : // timeNotAvailable
          case 15 : // unacceptedPolicy
          case 16 : // unacceptedExtension
          case 17 : // addInfoNotAvailable
          case 25 : // systemFailure
            continue;
 
          default :
            throw new TSPException("Unsupported value for PKIFailureInfo: "+ failureVal);
      
        }
      }
    } 
  }

  
  /**
   * Requires exactly one SignerInfo, then checks that its signing-certificate attribute identifies
   * tsaCert, and only then checks the signature cryptographically. Every failure is reported as a
   * TSPException.
   */
  public static void verifyTimeStampTokenSignature(CMSSignedDataContentInfo timeStampToken, X509Certificate tsaCert) throws TSPException {
    
    Enumeration signers = null;
    CMSSignerInfo firstSignature=null;
    if((signers = timeStampToken.signers()) == null || !signers.hasMoreElements())
      throw new TSPException("No signatures found.");
    if((firstSignature =(CMSSignerInfo)signers.nextElement()) != null && (signers.hasMoreElements()))
      throw new TSPException("Multiple signatures found.");
    Attribute attr = null;
    ESSCertID essCertID = null;
    AttributeSet aa = firstSignature.getSignedAttributes();
    // The signing-certificate attribute must be a signed attribute (RFC 3161, RFC 2634); an
    // unsigned one is not covered by the signature and is not consulted.
    if (aa != null)
      attr = aa.getAttribute(TSP.id_aa_signingCertificate);
    if(attr == null)
      throw new TSPException("id-aa-signingCertificate attribute not present");
    Vector vals;
    // A null or empty value list is rejected, so elementAt(0) below always has an element.
    if (((vals = attr.getValues()) == null) || (vals.size() == 0)) 
      throw new TSPException("Value for id-aa-signingCertificate attribute not found");
    try {
      // Only the first attribute value is used: a SigningCertificate, whose first ESSCertID
      // identifies the signing certificate.
      essCertID = new ESSCertID(Utils.toStream(((ASN1Sequence)((ASN1Sequence)vals.elementAt(0)).elementAt(0)).elementAt(0)));
    }
    catch (IOException ex) {
      throw new TSPException(ex.getMessage());
    }
    try {
     // Fails when the ESSCertID, which identifies the certificate by hash, does not match tsaCert.
     if(!essCertID.compareTo(tsaCert))
       throw new TSPException("id-aa-signingCertificate attribute does not correspond to given certificate");
    } catch (NoSuchAlgorithmException ex) {
      throw new TSPException(ex.getMessage());
    }
    catch (CertificateEncodingException ex) {
      throw new TSPException(ex.toString());
    }
    
    try {
      // Each checked exception below is replaced by a TSPException with a fixed message, so the
      // original exception detail is not passed on.
      timeStampToken.verifySignature(tsaCert);
    } catch(NoSuchAlgorithmException ex)
    {
      throw new TSPException("Unsupported algorithm.");
    }
    catch(AuthenticationException ex) {
      throw new TSPException("Signature could not be verified.");
    }
    catch(SignatureException ex) {
      throw new TSPException("Signature does not correspond to certificate.");
    }
    catch(IOException ex) {
      throw new TSPException("IO Exception : Certificate could not be encoded");
    }
    catch (CertificateEncodingException ex) {
      throw new TSPException("CertificateEncoding Exception : Certificate could not be encoded.");
    }
  
  }
  
    /**
     * Re-parses the certificate's DER encoding into the library's X509 type to read its
     * extensions; an encoding failure becomes an IOException carrying the exception's text.
     */
    public static X509ExtensionSet getExtensionSet(X509Certificate cert) throws IOException
    {
	try {
     	    return new X509(cert.getEncoded()).getExtensionSet();
	}catch (CertificateEncodingException ex) {
	    throw new IOException(ex.toString());
	}

    } 
  
  
  
  /**
   * Several names share one identifier. In algoNamemap the later put wins, so rsaEncryption maps
   * back to "RSA" and desCBC to "DES/CBC/NoPadding", while algoIdmap keeps every name as a
   * separate key.
   */
  private static void setMapping() {
    algoNamemap = new Hashtable();
    algoIdmap = new Hashtable();
    
    setAlgoName("SHA1", CMS.sha_1);
    setAlgoName("MD5", CMS.md5);
    setAlgoName("SHA-1withDSA", CMS.id_dsa_with_sha_1);
    setAlgoName("SHAwithDSA", CMS.dsaWithSHA);
    setAlgoName("RSA/ /NoPadding", CMS.rsaEncryption);
    setAlgoName("RSA", CMS.rsaEncryption);
    setAlgoName("DESede/ /PKCS5Padding", CMS.id_alg_CMS3DESwrap);
    setAlgoName("DESede", CMS.id_alg_CMS3DESwrap);
    setAlgoName("DES/CBC/PKCS5Padding", AlgID.desCBC);
    setAlgoName("DES/CBC/NoPadding", AlgID.desCBC);
    setAlgoName("RC2/ /PKCS5Padding", CMS.id_alg_CMSRC2wrap);
    setAlgoName("RC2", CMS.id_alg_CMSRC2wrap);
    setAlgoName("DESede/CBC/PKCS5Padding", CMS.des_ede3_cbc);
    setAlgoName("DESede/CBC/NoPadding", CMS.des_ede3_cbc);
    setAlgoName("RC2/CBC/PKCS5Padding", CMS.rc2_cbc);
    setAlgoName("RC2/CBC/NoPadding", CMS.rc2_cbc);
    setAlgoName("HmacSHA1", CMS.hmac_SHA_1);
    
  
  }
  
  /**
   * These names can differ from those in algoNamemap; sha_1 maps to "SHA-1" here but to "SHA1"
   * there.
   */
  private static void setOIDMapping() {
    algoOIDmap = new Hashtable();
    algoOIDmap.put(CMS.sha_1.getOID(), "SHA-1");
    algoOIDmap.put(CMS.md5.getOID(), "MD5");
    algoOIDmap.put(CMS.id_dsa_with_sha_1.getOID(), "SHA-1withDSA");
    algoOIDmap.put(CMS.dsaWithSHA.getOID(), "SHAwithDSA");
    algoOIDmap.put(CMS.rsaEncryption.getOID(), "RSA");
    algoOIDmap.put(CMS.id_alg_CMS3DESwrap.getOID(), "DESede");
    algoOIDmap.put(AlgID.desCBC.getOID(), "DES/CBC/NoPadding");
    algoOIDmap.put(CMS.id_alg_CMSRC2wrap.getOID(), "RC2");
    algoOIDmap.put(CMS.des_ede3_cbc.getOID(), "DESede/CBC/NoPadding");
    algoOIDmap.put(CMS.rc2_cbc.getOID(), "RC2/CBC/NoPadding");
    algoOIDmap.put(CMS.hmac_SHA_1.getOID(), "HmacSHA1"); 
  }

  /**
   * Records both directions; the returned previous identifier for the name is ignored by
   * setMapping.
   */
  private static AlgorithmIdentifier setAlgoName(String name, AlgorithmIdentifier oid) {
    algoNamemap.put(oid, name);
    return (AlgorithmIdentifier) algoIdmap.put(name.toUpperCase(), oid); 
  }


  public static AlgorithmIdentifier getAlgoID(String name) throws NoSuchAlgorithmException {
    // The name is upper-cased to match the keys, so "sha1" and "SHA1" find the same identifier; an
    // unknown name throws NoSuchAlgorithmException with no message.
    AlgorithmIdentifier oid = (AlgorithmIdentifier) algoIdmap.get(name.toUpperCase());
    if (oid == null)
      throw new NoSuchAlgorithmException();
    return oid;
  }

  /**
   * Returns the name associated with the specified algorithm identifier.
   *
   * @param oid
   *        The algorithm identifier whose name to retrieve. This parameter
   *        must not be null.
   * @return the name associated with the specified algorithm identifier.
   */
  public static String getAlgoName(AlgorithmIdentifier oid) throws NoSuchAlgorithmException {
    return getAlgoName(oid, false);
  }

  /**
   * Looks up the identifier first and falls back to its OID. With removeMode set, everything from
   * the first '/' is dropped, for example "RC2/CBC/NoPadding" becomes "RC2".
   */
  public static String getAlgoName(AlgorithmIdentifier oid, boolean removeMode) throws NoSuchAlgorithmException {
    String name = (String) algoNamemap.get(oid);
    if (name == null) {
    
      name = (String) algoOIDmap.get(oid.getOID());
      if (name == null)
          throw new NoSuchAlgorithmException("Algorithmid " + oid +"is not supported");
      else if (removeMode){
	  return removeMode(name);
      }
      else 
	  return name;
  
    }
    else 
      if (removeMode){
 	  return removeMode(name);
      }
      else 
	  return name;
  }
  private static String removeMode(String name)
  {
    int index = name.indexOf('/'); 
    // A name with no '/' is returned unchanged.
    if (index != -1){
      return name.substring(0, index);
    }
    else 
       return name;
  }
  
  
  /**
   * Converts to the library's X509 type through the DER encoding; an IOException while parsing is
   * reported as a CertificateEncodingException with a fixed message.
   */
  public static X509 convertX509(X509Certificate cert) throws CertificateEncodingException
  {
   try {
     return new X509(cert.getEncoded());
   } catch(IOException ex) {
     throw new CertificateEncodingException("IO Exception occured while encoding the certificate");
   }
  }
  
  
}
