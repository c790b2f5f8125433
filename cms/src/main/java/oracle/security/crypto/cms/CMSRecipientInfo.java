package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.util.InvalidInputException;

/**
 * Abstract representation of the RecipientInfo CHOICE:
 * <br>RecipientInfo ::= CHOICE {
 *     ktri KeyTransRecipientInfo,
 *     kari [1] KeyAgreeRecipientInfo,
 *     kekri [2] KEKRecipientInfo, ... }
 *
 * <p>Key transport ({@link CMSKeyTransRecipientInfo}) and KEK
 * ({@link CMSKEKRecipientInfo}) recipients are supported.</p>
 */
public abstract class CMSRecipientInfo implements ASN1Object
{
  /**
   * Reads one RecipientInfo: an untagged SEQUENCE gives a key transport
   * recipient, [2] a KEK recipient; other choices are rejected.
   *
   * @param is the RecipientInfos SET (an ASN1ConstructedInputStream),
   *           positioned at the RecipientInfo
   * @exception IOException If the data cannot be read, or the choice is not
   *                          supported (InvalidInputException).
   */
  public static CMSRecipientInfo inputInstance(InputStream is)
    throws IOException
  {
    // This cast throws ClassCastException unless the caller passes an ASN1ConstructedInputStream
    // positioned at the RecipientInfo.
    ASN1ConstructedInputStream cis = (ASN1ConstructedInputStream) is;
    int tag = cis.getCurrentTag();
    CMSRecipientInfo ri;
    // 16 is the universal SEQUENCE tag, which is the tag of an untagged ktri. The context tag [2]
    // is the KEK choice.
    if (tag == 16)
      ri = new CMSKeyTransRecipientInfo();
    else if (tag == 2)
    {
      // read the implicitly tagged field as a SEQUENCE
      cis.setCurrentTag(16);
      ri = new CMSKEKRecipientInfo();
    }
    else
      throw new InvalidInputException("Unsupported RecipientInfo choice [" + tag + "]");
    // The subclass reads the body and sees a plain SEQUENCE in both cases.
    ri.inputRecipientInfo(cis);
    return ri;
  }

  /**
   * Returns the version of this RecipientInfo.
   */
  public abstract ASN1Integer getVersion();

  /**
   * Reads the RecipientInfo SEQUENCE, after any implicit tag was turned
   * back into the SEQUENCE tag.
   */
  protected abstract void inputRecipientInfo(InputStream is)
    throws IOException;

  /**
   * No tag is checked or rewritten here. An implicitly tagged field must already carry the
   * SEQUENCE tag when this is called.
   */
  public void input(InputStream is) throws IOException
  {
    inputRecipientInfo(is);
  }
}
