package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.util.FixedByteArrayOutputStream;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
  * <font color=red><strong>FOR INTERNAL USE - NOT PART OF STABLE, PUBLIC API!
  * This class is a representation of the id-digestedData CMS content type.</strong></font>
  *
  * <p>The CMSDigestedDataContentInfo class 
  * is a wrapper for the DigestedData Cryptographic Message Syntax (CMS) ContentInfo CHOICE.
  * It contains a digest of an enclosed ContentInfo object.</p>
*/
public class CMSDigestedDataContentInfo extends CMSContentInfo
{
    // ------------------------------------------------------------------------
    // fields
    // ------------------------------------------------------------------------

    private AlgorithmIdentifier  digestAlgID;
    /**
     * Enclosed content; null means nothing is enclosed and no encoding can be produced.
     */
    private CMSContentInfo       contentInfo;
    private byte[]               digest;
    private ASN1Integer          version;	
	private boolean              writeDetached = false;
	/**
	 * Cached DER of the DigestedData SEQUENCE; update clears it whenever the source fields change.
	 */
	private byte[]               exposedContent = null;

    // ------------------------------------------------------------------------
    // public constructors
    // ------------------------------------------------------------------------

    /**
     * Constructor
     */
    public CMSDigestedDataContentInfo()
    {
        super(CMS.id_digestedData);
    }

    /**
     * Constructor
     */
    public CMSDigestedDataContentInfo(CMSContentInfo contentInfo, 
									  AlgorithmIdentifier digestAlgID)
		throws NoSuchAlgorithmException
    {
        super(CMS.id_digestedData);
		
		if (contentInfo == null)
		{
			throw new IllegalArgumentException("Null Content Info");
		}

        this.contentInfo = contentInfo;
        this.digestAlgID = digestAlgID;

        // The digest is computed once here; later changes to the enclosed content do not refresh
        // it.
        MessageDigest md = MessageDigest.getInstance(CMSUtils.getAlgoName(digestAlgID));

        digest = contentInfo.computeDigest(md);

        // Version 0 goes with id-data content and 2 with any other type; inputContent enforces the
        // same pairing.
        if (contentInfo.getContentType().equals(CMS.id_data))
		{
            version = new ASN1Integer(0L);
        }
		
		else
		{
            version = new ASN1Integer(2L);
        }
    }
	
	/**
	 * Creates a DigestedData object from a pre-computed digest value.
	 * 
	 * @param contentInfo the enclosed <code>CMSContentInfo</code> object.
	 * @param digestAlgID the digest algorithm used to produce the given digest value.
	 * @param digest the digest value.
	 */
	public CMSDigestedDataContentInfo(CMSContentInfo contentInfo,
									  AlgorithmIdentifier digestAlgID,
									  byte[] digest)
	{
		super(CMS.id_digestedData);
		
		if (contentInfo == null)
		{
			throw new IllegalArgumentException("Null Content Info");
		}
		
		this.contentInfo = contentInfo;
		this.digestAlgID = digestAlgID;
		
		// Checked after the fields are set, but an exception still leaves the object unusable.
		if (digest == null)
		{
			throw new IllegalArgumentException("Null Pre-Computed Digest Value");
		}
		
		this.digest = digest;
		
		if (contentInfo.getContentType().equals(CMS.id_data))
		{
            version = new ASN1Integer(0L);
        }
		
		else
		{
            version = new ASN1Integer(2L);
        }
	}

    /**
     * Constructor
     */
    public CMSDigestedDataContentInfo(InputStream is) 
		throws IOException
    {
        super(CMS.id_digestedData);
        input(is);
    }
	
	/**
	 * Sets the cached exposed content of this object.
	 */
	protected void setExposedContent(byte[] expContent)
	{
		exposedContent = expContent;
	}
	
	/**
	 * Gets the exposed content, encoding the DigestedData structure
	 * into the 'exposedContent' field if it is not cached yet.
	 * 
	 * @return the exposed content of this object, or null if no content is enclosed.
	 */
	protected byte[] getExposedContent()
	{
		// The encoding is built lazily and reused until update runs.
		if (exposedContent == null)
		{
			if (contentInfo == null)
			{
				return null;
			}
			
			try
			{
				UnsyncByteArrayOutputStream ddStore = new UnsyncByteArrayOutputStream();
				
				version.output(ddStore);
				digestAlgID.output(ddStore);
				
				// The second argument is the inverse of writeDetached, so a detached write omits
				// the enclosed content.
				EncapsulatedContentInfo eci = new EncapsulatedContentInfo(contentInfo, !writeDetached);
				
				eci.output(ddStore);
				
				ASN1OctetString.outputValue(ddStore, digest);
				
				byte[] buf = ddStore.toByteArray();
				// Body goes into a temporary buffer first because the SEQUENCE header needs its
				// length.
				byte[] hdrbuf = Utils.toBytes(ASN1Sequence.makeHeader(buf.length));
				
				FixedByteArrayOutputStream bos = new FixedByteArrayOutputStream(hdrbuf.length + buf.length);
				
				bos.write(hdrbuf, 0, hdrbuf.length);
				bos.write(buf, 0, buf.length);
				
				exposedContent = bos.toByteArray();
			}
			
			catch (IOException ex)
			{
				throw new StreamableOutputException(ex.toString());
			}
			
			catch (NullPointerException ex)
			{
				// Fields left null by the no-argument constructor surface here as an
				// uninitialized-object error.
				throw new StreamableOutputException("CMS Object is not initialized: " + ex.toString());
			}
		}
		
		return exposedContent;
	}
	
