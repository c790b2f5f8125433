/*
 * Streams a CMS EnvelopedData structure. Each constructor draws a fresh content key from a
 * SHA1PRNG seeded with 20 bytes and sets up an encrypting, padded cipher; for CBC it adds a random
 * IV, which is recorded in the stored algorithm identifier. Nothing is written until the first
 * write or terminate call, when ensurePrefaceOutput emits the headers, the version and the
 * recipient infos built from the content key. It then hands the content to an ECIOutputStream
 * holding the cipher. terminate finishes the content, adds any unprotected attributes and closes
 * every open header; close calls terminate only if it has not yet run.
 */
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.CBCAlgorithmIdentifier;
import oracle.security.crypto.util.OutputGenerationException;

/**
 * An instance of CMSEnvelopedDataOutputStream accepts a Vector of
 * CMSRecipientInfoSpec objects, which collectively define the recipients
 * to receive copies of a randomly generated content key.  The
 * content itself is encrypted using that generated content key
 * and written into the EnvelopedData structure.  Finally, the
 * content key is encrypted in a format determined by each
 * CMSRecipientInfoSpec provided, and finally wrapped in its own
 * protective layer, adding an outermost ContentInfo wrapper to
 * finish the construction, unless the CMSEnvelopedDataOutputStream
 * constructor which is passed a CMSOutputConnector object was used,
 * in which case the wrapper layers are omitted.
 *
 */

public class CMSEnvelopedDataOutputStream extends CMSOutputStream
{
  /**
   * Passed to the ECIOutputStream as the inner content type; the first constructor defaults it to
   * CMS.id_data.
   */
  private ASN1ObjectID enclosedContentType;
  /**
   * Already initialised in ENCRYPT_MODE by the constructor, so ensurePrefaceOutput can pass it
   * straight to content_out.
   */
  private Cipher cipher;
  /**
   * Either the caller's identifier or, for CBC, a CBCAlgorithmIdentifier rebuilt with the same OID
   * plus the generated IV.
   */
  private AlgorithmIdentifier contentEncryptionAlgID;
  /**
   * Stays null until ensurePrefaceOutput runs; write and terminate call that method first, so they
   * never reach a null stream.
   */
  private ECIOutputStream content_out;
  /**
   * True only in the connector constructors: the outer header and its two closing markers are
   * skipped, and terminate ends the connector's stream instead.
   */
  private boolean writingToConnector;
  /**
   * Elements are cast to CMSRecipientInfoSpec; only key-transport and KEK specs are accepted, and
   * any other spec raises an IOException at the first write.
   */
  private Vector recipients;
  private SecretKey contentEncryptionKey;

  /**
   * Set at the end of terminate so that close does not terminate a second time.
   */
  private boolean terminated = false;
  /**
   * Passed to ECIOutputStream.writeInitial when the preface is written.
   */
  private boolean writeContent;
  /**
   * Null means the item is omitted; a non-null value here or in unprotectedAttribs forces version
   * 2. The five-argument connector constructor leaves both null.
   */
  private OriginatorInfo origInfo;
  private AttributeSet unprotectedAttribs;

  /**
   * Constructs an CMSEnvelopedDataOutputStream.
   */
  public CMSEnvelopedDataOutputStream(OutputStream out,
				      AlgorithmIdentifier contentEncryptionAlgID,
				      Vector recipients)
    throws NoSuchAlgorithmException 
  {
    this(out, 
	 CMS.id_data, 
	 contentEncryptionAlgID, 
	 recipients,
	 true, 
	 null,
	 null);
  }

  /**
   * Constructs an CMSEnvelopedDataOutputStream.
   */
  public CMSEnvelopedDataOutputStream(OutputStream out,
				      ASN1ObjectID enclosedContentType,
				      AlgorithmIdentifier contentEncryptionAlgID,
				      Vector recipients)
    throws NoSuchAlgorithmException 
  {
    this(out, 
	 enclosedContentType, 
	 contentEncryptionAlgID, 
	 recipients,
	 true, 
	 null,
	 null);
  }

  /**
   * Constructs an CMSEnvelopedDataOutputStream.
   */
  public CMSEnvelopedDataOutputStream(OutputStream out,
				      ASN1ObjectID enclosedContentType,
				      AlgorithmIdentifier contentEncryptionAlgID,
				      Vector recipients,
				      boolean writeContent)
    throws NoSuchAlgorithmException 
  {
    this(out, 
	 enclosedContentType, 
	 contentEncryptionAlgID, 
	 recipients,
	 writeContent, 
	 null,
	 null);
  }

