/*
 * Wraps a list of PKI messages as a CMP info value. The messages are kept in a Vector that
 * encodeValue turns into a SEQUENCE, and decodeValue refills it from a received SEQUENCE the first
 * time the messages or the text form are read.
 */
package oracle.security.crypto.cmp.attribute;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cmp.CMP;
import oracle.security.crypto.cmp.PKIMessage;
import oracle.security.crypto.util.StreamableInputException;
import oracle.security.crypto.util.Utils;

public class OrigPKIMessageInfo extends InfoTypeAndValue
{
	private static final ASN1ObjectID TYPE = CMP.id_it_OrigPKIMessage;

	/**
	 * Created eagerly, so it is not null, and an empty list encodes as an empty SEQUENCE rather
	 * than no value.
	 */
	Vector pkiMsgs = new Vector();

	public OrigPKIMessageInfo()
	{
		super(TYPE);
		decoded = true;
	}

	public OrigPKIMessageInfo(PKIMessage pkiMsg)
	{
		this();
		addPKIMessage(pkiMsg);
	}

	public OrigPKIMessageInfo(InputStream is)
		throws IOException
	{
		this();
		input(is);
	}

	public void addPKIMessage(PKIMessage pkiMsg)
	{
		pkiMsgs.addElement(pkiMsg);
		// Clearing encoded makes the next getValue rebuild the SEQUENCE with the new message
		// included.
		encoded = false;
	}

	public Vector getPKIMessage()
	{
		decodeValue();
		return pkiMsgs;
	}

	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append("OriginalPKIMessage { ");
		decodeValue();
		int n = pkiMsgs.size();
		for (int i = 0; i < n; i++)
		{
			s.append(pkiMsgs.elementAt(i).toString());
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
			setValue(new ASN1Sequence(pkiMsgs));
			encoded = true;
			decoded = true;
		}
	}

	protected void decodeValue()
	{
		if (!decoded)
		{
			try
			{
				ASN1SequenceInputStream sis =
					new ASN1SequenceInputStream(Utils.toStream(getValue()));
	
				// The same Vector is emptied and reused, so a reference returned earlier by
				// getPKIMessage sees the decoded messages.
				pkiMsgs.removeAllElements();
	
				while (sis.hasMoreData())
				{
					pkiMsgs.addElement(new PKIMessage(sis));
				}

				sis.terminate();
			}
			catch (IOException ex)
			{
				throw new StreamableInputException(ex.toString());
			}

			decoded = true;
		}
	}
}
