/*
 * Holds raw key-generation parameter bytes as an archive option, encoded as an OCTET STRING that
 * carries the context tag [1] in place of its universal tag. decodeValue checks that tag and reads
 * the bytes back out.
 */
package oracle.security.crypto.cmp.attribute;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.util.StreamableInputException;
import oracle.security.crypto.util.Utils;

public class KeyGenParamsArchOpt extends PKIArchiveOptionRegControl
{
	private byte[] keyGenParams;

	public KeyGenParamsArchOpt()
	{
	}
	
	public KeyGenParamsArchOpt(byte[] keyGenParams)
	{
		this();
		this.keyGenParams = keyGenParams;
	}
	
	public KeyGenParamsArchOpt (InputStream is)
		throws IOException
	{
		this();
		input(is);
	}
	
	public byte[] getKeyGenParams()
	{
		decodeValue();
		return keyGenParams;
	}

	protected void encodeValue()
	{
		if (!encoded)
		{
			setValue(ASN1Utils.addImplicitTag(
				new ASN1OctetString(keyGenParams), 1));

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
				PushbackInputStream pis =
					new PushbackInputStream(Utils.toStream(getValue()));
				int ch = pis.read();

				// The low five bits of the identifier byte hold the tag number, so a
				// context-specific primitive [1] byte 0x81 gives 1.
				int tag = ch & 0x1f;
				if (tag != 1)
				{
					throw new ASN1FormatException(
						"Unexpected keyGenParameters tag: " + tag);
				}

				// replace the context tag with the universal OCTET STRING tag
				pis.unread(4);
				// The length and content bytes follow unchanged, so inputValue reads them as an
				// ordinary OCTET STRING.
				keyGenParams = ASN1OctetString.inputValue(pis);
			}
			catch (IOException ex)
			{
				throw new StreamableInputException(ex.toString());
			}

			decoded = true;
		}
	}
}
