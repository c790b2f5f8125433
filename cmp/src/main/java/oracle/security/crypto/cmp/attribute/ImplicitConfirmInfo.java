/*
 * Represents the implicit-confirm info type, which has no fields of its own and only installs an
 * ASN.1 NULL as its value before the value is first read or written.
 */
package oracle.security.crypto.cmp.attribute;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1Null;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.cmp.CMP;

public class ImplicitConfirmInfo extends InfoTypeAndValue
{
	private static final ASN1ObjectID TYPE = CMP.id_it_ImplicitConfirm;

	public ImplicitConfirmInfo()
	{
		super(TYPE);
		decoded = true;
		encoded = false; /* makes encodeValue() set the NULL value */
	}

	public ImplicitConfirmInfo(InputStream is)
		throws IOException
	{
		this();
		input(is);
	}

	public String toString()
	{
		return "ImplicitConfirm { null }";
	}

	protected void encodeValue()
	{
		if (!encoded)
		{
			setValue(new ASN1Null());
			encoded = true;
			decoded = true;
		}
	}
}
