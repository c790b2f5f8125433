/*
 * Collects, as constants, the object identifiers and algorithm identifiers used by the CMP code,
 * and registers class mappings for registration controls, registration info and info-type values.
 * Interface fields are implicitly public, static and final, so each constant is built once, when
 * the interface is initialized. Each child identifier is made from its parent's getValue() and one
 * more number. The nested OIDRegistrar builds an OIDManager from the current global one. It maps
 * each identifier to a category name and to a class fetched through CMPClassRefs, then installs
 * that manager as the global one.
 */
package oracle.security.crypto.cmp;

import static oracle.security.crypto.cmp.CMPClassRefs.loadClass;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.OIDManager;

/**
 * This interface encapsulates constants and utility methods needed throughout
 * the CMP processing framework.  It also emulates a name space, preventing
 * global variable collision with applications.
 */

public interface CMP
{
  /**
   * The root is held as a plain int array; id_pkip and id_it are built from it directly, while
   * deeper identifiers are built from their parent's getValue().
   */
  int[]               id_pkix = new int[] {1, 3, 6, 1, 5, 5, 7};
  /**
   * Fields initialize in textual order, so each parent, such as id_pkip, must stay declared above
   * the identifiers that read its value; moving it below them would be an illegal forward
   * reference.
   */
  ASN1ObjectID        id_pkip = new ASN1ObjectID(id_pkix, 5);

  /**
   * As an example of the chain, id_regCtrl is built from id_pkip's value and 1, and
   * id_regCtrl_regToken from id_regCtrl's value and 1, so regToken sits three steps below id_pkix:
   * 5, then 1, then 1.
   */
  ASN1ObjectID   id_regCtrl = new ASN1ObjectID(id_pkip.getValue(), 1);
  ASN1ObjectID   id_regCtrl_regToken
                    = new ASN1ObjectID(id_regCtrl.getValue(), 1);
  ASN1ObjectID   id_regCtrl_authenticator
                    = new ASN1ObjectID(id_regCtrl.getValue(), 2);
  ASN1ObjectID   id_regCtrl_pkiPublicationInfo
                    = new ASN1ObjectID(id_regCtrl.getValue(), 3);
  ASN1ObjectID   id_regCtrl_pkiArchiveOptions
                    = new ASN1ObjectID(id_regCtrl.getValue(), 4);
  ASN1ObjectID   id_regCtrl_olderCertID
                    = new ASN1ObjectID(id_regCtrl.getValue(), 5);
  ASN1ObjectID   id_regCtrl_protocolEncrKey
                    = new ASN1ObjectID(id_regCtrl.getValue(), 6);
  ASN1ObjectID   id_regCtrl_altCertTemplate
                    = new ASN1ObjectID(id_regCtrl.getValue(), 7);

  /**
   * Registration info identifiers are built from id_pkip with 2, as siblings of id_regCtrl.
   */
  ASN1ObjectID   id_regInfo = new ASN1ObjectID(id_pkip.getValue(), 2);
  ASN1ObjectID   id_regInfo_asciiPairs
                    = new ASN1ObjectID(id_regInfo.getValue(), 1);
  /**
   * This is the same object as id_regInfo_asciiPairs, not a new identifier, so the two names are
   * interchangeable wherever identity or equality is checked.
   */
  ASN1ObjectID   id_regInfo_utf8Pairs = id_regInfo_asciiPairs;
  ASN1ObjectID   id_regInfo_certReq
                    = new ASN1ObjectID(id_regInfo.getValue(), 2);