  /**
   * Constructs an CMSEnvelopedDataOutputStream.
   */
  public CMSEnvelopedDataOutputStream(OutputStream out,
				      ASN1ObjectID enclosedContentType,
				      AlgorithmIdentifier contentEncryptionAlgID,
				      Vector recipients,
				      boolean writeContent,
				      OriginatorInfo origInfo,
				      AttributeSet unprotectedAttribs)
    throws NoSuchAlgorithmException 
  {
    super(out);

    this.enclosedContentType = enclosedContentType;

	// The generator is seeded explicitly with 20 bytes from getSeed before the key generator uses
	// it.
	SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
	byte[] seed = SecureRandom.getSeed(20);
	sr.setSeed(seed);

    // The two-argument getAlgoName form names the key generator, while the one-argument form below
    // names the cipher, to which addPadding is applied.
    String algoName = CMSUtils.getAlgoName(contentEncryptionAlgID, true);
    KeyGenerator kg = KeyGenerator.getInstance(algoName);
    kg.init(sr);
    contentEncryptionKey = kg.generateKey();

    cipher = null;
    try { 
      String cipherAlgoName = CMSUtils.getAlgoName(contentEncryptionAlgID);
      cipher = Cipher.getInstance(CMSUtils.addPadding(cipherAlgoName));
      // A CBC cipher gets a fresh one-block IV, and the identifier that is written out is rebuilt to
      // carry it so recipients can decrypt; other modes keep the caller's identifier unchanged.
      if (cipherAlgoName.indexOf("CBC") != -1)
      {
	// The IV is one cipher block long, e.g. 16 bytes for AES-CBC or 8 bytes for DES-EDE3-CBC.
	byte[] iv = CMSUtils.generateRandomBytes(cipher.getBlockSize());
	cipher.init(Cipher.ENCRYPT_MODE, 
		    contentEncryptionKey,
		    new IvParameterSpec(iv));
	this.contentEncryptionAlgID = 
          new CBCAlgorithmIdentifier(contentEncryptionAlgID.getOID(), iv);
      }
      else 
      {
	cipher.init(Cipher.ENCRYPT_MODE, 
		    contentEncryptionKey);

	this.contentEncryptionAlgID = contentEncryptionAlgID;
      }
    }
    catch (InvalidKeyException ex) { throw new NoSuchAlgorithmException(ex.toString()); }
    catch (NoSuchPaddingException ex) { throw new NoSuchAlgorithmException(ex.toString()); }
    catch (InvalidAlgorithmParameterException ex) { throw new NoSuchAlgorithmException(ex.toString()); }
    this.recipients = recipients;
    this.writeContent = writeContent;
    this.origInfo = origInfo;
    this.unprotectedAttribs = unprotectedAttribs;
    writingToConnector = false;
  }

  /**
   * Constructs an CMSEnvelopedDataOutputStream.
   */
  public CMSEnvelopedDataOutputStream(CMSOutputConnector conn,
				      ASN1ObjectID enclosedContentType,
				      AlgorithmIdentifier contentEncryptionAlgID,
				      Vector recipients,
				      boolean writeContent)
    throws NoSuchAlgorithmException 
  {
    // Same key and cipher setup as the stream constructor, but no originator info or unprotected
    // attributes, so the version is 0 unless a recipient spec forces 2.
    super(conn.getOutputStream());
    SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
	byte[] seed = SecureRandom.getSeed(20);
	sr.setSeed(seed);

    String algoName = CMSUtils.getAlgoName(contentEncryptionAlgID, true);
    KeyGenerator kg = KeyGenerator.getInstance(algoName);
    kg.init(sr);
    contentEncryptionKey = kg.generateKey();

    cipher = null;
    try { 
      String cipherAlgoName = CMSUtils.getAlgoName(contentEncryptionAlgID);
      cipher = Cipher.getInstance(CMSUtils.addPadding(cipherAlgoName));
      if (cipherAlgoName.indexOf("CBC") != -1)
      {
	byte[] iv = CMSUtils.generateRandomBytes(cipher.getBlockSize());
	cipher.init(Cipher.ENCRYPT_MODE, 
		    contentEncryptionKey,
		    new IvParameterSpec(iv));
	this.contentEncryptionAlgID = 
          new CBCAlgorithmIdentifier(contentEncryptionAlgID.getOID(), iv);
      }
      else 
      {
	cipher.init(Cipher.ENCRYPT_MODE, 
		    contentEncryptionKey);

	this.contentEncryptionAlgID = contentEncryptionAlgID;
      }
    }
    catch (InvalidKeyException ex) { throw new NoSuchAlgorithmException(ex.toString()); }
    catch (NoSuchPaddingException ex) { throw new NoSuchAlgorithmException(ex.toString()); }
    catch (InvalidAlgorithmParameterException ex) { throw new NoSuchAlgorithmException(ex.toString()); }

    this.recipients = recipients;
    this.writeContent = writeContent;
    this.enclosedContentType = enclosedContentType;
    writingToConnector = true;
  }

