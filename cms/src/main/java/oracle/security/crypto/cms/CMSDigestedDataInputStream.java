package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
  * <font color=red><strong>FOR INTERNAL USE - NOT PART OF STABLE, PUBLIC API!
  * A streaming CMS DigestedData input stream</strong></font>
  *
  * <p>The CMSDigestedDataInputStream class is used to read objects having
  * a DigestedData Cryptographic Message Syntax (CMS) envelope. It reads and digests the 
  * data of the enclosed ContentInfo object as it is read. The <code>verify()</code>
  * method checks the computed digest against the digest contained in the
  * DigestedData object.</p>
*/
public class CMSDigestedDataInputStream extends CMSInputStream
{
	private ASN1Integer          version;
	private AlgorithmIdentifier  digestAlgID;
	private byte[]               digest;
	private MessageDigest        md;
	/**
	 * Digest of all bytes returned by read; set only once terminate runs.
	 */
	private byte[]               computedDigest;
	private boolean              readingFromConnector;
	private ASN1ObjectID         eContentType;
		
	/*
	 * If this constructor is called, the first 'readX()' call will expect
	 * the source input stream to contain the encoding of a single DigestedData
	 * ContentInfo object.
	 */
	public CMSDigestedDataInputStream(InputStream in)
	{
		super(in);
		
		readingFromConnector = false;
	}

	/*
	 * If this constructor is called, the first 'readX()' call will expect
	 * the stream of the source connector to contain the encoding of a single
	 * DigestedData sequence, without the enclosing ContentInfo.
	 */
	public CMSDigestedDataInputStream(CMSInputConnector conn)
	{
		super(conn.getInputStream());
		
		readingFromConnector = true;
	}
	
	/**
	 * Parsing of the header fields is deferred to the first read or getter call.
	 */
	private boolean readInitial = false;
	private boolean terminated  = false;
	private ASN1ConstructedInputStream ci_in;
	private ASN1ConstructedInputStream cic_in;
	private ASN1ConstructedInputStream dd_in;
	private CIInputStream content_in;
	
	private void ensureReadInitial()
		throws IOException
	{
		if (!readInitial)
		{
			if (!readingFromConnector)
			{
				// Without a connector, the stream carries the outer ContentInfo, whose type and
				// [0] tag are checked and stripped here.
				ci_in = new ASN1SequenceInputStream(in);
			
				if (!CMS.id_digestedData.equals(new ASN1ObjectID(ci_in)))
				{
					throw new InvalidInputException ("Content-type 'id-digestedData' expected.");
				}

				cic_in = new ASN1ConstructedInputStream(ci_in, 0);
				dd_in  = new ASN1SequenceInputStream(cic_in);
			}
			
			else
			{
				dd_in = new ASN1SequenceInputStream(in);
			}
				
			version = new ASN1Integer(dd_in);

			if ((!version.equals(0)) && (!version.equals(2)))
			{
				throw new VersionException("Expected Version 0 or 2 but got Version " + version.getValue());
			}

			digestAlgID = new AlgorithmIdentifier(dd_in);

			try
			{
				// The digest engine must exist before content is read, since every read feeds it.
				md = MessageDigest.getInstance(CMSUtils.getAlgoName(digestAlgID));
			}
			
			catch (NoSuchAlgorithmException ex)
			{
				throw new InvalidInputException("Unrecognized algorithm identifier or invalid parameters");
			}
			
			content_in = new CIInputStream(dd_in);
			eContentType = content_in.getContentType();
			
			// Same version rule as the non-streaming class: 0 for id-data, 2 otherwise.
			if (eContentType.equals(CMS.id_data) && !version.equals(0))
			{
				throw new VersionException("Expected Version 0 but got Version " + version.getValue());
			}

			if (!eContentType.equals(CMS.id_data) && !version.equals(2))
			{
				throw new VersionException("Expected Version 2 but got Version " + version.getValue());
			}
				
			// Set last, so a failed header parse is retried from the current stream position on
			// the next call.
			readInitial = true;
		}
	}
	
