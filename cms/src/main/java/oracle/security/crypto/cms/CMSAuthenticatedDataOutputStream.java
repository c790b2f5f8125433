/*
 * Streams a CMS AuthenticatedData structure: each content byte goes on to an encapsulated-content
 * stream and also into a message digest, or, when there is none, into an in-memory buffer kept for
 * the MAC. The first write, or terminate, calls ensurePrefaceOutput, which emits the optional
 * ContentInfo wrapper, version, optional originator info, one RecipientInfo per recipient spec
 * carrying the authentication key, the algorithm identifiers and the encapsulated content header.
 * terminate then closes the content, computes the HMAC in writeADBodyFinal, adds the optional
 * attributes and writes end-of-contents markers. The prefaceOutput and terminated flags make each
 * of these steps run once, and close calls terminate if it has not run yet.
 */
package oracle.security.crypto.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.OutputGenerationException;
import oracle.security.crypto.util.Utils;

/**
 *  Class CMSAuthenticatedDataOutputStream
 *
 */

public class CMSAuthenticatedDataOutputStream extends CMSOutputStream 
{
    private OriginatorInfo origInfo;
    private Vector recipients;
    private AlgorithmIdentifier macAlgorithm;
    private AlgorithmIdentifier digestAlgID;
    /**
     * Identifier for the key's algorithm, either given or derived from the key's algorithm name;
     * it is used only to decide whether to adjust key parity.
     */
    private AlgorithmIdentifier hmacKeyAlgID;
    private ASN1ObjectID encapContentType;
    private AttributeSet authenticatedAttribs;
    private AttributeSet unauthenticatedAttribs;
    /**
     * HMAC result, set during termination and written as an OCTET STRING.
     */
    private byte[] mac;
    private SecretKey contentAuthenticationKey;
	/**
	 * True when built over a connector: the ContentInfo wrapper is then left out, and terminate is
	 * passed on to the underlying stream.
	 */
	private boolean writingToConnector;
    /**
     * Running content digest; initialize leaves it non-null only when a digest algorithm, and
     * therefore authenticated attributes, were supplied.
     */
    private MessageDigest md;
    private boolean detachEncapContent = false;
    
    private boolean terminated = false;

    /**
     * Created lazily by ensurePrefaceOutput, so it is null until the first write or terminate.
     */
    private CIOutputStream content_out;
    /**
     * Holds every content byte when md is null, so the whole content stays in memory until the MAC
     * is computed; when md is set, it stays empty.
     */
    private ByteArrayOutputStream bos;
    
    /**
     * Content digest taken in terminate; it stays null when md is null.
     */
    private byte[] dig = null;
    
    public CMSAuthenticatedDataOutputStream(OutputStream out,
                                            Vector recipients,
                                            AlgorithmIdentifier macAlgorithm,
                                            ASN1ObjectID encapContentType,
                                            SecretKey hmacKey, boolean detachEncapContent)
        throws InvalidInputException, NoSuchAlgorithmException
    {
        this(out, null, recipients, macAlgorithm, null, encapContentType, null, null, hmacKey, detachEncapContent);
    }

    public CMSAuthenticatedDataOutputStream(OutputStream out,
                                            Vector recipients,
                                            AlgorithmIdentifier macAlgorithm,
                                            ASN1ObjectID encapContentType,
                                            SecretKey hmacKey, AlgorithmIdentifier hmacKeyAlgID, boolean detachEncapContent)
        throws InvalidInputException, NoSuchAlgorithmException
	{
		this(out, null, recipients, macAlgorithm, null, encapContentType, null, null, hmacKey, hmacKeyAlgID, detachEncapContent);
	}
	
