/*
 * Holds the single algorithm identifier of a key-pair parameter response. encodeValue uses the
 * AlgorithmIdentifier itself as the value, and decodeValue re-parses a received value into algID
 * the first time it is read.
 */
package oracle.security.crypto.cmp.attribute;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.cmp.CMP;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.StreamableInputException;
import oracle.security.crypto.util.Utils;

public class KeyPairParamRepInfo extends InfoTypeAndValue
{
	private static final ASN1ObjectID TYPE =
		CMP.id_it_KeyPairParamRep;

	private AlgorithmIdentifier algID;

	public KeyPairParamRepInfo()
	{
		super(TYPE);
		decoded = true;
	}

	public KeyPairParamRepInfo(AlgorithmIdentifier algID)
	{
		this();
		this.algID = algID;
		// The super constructor marked the value as current; clearing encoded makes the next
		// getValue install algID.
		encoded = false;
	}

	public KeyPairParamRepInfo(InputStream is)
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
		return "KeyPairParamsResponse { " + getAlgID() + " }";
	}

	protected void encodeValue()
	{
		if (!encoded)
		{
			setValue(algID);

			encoded = true;
			decoded = true;
		}
	}

	protected void decodeValue()
	{
		if (!decoded)
		{
			// A missing value decodes to a null algID, not an error.
			if (getValue() != null)
			{
				try
				{
					algID = new AlgorithmIdentifier(Utils.toStream(getValue()));
				}
				catch (IOException ex)
				{
					throw new StreamableInputException(ex.toString());
				}
			}
			else
			{
				algID = null;
			}

			decoded = true;
		}
	}
}
