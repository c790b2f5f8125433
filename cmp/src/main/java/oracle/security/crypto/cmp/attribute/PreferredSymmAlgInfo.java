/*
 * Wraps one AlgorithmIdentifier as the value of an InfoTypeAndValue with a fixed type OID, and
 * uses the encoded and decoded flags to keep the identifier field and the stored value in step.
 * Constructors set the field and mark the encoding stale, encodeValue stores it as the value, and
 * getAlgID and toString decode lazily from a value that was read.
 */
package oracle.security.crypto.cmp.attribute;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.cmp.CMP;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.StreamableInputException;
import oracle.security.crypto.util.Utils;

public class PreferredSymmAlgInfo extends InfoTypeAndValue
{

  public PreferredSymmAlgInfo()
  {
    super(TYPE);
    decoded = true;
  }

  public PreferredSymmAlgInfo(AlgorithmIdentifier algID)
  {
    this();
    this.algID = algID;
    // Marks the encoding stale so that encodeValue stores algID as the value.
    encoded = false;
  }

  public PreferredSymmAlgInfo(InputStream is)
    throws IOException
  {
    this();
    input(is);
  }

  public AlgorithmIdentifier getAlgID()
  {
    decodeValue();
    return algID;
  }

  public String toString()
  {
    return (new StringBuffer("PreferredSymmAlg { ")).append(getAlgID()).append(" }").toString();
  }

  protected void encodeValue()
  {
    if(!encoded)
    {
      setValue(algID);
      encoded = true;
      decoded = true;
    }
  }

  protected void decodeValue()
  {
    if(!decoded)
    {
      // A missing value decodes to a null identifier rather than an error.
      if(getValue() != null)
      {
        try
        {
          algID = new AlgorithmIdentifier(Utils.toStream(getValue()));
        }
        catch(IOException ex)
        {
          throw new StreamableInputException(ex.toString());
        }
      } else
      {
        algID = null;
      }
      decoded = true;
    }
  }

  private AlgorithmIdentifier algID;
  private static final ASN1ObjectID TYPE;

  static 
  {
    TYPE = CMP.id_it_PreferredSymmAlg;
  }
}