	/**
	 * Terminates this object. This method reads the digest value and
	 * computes the digest over the enclosed data, even if no additional data needs to be read.
	 */
	public void terminate()
		throws IOException
	{
		if (!terminated)
		{
			ensureReadInitial();
			// Any unread content is consumed first, because the digest value follows it in the
			// stream.
			content_in.ensureTerminated();
			
			digest = ASN1OctetString.inputValue(dd_in);
			
			dd_in.terminate();
			
			// The outer layers exist only when the ContentInfo wrapper was read by this object.
			if (!readingFromConnector)
			{
				cic_in.terminate();
				ci_in.terminate();
			}
			
			// Finishing the digest resets the engine; terminated guards against a second call.
			computedDigest = md.digest();
			
			terminated = true;
		}
	}

    /**
	 * Gets the version number of this CMSDigestedDataInputStream.
	 */
    public BigInteger getVersionNumber()
		throws IOException
    {
		ensureReadInitial();
        return version.getValue();
    }

    /**
	 * Gets the version object of this CMSDigestedDataInputStream.
	 */
    public ASN1Integer getVersion()
		throws IOException
	{
		ensureReadInitial();
		return version;
	}
	
	/**
	 * Gets the <code>digest</code> value contained in the DigestedData object,
	 * or <code>null</code> if the stream has not been terminated yet.
	 */
    public byte[] getDigest()
		throws IOException
    {
        // No header read is triggered here; the value stays null until terminate.
        return digest;
    }

    /**
	 * Gets the digest algorithm of this DigestedDataInputStream.
	 */
    public AlgorithmIdentifier getDigestAlgID()
		throws IOException
    {
		ensureReadInitial();
		
        return digestAlgID;
    }
		
	/**
	 * Verifies the digest of the enclosed CMSContentInfo, as obtained by reading from the stream.
	 * The stream is terminated before the digests are compared.
	 * 
	 * @exception AuthenticationException if no input data has been read yet or the digest does not match the expected value.
	 */
	public void verify()
		throws AuthenticationException, IOException
	{
		if (!readInitial)
		{
			// Nothing has been read or digested yet, so this is rejected first.
			throw new AuthenticationException("No input read");
		}
		
		// Terminating reads the stored digest and finishes the computed one before they are
		// compared.
		terminate();

        if (!Utils.areEqual(computedDigest, digest))
		{
            throw new AuthenticationException("Message digest is incorrect");
        }
	}
	
	/**
	 * Gets the enclosed content type, reading the initial part of the stream if necessary.
	 */
	public ASN1ObjectID getEnclosedContentType()
		throws IOException
	{
		ensureReadInitial();
		
		return eContentType;
	}

	/**
	 * {@inheritDoc}
	 */
	public int read()
		throws IOException
	{
		ensureReadInitial();
		
		int ch = content_in.read();
		
		// End of content triggers termination so the stored digest is read right after the last
		// byte.
		if (ch == -1)
		{
			terminate();
		}
		
		else
		{
			md.update((byte)ch);
		}
		
		return ch;
	}

	/**
	 * {@inheritDoc}
	 */
	public int read(byte[] buffer, int offset, int len)
		throws IOException
	{
		ensureReadInitial();
		
		int efflen = content_in.read(buffer, offset, len);

		if (efflen == -1)
		{
			terminate();
		}
		
		else
		{
			// Only the bytes actually returned are digested, which can be fewer than len.
			md.update(buffer, offset, efflen);
		}
		
		return efflen;
	}

	/**
	 * {@inheritDoc}
	 */
	public int available()
		throws IOException
	{
		ensureReadInitial();
		return content_in.available();
	}

	/**
	 * {@inheritDoc}
	 */
	public long skip(long n)
		throws IOException
	{
		ensureReadInitial();
		// Skipped bytes bypass the digest engine, so skipping makes verify fail unless nothing was
		// skipped.
		return content_in.skip(n);
	}

	/**
	 * Returns <code>false</code> because this class does not provide mark/reset support.
	 */
	public boolean markSupported()
	{
		return false;
	}

	public void mark(int readlimit)
	{
	}

	public void reset()
		throws IOException
	{
		throw new IOException("mark/reset not supported");
	}
}