    public CMSAuthenticatedDataOutputStream(OutputStream out,
                                            OriginatorInfo origInfo,
                                            Vector recipients,
                                            AlgorithmIdentifier macAlgorithm,
                                            AlgorithmIdentifier digestAlgID,
                                            ASN1ObjectID encapContentType,
                                            AttributeSet authenticatedAttribs,
                                            AttributeSet unauthenticatedAttribs,
                                            SecretKey hmacKey, boolean detachEncapContent)
        throws InvalidInputException, NoSuchAlgorithmException
	{
		// The key's identifier comes from hmacKey.getAlgorithm(), so the key must be non-null
		// here.
		this(out, origInfo, recipients, macAlgorithm, digestAlgID, encapContentType, authenticatedAttribs, unauthenticatedAttribs, 
           hmacKey, CMSUtils.getAlgoID(hmacKey.getAlgorithm()), detachEncapContent);
	}

    public CMSAuthenticatedDataOutputStream(OutputStream out,
                                            OriginatorInfo origInfo,
                                            Vector recipients,
                                            AlgorithmIdentifier macAlgorithm,
                                            AlgorithmIdentifier digestAlgID,
                                            ASN1ObjectID encapContentType,
                                            AttributeSet authenticatedAttribs,
                                            AttributeSet unauthenticatedAttribs,
                                            SecretKey hmacKey, AlgorithmIdentifier hmacKeyAlgID,
                                            boolean detachEncapContent)
        throws InvalidInputException, NoSuchAlgorithmException
	{
		super(out);

		this.origInfo = origInfo;
		this.recipients = recipients;
		this.macAlgorithm = macAlgorithm;
		this.digestAlgID = digestAlgID;
		this.encapContentType = encapContentType;
		this.authenticatedAttribs = authenticatedAttribs;
		this.unauthenticatedAttribs = unauthenticatedAttribs;
		this.detachEncapContent = detachEncapContent;

		writingToConnector = false;
     
		this.hmacKeyAlgID = hmacKeyAlgID;
  
    // Triple-DES CBC keys go through CMSUtils.setKeyParity before use; other keys are stored as
    // they are.
    if (hmacKeyAlgID.equals(CMS.des_ede3_cbc))
		{
			CMSUtils.setKeyParity(hmacKey, Cipher.ENCRYPT_MODE);
		}

		contentAuthenticationKey = hmacKey;
		// initialize runs before any output, so bad argument combinations fail in the constructor
		// and nothing is written.
		initialize();

        bos = new ByteArrayOutputStream();
	}

    
	public CMSAuthenticatedDataOutputStream(CMSOutputConnector conn,
                                            Vector recipients, 
                                            AlgorithmIdentifier macAlgorithm,
                                            ASN1ObjectID encapContentType,
                                            SecretKey hmacKey,
                                            boolean detachEncapContent)
        throws InvalidInputException, NoSuchAlgorithmException
	{
		this(conn, null, recipients, macAlgorithm, null, encapContentType, null, null, hmacKey, detachEncapContent);
	}

    public CMSAuthenticatedDataOutputStream(CMSOutputConnector conn,
                                            OriginatorInfo origInfo,
                                            Vector recipients, 
                                            AlgorithmIdentifier macAlgorithm, 
                                            AlgorithmIdentifier digestAlgID,
                                            ASN1ObjectID encapContentType,
                                            AttributeSet authenticatedAttribs,
                                            AttributeSet unauthenticatedAttribs,
                                            SecretKey hmacKey, boolean detachEncapContent)
        throws InvalidInputException, NoSuchAlgorithmException
	{
		this(conn, origInfo, recipients, macAlgorithm, digestAlgID, encapContentType, authenticatedAttribs, unauthenticatedAttribs,
           hmacKey, CMSUtils.getAlgoID(hmacKey.getAlgorithm()), detachEncapContent);
	}
 
