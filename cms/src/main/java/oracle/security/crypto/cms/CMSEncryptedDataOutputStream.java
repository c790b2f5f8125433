package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgorithmIdentifier;

/**
 * Produce an output stream version of EncryptedData.
 *
 * The data format of this object is:
 * 
 * <PRE>
 *      EncryptedData ::= SEQUENCE {
 *         version CMSVersion,
 *         encryptedContentInfo EncryptedContentInfo,
 *         unprotectedAttrs [1] IMPLICIT UnprotectedAttributes
 *            OPTIONAL }
 * 
 *      EncryptedContentInfo ::= SEQUENCE {
 *         contentType ContentType,
 *         contentEncryptionAlgorithmIdentifier
 *            ContentEncryptionAlgorithmIdentifier,
 *         encryptedContent [0] IMPLICIT EncryptedContent OPTIONAL }
 * 
 *      ContentType ::= OBJECT IDENTIFIER
 * 
 *      EncryptedContent ::= OCTET STRING
 * </PRE>
 */
public class CMSEncryptedDataOutputStream extends CMSOutputStream
{
   private ASN1ObjectID enclosedContentType;

   private Cipher cipher;

   private ECIOutputStream content_out;

   private AttributeSet unprotectedAttributes;

   private boolean writeEncryptedOutput = true;

   /**
    * True only when built on a CMSOutputConnector. This changes both the preface written and how
    * terminate finishes.
    */
   private boolean writingToConnector;
   private boolean terminated = false;

   /** Construct a new output stream for EncryptedData.
    *  @param out The output stream to produce output onto.
    *  @param contentEncryptionKey The key for the content encryption
    *  algorithm.
    *  @param contentEncryptionAlgID Algorithm identifier of the
    *  content-encryption algorithm used with contentEncryptionKey
    *  @param enclosedContentType EncryptedData may enclose any ASN.1 material;
    *  identify which OID specifies the meaning of the encoded material
    *  @exception java.security.NoSuchAlgorithmException Thrown if the
    *  content-encryption algorithm is not available
    *  @exception java.security.InvalidKeyException Thrown if contentEncryptionKey
    *  is invalid
    */
   public CMSEncryptedDataOutputStream(OutputStream out,
				       SecretKey contentEncryptionKey,
				       AlgorithmIdentifier contentEncryptionAlgID,
				       ASN1ObjectID enclosedContentType
				       ) throws NoSuchAlgorithmException, InvalidKeyException
   {
      this(out, contentEncryptionKey, contentEncryptionAlgID,
	   enclosedContentType, null, true);
   }

   /** Construct a new output stream for EncryptedData.
    *  @param out The output stream to produce output onto.
    *  @param contentEncryptionKey The key for the content encryption
    *  algorithm.
    *  @param contentEncryptionAlgID Algorithm identifier of the
    *  content-encryption algorithm used with contentEncryptionKey
    *  @param enclosedContentType EncryptedData may enclose any ASN.1 material;
    *  identify which OID specifies the meaning of the encoded material
    *  @param unprotectedAttributes May be null.
    *  @exception java.security.NoSuchAlgorithmException Thrown if the
    *  content-encryption algorithm is not available
    *  @exception java.security.InvalidKeyException Thrown if contentEncryptionKey
    *  is invalid
    */
   public CMSEncryptedDataOutputStream(OutputStream out,
				       SecretKey contentEncryptionKey,
				       AlgorithmIdentifier contentEncryptionAlgID,
				       ASN1ObjectID enclosedContentType,
				       AttributeSet unprotectedAttributes)
      throws NoSuchAlgorithmException, InvalidKeyException
   {
      this(out, contentEncryptionKey, contentEncryptionAlgID,
	   enclosedContentType, unprotectedAttributes, true);
   }

