package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1Header;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.util.InvalidInputException;

/**
  * <font color=red><strong>FOR INTERNAL USE - NOT PART OF STABLE, PUBLIC API!
  * This class is an abstract representation of the ContentInfo CHOICE.</strong></font>
  *
  * <p>The abstract class CMSContentInfo is the
  * high-level representation of a Cryptographic Message Syntax (CMS) ContentInfo CHOICE.
  * The CMSContentInfo class is abstract; instantiable
  * subclasses implement the various ContentInfo choices.</p>
 */
public abstract class CMSContentInfo implements ASN1Object
{
    // ------------------------------------------------------------------------
    // fields
    // ------------------------------------------------------------------------

    private ASN1ObjectID  contentType;
    /**
     * Cached DER header of the outer SEQUENCE; null means it must be rebuilt by prepareHeaders
     * before output or length.
     */
    private ASN1Header    header;
    /**
     * Header of the explicit [0] tag around the content; only valid while header is non-null.
     */
    private ASN1Header    contentExplTagHeader;
    /**
     * OCTET STRING header wrapped around the bytes; built and written only for id-data content.
     */
    private ASN1Header    contentOSHeader;

    // ------------------------------------------------------------------------
    // protected methods
    // ------------------------------------------------------------------------

    /**
     * Constructor
     */
    protected CMSContentInfo(ASN1ObjectID contentType)
    {
        this.contentType = contentType;
    }

    // ------------------------------------------------------------------------
    // public methods
    // ------------------------------------------------------------------------

    /**
     * Instantiates a <code>CMSContentInfo</code> object by reading it from
     * the specified input stream.
     * 
     * @return An object of a proper subclass of the <code>CMSContentInfo</code>,
     * depending on the content-type of the object.
     * @param is The input stream containing an ASN.1 ContentInfo structure.
     * @exception IOException If the data cannot be read from the input stream.
     * In particular, if the ContentInfo structure has an unknown content-type,
     * an <code>InvalidInputException</code>
     * is thrown (which is a subtype of <code>IOException</code>).
     */
    public static CMSContentInfo inputInstance(InputStream is) 
		throws IOException
    {
        // The outer ContentInfo SEQUENCE; its first element is the content type that selects the
        // subclass.
        ASN1SequenceInputStream ci = new ASN1SequenceInputStream(is);
        ASN1ObjectID contentType = new ASN1ObjectID(ci);

        // The type must be known before any content is read, because the subclass decides how to
        // parse it.
        CMSContentInfo contentInfo = makeDegenerate(contentType);

        if (contentInfo == null)
		{
            throw new InvalidInputException("Unknown/Unsupported content type.");
        }

        // The [0] content is optional, so a ContentInfo with only a content type yields an empty
        // object.
        if (ci.hasMoreData())
		{
            ASN1ConstructedInputStream cic = new ASN1ConstructedInputStream(ci, 0);
            contentInfo.inputContent(cic);
            // Terminating the inner stream before the outer one makes sure the [0] element was
            // consumed fully.
            cic.terminate();
        }

        ci.terminate();

        return (contentInfo);
    }
    