    public CMSAuthenticatedDataOutputStream(CMSOutputConnector conn,
                                            OriginatorInfo origInfo,
                                            Vector recipients, 
                                            AlgorithmIdentifier macAlgorithm, 
                                            AlgorithmIdentifier digestAlgID,
                                            ASN1ObjectID encapContentType,
                                            AttributeSet authenticatedAttribs,
                                            AttributeSet unauthenticatedAttribs,
                                            SecretKey hmacKey, AlgorithmIdentifier hmacKeyAlgID,
                                            boolean detachEncapContent)
        throws InvalidInputException, NoSuchAlgorithmException
	{
		// Writes into the connector's stream; writingToConnector is set to true below, which
		// suppresses the ContentInfo wrapper.
		super(conn.getOutputStream());

		this.origInfo = origInfo;
		this.recipients = recipients;
		this.macAlgorithm = macAlgorithm;
		this.digestAlgID = digestAlgID;
		this.encapContentType = encapContentType;
		this.authenticatedAttribs = authenticatedAttribs;
		this.unauthenticatedAttribs = unauthenticatedAttribs;
		this.detachEncapContent = detachEncapContent;

		writingToConnector = true;

		this.hmacKeyAlgID = hmacKeyAlgID;

		if (hmacKeyAlgID.equals(CMS.des_ede3_cbc))
		{
			CMSUtils.setKeyParity(hmacKey, Cipher.ENCRYPT_MODE);
		}

		contentAuthenticationKey = hmacKey;
		initialize();

        bos = new ByteArrayOutputStream();	
	}
  
    private void initialize()
        throws InvalidInputException, NoSuchAlgorithmException
	{
		// Trace: type id_data, no digest and no attributes passes, and md stays null, so the MAC
		// covers the raw content. A type other than id_data with no attributes fails here. A
		// digest given without attributes, or attributes without a digest, fails the next check.
		if (!encapContentType.equals(CMS.id_data) && authenticatedAttribs == null) {
			throw new InvalidInputException("Authenticated Attributes MUST be present when the Content-Type is not " + CMS.id_data);
		}
		if (((digestAlgID == null && authenticatedAttribs != null)) || (digestAlgID != null && authenticatedAttribs == null))
		{
			throw new InvalidInputException("Digest Algorithm and AuthenticatedAttributes  MUST Both be present or Not at all");
		} 
		else
		{
			if (digestAlgID != null)
			{
				// The digest name is resolved through CMSUtils; NoSuchAlgorithmException goes up
				// to the constructor.
				md = MessageDigest.getInstance(CMSUtils.getAlgoName(digestAlgID)) ;
			} 
			else 
			{
				md = null;
			}
		}
	}