   /** Construct a new output stream for EncryptedData.
    *  @param out The output stream to produce output onto.
    *  @param contentEncryptionKey The key for the content encryption
    *  algorithm.
    *  @param contentEncryptionAlgID Algorithm identifier of the
    *  content-encryption algorithm used with contentEncryptionKey
    *  @param enclosedContentType EncryptedData may enclose any ASN.1 material;
    *  identify which OID specifies the meaning of the encoded material
    *  @param unprotectedAttributes May be null.
    *  @param writeEncryptedOutput Whether the encrypted content is written
    *  into the encrypted content info.
    *  @exception java.security.NoSuchAlgorithmException Thrown if the
    *  content-encryption algorithm is not available
    *  @exception java.security.InvalidKeyException Thrown if contentEncryptionKey
    *  is invalid
    */
   public CMSEncryptedDataOutputStream(OutputStream out,
				       SecretKey contentEncryptionKey,
				       AlgorithmIdentifier contentEncryptionAlgID,
				       ASN1ObjectID enclosedContentType,
				       AttributeSet unprotectedAttributes,
				       boolean writeEncryptedOutput)
      throws NoSuchAlgorithmException, InvalidKeyException
   {
      super(out);
      
      try
      {
	 String algoName = CMSUtils.addPadding(CMSUtils.getAlgoName(contentEncryptionAlgID));
	 cipher = Cipher.getInstance(algoName);
	 // Only CBC transformations get an explicit IV: random bytes, one block of the cipher. Other
	 // modes are initialised with the key alone.
	 if (algoName.indexOf("CBC") != -1)
	 {
	    byte[] iv = CMSUtils.generateRandomBytes(cipher.getBlockSize());
	    cipher.init(Cipher.ENCRYPT_MODE, contentEncryptionKey, new IvParameterSpec(iv));
	 }
	 else
	 {
	    cipher.init(Cipher.ENCRYPT_MODE, contentEncryptionKey);
	 }
      }
      catch (NoSuchPaddingException ex)
      {
	 // Both provider failures are reported as NoSuchAlgorithmException to keep the declared throws
	 // list. Only the message text of the original exception is kept.
	 throw new NoSuchAlgorithmException(ex.toString());
      }
      catch (InvalidAlgorithmParameterException ex)
      {
         throw new NoSuchAlgorithmException(ex.toString());
      }
      this.enclosedContentType = enclosedContentType;
      this.writeEncryptedOutput = writeEncryptedOutput;
      this.unprotectedAttributes = unprotectedAttributes;
      writingToConnector = false;
   }

   /** Construct a new connector-stream for EncryptedData.
    *  @param conn The CMSOutputConnector to push output onto.
    *  @param contentEncryptionKey The key for the content encryption
    *  algorithm.
    *  @param contentEncryptionAlgID Algorithm identifier of the
    *  content-encryption algorithm used with contentEncryptionKey
    *  @param enclosedContentType EncryptedData may enclose any ASN.1 material;
    *  identify which OID specifies the meaning of the encoded material
    *  @exception java.security.NoSuchAlgorithmException Thrown if the
    *  content-encryption algorithm is not available
    *  @exception java.security.InvalidKeyException Thrown if contentEncryptionKey
    *  is invalid
    */
   public CMSEncryptedDataOutputStream(CMSOutputConnector conn,
				       SecretKey contentEncryptionKey,
				       AlgorithmIdentifier contentEncryptionAlgID,
				       ASN1ObjectID enclosedContentType
				      ) throws NoSuchAlgorithmException, InvalidKeyException
   {
      this(conn, contentEncryptionKey, contentEncryptionAlgID,
	   enclosedContentType, null, true);
   }

   /** Construct a new connector-stream for EncryptedData.
    *  @param conn The CMSOutputConnector to push output onto.
    *  @param contentEncryptionKey The key for the content encryption
    *  algorithm.
    *  @param contentEncryptionAlgID Algorithm identifier of the
    *  content-encryption algorithm used with contentEncryptionKey
    *  @param enclosedContentType EncryptedData may enclose any ASN.1 material;
    *  identify which OID specifies the meaning of the encoded material
    *  @param unprotectedAttributes May be null.
    *  @exception java.security.NoSuchAlgorithmException Thrown if the
    *  content-encryption algorithm is not available
    *  @exception java.security.InvalidKeyException Thrown if contentEncryptionKey
    *  is invalid
    */
   public CMSEncryptedDataOutputStream(CMSOutputConnector conn,
				       SecretKey contentEncryptionKey,
				       AlgorithmIdentifier contentEncryptionAlgID,
				       ASN1ObjectID enclosedContentType,
				       AttributeSet unprotectedAttributes)
      throws NoSuchAlgorithmException, InvalidKeyException
   {
      this(conn, contentEncryptionKey, contentEncryptionAlgID,
	   enclosedContentType, unprotectedAttributes, true);
   }

   /** Construct a new connector-stream for EncryptedData.
    *  @param conn The CMSOutputConnector to push output onto.
    *  @param contentEncryptionKey The key for the content encryption
    *  algorithm.
    *  @param contentEncryptionAlgID Algorithm identifier of the
    *  content-encryption algorithm used with contentEncryptionKey
    *  @param enclosedContentType EncryptedData may enclose any ASN.1 material;
    *  identify which OID specifies the meaning of the encoded material
    *  @param unprotectedAttributes May be null.
    *  @param writeEncryptedOutput Whether the encrypted content is written
    *  into the encrypted content info.
    *  @exception java.security.NoSuchAlgorithmException Thrown if the
    *  content-encryption algorithm is not available
    *  @exception java.security.InvalidKeyException Thrown if contentEncryptionKey
    *  is invalid
    */
   public CMSEncryptedDataOutputStream(CMSOutputConnector conn,
				       SecretKey contentEncryptionKey,
				       AlgorithmIdentifier contentEncryptionAlgID,
				       ASN1ObjectID enclosedContentType,
				       AttributeSet unprotectedAttributes,
				       boolean writeEncryptedOutput)
      throws NoSuchAlgorithmException, InvalidKeyException
   {
      // terminate casts out to CMSOutputStream, so the connector must hand back a CMSOutputStream
      // or terminate fails with a ClassCastException.
      super(conn.getOutputStream());
      try
      {
	 String algoName = CMSUtils.addPadding(CMSUtils.getAlgoName(contentEncryptionAlgID));
	 cipher = Cipher.getInstance(algoName);
	 // No IV is passed here, whatever the mode, so in encrypt mode the provider generates any
	 // parameters the cipher needs.
	 cipher.init(Cipher.ENCRYPT_MODE, contentEncryptionKey);
      }
      catch (NoSuchPaddingException ex)
      {
	 // Same mapping as the stream constructor. InvalidAlgorithmParameterException cannot arise,
	 // since no parameters are passed.
	 throw new NoSuchAlgorithmException(ex.toString());
      }
      this.enclosedContentType = enclosedContentType;
      this.writeEncryptedOutput = writeEncryptedOutput;
      this.unprotectedAttributes = unprotectedAttributes;
      writingToConnector = true;
   }

