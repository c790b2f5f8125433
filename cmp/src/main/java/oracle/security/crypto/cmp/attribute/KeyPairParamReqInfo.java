/*
 * Represents a key-pair parameter request whose value is the requested OID itself, so it keeps no
 * field and relies on the inherited encoding methods.
 */
package oracle.security.crypto.cmp.attribute;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.cmp.CMP;

public class KeyPairParamReqInfo extends InfoTypeAndValue
{
	private static final ASN1ObjectID TYPE = CMP.id_it_KeyPairParamReq;

	public KeyPairParamReqInfo()
	{
		super(TYPE);
	}

	public KeyPairParamReqInfo(ASN1ObjectID oid)
	{
		super(TYPE, oid);
	}

	public KeyPairParamReqInfo (InputStream is)
		throws IOException
	{
		this();
		input(is);
	}

	public ASN1ObjectID getOID()
	{
		// A received value that is not an OID makes this cast throw ClassCastException.
		return (ASN1ObjectID)getValue();
	}

	public String toString()
	{
		return "KeyPairParamsRequest { " + getOID() + " }";
	}
}
