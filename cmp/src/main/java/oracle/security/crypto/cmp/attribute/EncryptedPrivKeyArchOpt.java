/*
 * Holds a private key for archiving in one of two encrypted forms: an EncryptedValue or a CMS
 * enveloped-data structure. encodeValue wraps the chosen form in a [0] constructed element, and
 * the enveloped form also gets its own implicit [0] tag. When a received value is first read,
 * decodeValue tells the two forms apart by that inner tag and clears the field for the other form.
 */
package oracle.security.crypto.cmp.attribute;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cmp.EncryptedValue;
import oracle.security.crypto.cms.CMSEnvelopedDataContentInfo;
import oracle.security.crypto.util.StreamableInputException;
import oracle.security.crypto.util.Utils;

public class EncryptedPrivKeyArchOpt extends PKIArchiveOptionRegControl
{
	private EncryptedValue encryptedKey;
	private CMSEnvelopedDataContentInfo envelopedKey;

	public EncryptedPrivKeyArchOpt()
	{
	}

	public EncryptedPrivKeyArchOpt(EncryptedValue encryptedKey)
	{
		this();
		this.encryptedKey = encryptedKey;
	}

	public EncryptedPrivKeyArchOpt(CMSEnvelopedDataContentInfo envelopedKey)
	{
		this();
		this.envelopedKey = envelopedKey;
	}

	public EncryptedPrivKeyArchOpt(InputStream is)
		throws IOException
	{
		this();
		input(is);
	}

	public EncryptedValue getEncryptedKey()
	{
		decodeValue();
		return encryptedKey;
	}

	protected void encodeValue()
	{
		if (!encoded)
		{
			// encryptedKey wins when both are set; with neither set the value is left untouched
			// but still marked encoded.
			if (encryptedKey != null)
			{
				setValue(new ASN1GenericConstructed(encryptedKey, 0));
			}
			else if (envelopedKey != null)
			{
				setValue(new ASN1GenericConstructed(
					ASN1Utils.addImplicitTag(envelopedKey, 0), 0));
			}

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
				ASN1ConstructedInputStream cis =
					new ASN1ConstructedInputStream(Utils.toStream(getValue()), 0);

				// Inside the outer [0] wrapper, an inner tag of 0 marks the enveloped form; any
				// other inner tag is parsed as an EncryptedValue.
				if (cis.getCurrentTag() == 0)
				{
					// read the implicitly tagged content as a plain SEQUENCE
					cis.setCurrentTag(16);
					envelopedKey = new CMSEnvelopedDataContentInfo(cis);
					encryptedKey = null;
				}
				else
				{
					encryptedKey = new EncryptedValue(cis);
					envelopedKey = null;
				}

				cis.terminate();
			}
			catch (IOException ex)
			{
				// decodeValue declares no IOException, so parse errors leave as a
				// StreamableInputException through getEncryptedKey.
				throw new StreamableInputException(ex.toString());
			}

			decoded = true;
		}
	}
}
