package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.zip.DeflaterOutputStream;

import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.util.FixedByteArrayOutputStream;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * The CMSCompressedDataContentInfo class encapsulates the type
 * <code>id-compressedData</code> according to [CMS].
 * <p>
 * The CMS content type <code>id-compressedData</code> describes the encapsulation of a compressed
 * data object. The CMS <code>EncapsulatedContentInfo</code> object is used to assign content-type and
 * content for the object which is to be compressed. The content is encapsulated as an ASN.1 <code>Octet
 * String</code> within the <code>CompressionData</code> structure.
 * <p>
 * <strong>ASN.1 Syntax definition of the ASN.1 type <code>CompressedData </code>:</strong>
 * 
 * <pre>
 *    CompressedData ::= SEQUENCE {
 *        version CMSVersion,
 *        compressionAlgorithm CompressionAlgorithmIdentifier,
 *        encapContentInfo EncapsulatedContentInfo
 *    }
 * </pre>
 * 
 */
public class CMSCompressedDataContentInfo 
  extends CMSContentInfo
{

  private AlgorithmIdentifier compressionAlgID;
  private CMSContentInfo	      contentInfo;
  private ASN1Integer			    version;
  private	boolean             writeDetached = false;

  private byte[] exposedContent = null;

  /**
   * Creates a new <code>CMSCompressedDataContentInfo</code> object as defined by [CMS].
   */
  public CMSCompressedDataContentInfo()
  {
    // create ASN.1 CONTENT INFO encapsulating a
    // ASN.1 object of type 'id_ct_compressedData'
    // as of CMS
    super(CMS.id_ct_compressedData);
  }


  /**
   * Creates a new <code>CMSCompressedDataContentInfo</code> object as defined by [CMS] for a given content to compress
   * and a given compression algorithm.
   * 
   * @param contentInfo
   *            A reference to existing <code>CMSContentInfo</code> object to compress.
   * @param compressionAlgID
   *            An ASN.1 object identifier for a compression algorithm to apply to the enclosed data.
   *            Presently only {@link CMS#id_alg_zlibCompress} is supported.
   * 
   * @throws AlgorithmIdentifierException
   *             if the specified algorithm is not supported.
   */
  public CMSCompressedDataContentInfo (
    CMSContentInfo		contentInfo,
    AlgorithmIdentifier compressionAlgID)
  throws AlgorithmIdentifierException
  {
    // create ASN.1 CONTENT INFO encapsulating a
    // ASN.1 object of type 'id_ct_compressedData'
    // as of CMS
    super(CMS.id_ct_compressedData);

    // A null contentInfo is rejected here, but a null compressionAlgID is not checked and fails
    // with a NullPointerException on the next line.
    if (contentInfo == null)
      throw new IllegalArgumentException("Null Content Info");

    // Only zlib is accepted; the same check is repeated by the streaming writer and by
    // inputContent when parsing, so all three paths agree on the one supported algorithm.
    if (!compressionAlgID.equals(CMS.id_alg_zlibCompress))
      throw new AlgorithmIdentifierException(
        "Unsupported Compression Algorithm: " + compressionAlgID);

    this.contentInfo = contentInfo; 
    this.compressionAlgID = compressionAlgID;

    // CompressedData is always built as version 0; inputContent and the input stream reject any
    // other version.
    this.version = new ASN1Integer(0L);
  }

  
  /**
   * Creates a new <code>CMSCompressedDataContentInfo</code> object as defined by [CMS] parsing the given stream.
   * 
   * @param is
   *            An input stream to parse.
   * @throws IOException
   *             if reading from the stream fails or if invalid input is read from the stream.
   */
  public CMSCompressedDataContentInfo(InputStream is)
  throws IOException
  {
    // create ASN.1 CONTENT INFO encapsulating a
    // ASN.1 object of type 'id_ct_compressedData'
    // as of CMS
    super(CMS.id_ct_compressedData);

    input(is);
  }


  protected void setExposedContent(byte[] expContent)
  {
    exposedContent = expContent;
  }


  /**
   * Get the reference content of the wrapped item, i.e. the encoded <code>CompressedData</code> structure
   * with the enclosed content compressed. The result is cached until the object is updated.
   */
  protected byte[] getExposedContent()
  {
    // The encoding is cached in exposedContent; update() clears it, so every mutator must call
    // update() or stale bytes are returned.
    if (exposedContent == null) {
      // With no enclosed content there is nothing to encode, and callers get null rather than an
      // exception.
      if (contentInfo == null) {
        return null;
      }
      
      try {
        UnsyncByteArrayOutputStream ddStore = new UnsyncByteArrayOutputStream(10240000);
  
        // The version and algorithm are written raw into ddStore; the outer SEQUENCE header is
        // prepended later, once the total length is known.
        version.output(ddStore);
        compressionAlgID.output(ddStore);

        ASN1Sequence s = new ASN1Sequence();

        // This inner sequence is the EncapsulatedContentInfo: the content type, then an optional
        // [0] explicit OCTET STRING with the compressed bytes.
        s.addElement(contentInfo.getContentType());

        byte[] buf = contentInfo.getExposedContent();
        // A null exposed content from the enclosed object, or a detached write, leaves out the [0]
        // element, so only the content type is encoded.
        if (buf != null && !writeDetached) {
          UnsyncByteArrayOutputStream ccStore = new UnsyncByteArrayOutputStream(256000);
          DeflaterOutputStream dfo = new DeflaterOutputStream(ccStore);

          dfo.write(buf, 0, buf.length);
          // finish() must run before toByteArray, or the deflate trailer and buffered output would
          // be missing from compbuf.
          dfo.finish();
          dfo.close();

          byte[] compbuf = ccStore.toByteArray();
          ASN1OctetString oct = new ASN1OctetString(compbuf);
          s.addElement(new ASN1GenericConstructed(oct, 0));
        }
  
        s.output(ddStore);

        buf = ddStore.toByteArray();

        // The header is built from the body length; for example a 300-byte body gives a long-form
        // length header in front of it.
        byte[] hdrbuf = Utils.toBytes(ASN1Sequence.makeHeader(buf.length));
        // The buffer is sized exactly to header plus body, so nothing may be written between these
        // two writes.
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
        throw new StreamableOutputException(
            "CMS Object is not initialized: "
              + ex.toString());
      }
    }
    
    return exposedContent;
  }


  /**
   * Sets whether this object is to be treated as detached.
   * 
   * @param writeDetached
   *            <code>true</code> for a detached version of the compressed data element,
   *            <code>false</code> for a non-detached version.
   */
  public void writeDetached(boolean writeDetached)
  {
    this.writeDetached = writeDetached;
    // Clears the cached encoding so the next getExposedContent rebuilds it.
    update();
  }


  /**
   * Replace the current content of this CompressedData with the given
   * <code>CMSContentInfo</code> object.
   * 
   * @param content
   *            A <code>CMSContentInfo</code> object to enclose.
   */
  public void setEnclosed(CMSContentInfo content)
  {
    if (content == null)
      throw new IllegalArgumentException("Null Content Info");

    contentInfo 	= content;
    update();
  }


  /**
   * Return the <code>CMSContentInfo</code> object containing the
   * encapsulated CMS data.
   */
  public CMSContentInfo getEnclosed()
  {
    return contentInfo;
  }


  /**
   * Gets the object ID for the encapsuled content type.
   */
  public ASN1ObjectID getEnclosedContentType()
  {
    return contentInfo.getContentType();
  }


  /**
   * Gets the object ID for the compression algorithm in use.
   */
  public AlgorithmIdentifier getCompressionAlgID()
  {
    return compressionAlgID;
  }


  /**
   * Returns the numeric version for this CMS data structure.
   */
  public BigInteger getVersionNumber()
  {
    return version.getValue();
  }


  /**
   * Gets the version object for this Compressed Data message.
   */
  public ASN1Integer getVersion()
  {
    return version;
  }


  /**
   * Returns <code>true</code> if the content of this object is detached.
   */
  public boolean isDetached()
  {
    if (contentInfo == null)
      return true;

    ASN1ObjectID cType = contentInfo.getContentType();

    // Enveloping CMS types always carry their own content, so the compressed wrapper counts as
    // non-detached whatever the inner object reports.
    if (cType.equals(CMS.id_digestedData)    ||
        cType.equals(CMS.id_signedData)      ||
        cType.equals(CMS.id_ct_authData)     ||
        cType.equals(CMS.id_encryptedData)   ||
        cType.equals(CMS.id_envelopedData)   ||
        cType.equals(CMS.id_ct_compressedData)) {
      return false;
    }

    return contentInfo.isDetached();
  }


  /**
   * Returns the string representation of the content of this object on the ASN.1 level.
   */
  public String toString()
  {
    // Throws a NullPointerException when version, algorithm or content were never set.
    StringBuffer stbuf = new StringBuffer(32);

    stbuf.append(
      "Version: " + version.intValue() + '\n');
    stbuf.append(
      "CompressionAlgID: " + compressionAlgID.toString() + '\n');

    stbuf.append(
        "Encapsulated Content-Type: " + 
        contentInfo.getContentType() + '\n');

    if (isDetached())
      stbuf.append(
        "detached CMS 'compressedData' object \n");
    else
      stbuf.append(
        "CMS 'compressedData' object, encloses " + contentInfo.toString() + '\n');

    return stbuf.toString();
  }


  /**
   * Returns a hash code for this object. The result is computed upon serialization of the object on the
   * ASN.1 level and thus, may not be considered to be cryptographically sound.
   */
  public int hashCode()
  {
    // The hash is taken over the full serialized form, so it changes whenever any field changes
    // and costs a complete encoding on every call.
    try {
      UnsyncByteArrayOutputStream bos = new UnsyncByteArrayOutputStream();

      output(bos);
      // The bytes go through the platform default charset, so the hash can differ between JVMs
      // with different default encodings.
      return new String(bos.toByteArray())
        .hashCode();
    }
    catch (IOException ex) {
      throw new StreamableOutputException(ex.toString());
    }
  }


  /**
   * Compares the given object with this object.
   * 
   * @return <code>true</code>, if the given object represents the same object as this object. The
   *         determination is done by comparing the encodings.
   */
  public boolean equals(Object obj)
  {
    if (!(obj instanceof CMSCompressedDataContentInfo))
      return false;

    return Utils.areEqual(Utils.toBytes(this), Utils.toBytes((CMSCompressedDataContentInfo) obj));
  }


  protected void inputContent (InputStream is)
  throws IOException
  {
    ASN1SequenceInputStream dd = new ASN1SequenceInputStream(is);

    version = new ASN1Integer(dd);
    // Versions other than 0 are rejected before anything else is read.
    if (!version.equals(0))
      throw new VersionException(
        "Expected Version 0 but got Version " +
        version.getValue());

    compressionAlgID = new AlgorithmIdentifier(dd);

    if (!compressionAlgID.equals(CMS.id_alg_zlibCompress))
      throw new InvalidInputException(
        "Unsupported Compression Algorithm: " + compressionAlgID);

    EncapsulatedContentInfo encap_info =
      new EncapsulatedContentInfo(dd, true);

    contentInfo = encap_info.getCMSContentInfo();

    // Consumes the end of the CompressedData sequence, so the stream is left right after this
    // structure.
    dd.terminate();

    // A detached inner object marks this wrapper as detached too; it is never reset to false here.
    if (contentInfo.isDetached())
      writeDetached = true;
  }


  protected void update()
  {
    super.update();
    // Called from every mutator; drops the cached encoding so it is rebuilt on demand.
    exposedContent = null;
  }
}