    /*
     * Returns an empty object for the given content type, or null if the
     * content type is unknown. Throws if a CMC content type is given and the
     * CMC library is not installed.
     */
    static CMSContentInfo makeDegenerate(ASN1ObjectID contentType)
    {
        // Each known content type maps to a fresh, empty instance; order does not matter since the
        // types are distinct.
        if (contentType.equals(CMS.id_data)) 
		{
            return new CMSDataContentInfo();
        }
		
		if (contentType.equals(CMS.id_digestedData))
		{
			return new CMSDigestedDataContentInfo();
		}
		
        if (contentType.equals(CMS.id_signedData))
		{
            return new CMSSignedDataContentInfo();
        }
		
        if (contentType.equals(CMS.id_encryptedData))
		{
            return new CMSEncryptedDataContentInfo();
        }
		
        if (contentType.equals(CMS.id_envelopedData))
		{
            return new CMSEnvelopedDataContentInfo();
        }
		
        if (contentType.equals(CMS.id_ct_authData))
		{
            return new CMSAuthenticatedDataContentInfo();
        }

		if (contentType.equals(CMS.id_ct_receipt))
		{
			return new ESSReceipt();
		}
		
		if (contentType.equals(CMS.id_ct_TSTInfo))
		{
			return new TSTInfo();
		}
		
		if (contentType.equals(CMS.id_ct_compressedData))
		{
			return new CMSCompressedDataContentInfo();
		}
		
		if (contentType.equals(CMS.id_cct_pkiData))
		{
			try
			{
				// The class is loaded by name so this package compiles and runs without the CMC
				// classes present.
				Class c = Class.forName("oracle.security.crypto.cmc.PKIData");
				if (c == null)
				{
					throw new IllegalStateException("CMC library must be installed");
				}
				
				return (CMSContentInfo)c.newInstance();
			}
			
			catch (Exception ex)
			{
				// Any loading, access or cast failure is reported as the same missing-library
				// error, never as null.
				throw new IllegalStateException("CMC library must be installed");
			}
		}
		
		if (contentType.equals(CMS.id_cct_pkiResponse))
		{
			try
			{
				Class c = Class.forName("oracle.security.crypto.cmc.ResponseBody");
				if (c == null)
				{
					throw new IllegalStateException("CMC library must be installed");
				}
				
				return (CMSContentInfo)c.newInstance();
			}
			
			catch (Exception ex)
			{
				throw new IllegalStateException("CMC library must be installed");
			}
		}
		
        // Null tells inputInstance to reject the input as an unknown content type.
        return null;
    }

    /**
     * Returns the content type of this <code>ContentInfo</code>
     */
    public ASN1ObjectID getContentType()
    {
        return (contentType);
    }

    /**
     * Returns the "exposed content bytes" of this <code>ContentInfo</code>, that is,
     * the bytes written after the explicit content tag when this object is output.
     * For detached or uninitialized objects, the exposed bytes may be null.
     */
    protected abstract byte[] getExposedContent();
	
	/**
	 * Returns the string name for a given content type, or its string representation
	 * as an object id if the type does not name a CMS content type
	 * 
	 * @param contentType the content type
	 * @return a string name for the content type
	 */
	public static String contentTypeName(ASN1ObjectID contentType)
	{
		if (contentType.equals(CMS.id_data))
		{
			return "data(" + contentType.toString() + ")";
		}
		
		if (contentType.equals(CMS.id_digestedData))
		{
			return "digested-data(" + contentType.toString() + ")";
		}
		
		if (contentType.equals(CMS.id_signedData))
		{
			return "signed-data(" + contentType.toString() + ")";
		}
		
		if (contentType.equals(CMS.id_encryptedData))
		{
			return "encrypted-data(" + contentType.toString() + ")";
		}
		
		if (contentType.equals(CMS.id_envelopedData))
		{
			return "enveloped-data(" + contentType.toString() + ")";
		}
		
		if (contentType.equals(CMS.id_ct_authData))
		{
			return "authenticated-data(" + contentType.toString() + ")";
		}
		
		if (contentType.equals(CMS.id_ct_receipt))
		{
			return "ess-receipt(" + contentType.toString() + ")";
		}
		
		if (contentType.equals(CMS.id_ct_TSTInfo))
		{
			return "tst-info(" + contentType.toString() + ")";
		}
		
		if (contentType.equals(CMS.id_ct_compressedData))
		{
			return "compressed-data(" + contentType.toString() + ")";
		}
		
		if (contentType.equals(CMS.id_cct_pkiData))
		{
			return "pki-data(" + contentType.toString() + ")";
		}
		
		if (contentType.equals(CMS.id_cct_pkiResponse))
		{
			return "pki-response(" + contentType.toString() + ")";
		}
		
		return contentType.toString();
	}
    
    /**
     * Returns whether this ContentInfo is a degenerate.
     */
    public boolean isDegenerate()
    {
        return (false);
    }

    /**
     * Returns whether this <code>CMSContentInfo</code> object is <em>detached</em>, that is,
     * whether it has no enclosed document part.
     * 
     * @return <code>true</code> if the CMSContentInfo object is detached, otherwise <code>false</code>.
     */
    public abstract boolean isDetached();
	
	/**
	 * Sets the exposed content of this object.
	 */
	protected abstract void setExposedContent(byte[] content);

