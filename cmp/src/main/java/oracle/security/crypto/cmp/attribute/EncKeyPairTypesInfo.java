/*
 * Holds a list of algorithm identifiers as a CMP info value whose type is fixed to the
 * EncKeyPairTypes OID. The list and the inherited ASN.1 value are kept in step lazily: addAlgID
 * marks the value stale and encodeValue rebuilds it as a SEQUENCE, while decodeValue parses a
 * received value back into the list the first time getAlgIDs or toString reads it.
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
import oracle.security.crypto.util.StreamableInputException;
import oracle.security.crypto.util.Utils;

public class EncKeyPairTypesInfo extends InfoTypeAndValue
{
	private static final ASN1ObjectID TYPE = CMP.id_it_EncKeyPairTypes;

	Vector algIDs;

	public EncKeyPairTypesInfo()
	{
		super(TYPE);
		// Marks the empty list as current, so readers don't try to parse the null value left by
		// the super constructor.
		decoded = true;
	}

	public EncKeyPairTypesInfo(AlgorithmIdentifier algID)
	{
		this();
		addAlgID(algID);
	}

	public EncKeyPairTypesInfo(InputStream is)
		throws IOException
	{
		this();
		input(is);
	}

	public void addAlgID(AlgorithmIdentifier algID)
	{
		if (algIDs == null)
		{
			algIDs = new Vector();
		}

		algIDs.addElement(algID);
		// Clearing encoded makes the next getValue rebuild the SEQUENCE; adding straight to the
		// Vector returned by getAlgIDs leaves encoded set.
		encoded = false;
	}

	public Vector getAlgIDs()
	{
		decodeValue();
		return algIDs;
	}

	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append("EncKeyPairTypes { ");
		decodeValue();
		int n = (algIDs != null) ? algIDs.size() : 0;
		for (int i = 0; i < n; i++)
		{
			s.append(algIDs.elementAt(i).toString());
			if (i < n-1)
			{
				s.append(", ");
			}
		}
		s.append(" }");
		return s.toString();
	}

	protected void encodeValue()
	{
		if (!encoded)
		{
			// An empty or absent list encodes as no value at all, so the outer sequence carries
			// only the type OID.
			if (algIDs != null && algIDs.size() > 0)
			{
				setValue(new ASN1Sequence(algIDs));
			}
			else
			{
				setValue(null);
			}

			encoded = true;
			decoded = true;
		}
	}

	protected void decodeValue()
	{
		if (!decoded)
		{
			if (getValue() != null)
			{
				try
				{
					ASN1SequenceInputStream sis =
						new ASN1SequenceInputStream(Utils.toStream(getValue()));
	
					if (algIDs == null)
					{
						algIDs = new Vector();
					}
					else
					{
						algIDs.removeAllElements();
					}
	
					while (sis.hasMoreData())
					{
						algIDs.addElement(new AlgorithmIdentifier(sis));
					}

					sis.terminate();
				}
				catch (IOException ex)
				{
					throw new StreamableInputException(ex.toString());
				}
			}
			else
			{
				algIDs = null;
			}

			decoded = true;
		}
	}
}