  /**
   * Info-type identifiers are built from the id_pkix array with 4, not from id_pkip, so they sit
   * beside id_pkip rather than under it.
   */
  ASN1ObjectID   id_it = new ASN1ObjectID(id_pkix, 4);
  ASN1ObjectID   id_it_CAProtEncCert
                     = new ASN1ObjectID(id_it.getValue(), 1);
  ASN1ObjectID   id_it_SignKeyPairTypes
                     = new ASN1ObjectID(id_it.getValue(), 2);
  ASN1ObjectID   id_it_EncKeyPairTypes
                     = new ASN1ObjectID(id_it.getValue(), 3);
  ASN1ObjectID   id_it_PreferredSymmAlg
                     = new ASN1ObjectID(id_it.getValue(), 4);
  ASN1ObjectID   id_it_CAKeyUpdateInfo
                     = new ASN1ObjectID(id_it.getValue(), 5);
  ASN1ObjectID   id_it_CurrentCRL
                     = new ASN1ObjectID(id_it.getValue(), 6);
  ASN1ObjectID   id_it_UnsupportedOIDs
                     = new ASN1ObjectID(id_it.getValue(), 7);
  ASN1ObjectID   id_it_KeyPairParamReq
                     = new ASN1ObjectID(id_it.getValue(), 10);
  ASN1ObjectID   id_it_KeyPairParamRep
                     = new ASN1ObjectID(id_it.getValue(), 11);
  ASN1ObjectID   id_it_RevPassphrase
                     = new ASN1ObjectID(id_it.getValue(), 12);
  ASN1ObjectID   id_it_ImplicitConfirm
                     = new ASN1ObjectID(id_it.getValue(), 13);
  ASN1ObjectID   id_it_ConfirmWaitTime
                     = new ASN1ObjectID(id_it.getValue(), 14);
  ASN1ObjectID   id_it_OrigPKIMessage
                     = new ASN1ObjectID(id_it.getValue(), 15);