	/**
	 * Computes a digest of the exposed content of this object
	 * using the supplied message digest object.
	 * 
	 * @param md message digest engine for the digest computation
	 * @return the computed digest
	 */
	public byte[] computeDigest(MessageDigest md)
	{
		byte[] info = getExposedContent();
		
		if (info == null)
		{
			// Detached or unfilled content is digested as zero bytes, so the result is the digest
			// of empty input.
			return md.digest(new byte[0]);
		}
		
		return md.digest(info);
	}
    
    // ------------------------------------------------------------------------
    // ASN1Object implementation
    // ------------------------------------------------------------------------

    /**
     * Inputs this <code>ContentInfo</code> object from the specified input stream.
     * <p>Note: The contentType of this object must match the contentType read from input.
     * 
     * @param is the input stream.
     * @exception ASN1FormatException if the encoded form cannot be parsed. 
     * @exception IOException if the encoded form cannot be read from the stream.
     */
    public void input(InputStream is) 
		throws IOException
	{
        ASN1SequenceInputStream ci = new ASN1SequenceInputStream(is);
        ASN1ObjectID readContentType = new ASN1ObjectID(ci);

        // Reading into an existing instance only accepts the type it was built for, since its
        // fields fit one layout.
        if (!readContentType.equals(contentType))
		{
            throw new ASN1FormatException("Content type '" + contentTypeName(contentType) + "' expected.");
        }

        if (ci.hasMoreData())
		{
            ASN1ConstructedInputStream cic = new ASN1ConstructedInputStream(ci, 0);
            inputContent(cic);
            cic.terminate();
        }

        ci.terminate();
        
		// Clears cached headers so lengths are recomputed from the freshly read content.
		update();
    }
	
	/**
	 * Inputs the encapsulated contents of this <code>CMSContentInfo</code> object.
	 * 
	 * @param is the input stream.
     * @exception ASN1FormatException if the encoded form cannot be parsed. 
     * @exception IOException if the encoded form cannot be read from the stream.
	 */
	protected abstract void inputContent(InputStream is)
		throws IOException;
    
    /**
     * Outputs the DER encoding of this <code>ContentInfo</code> object to the supplied output stream.
     * 
     * @exception IOException If the content is null or a write error occurred writing to the output stream.
     */
    public void output(OutputStream os)
		throws IOException
    {
		// Content is checked first because the header sizes depend on its length.
		if (getExposedContent() == null)
		{
			throw new IOException("Content is NULL; CMS Object has not been properly initialized");
		}
		
		prepareHeaders();
		
		header.output(os);
		contentType.output(os);
		contentExplTagHeader.output(os);
		
		// Only id-data puts its bytes inside an OCTET STRING; other types expose an encoded
		// structure that is written after the [0] tag directly.
		if (contentType.equals(CMS.id_data))
		{
			contentOSHeader.output(os);
		}
	
		os.write(getExposedContent());
    }

    /**
     * Returns the length that will be required to store this <code>CMSContentInfo</code> object, 
     * should it be output.
     */
    public int length()
    {
        // Length uses the same cached headers as output, so both agree until update clears them.
        prepareHeaders();
		
		// totalLength includes the SEQUENCE tag and length bytes, not just the body.
		return header.totalLength();
    }
    
	
	/**
	 * Called when the object is updated in some way, e.g., the value
	 * of a field changes. Any cached data must be recalculated.
	 */
	protected void update()
	{
		// Subclasses call this when their content changes; dropping the header forces
		// prepareHeaders to rebuild all three headers.
		header = null;
	}
	
	private void prepareHeaders()
	{
		if (header == null)
		{
			if (getExposedContent() != null)
			{
				// For id-data with 5 content bytes, the OCTET STRING takes 2+5=7, the [0] tag
				// wraps 7 into 9, and the SEQUENCE body is the OID length plus 9.
				int len = getExposedContent().length;
				
				if (contentType.equals(CMS.id_data))
				{
					contentOSHeader = ASN1OctetString.makeHeader(len);
					
					len = contentOSHeader.totalLength();
				}
				
				// explicit [0] context-specific constructed tag
				contentExplTagHeader = new ASN1Header(0, 128, 1, len);
				
				header = ASN1Sequence.makeHeader(contentType.length() + contentExplTagHeader.totalLength());
			}
			
			else
			{
				// Without content the SEQUENCE holds only the content type and no [0] element.
				header = ASN1Sequence.makeHeader(contentType.length());
			}
		}
	}
}
