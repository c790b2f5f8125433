/*
 * Holds a registration token string as a registration control whose value is an ASN.1 string; the
 * string is encoded on output and read back lazily by getToken.
 */
package oracle.security.crypto.cmp.attribute;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1String;
import oracle.security.crypto.cmp.CMP;

public class RegTokenRegControl extends RegistrationControl
{

  public RegTokenRegControl()
  {
    super(TYPE, null);
  }

  /**
   * encoded stays false from the superclass constructor, so the token is encoded on the first
   * output or length call.
   */
  public RegTokenRegControl(String regToken)
  {
    this();
    this.regToken = regToken;
  }

  public RegTokenRegControl(InputStream is)
    throws IOException
  {
    this();
    input(is);
  }

  public String getToken()
  {
    decodeValue();
    return regToken;
  }

  protected void encodeValue()
  {
    if(!encoded)
    {
      // tag 12: UTF8String
      // setValue resets decoded to false. Both flags are set afterwards so that reading the token
      // back does not re-parse it.
      setValue(new ASN1String(regToken, 12));
      encoded = true;
      decoded = true;
    }
  }

  protected void decodeValue()
  {
    if(!decoded)
    {
      // Takes the string from the stored value, which must be an ASN1String or the cast throws.
      regToken = ((ASN1String)getValue()).getValue();
      decoded = true;
    }
  }

  private String regToken;
  private static final ASN1ObjectID TYPE;

  static 
  {
    TYPE = CMP.id_regCtrl_regToken;
  }
}
