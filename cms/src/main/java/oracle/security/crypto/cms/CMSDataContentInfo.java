package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.util.Utils;

/**
  * <font color=red><strong>FOR INTERNAL USE - NOT PART OF STABLE, PUBLIC API!
  * This class is a representation of the id-data CMS content type.</strong></font>
  *
  * <p>The CMSDataContentInfo class 
  * is a wrapper for the Data Cryptographic Message Syntax (CMS) ContentInfo CHOICE.
  * It contains the literal data content of the ContentInfo CHOICE.</p>
 */
public class CMSDataContentInfo extends CMSContentInfo
{  
    /**
     * Raw document bytes; null means the object is detached.
     */
    private byte[]  documentBytes;

    /**
     * Default Constructor
     */
    public CMSDataContentInfo()
    {
        super(CMS.id_data);
    }

    /**
     * Constructor
     */
    public CMSDataContentInfo(byte[] documentBytes)
    {
        super(CMS.id_data);
        this.documentBytes = documentBytes;
    }

    /**
     * Constructor
     */
    public CMSDataContentInfo(InputStream is)
		throws IOException
    {
        super(CMS.id_data);
        // Reading through input checks that the stream carries the id-data type.
        input(is);
    }
	
	/**
	 * Sets the document bytes of this object.
	 */
	protected void setExposedContent(byte[] expContent)
	{
		documentBytes = expContent;
	}
	
	/**
	 * Gets the exposed content by returning the 'documentBytes'.
	 * 
	 * @return the exposed content of this CMSDataContentInfo
	 * (which is the 'documentBytes' field).
	 */
	protected byte[] getExposedContent()
	{
		return documentBytes;
	}
	
	/**
	 * A CMSDataContentInfo object is detached if it contains 
	 * no document bytes, i.e., if the documentBytes field is 'null.'
	 * 
	 * @return <code>true</code> if the CMSDataContentInfo object is detached, otherwise <code>false</code>.
	 */
	public boolean isDetached()
	{
		return (documentBytes == null);
	}

    // ------------------------------------------------------------------------
    // Object methods
    // ------------------------------------------------------------------------
	
	/**
	 * Returns a string describing this object.
	 * 
	 * @return a string describing this object.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		if (documentBytes == null)
		{
			sb.append("detached CMS 'data' object");
		}
		
		else
		{
			sb.append("CMS 'data' object, ").append(Utils.plural(documentBytes.length, "byte"));
		}

		return sb.toString();
	}

    // ------------------------------------------------------------------------
    // CMSDataContentInfo methods
    // ------------------------------------------------------------------------

    /**
     * Returns the data bytes of the document enclosed in this object, or <code>null</code>
     * if no document is enclosed.
     * 
     * @return The data bytes of the document enclosed in this object.
     */
    public byte[] getData()
    {
        return documentBytes;
    }

	/**
	 * Input the document content field.
	 */
    protected void inputContent(InputStream is)
		throws IOException
    {
        // The [0] content of id-data is one OCTET STRING whose value becomes the document.
        documentBytes = (new ASN1OctetString(is)).getValue();
    }

	/**
     * Returns the hash code of this object.
	 * 
	 * @return the hash code of this object.
	 */
	public int hashCode()
	{
		if (documentBytes == null)
		{
			return 0;
		}
		
		// Hashes the bytes through the platform default charset, so equal arrays always give equal
		// hashes, matching equals.
		return new String(documentBytes).hashCode();
	}

	/**
	 * Tests this object for equality with the given object.
	 * 
	 * @param obj the object with which this object is tested for equality.
	 * @return <code>true</code> if the objects are equal, otherwise <code>false</code>.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof CMSDataContentInfo))
		{
			return false;
		}
		
		// Two detached objects compare through areEqual with null arrays on both sides.
		return Utils.areEqual(documentBytes, ((CMSDataContentInfo)obj).getData());
	}
	
	protected void update()
	{
		super.update();
	}
}