   private boolean prefaceOutput = false;
   /**
    * Writes the headers lazily, on the first write or on terminate, so an empty stream still
    * yields a complete EncryptedData. prefaceOutput makes it run once.
    */
   private void ensurePrefaceOutput() throws IOException
   {
      if (!prefaceOutput)
      {
	 // A connector supplies its own outer framing, so only a plain stream gets the ContentInfo
	 // SEQUENCE, the id_encryptedData OID and the [0] wrapper.
	 if (!writingToConnector)
	 {
            // These headers are open-ended, and each is closed by an end-of-contents marker in
            // terminate. The headers opened here and the markers written there must stay paired.
            ASN1Utils.outputHeader(out, 16, 0);
	    CMS.id_encryptedData.output(out);
            ASN1Utils.outputHeader(out, 0, 128);
	 }
         // The EncryptedData SEQUENCE itself, opened in both modes.
         ASN1Utils.outputHeader(out, 16, 0);
         // CMSVersion is 2 when unprotectedAttrs are present and 0 otherwise. This test must agree
         // with the one in terminate that writes the [1] attributes.
         if (unprotectedAttributes == null)
         {
            ASN1Integer.outputValue(out, 0);
         }
         else
         {
            ASN1Integer.outputValue(out, 2);
         }
         
         // content_out exists only after this point, so anything touching it must call
         // ensurePrefaceOutput first.
         content_out = new ECIOutputStream(out, cipher, enclosedContentType);
         content_out.writeInitial(writeEncryptedOutput);

         prefaceOutput = true;
      }
   }

   /** End the output of this CMSMessage.  Must be called to terminate
    *  operations on an output stream.
    *  @throws java.io.IOException May occur when closing stream.
    */
   public void terminate() throws IOException
   {
      // Forces the preface, so terminating an untouched stream still emits a well-formed
      // EncryptedData around empty content.
      ensurePrefaceOutput();
      // The encrypted content info must be finished before the [1] attributes, which follow it
      // inside EncryptedData.
      content_out.writeFinal();
      if (unprotectedAttributes != null)
      {
         ASN1Utils.addImplicitTag(unprotectedAttributes, 1).output(out);
      }
      ASN1Utils.outputEndOfContents(out); // EncryptedData
      // Closes the [0] and ContentInfo opened in ensurePrefaceOutput. In connector mode the
      // connector's stream closes its own layers instead.
      if (!writingToConnector)
      {
         ASN1Utils.outputEndOfContents(out); // [0] content
         ASN1Utils.outputEndOfContents(out); // ContentInfo
      }
      else
      {
         ((CMSOutputStream)out).terminate();
      }
      // terminate has no guard of its own, and a second call writes the trailers again. Only
      // close() consults this flag.
      terminated = true;
   }

   /** Write a single byte into the stream.
    *  @param ch The byte
    *  @exception java.io.IOException If thrown by underlying stream.
    */
   public void write(int ch) throws IOException
   {
      // Bytes written after terminate would land after the trailers, so write only before
      // terminate or close.
      ensurePrefaceOutput();
      content_out.write(ch);
   }

   /** Write a block of bytes into the stream.
    *  @param b The array containing bytes
    *  @param offset The starting point in the array
    *  @param len The length of bytes to be written
    *  @exception java.io.IOException If thrown by underlying stream.
    */
   public void write(byte[] b, int offset, int len) throws IOException
   {
      ensurePrefaceOutput();
      content_out.write(b, offset, len);
   }

   /** Close the stream.
    *  @exception java.io.IOException If thrown by underlying stream.
    */
   public void close() throws java.io.IOException
   {
      // Terminates at most once, then closes the underlying stream through super.
      if (!terminated)
         terminate();
      super.close();
   }

   /**
    * Reports the outer type, always id_encryptedData, never enclosedContentType.
    */
   public ASN1ObjectID getExposedContentType()
   {
      return CMS.id_encryptedData;
   }
}
