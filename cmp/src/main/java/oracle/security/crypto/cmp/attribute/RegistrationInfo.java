/*
 * Base for registration info attributes, using the same scheme as RegistrationControl: a type OID
 * and ASN.1 value, with encoded and decoded flags telling whether the raw value or the subclass
 * fields are current. inputInstance reads the pair and instantiates the class mapped for the OID
 * under the registrationInfo category, or a plain RegistrationInfo when nothing is mapped. input
 * reads the pair, decodes it at once, and for subclasses rejects an OID mapped to an unrelated
 * class.
 */
package oracle.security.crypto.cmp.attribute;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.AttributeTypeAndValue;
import oracle.security.crypto.cmp.CMP;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.OIDManager;

public class RegistrationInfo extends AttributeTypeAndValue
{

  public RegistrationInfo(ASN1ObjectID type, ASN1Object value)
  {
    super(type, null);
    encoded = false;
    setValue(value);
    // With no value there is nothing to decode: the subclass fields are the content.
    decoded = value == null;
  }

  /**
   * Any new value makes the subclass fields stale; a null value also marks the encoding stale, so
   * it is rebuilt from the fields on output.
   */
  public void setValue(ASN1Object value)
  {
    super.setValue(value);
    encoded = value != null;
    decoded = false;
  }

  protected void encodeValue()
  {
    encoded = true;
  }

  protected void decodeValue()
  {
    decoded = true;
  }

  public static RegistrationInfo inputInstance(InputStream is)
    throws IOException
  {
    ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);
    ASN1ObjectID type = new ASN1ObjectID(sis);
    ASN1Object value = ASN1Utils.inputASN1Object(sis);
    sis.terminate();
    // Looks up the class registered for this OID under the registrationInfo category.
    Class cl = OIDManager.getOIDManager().getMapping(type, "registrationInfo");
    if(cl == null)
      return new RegistrationInfo(type, value);
    RegistrationInfo reg = null;
    try
    {
      // The mapped class needs an accessible no-argument constructor; reflection and cast failures
      // become IOException, and the value is parsed by the subclass on first access.
      reg = (RegistrationInfo)cl.newInstance();
      reg.setValue(value);
    }
    catch(IllegalAccessException ex)
    {
      throw new IOException(ex.toString());
    }
    catch(InstantiationException ex)
    {
      throw new IOException(ex.toString());
    }
    catch(ClassCastException ex)
    {
      throw new IOException(ex.toString());
    }
    return reg;
  }

  public void input(InputStream is)
    throws IOException
  {
    super.input(is);
    encoded = true;
    decoded = false;
    decodeValue();
    // For subclasses, rejects an OID whose mapped class is not this class or one of its
    // superclasses; an unmapped OID passes.
    if(!getClass().equals(RegistrationInfo.class))
    {
      ASN1ObjectID type = getType();
      Class mappedClass = OIDManager.getOIDManager().getMapping(type, "registrationInfo");
      if(mappedClass != null && !mappedClass.isAssignableFrom(getClass()))
        throw new InvalidInputException((new StringBuffer("RegistrationInfo type ")).append(type).append(" invalid for instance of ").append(getClass().getName()).toString());
    }
  }

  public void output(OutputStream os)
    throws IOException
  {
    encodeValue();
    super.output(os);
  }

  public int length()
  {
    encodeValue();
    return super.length();
  }

  protected boolean encoded;
  protected boolean decoded;
  private static final oracle.security.crypto.cmp.CMP.OIDRegistrar oidReg = new oracle.security.crypto.cmp.CMP.OIDRegistrar();
}
