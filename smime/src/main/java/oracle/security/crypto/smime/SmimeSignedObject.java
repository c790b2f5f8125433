package oracle.security.crypto.smime;

import java.util.Enumeration;

/**
 * The common interface of the signed S/MIME objects: opaque signed data
 * (<code>SmimeSigned</code>), clear-signed multipart/signed
 * (<code>SmimeMultipartSigned</code>) and signed receipts
 * (<code>SmimeSignedReceipt</code>).
 */
public interface SmimeSignedObject extends SmimeObject
{
  /**
   * @return Enumeration of CMSSignerInfo objects
   */
  public Enumeration signers();
}