  /**
   * These constants reuse the shared AlgID instances as they are, so they are the very objects
   * AlgID holds.
   */
  AlgorithmIdentifier   sha_1                   = AlgID.sha1;
  AlgorithmIdentifier   md5                     = AlgID.md5;
  /**
   * The DSA variants are new AlgorithmIdentifier objects made from only the OID of the matching
   * AlgID constant, with false as the second constructor argument, so they are distinct objects
   * from those in AlgID.
   */
  AlgorithmIdentifier   id_dsa_with_sha_1       = new AlgorithmIdentifier(
                                                        AlgID.dsaWithSHA1.getOID(), false);
  AlgorithmIdentifier   dsaWithSHA              = new AlgorithmIdentifier(
                                                        AlgID.dsaWithSHA.getOID(), false);
  AlgorithmIdentifier   dsaWithSHA1Old          = new AlgorithmIdentifier(
                                                        AlgID.dsaWithSHA1Old.getOID(), false);
  AlgorithmIdentifier   rsaEncryption           = AlgID.rsaEncryption;
  /**
   * These identifiers are built directly from literal arcs or from the pkcsID and iana bases in
   * ASN1Utils.
   */
  AlgorithmIdentifier   dh_public_number        = 
          new AlgorithmIdentifier(new ASN1ObjectID(new int[]{1, 2, 840, 10046, 2, 1}));
  AlgorithmIdentifier   id_alg_ESDH             = 
          new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 3, 5));
  AlgorithmIdentifier   id_alg_CMS3DESwrap      = 
          new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 3, 6));
  AlgorithmIdentifier   id_alg_CMSRC2wrap       = 
          new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 3, 7));
  AlgorithmIdentifier   des_ede3_cbc            = AlgID.DES_EDE3_CBC;
  AlgorithmIdentifier   rc2_cbc                 = AlgID.RC2_CBC;
  AlgorithmIdentifier   hmac_SHA_1              =
          new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.iana, 1, 2));

  /**
   * Initializing CMP does not initialize this nested class, so its mappings are made only when
   * OIDRegistrar itself is first initialized, and at most once per class loader.
   */
  static class OIDRegistrar
  {
    /**
     * If a loadClass call throws NoClassDefFoundError, the error leaves this initializer before
     * setOIDManager is reached, so none of the mappings is installed, and later uses of
     * OIDRegistrar fail with NoClassDefFoundError.
     */
    static
    {
      // Mappings are added to a manager constructed from the current global one, and that manager
      // becomes global only through the setOIDManager call at the end.
      OIDManager  oidMgr = new OIDManager(OIDManager.getOIDManager());

      // Each call pairs an identifier with a category name and a class. The ternary reuses the
      // class cached in CMPClassRefs when its field is non-null; otherwise it loads the class by
      // name, stores it, and passes on the value of the assignment.
      oidMgr.setMapping(id_regCtrl_regToken, "registrationControl",
                        CMPClassRefs.regTokenRegControlClass != null ? CMPClassRefs.regTokenRegControlClass :
                        (CMPClassRefs.regTokenRegControlClass = loadClass("oracle.security.crypto.cmp.attribute.RegTokenRegControl")));
      oidMgr.setMapping(id_regCtrl_authenticator, "registrationControl",
                        CMPClassRefs.authenticatorRegControlClass != null ? CMPClassRefs.authenticatorRegControlClass :
                        (CMPClassRefs.authenticatorRegControlClass = loadClass("oracle.security.crypto.cmp.attribute.AuthenticatorRegControl")));
      oidMgr.setMapping(id_regCtrl_pkiPublicationInfo, "registrationControl",
                        CMPClassRefs.pkiPubInfoRegControlClass != null ? CMPClassRefs.pkiPubInfoRegControlClass :
                        (CMPClassRefs.pkiPubInfoRegControlClass = loadClass("oracle.security.crypto.cmp.attribute.PKIPubInfoRegControl")));
      oidMgr.setMapping(id_regCtrl_pkiArchiveOptions, "registrationControl",
                        CMPClassRefs.pkiArchiveOptionRegControlClass != null ? CMPClassRefs.pkiArchiveOptionRegControlClass :
                        (CMPClassRefs.pkiArchiveOptionRegControlClass = loadClass("oracle.security.crypto.cmp.attribute.PKIArchiveOptionRegControl")));
      oidMgr.setMapping(id_regCtrl_olderCertID, "registrationControl",
                         CMPClassRefs.oldCertIDRegControlClass != null ? CMPClassRefs.oldCertIDRegControlClass :
                         (CMPClassRefs.oldCertIDRegControlClass = loadClass("oracle.security.crypto.cmp.attribute.OldCertIDRegControl")));
      oidMgr.setMapping(id_regCtrl_protocolEncrKey, "registrationControl",
                        CMPClassRefs.protocolEncrKeyRegControlClass != null ? CMPClassRefs.protocolEncrKeyRegControlClass :
                        (CMPClassRefs.protocolEncrKeyRegControlClass = loadClass("oracle.security.crypto.cmp.attribute.ProtocolEncrKeyRegControl")));
      // One mapping serves both pair names, since id_regInfo_utf8Pairs and id_regInfo_asciiPairs
      // are the same object.
      oidMgr.setMapping(id_regInfo_utf8Pairs, "registrationInfo",
                        CMPClassRefs.utf8PairsRegInfoClass != null ? CMPClassRefs.utf8PairsRegInfoClass :
                        (CMPClassRefs.utf8PairsRegInfoClass = loadClass("oracle.security.crypto.cmp.attribute.UTF8PairsRegInfo")));
      oidMgr.setMapping(id_regInfo_certReq, "registrationInfo",
                        CMPClassRefs.certRequestRegInfoClass != null ? CMPClassRefs.certRequestRegInfoClass :
                        (CMPClassRefs.certRequestRegInfoClass = loadClass("oracle.security.crypto.cmp.attribute.CertRequestRegInfo")));
      // Each identifier built from id_it gets one mapping here, all in the infoTypeAndValue
      // category, with the same cache-or-load pattern.
      oidMgr.setMapping(id_it_CAProtEncCert, "infoTypeAndValue",
                        CMPClassRefs.caProtEncCertInfoClass != null ? CMPClassRefs.caProtEncCertInfoClass :
                        (CMPClassRefs.caProtEncCertInfoClass = loadClass("oracle.security.crypto.cmp.attribute.CAProtEncCertInfo")));
      oidMgr.setMapping(id_it_SignKeyPairTypes, "infoTypeAndValue",
                        CMPClassRefs.signKeyPairTypesInfoClass != null ? CMPClassRefs.signKeyPairTypesInfoClass :
                        (CMPClassRefs.signKeyPairTypesInfoClass = loadClass("oracle.security.crypto.cmp.attribute.SignKeyPairTypesInfo")));
      oidMgr.setMapping(id_it_EncKeyPairTypes, "infoTypeAndValue",
                        CMPClassRefs.encKeyPairTypesInfoClass != null ? CMPClassRefs.encKeyPairTypesInfoClass :
                        (CMPClassRefs.encKeyPairTypesInfoClass = loadClass("oracle.security.crypto.cmp.attribute.EncKeyPairTypesInfo")));
      oidMgr.setMapping(id_it_PreferredSymmAlg, "infoTypeAndValue",
                        CMPClassRefs.preferredSymmAlgInfoClass != null ? CMPClassRefs.preferredSymmAlgInfoClass :
                        (CMPClassRefs.preferredSymmAlgInfoClass = loadClass("oracle.security.crypto.cmp.attribute.PreferredSymmAlgInfo")));
      oidMgr.setMapping(id_it_CAKeyUpdateInfo, "infoTypeAndValue",
                        CMPClassRefs.caKeyUpdateInfoClass != null ? CMPClassRefs.caKeyUpdateInfoClass :
                        (CMPClassRefs.caKeyUpdateInfoClass = loadClass("oracle.security.crypto.cmp.attribute.CAKeyUpdateInfo")));
      oidMgr.setMapping(id_it_CurrentCRL, "infoTypeAndValue",
                        CMPClassRefs.currentCRLInfoClass != null ? CMPClassRefs.currentCRLInfoClass :
                        (CMPClassRefs.currentCRLInfoClass = loadClass("oracle.security.crypto.cmp.attribute.CurrentCRLInfo")));
      oidMgr.setMapping(id_it_UnsupportedOIDs, "infoTypeAndValue",
                        CMPClassRefs.unsupportedOIDsInfoClass != null ? CMPClassRefs.unsupportedOIDsInfoClass :
                        (CMPClassRefs.unsupportedOIDsInfoClass = loadClass("oracle.security.crypto.cmp.attribute.UnsupportedOIDsInfo")));
      oidMgr.setMapping(id_it_KeyPairParamReq, "infoTypeAndValue",
                        CMPClassRefs.keyPairParamReqInfoClass != null ? CMPClassRefs.keyPairParamReqInfoClass :
                        (CMPClassRefs.keyPairParamReqInfoClass = loadClass("oracle.security.crypto.cmp.attribute.KeyPairParamReqInfo")));
      oidMgr.setMapping(id_it_KeyPairParamRep, "infoTypeAndValue",
                        CMPClassRefs.keyPairParamRepInfoClass != null ? CMPClassRefs.keyPairParamRepInfoClass :
                        (CMPClassRefs.keyPairParamRepInfoClass = loadClass("oracle.security.crypto.cmp.attribute.KeyPairParamRepInfo")));
      oidMgr.setMapping(id_it_RevPassphrase, "infoTypeAndValue",
                        CMPClassRefs.revPassphraseInfoClass != null ? CMPClassRefs.revPassphraseInfoClass :
                        (CMPClassRefs.revPassphraseInfoClass = loadClass("oracle.security.crypto.cmp.attribute.RevPassphraseInfo")));
      oidMgr.setMapping(id_it_ImplicitConfirm, "infoTypeAndValue",
                        CMPClassRefs.implicitConfirmInfoClass != null ? CMPClassRefs.implicitConfirmInfoClass :
                        (CMPClassRefs.implicitConfirmInfoClass = loadClass("oracle.security.crypto.cmp.attribute.ImplicitConfirmInfo")));
      oidMgr.setMapping(id_it_ConfirmWaitTime, "infoTypeAndValue",
                        CMPClassRefs.confirmWaitTimeInfoClass != null ? CMPClassRefs.confirmWaitTimeInfoClass :
                        (CMPClassRefs.confirmWaitTimeInfoClass = loadClass("oracle.security.crypto.cmp.attribute.ConfirmWaitTimeInfo")));
      oidMgr.setMapping(id_it_OrigPKIMessage, "infoTypeAndValue",
                        CMPClassRefs.origPKIMessageInfoClass != null ? CMPClassRefs.origPKIMessageInfoClass :
                        (CMPClassRefs.origPKIMessageInfoClass = loadClass("oracle.security.crypto.cmp.attribute.OrigPKIMessageInfo")));

      // Installed only after every mapping has been added, so the manager made global already
      // holds all of them.
      OIDManager.setOIDManager(oidMgr);
    }
  }

}
