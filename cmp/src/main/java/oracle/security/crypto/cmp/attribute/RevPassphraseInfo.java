/*
 * Wraps an EncryptedValue as the value of an InfoTypeAndValue with the revocation-passphrase type
 * OID. The encoded and decoded flags keep the field and the stored value in step: constructors set
 * the field and mark the encoding stale, encodeValue stores it as the value, and getEncValue
 * parses the value back lazily.
 */
package oracle.security.crypto.cmp.attribute;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.cmp.CMP;
import oracle.security.crypto.cmp.EncryptedValue;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.Utils;

public class RevPassphraseInfo extends InfoTypeAndValue
{

  public RevPassphraseInfo()
  {
    super(TYPE);
    decoded = true;
  }

  public RevPassphraseInfo(EncryptedValue encValue)
  {
    this();
    this.encValue = encValue;
    encoded = false;
  }

  public RevPassphraseInfo(InputStream is)
    throws IOException
  {
    this();
    input(is);
  }

  public EncryptedValue getEncValue()
  {
    decodeValue();
    return encValue;
  }

  public String toString()
  {
    return (new StringBuffer("RevocationPassphrase { ")).append(getEncValue()).append(" }").toString();
  }

  protected void encodeValue()
  {
    if(!encoded)
    {
      setValue(encValue);
      encoded = true;
      decoded = true;
    }
  }

  protected void decodeValue()
  {
    if(!decoded)
    {
      // A missing value decodes to null rather than an error.
      if(getValue() != null)
      {
        try
        {
          encValue = new EncryptedValue(Utils.toStream(getValue()));
        }
        catch(IOException ex)
        {
          // Parse failures are rethrown unchecked because decodeValue runs inside getters and
          // toString.
          throw new StreamableOutputException(ex.toString());
        }
      } else
      {
        encValue = null;
      }
      decoded = true;
    }
  }

  private EncryptedValue encValue;
  private static final ASN1ObjectID TYPE;

  static 
  {
    TYPE = CMP.id_it_RevPassphrase;
  }
}
