/*
 * Base for registration controls: an attribute type OID plus an ASN.1 value, with encoded telling
 * whether the stored value is current and decoded telling whether the subclass fields are. output
 * and length call encodeValue first, input reads the pair and then calls decodeValue, and setValue
 * marks the fields stale. inputInstance reads a control from a stream and picks the class
 * registered for its OID through OIDManager, or falls back to a plain RegistrationControl for an
 * unmapped type.
 */
package oracle.security.crypto.cmp.attribute;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.AttributeTypeAndValue;
import oracle.security.crypto.cmp.CMP;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.OIDManager;
import oracle.security.crypto.util.Utils;

public class RegistrationControl extends AttributeTypeAndValue
{
  public RegistrationControl(ASN1ObjectID type, ASN1Object value)
  {
    super(type, null);
    encoded = false;
    setValue(value);
    // With no value there is nothing to decode: the subclass fields are the content.
    decoded = value == null;
  }

  /**
   * Any new value makes the fields stale; a null value also marks the encoding stale, so
   * subclasses rebuild it from their fields.
   */
  public void setValue(ASN1Object value)
  {
    super.setValue(value);
    encoded = value != null;
    decoded = false;
  }

  /**
   * The base versions only set the flags, since the base has no fields beyond the raw value;
   * subclasses override both methods.
   */
  protected void encodeValue()
  {
    encoded = true;
  }

  protected void decodeValue()
  {
    decoded = true;
  }

  public static RegistrationControl inputInstance(InputStream is)
    throws IOException
  {
    ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);
    ASN1ObjectID type = new ASN1ObjectID(sis);
    ASN1Object value = ASN1Utils.inputASN1Object(sis);
    sis.terminate();
    // Looks up the class registered for this OID under the registrationControl category.
    Class cl = OIDManager.getOIDManager().getMapping(type, "registrationControl");
    if(cl == null)
      return new RegistrationControl(type, value);
    // Archive-option controls are rewrapped as a sequence of type and value and handed to
    // PKIArchiveOptionRegControl.inputArchiveOption instead of being created through newInstance.
    if(type.equals(CMP.id_regCtrl_pkiArchiveOptions))
    {
      ASN1Sequence s = new ASN1Sequence();
      s.addElement(type);
      s.addElement(value);
      return PKIArchiveOptionRegControl.inputArchiveOption(Utils.toStream(s));
    }
    RegistrationControl reg = null;
    try
    {
      // The mapped class needs an accessible no-argument constructor; reflection and cast failures
      // are reported as IOException. setValue leaves decoded false, so the subclass parses the
      // value on its first getter call.
      reg = (RegistrationControl)cl.newInstance();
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
    // For subclasses, checks that the OID read maps to this class or one of its superclasses; an
    // OID with no mapping is accepted.
    if(!getClass().equals(RegistrationControl.class))
    {
      ASN1ObjectID type = getType();
      Class mappedClass = OIDManager.getOIDManager().getMapping(type, "registrationControl");
      if(mappedClass != null && !mappedClass.isAssignableFrom(getClass()))
        throw new InvalidInputException((new StringBuffer("RegistrationControl type ")).append(type).append(" invalid for instance of ").append(getClass().getName()).toString());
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
