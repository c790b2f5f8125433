package oracle.security.crypto.smime;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cms.CMS;

/**
 * Constants used throughout the S/MIME classes. The CMS content types and
 * algorithm identifiers (such as <code>sha_1</code>, <code>md5</code> and
 * <code>id_alg_zlibCompress</code>) are inherited from <code>CMS</code>; the
 * S/MIME and ESS attribute types (RFC 2633, RFC 2634) are added here.
 */
public interface Smime extends CMS
{
  /**
   * The smimeCapabilities signed attribute, 1.2.840.113549.1.9.15.
   */
  public static final ASN1ObjectID smimeCapabilities = new ASN1ObjectID(ASN1Utils.pkcsID, 9, 15);

  /**
   * ESS attribute types, under id-aa 1.2.840.113549.1.9.16.2.
   */
  public static final ASN1ObjectID id_aa_receiptRequest = new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 2, 1);
  /**
   * Each ESS type is id-aa plus one arc. The arcs used are 1, 2, 3, 5, 9 and 12, not a consecutive
   * run.
   */
  public static final ASN1ObjectID id_aa_securityLabel = new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 2, 2);
  public static final ASN1ObjectID id_aa_mlExpandHistory = new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 2, 3);
  public static final ASN1ObjectID id_aa_msgSigDigest = new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 2, 5);
  public static final ASN1ObjectID id_aa_equivalentLabels = new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 2, 9);
  public static final ASN1ObjectID id_aa_signingCertificate = new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 2, 12);
}
