/*
 * Identifies an older certificate by issuer name and serial number as a registration control.
 * encodeValue writes the pair as a SEQUENCE of a GeneralName and an INTEGER, and decodeValue
 * parses a received value back into the two fields the first time a getter reads them.
 */
package oracle.security.crypto.cmp.attribute;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cert.GeneralName;
import oracle.security.crypto.cmp.CMP;
import oracle.security.crypto.util.StreamableInputException;
import oracle.security.crypto.util.Utils;

public class OldCertIDRegControl extends RegistrationControl
{
	private static final ASN1ObjectID TYPE = CMP.id_regCtrl_olderCertID;

	private GeneralName issuer;
	private BigInteger serialNumber;

	public OldCertIDRegControl()
	{
		super(TYPE, null);
	}

	public OldCertIDRegControl(GeneralName issuer, BigInteger serialNumber)
	{
		this();
		this.issuer = issuer;
		this.serialNumber = serialNumber;
	}

	public OldCertIDRegControl(InputStream is)
		throws IOException
	{
		this();
		input(is);
	}

	public GeneralName getIssuer()
	{
		decodeValue();
		return issuer;
	}

	public BigInteger getSerialNo()
	{
		decodeValue();
		return serialNumber;
	}

	protected void encodeValue()
	{
		if (!encoded)
		{
			ASN1Sequence seq = new ASN1Sequence();
			seq.addElement(issuer);
			seq.addElement(new ASN1Integer(serialNumber));

			setValue(seq);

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

				// The fields are read in the same order encodeValue writes them, and terminate
				// then closes the sequence.
				issuer = new GeneralName(sis);
				serialNumber = ASN1Integer.inputValue(sis);

				sis.terminate();
			}
			catch (IOException ex)
			{
				// The getters that call decodeValue declare no IOException, so parse errors leave
				// as an unchecked StreamableInputException.
				throw new StreamableInputException(ex.toString());
			}

			decoded = true;
		}
	}
}
