/*
 * Holds class references that are filled on first use, and a loader that turns a missing class
 * into an unchecked error.
 */
package oracle.security.crypto.cmp;

// Lazily loaded class references used by the OID mappings in CMP.

class CMPClassRefs
{                                               
  /**
   * Each field starts null and is set by its OIDRegistrar mapping the first time that class is
   * loaded.
   */
  static Class<?> regTokenRegControlClass,
                authenticatorRegControlClass,
                pkiPubInfoRegControlClass,
                pkiArchiveOptionRegControlClass,
                oldCertIDRegControlClass,
                protocolEncrKeyRegControlClass,
                utf8PairsRegInfoClass,
                certRequestRegInfoClass,
                caProtEncCertInfoClass,
                signKeyPairTypesInfoClass,
                encKeyPairTypesInfoClass,
                preferredSymmAlgInfoClass,
                caKeyUpdateInfoClass,
                currentCRLInfoClass,
                unsupportedOIDsInfoClass,
                keyPairParamReqInfoClass,
                keyPairParamRepInfoClass,
                revPassphraseInfoClass,
                implicitConfirmInfoClass,
                confirmWaitTimeInfoClass,
                origPKIMessageInfoClass;

  /**
   * A ClassNotFoundException becomes a NoClassDefFoundError with the original exception as its
   * cause, so static initializers can call this without a try block.
   */
  static Class<?> loadClass(String className)
  {
    try
    {
    return Class.forName(className);
    }

    catch(ClassNotFoundException ex)
    {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
    }
  }

}
