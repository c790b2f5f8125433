package oracle.security.crypto.cms;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.core.AlgorithmIdentifier;

/**
 * This interface holds the object identifiers and algorithm identifiers
 * used throughout the CMS processing framework. It also emulates a name
 * space, preventing global variable collision with applications.
 */
public interface CMS
{
  /**
   * PKCS #7 content types, arc 1.2.840.113549.1.7; for example, id_signedData
   * is 1.2.840.113549.1.7.2.
   */
  ASN1ObjectID   id_data             = new ASN1ObjectID(ASN1Utils.pkcsID, 7, 1);
  /**
   * CMSAuthenticatedDataContentInfo.isDetached treats this type, and id_envelopedData,
   * id_digestedData, id_encryptedData and id_ct_authData, as always embedded.
   */
  ASN1ObjectID   id_signedData       = new ASN1ObjectID(ASN1Utils.pkcsID, 7, 2);
  ASN1ObjectID   id_envelopedData    = new ASN1ObjectID(ASN1Utils.pkcsID, 7, 3);
  ASN1ObjectID   id_digestedData     = new ASN1ObjectID(ASN1Utils.pkcsID, 7, 5);
  ASN1ObjectID   id_encryptedData    = new ASN1ObjectID(ASN1Utils.pkcsID, 7, 6);

  /**
   * S/MIME content types, arc 1.2.840.113549.1.9.16.1; for example,
   * id_ct_compressedData is 1.2.840.113549.1.9.16.1.9.
   */
  ASN1ObjectID   id_ct_receipt        = new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 1, 1);
  ASN1ObjectID   id_ct_authData       = new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 1, 2);
  ASN1ObjectID   id_ct_TSTInfo        = new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 1, 4);
  ASN1ObjectID   id_ct_compressedData = new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 1, 9);

  /**
   * CMC content types, arc 1.3.6.1.5.5.7.12.
   */
  ASN1ObjectID   id_cct_pkiData      = new ASN1ObjectID(new int[] {1, 3, 6, 1, 5, 5, 7, 12, 2});
  /**
   * These are written as full component arrays because this arc does not lie under
   * ASN1Utils.pkcsID, 1.2.840.113549.
   */
  ASN1ObjectID   id_cct_pkiResponse  = new ASN1ObjectID(new int[] {1, 3, 6, 1, 5, 5, 7, 12, 3});

  /**
   * PKCS #9 attribute types carried in signed and authenticated attributes.
   */
  ASN1ObjectID   id_contentType      = new ASN1ObjectID(ASN1Utils.pkcsID, 9, 3);
  /**
   * calculateMAC requires exactly one id_contentType value and exactly one id_messageDigest value
   * in the authenticated attributes.
   */
  ASN1ObjectID   id_messageDigest    = new ASN1ObjectID(ASN1Utils.pkcsID, 9, 4);
  ASN1ObjectID   id_signingTime      = new ASN1ObjectID(ASN1Utils.pkcsID, 9, 5);

  /**
   * Compression and key-wrap algorithms, arc 1.2.840.113549.1.9.16.3.
   */
  AlgorithmIdentifier   id_alg_zlibCompress     =
          new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 3, 8), false);
  AlgorithmIdentifier   id_alg_CMS3DESwrap      =
          new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 3, 6));
  AlgorithmIdentifier   id_alg_CMSRC2wrap       =
          new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 3, 7));

  /**
   * The same identifiers as cmp's CMP; the DSA ones are built without parameters.
   */
  AlgorithmIdentifier   hmac_SHA_1              =
          new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.iana, 1, 2));
  /**
   * These reuse the AlgID constants, so each field refers to the same object as its AlgID
   * counterpart.
   */
  AlgorithmIdentifier   des_ede3_cbc            = AlgID.DES_EDE3_CBC;
  AlgorithmIdentifier   rc2_cbc                 = AlgID.RC2_CBC;
  AlgorithmIdentifier   sha_1                   = AlgID.sha1;
  AlgorithmIdentifier   md5                     = AlgID.md5;
  AlgorithmIdentifier   rsaEncryption           = AlgID.rsaEncryption;
  /**
   * This is a new object, so unlike the fields above it is not the same reference as
   * AlgID.dsaWithSHA1.
   */
  AlgorithmIdentifier   id_dsa_with_sha_1       = new AlgorithmIdentifier(
                                                        AlgID.dsaWithSHA1.getOID(), false);
  AlgorithmIdentifier   dsaWithSHA              = new AlgorithmIdentifier(
                                                        AlgID.dsaWithSHA.getOID(), false);
}