	private boolean prefaceOutput = false;
    /**
     * Called from both write methods and from terminate, so a stream closed with no content still
     * gets a complete preface.
     */
    private void ensurePrefaceOutput()
        throws IOException
	{
		if (!prefaceOutput)
		{
			// The wrapper is written only when writing directly; its explicit [0] and SEQUENCE are
			// closed by the two extra end-of-contents markers in terminate.
			if (!writingToConnector)
			{ /* Write the ContentInfo Wrapper... */ 
				/* First, write the SEQUENCE and ContentType and the Explicit[0] tag, and then the content after */

				ASN1Utils.outputHeader(out, 16, 0); // seq
				CMS.id_ct_authData.output(out);
				ASN1Utils.outputHeader(out, 0, 128); // explicit [0]
			}

			// Opens the AuthenticatedData SEQUENCE itself, closed by the first end-of-contents in
			// terminate.
			ASN1Utils.outputHeader(out, 16, 0); // seq
			ASN1Integer.outputValue(out, 0);    // version
			if (origInfo != null)
			{
				ASN1Utils.addImplicitTag(origInfo, 0).output(out);
			}
			// DUMP the recipientinfo
			ASN1Utils.outputHeader(out, 17, 0); /* Output a Set */
			// Each spec produces one RecipientInfo that carries contentAuthenticationKey for that
			// recipient; the set is closed with end-of-contents after the loop.
			try
			{
				Enumeration e = recipients.elements();
				while (e!=null && e.hasMoreElements())
				{
					CMSRecipientInfoSpec spec = (CMSRecipientInfoSpec) e.nextElement();
					if (spec instanceof CMSKeyTransRecipientInfoSpec)
					{
						CMSKeyTransRecipientInfoSpec rispec = (CMSKeyTransRecipientInfoSpec)spec;
                        // A key-transport recipient is identified by getIASN when the spec has no
                        // SPKI, otherwise by that SPKI.
                        if (rispec.getSPKI() == null)
                        {
                            CMSKeyTransRecipientInfo r = new CMSKeyTransRecipientInfo(contentAuthenticationKey,
                                                                                      rispec.getRecipientKey(),
                                                                                      rispec.getIASN(),
                                                                                      rispec.getKeyEncryptionAlgID());
                            r.output(out);
                        }
                        else
                        {
                            CMSKeyTransRecipientInfo r = new CMSKeyTransRecipientInfo(contentAuthenticationKey, 
                                                                                      rispec.getRecipientKey(), 
                                                                                      rispec.getSPKI(),
                                                                                      rispec.getKeyEncryptionAlgID());
                            
                            r.output(out);
                        }
					}
					else 
                    {
						// KEK recipients are tagged implicit [2]. Any other spec type stops with
						// an IOException, after the earlier recipients have already been written.
						if (spec instanceof CMSKEKRecipientInfoSpec)
						{						
							CMSKEKRecipientInfoSpec rispec = (CMSKEKRecipientInfoSpec)spec;
							CMSKEKRecipientInfo r = new CMSKEKRecipientInfo(contentAuthenticationKey, rispec);
							ASN1Utils.addImplicitTag(r, 2).output(out);
						} 
                        else
                        {
							throw new IOException("unknown CMSRecipientInfo ");
						}
					}
				}
			} 
			catch (InvalidKeySpecException ex) 
			{ 
				// Checked cryptographic failures from building a RecipientInfo are rethrown
				// wrapped in OutputGenerationException.
				throw new OutputGenerationException(ex);
			} 
			catch (InvalidAlgorithmParameterException ex) 
			{ 
				throw new OutputGenerationException(ex);
			} 
			catch (NoSuchPaddingException ex) 
			{ 
				throw new OutputGenerationException(ex);
			} 
			catch (IllegalBlockSizeException ex) 
			{ 
				throw new OutputGenerationException(ex);
			} 
			catch (BadPaddingException ex) 
			{ 
				throw new OutputGenerationException(ex);
			} 
			catch (NoSuchAlgorithmException ex) 
			{ 
				throw new OutputGenerationException(ex); 
			} 
			catch (InvalidKeyException ex) 
			{ 
				throw new OutputGenerationException(ex); 
			} 

			ASN1Utils.outputEndOfContents(out);
			// The MAC algorithm comes first, then the digest algorithm as implicit [1] if there is
			// one, before the encapsulated content.
			macAlgorithm.output(out);

			if (digestAlgID!=null)
			{
				ASN1Utils.addImplicitTag(digestAlgID, 1).output(out);
			}
			
			// detachEncapContent is passed straight to CIOutputStream, which writes the
			// encapsulated content header here and its end in writeFinal.
			content_out = new CIOutputStream(out, encapContentType, detachEncapContent); /* encap-content-info */
			content_out.writeInitial();
			// Set only after the whole preface is out, so later writes add only content.
			prefaceOutput = true;
		}
	}
    