  /**
   * Constructs an CMSEnvelopedDataOutputStream.
   */
  public CMSEnvelopedDataOutputStream(CMSOutputConnector conn,
				      ASN1ObjectID enclosedContentType,
				      AlgorithmIdentifier contentEncryptionAlgID,
				      Vector recipients,
				      boolean writeContent,
				      OriginatorInfo origInfo,
				      AttributeSet unprotectedAttribs)
    throws NoSuchAlgorithmException 
  {
    // Connector variant that also carries originator info and unprotected attributes.
    super(conn.getOutputStream());
    this.enclosedContentType = enclosedContentType;
    SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
	byte[] seed = SecureRandom.getSeed(20);
	sr.setSeed(seed);

    String algoName = CMSUtils.getAlgoName(contentEncryptionAlgID, true);
    KeyGenerator kg = KeyGenerator.getInstance(algoName);
    kg.init(sr);
    contentEncryptionKey = kg.generateKey();

    cipher = null;
    String cipherAlgoName = null;
    try { 
	  cipherAlgoName = CMSUtils.getAlgoName(contentEncryptionAlgID);
      cipher = Cipher.getInstance(CMSUtils.addPadding(cipherAlgoName));
      if (cipherAlgoName.indexOf("CBC") != -1)
      {
	byte[] iv = CMSUtils.generateRandomBytes(cipher.getBlockSize());
	cipher.init(Cipher.ENCRYPT_MODE, 
		    contentEncryptionKey,
		    new IvParameterSpec(iv));
	this.contentEncryptionAlgID = 
          new CBCAlgorithmIdentifier(contentEncryptionAlgID.getOID(), iv);
      }
      else 
      {
	cipher.init(Cipher.ENCRYPT_MODE, 
		    contentEncryptionKey);

	this.contentEncryptionAlgID = contentEncryptionAlgID;
      }
    }
    catch (InvalidKeyException ex) { throw new NoSuchAlgorithmException(ex.toString()); }
    catch (NoSuchPaddingException ex) { throw new NoSuchAlgorithmException(ex.toString()); }
    catch (InvalidAlgorithmParameterException ex) { throw new NoSuchAlgorithmException(ex.toString()); }

    this.recipients = recipients;
    this.writeContent = writeContent;
    this.origInfo = origInfo;
    this.unprotectedAttribs = unprotectedAttribs;
    writingToConnector = true;
  }

  /**
   * Guards ensurePrefaceOutput so the headers and recipient infos are emitted only once.
   */
  private boolean prefaceOutput = false;

