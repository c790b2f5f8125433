/*
 * Holds the settings for a recipient whose content key is protected by a shared key-encryption
 * key. The public constructors and setters take a symmetric key, its identifier, an optional date
 * and an optional other-key attribute. The package-private constructors instead take an already
 * encrypted key and an optional algorithm name, leaving the symmetric key null. equals and
 * hashCode look only at the identifier, date and attribute, so specs with different keys but the
 * same identification compare equal.
 */
package oracle.security.crypto.cms;

import java.util.Date;

import javax.crypto.SecretKey;

import oracle.security.crypto.asn1.ASN1Date;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.Utils;

public class CMSKEKRecipientInfoSpec implements CMSRecipientInfoSpec {

  private AlgorithmIdentifier keyEncryptionAlgID = null;
  private SecretKey symmetricKey = null;
  private byte[] keyIdentifier = null;
  private Date keyDate = null;
  private ASN1Sequence otherKeyAttribute = null;
  /**
   * Set only by the package-private constructors and read back through getEncryptedKey; the public
   * constructors leave it null.
   */
  private byte[] encryptedKey = null;
  private String encryptedKeyAlgo=null;

  public CMSKEKRecipientInfoSpec(AlgorithmIdentifier keyEncryptionAlgID,
                                 SecretKey symmetricKey,
                                 byte[] keyIdentifier) {
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    this.symmetricKey = symmetricKey;
    this.keyIdentifier = keyIdentifier;
  }

  public CMSKEKRecipientInfoSpec(AlgorithmIdentifier keyEncryptionAlgID,
                                 SecretKey symmetricKey,
                                 byte[] keyIdentifier,
                                 Date keyDate) {
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    this.symmetricKey = symmetricKey;
    this.keyIdentifier = keyIdentifier;
    this.keyDate = keyDate;
  }

  /**
   * A null attribute skips validation. A non-null one must have at least one element, the first
   * being an ASN1ObjectID, or the constructor throws and no object is produced.
   */
  public CMSKEKRecipientInfoSpec(AlgorithmIdentifier keyEncryptionAlgID,
                                 SecretKey symmetricKey,
                                 byte[] keyIdentifier,
                                 Date keyDate,
                                 ASN1Sequence otherKeyAttribute)
      throws InvalidInputException {
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    this.symmetricKey = symmetricKey;
    this.keyIdentifier = keyIdentifier;
    this.keyDate = keyDate;
    this.otherKeyAttribute = otherKeyAttribute;
    if (otherKeyAttribute != null) {
      if (otherKeyAttribute.size() < 1) {
        throw new InvalidInputException
            ("otherKeyAttribute MUST contains atleast 1 element");
      }
      if (!(otherKeyAttribute.elementAt(0) instanceof ASN1ObjectID)) {
        throw new InvalidInputException
            ("first element of otherKeyAttribute MUST be an " +
             "OBJECT IDENTIFIER");
      }
    }
  }

  CMSKEKRecipientInfoSpec(AlgorithmIdentifier keyEncryptionAlgID,
                          byte[] encryptedKey) {
    // Passes a null algorithm name, so getAlgoName returns null for specs built this way.
    this(keyEncryptionAlgID, encryptedKey, null);
  }

  CMSKEKRecipientInfoSpec(AlgorithmIdentifier keyEncryptionAlgID,
                          byte[] encryptedKey, String algoName) {
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    this.encryptedKey = encryptedKey;
    this.encryptedKeyAlgo = algoName;
  }
  /**
   * Set the key identifier
   */
  public void setKeyIdentifier(byte[] keyIdentifier) {
    this.keyIdentifier = keyIdentifier;
  }
  /*
    * Returns the key identifier
    */
  public byte[] getKeyIdentifier() {
    return keyIdentifier;
  }
  /**
   * Set the key date
   */
  public void setKeyDate(Date keyDate) {
    this.keyDate = keyDate;
  }
  /*
    * Returns the key date
    */
  public Date getKeyDate() {
    return keyDate;
  }
  /**
   * Set the otherKeyAttribute
   */
  public void setOtherKeyAttribute(ASN1Sequence otherKeyAttribute)
      throws InvalidInputException {
    // Both checks run before the field is assigned, so a rejected sequence leaves any earlier
    // attribute in place.
    if (otherKeyAttribute.size() < 1) {
      throw new InvalidInputException
          ("otherKeyAttribute MUST contains atleast 1 element");
    }
    if (!(otherKeyAttribute.elementAt(0) instanceof ASN1ObjectID)) {
      throw new InvalidInputException
          ("first element of otherKeyAttribute MUST be an OBJECT IDENTIFIER");
    }
    this.otherKeyAttribute = otherKeyAttribute;
  }
  /*
    * Returns the otherKeyAttribute
    */
  public ASN1Sequence getOtherKeyAttribute() {
    return otherKeyAttribute;
  }

  /*
    * Returns the KeyEncryptionAlgID
    */
  public AlgorithmIdentifier getKeyEncryptionAlgID() {
    return keyEncryptionAlgID;
  }
  /**
   * Returns the symmetric key
   */
  public SecretKey getSymmetricKey() {
    return symmetricKey;
  }

  byte[] getEncryptedKey() {
    return encryptedKey;
  }


  String getAlgoName() {
    return encryptedKeyAlgo;
  }



  /**
   * Two specs are equal when their key identifier, date and other key attribute are equal, the
   * parts hashCode encodes. The algorithm, key and encrypted key play no part.
   */
  public boolean equals(Object obj) {
    if (obj != null && obj instanceof CMSKEKRecipientInfoSpec) {
      CMSKEKRecipientInfoSpec o = (CMSKEKRecipientInfoSpec) obj;
      // Byte arrays are compared by content through Utils.areEqual, and attributes by their
      // encoded bytes rather than by reference. A null field on one side matches only a null field
      // on the other.
      return Utils.areEqual(keyIdentifier, o.keyIdentifier)
          && (keyDate == null ? o.keyDate == null : keyDate.equals(o.keyDate))
          && (otherKeyAttribute == null ? o.otherKeyAttribute == null
              : o.otherKeyAttribute != null && Utils.areEqual(Utils.toBytes(otherKeyAttribute),
                                                              Utils.toBytes(o.otherKeyAttribute)));
    }
    return false;
  }

  public int hashCode() {
    // Mirrors equals by encoding the same three parts into one sequence. For example, an
    // identifier with no date or attribute gives a one-element sequence, so two such specs with
    // equal identifiers encode to the same bytes and share a hash.
    ASN1Sequence kekId = new ASN1Sequence();
    kekId.addElement(new ASN1OctetString(keyIdentifier));
    if (keyDate != null) {
      kekId.addElement(new ASN1Date(keyDate, true));
    }
    if (otherKeyAttribute != null) {
      kekId.addElement(otherKeyAttribute);
    }
    // The encoded bytes become a String with the platform default charset before hashing. Equal
    // bytes yield equal strings, which keeps the hash consistent with equals.
    return new String(Utils.toBytes(kekId)).hashCode();
  }

}