	// Write the authenticated attributes, the MAC and the unauthenticated attributes
	private void writeADBodyFinal()
        throws IOException
    {
		AttributeSet authAttribs = authenticatedAttribs;
        
        byte[] digest;
		// Three cases: digest with attributes, where the MAC covers the digest of the encoded
		// attributes; digest without attributes, where it covers dig; and no digest, where it
		// covers the buffered content.
		if (md != null) 
        {
			if (authAttribs == null) 
            {
				digest = dig;
			} 
            else 
            {
				// contentType and messageDigest are added to the object that clone returns, not to
				// the authenticatedAttribs field itself.
				authAttribs = (AttributeSet)authAttribs.clone(); 
				authAttribs.addAttribute(CMS.id_contentType, encapContentType);
				authAttribs.addAttribute(CMS.id_messageDigest, new ASN1OctetString(dig));
				try 
                {
					// A fresh MessageDigest is used because md was already finished in terminate.
					// The attribute digest includes the content digest, so the MAC still depends
					// on the content.
					digest = MessageDigest.getInstance(CMSUtils.getAlgoName(digestAlgID)).digest(Utils.toBytes(authAttribs));
				} 
                catch (NoSuchAlgorithmException ex) 
                { 
					throw new IOException(ex.toString()); 
				}
				// The attributes are written as implicit [2] before the MAC, in the same encoded
				// form that was digested.
				ASN1Utils.addImplicitTag(authAttribs, 2).output(out);
			}
		} 
        else
        {
			// Without a digest, the MAC input is the entire buffered content.
			digest = bos.toByteArray();
			bos.close();
		}

		try 
        {
			AlgorithmIdentifier hmacDigest = null;
			// Only hmac_SHA_1 is accepted. Any other MAC algorithm fails here, after the preface
			// and content have already been written.
			if (macAlgorithm.equals(CMS.hmac_SHA_1))
            {
				hmacDigest = AlgID.sha_1;
			}
            else
			{
				throw new IOException("unsupported HMAC Algorithm");
			}
	
            Mac hmac = Mac.getInstance("Hmac"+CMSUtils.getAlgoName(hmacDigest));
			hmac.init(contentAuthenticationKey);
			// The MAC is computed with the same key that the RecipientInfos carry.
			mac = hmac.doFinal(digest);

            new ASN1OctetString(mac).output(out);
		} 
        catch (NoSuchAlgorithmException ex) 
        {
			throw new IOException(ex.toString());
		}
        catch (InvalidKeyException ex) 
        {
			throw new IOException(ex.toString());
		}

		if (unauthenticatedAttribs != null) 
		{
			// Unauthenticated attributes, written last as implicit [3], are not covered by the
			// MAC.
			ASN1Utils.addImplicitTag(unauthenticatedAttribs, 3).output(out);
		}

	}
	

    public void terminate()
        throws IOException
	{
		if (!terminated)
		{
			// md.digest() completes the digest once; the terminated flag keeps it from running
			// again.
			if (md != null) 
            {
				// dig stays null when md is null; writeADBodyFinal then uses bos.
				dig = md.digest();
            }

			// For empty content this is the first call, so the whole preface is written now.
			ensurePrefaceOutput();
			
            content_out.writeFinal();
	        
			writeADBodyFinal();		  

			// Closes the AuthenticatedData SEQUENCE. In connector mode the cast in the else branch
			// needs the connector's stream to be a CMSOutputStream, or a ClassCastException is
			// thrown.
			ASN1Utils.outputEndOfContents(out); /* AuthenticatedData */
			/**
			 * The AuthenticatedData body is complete.
			 * If we wrote the content-info headers... terminate them.
			 */
			if (!writingToConnector)
			{
				ASN1Utils.outputEndOfContents(out); /* content */
				ASN1Utils.outputEndOfContents(out); /* ContentInfo */
			} 
			else 
			{
				/* Propagate up the terminate */
				((CMSOutputStream)out).terminate();
			}
			// Set only at the end, so if an earlier step throws, close will call terminate again.
			terminated = true;
		}
	}


    /**
     * Each byte goes to md or bos and then, once the preface exists, to the encapsulated content.
     */
    public void write(int ch)
        throws IOException
	{
        if (md != null)
        {
            md.update((byte)ch);
        }
        else
        {
            // ByteArrayOutputStream keeps only the low 8 bits, matching what content_out receives.
            bos.write((byte)ch);
        }
        
        ensurePrefaceOutput();

        content_out.write(ch);

	}

    /**
     * Same two-way routing for a byte range; off and len go unchanged to both destinations.
     */
    public void write(byte[] b, int off, int len)
        throws IOException
	{
	    if (md != null)
  		{
		    md.update(b, off, len);
		}
        else
        {
            bos.write(b, off, len);
        }

  		ensurePrefaceOutput();

		content_out.write(b, off, len);
	}
    
    public void close()
        throws IOException
	{
		// Terminating first means close always finishes the structure before closing the
		// underlying stream.
		if (!terminated)
		{
			terminate();
		}
		super.close();
	}
  
    /**
     * Reports the AuthenticatedData type regardless of the encapsulated content type.
     */
    public ASN1ObjectID getExposedContentType()
	{
        return CMS.id_ct_authData;
    }
}