  private void ensurePrefaceOutput()
    throws IOException 
  {
    if (!prefaceOutput)
    {
      if (!writingToConnector)
      {
	// Output the wrapping ContentInfo
	ASN1Utils.outputHeader(out, 16, 0);
	CMS.id_envelopedData.output(out);
	ASN1Utils.outputHeader(out, 0, 128);
      }

      // Output the EnvelopedData sequence

      ASN1Utils.outputHeader(out, 16, 0);

      // Version 0 only when there is no originator info, every recipient is key-transport without
      // an SPKI, and there are no unprotected attributes; otherwise it is 2. For example, a single
      // KEK recipient yields 2. The loop stops as soon as version0 turns false.
      boolean version0 = true;
      if (origInfo != null)
	version0 = false;

      Enumeration e = recipients.elements();
      while (version0 && e.hasMoreElements())
      {
	CMSRecipientInfoSpec ris = (CMSRecipientInfoSpec)e.nextElement();
	if (!(ris instanceof CMSKeyTransRecipientInfoSpec))
	  version0 = false;
	else if (((CMSKeyTransRecipientInfoSpec)ris).getSPKI() != null)
	  version0 = false;
      }
      if (unprotectedAttribs != null)
	version0 = false;

      if (version0)
	ASN1Integer.outputValue(out, 0);
      else 
	ASN1Integer.outputValue(out, 2);

      if (origInfo != null)
	ASN1Utils.addImplicitTag(origInfo, 0).output(out);

      // Opens the RecipientInfos set, which is closed at the end-of-contents after the loop.
      ASN1Utils.outputHeader(out, 17, 0);

      try {
	Enumeration e1 = recipients.elements();

	while (e1.hasMoreElements())
	{
	  CMSRecipientInfoSpec spec = (CMSRecipientInfoSpec)e1.nextElement();
	  if (spec instanceof CMSKeyTransRecipientInfoSpec)
	  {
	    CMSKeyTransRecipientInfoSpec rispec = (CMSKeyTransRecipientInfoSpec)spec;

	    // A key-transport recipient is identified by getIASN when no SPKI is given, and by the
	    // SPKI otherwise. Both forms wrap the same content key under the recipient's key.
	    if (rispec.getSPKI() == null)
	    {
	      CMSKeyTransRecipientInfo ri
		= new CMSKeyTransRecipientInfo(contentEncryptionKey, 
					       rispec.getRecipientKey(), 
					       rispec.getIASN(),
					       rispec.getKeyEncryptionAlgID());
	      ri.output(out);
	    }
	    else
	    {
	      CMSKeyTransRecipientInfo ri
		= new CMSKeyTransRecipientInfo(contentEncryptionKey, 
					       rispec.getRecipientKey(), 
					       rispec.getSPKI(),
					       rispec.getKeyEncryptionAlgID());
	      ri.output(out);
	    }
	  }
	  else 
	  {
	    if (spec instanceof CMSKEKRecipientInfoSpec)
	    {
	      CMSKEKRecipientInfoSpec rispec = (CMSKEKRecipientInfoSpec)spec;
	      CMSKEKRecipientInfo ri = new CMSKEKRecipientInfo(contentEncryptionKey,
							       rispec);
	      // KEK recipient infos carry implicit tag 2, while key-transport infos are written
	      // untagged.
	      ASN1Utils.addImplicitTag(ri, 2)
		.output(out);
	    }
	    else 
              throw new IOException("unknown CMSRecipientInfo " );
	  }
	}
      }
      catch (NoSuchPaddingException ex) { throw new OutputGenerationException(ex); }
      catch (InvalidKeyException ex) { throw new OutputGenerationException(ex); }
      catch (NoSuchAlgorithmException ex) { throw new OutputGenerationException(ex); }
      catch (BadPaddingException ex) { throw new OutputGenerationException(ex); }
      catch (IllegalBlockSizeException ex) { throw new OutputGenerationException(ex); }
      catch (InvalidAlgorithmParameterException ex) { throw new OutputGenerationException(ex); }
      catch (InvalidKeySpecException ex) { throw new OutputGenerationException(ex); }

      ASN1Utils.outputEndOfContents(out);

      // Created only after the recipient set is closed, so the encrypted content follows the
      // recipient infos in the output.
      content_out = new ECIOutputStream(out, cipher, enclosedContentType);
      content_out.writeInitial(writeContent);
      prefaceOutput = true;
    }
  }

  public void terminate()
    throws IOException 
  {
    // Calling ensurePrefaceOutput here means a stream with no bytes written still yields a
    // complete structure with empty encrypted content.
    ensurePrefaceOutput();
    content_out.writeFinal();
    // Unprotected attributes follow the encrypted content with implicit tag 1.
    if (unprotectedAttribs != null)
    {
      ASN1Utils.addImplicitTag(unprotectedAttribs, 1).output(out);
    }
 	// Closes the EnvelopedData sequence opened in ensurePrefaceOutput.
 	ASN1Utils.outputEndOfContents(out);
    if (!writingToConnector)
    {
      // These two markers close the ContentInfo wrapper headers written only when not using a
      // connector.
      ASN1Utils.outputEndOfContents(out);
      ASN1Utils.outputEndOfContents(out);
    }
    else 
      ((CMSOutputStream)out).terminate();
    terminated = true;
  }
  
  /**
   * Every content byte goes through content_out, so nothing reaches out unencrypted after the
   * preface.
   */
  public void write(int ch)
    throws IOException 
  {
    ensurePrefaceOutput();
    content_out.write(ch);
  }

  public void write(byte[] b, int offset, int len)
    throws IOException 
  {
    ensurePrefaceOutput();
    content_out.write(b, offset, len);
  }

  /**
   * Ensures the closing markers are written before the underlying stream is closed.
   */
  public void close()
    throws IOException 
  {
    if (!terminated)
      terminate();
    super.close();
  }
  
  /**
   * Reports the EnvelopedData OID to the enclosing layer, whatever the inner content type is.
   */
  public ASN1ObjectID getExposedContentType() 
  {
    return CMS.id_envelopedData;
  }
  
}
