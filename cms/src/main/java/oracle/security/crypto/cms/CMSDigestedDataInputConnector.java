package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * A class implementing <code>CMSInputConnector</code> for digested data;
 * this class makes digested data objects connectable to streaming CMS objects
 * or other connectable objects
 */
public class CMSDigestedDataInputConnector implements CMSInputConnector
{
	private CMSDigestedDataInputStream digIn;
	
	public CMSDigestedDataInputConnector(InputStream in)
	{
		// This form reads a full ContentInfo with the id-digestedData wrapper.
		digIn = new CMSDigestedDataInputStream(in);
	}
	
	public CMSDigestedDataInputConnector(CMSInputConnector conn)
	{
		// This form reads a bare DigestedData sequence from the connector's stream.
		digIn = new CMSDigestedDataInputStream(conn);
	}
	
	public ASN1ObjectID getEnclosedContentType()
		throws IOException
	{
		// Reading the type consumes the leading part of the source stream up to the enclosed
		// content.
		return digIn.getEnclosedContentType();
	}
	
	public InputStream getInputStream()
	{
		// The returned stream yields the enclosed content and digests it as it is read.
		return digIn;
	}
}
