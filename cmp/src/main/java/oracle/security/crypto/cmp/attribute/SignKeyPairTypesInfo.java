/*
 * Holds a list of AlgorithmIdentifier objects as the value of an InfoTypeAndValue with a fixed
 * type OID, encoded as a sequence of identifiers. Each addAlgID call marks the encoding stale,
 * encodeValue then stores the whole list, and getAlgIDs or toString parse a value that was read
 * back into the list on first use.
 */
package oracle.security.crypto.cmp.attribute;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cmp.CMP;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.Utils;

public class SignKeyPairTypesInfo extends InfoTypeAndValue
{

  public SignKeyPairTypesInfo()
  {
    super(TYPE);
    decoded = true;
  }

  public SignKeyPairTypesInfo(AlgorithmIdentifier algID)
  {
    this();
    addAlgID(algID);
  }

  public SignKeyPairTypesInfo(InputStream is)
    throws IOException
  {
    this();
    input(is);
  }

  public void addAlgID(AlgorithmIdentifier algID)
  {
    if(algIDs == null)
      algIDs = new Vector();
    algIDs.addElement(algID);
    encoded = false;
  }

  /**
   * Returns the internal Vector itself, or null when no identifier was added and no value is
   * stored.
   */
  public Vector getAlgIDs()
  {
    decodeValue();
    return algIDs;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("SignKeyPairTypes { ");
    decodeValue();
    if(algIDs != null)
    {
      // Entries are joined with commas, so two entries a and b print as "SignKeyPairTypes { a, b
      // }".
      int n = algIDs.size();
      for(int i = 0; i < n; i++)
      {
        sb.append(algIDs.elementAt(i).toString());
        if(i < n - 1)
          sb.append(", ");
      }

    }
    sb.append(" }");
    return sb.toString();
  }

  protected void encodeValue()
  {
    if(!encoded)
    {
      // An empty or absent list is stored as a null value rather than as an empty sequence.
      if(algIDs != null && algIDs.size() > 0)
        setValue(new ASN1Sequence(algIDs));
      else
        setValue(null);
      encoded = true;
      decoded = true;
    }
  }

  protected void decodeValue()
  {
    if(!decoded)
    {
      if(getValue() != null)
      {
        try
        {
          ASN1SequenceInputStream sis = new ASN1SequenceInputStream(Utils.toStream(getValue()));
          // The existing Vector is reused but emptied so that entries are not appended a second
          // time.
          if(algIDs == null)
            algIDs = new Vector();
          else
            algIDs.removeAllElements();
          for(; sis.hasMoreData(); algIDs.addElement(new AlgorithmIdentifier(sis)));
          sis.terminate();
        }
        catch(IOException ex)
        {
          throw new StreamableOutputException(ex.toString());
        }
      } else
      {
        algIDs = null;
      }
      decoded = true;
    }
  }

  Vector algIDs;
  private static final ASN1ObjectID TYPE;

  static 
  {
    TYPE = CMP.id_it_SignKeyPairTypes;
  }
}