	/**
	 * Sets whether this object 'writes detached' the contents of the CMS object
	 * when this object is serialized (as published by the <code>output()
	 * </code> method).
	 * 
	 * @param writeDetached whether the content is to be written detached
	 */
	public void writeDetached(boolean writeDetached)
	{
		this.writeDetached = writeDetached;
		// The flag changes the encoding, so the cached bytes must be dropped.
		update();
	}
	
    // ------------------------------------------------------------------------
    // CMSDigestedDataContentInfo methods
    // ------------------------------------------------------------------------
    
	public void setEnclosed(CMSContentInfo content)
    {
		if (content == null)
		{
			throw new IllegalArgumentException("Null Content Info");
		}
		
        this.contentInfo = content;
		update();
    }

    public CMSContentInfo getEnclosed()
    {
        return contentInfo;
    }

    public ASN1ObjectID getEnclosedContentType()
    {
        return contentInfo.getContentType();
    }

    public AlgorithmIdentifier getDigestAlgID()
    {
        return digestAlgID;
    }

    public byte[] getDigest()
    {
        return digest;
    }

    public BigInteger getVersionNumber()
    {
        return version.getValue();
    }

    public ASN1Integer getVersion()
	{
		return version;
	}

    /**
     * A CMSDigestedDataContentInfo object is detached if it contains no CMSContentInfo,
     * or if the enclosed CMSContentInfo is not of a structured type and is detached.
     * 
     * @return <code>true</code> if the CMSDigestedDataContentInfo object is detached, otherwise, <code>false</code>.
     */
    public boolean isDetached()
    {
        // Structured enclosed types always count as attached, since their own encoding is enclosed
        // even if its inner data is detached.
        if (contentInfo == null)
		{
            return true;
        }
		
        ASN1ObjectID cType = contentInfo.getContentType();
		
        if (cType.equals(CMS.id_digestedData)   ||
            cType.equals(CMS.id_signedData)     ||
            cType.equals(CMS.id_ct_authData)    ||
            cType.equals(CMS.id_encryptedData)  ||
            cType.equals(CMS.id_envelopedData))
		{
            return false;
        }
		
        return contentInfo.isDetached();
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
		StringBuffer stbuf = new StringBuffer(32);

		stbuf.append("Version: ").append(version.intValue()).append("\n");
		stbuf.append("DigestAlgID: ").append(digestAlgID.toString()).append("\n");
		stbuf.append("Encapsulated Content-Type: ").append(contentInfo.getContentType()).append("\n");

		if (isDetached())
		{
			stbuf.append("detached CMS 'digestedData' object \n");
		}
		
		else
		{
			stbuf.append("CMS 'digestedData' object, encloses ").append(contentInfo.toString()).append("\n");
		}

		stbuf.append("Digest: ").append(Utils.toHexString(digest));
		
		return stbuf.toString();
	}
	
	/**
     * Returns the hash code of this object.
	 * 
	 * @return the hash code of this object.
	 */
	public int hashCode()
	{
		try
		{
			UnsyncByteArrayOutputStream bos = new UnsyncByteArrayOutputStream();

			// The hash is taken over the full DER output, so it throws IOException-based errors
			// for uninitialized objects.
			output(bos);

			return new String(bos.toByteArray()).hashCode();
		}
		
		catch (IOException ex)
		{
			throw new StreamableOutputException(ex.toString());
		}
	}
	
	/**
	 * Tests this object for equality with the given object.
	 * 
	 * @param obj the object with which this object is tested for equality.
	 * @return <code>true</code> if the objects are equal, otherwise <code>false</code>.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof CMSDigestedDataContentInfo))
		{
			return false;
		}

		// Equality is decided by the encodings.
		return Utils.areEqual(Utils.toBytes(this), Utils.toBytes((CMSDigestedDataContentInfo)obj));
	}
	
    /**
     * Verifies this object by computing a digest of the contents of the encapsulated CMSContentInfo object.
     */
    public void verify()
		throws AuthenticationException,
               NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance(CMSUtils.getAlgoName(digestAlgID));

        // Recomputes over the enclosed exposed content with the algorithm named in the structure.
        byte[] cDigest = contentInfo.computeDigest(md);

        if (!Utils.areEqual(cDigest, digest))
		{
            throw new AuthenticationException("Message digest is incorrect.");
        }
    }

	/*
	 * Content is not expected to be preceded by a 0 tag.
	 */
    protected void inputContent(InputStream is) 
		throws IOException
    {
        ASN1SequenceInputStream dd = new ASN1SequenceInputStream(is);

        version = new ASN1Integer(dd);

        // Only versions 0 and 2 are valid; the content-type pairing is checked after the whole
        // sequence is read.
        if ((!version.equals(0)) && (!version.equals(2)))
		{
            throw new VersionException("Expected Version 0 or 2 but got Version " + version.getValue());
        }

        digestAlgID = new AlgorithmIdentifier(dd);

        EncapsulatedContentInfo encap_info = new EncapsulatedContentInfo(dd);

        contentInfo = encap_info.getCMSContentInfo();

        digest = (new ASN1OctetString(dd)).getValue();
        
		dd.terminate();

        if (contentInfo.getContentType().equals(CMS.id_data) && !version.equals(0))
		{
            throw new VersionException("Expected Version 0 for id-data content type but " +
                                       "got Version " + version.getValue());
        }
		
        if (!contentInfo.getContentType().equals(CMS.id_data) && !version.equals(2))
		{
            throw new VersionException("Expected Version 2 for non id-data content type but " +
                                       "got Version " + version.getValue());
        }
        
		// A detached enclosed content on input is kept detached on output.
		if (contentInfo.isDetached())
		{
			writeDetached = true;
		}
    }
	
	protected void update()
	{
		super.update();
		// Also clears the encoding cache in addition to the headers in the base class.
		exposedContent = null;
	}
}
