package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;

/**
 * CMSCompressedDataOutputStream implements streaming compressed data output to be encapsulated by CMS.
 * <p>
 * The data content is <strong>compressed</strong> before it is serialized to CMS format, after the
 * compression algorithm identifier structure has been written. Thus, writing of the subsequent data will be
 * slightly delayed by buffering. CMS solutions via streaming connectors are especially useful when dealing with
 * large amounts of input data with limited memory resources.
 * <p>
 * <code>CMSCompressedDataOutputStream</code> finalizes outputting the CMS object when calling <code>terminate()
 * </code>.
 * 
 */
public class CMSCompressedDataOutputStream 
  extends CMSOutputStream
{

  private DeflaterOutputStream  deflater;

  private AlgorithmIdentifier  compressionAlgID;
  private boolean              writingToConnector;

  private boolean              terminated = false;
  private boolean              writeEContentInfo;

  private ASN1ObjectID	       contentType;

  private CIOutputStream               content_out;


  /**
   * Creates a new CMSCompressedDataOutputStream object to write to a given <code>OutputStream</code>.
   * 
   * @param out
   *            Output stream to write compressed information to.
   * @param compressionAlgID
   *            An ASN.1 object identifier for a compression algorithm to apply to the enclosed data.
   *            Presently only {@link CMS#id_alg_zlibCompress} is supported.
   * @param contentType
   *            ASN.1 object ID of a CMS content type derived from the {@link CMS} class
   * 
   * @throws AlgorithmIdentifierException
   *             if the specified algorithm is not supported.
   */
  public CMSCompressedDataOutputStream (
    OutputStream out,
    AlgorithmIdentifier compressionAlgID,
    ASN1ObjectID contentType)
  throws AlgorithmIdentifierException
  {
    super(out);

    if (!compressionAlgID.equals(CMS.id_alg_zlibCompress))
      throw new AlgorithmIdentifierException(
        "Unsupported Compression Algorithm: " + compressionAlgID);

    this.compressionAlgID = compressionAlgID;

    //
    // Save for later construction of ContentInfo object
    //
    this.contentType = contentType; 

    writeEContentInfo = true;
    writingToConnector = false;
  }


  /**
   * Creates a new CMSCompressedDataOutputStream object writing to a given <code>CMSOutputConnector</code>.
   * 
   * @param conn
   *            Output connector to use for writing compression results.
   * @param compressionAlgID
   *            An ASN.1 object identifier for a compression algorithm to apply to the enclosed data.
   *            Presently only {@link CMS#id_alg_zlibCompress} is supported.
   * @param contentType
   *            ASN.1 object ID of a CMS content type derived from the {@link CMS} class
   * 
   * @throws AlgorithmIdentifierException
   *             if the specified algorithm is not supported.
   */
  public CMSCompressedDataOutputStream (
    CMSOutputConnector    conn,
    AlgorithmIdentifier   compressionAlgID,
    ASN1ObjectID contentType)
  throws AlgorithmIdentifierException
  {
    super(conn.getOutputStream());

    if (!compressionAlgID.equals(CMS.id_alg_zlibCompress))
      throw new AlgorithmIdentifierException(
        "Unsupported Compression Algorithm: " + compressionAlgID);

    this.compressionAlgID = compressionAlgID;

    //
    // Save for later construction of ContentInfo object
    //
    this.contentType = contentType; 

    writeEContentInfo = true;
    writingToConnector = true;
  }

  /**
   * Headers go out lazily on the first write or on terminate, so an empty stream still produces a
   * complete structure.
   */
  private boolean		prefaceOutput = false;

  private void ensurePrefaceOutput()
  throws IOException
  {
    if (!prefaceOutput) {

      if (!writingToConnector) {
        // ContentInfo SEQUENCE
        ASN1Utils.outputHeader(
          out,
          16,
          0);

        CMS.id_ct_compressedData.output(out);

        // [0] content
        ASN1Utils.outputHeader(
          out,
          0,
          128);
      }

      // CompressedData SEQUENCE
      ASN1Utils.outputHeader(
        out,
        16,
        0);

      // Version is always written as 0, which matches the only version the readers accept.
      ASN1Integer.outputValue(
        out, 0);

      compressionAlgID.output(out);

      content_out =
        new CIOutputStream(out, contentType, false);
      content_out.writeInitial();

      // The deflater writes into the encapsulated octet stream, so compressed bytes land inside
      // eContent.
      deflater = new DeflaterOutputStream(content_out);

      prefaceOutput = true;
    }
  }


  /**
   * Terminates the current object. The remaining compressed data and the terminating ASN.1 structures of the
   * serialized <code>CMSCompressedDataOutputStream</code> are written; when writing to a connector, the
   * underlying CMS output stream is terminated as well.
   * <p>
   * Since the output is compressed, the first block of output will <b>always </b> be written delayed.
   * 
   * @throws IOException
   *             if writing the compressed data or clean up operation fails
   */
  public void terminate()
  throws IOException
  {
    // Called so that a stream with no writes still emits the full headers before they are closed.
    ensurePrefaceOutput();

    // finish() flushes the remaining compressed data and trailer; it must come before writeFinal
    // closes the octet string.
    deflater.finish();

    content_out.writeFinal();

    // Closes the CompressedData SEQUENCE.
    ASN1Utils.outputEndOfContents(
      out);

    // On a plain stream, the [0] and ContentInfo layers opened in ensurePrefaceOutput are closed
    // here, innermost first.
    if (writingToConnector == false) {
      ASN1Utils.outputEndOfContents(
        out);

      ASN1Utils.outputEndOfContents(
        out);
    }
    else {
      ((CMSOutputStream) out).terminate();
    }

    // terminate is not guarded by this flag itself; only close checks it, so an explicit second
    // terminate writes the end markers again.
    terminated = true;
  }


  /**
   * Writes one <code>byte</code> to this stream. The byte to be written is in the least significant eight
   * bits of the argument. This byte will be <code>compress</code>'ed.
   * <p>
   * With regard to the CMS/ASN.1 structure, the first write-operation will write the CMS object
   * header for the compressed data.
   * 
   * @param ch
   *            data byte to be written
   * @throws IOException
   *             if writing the next block to the enclosed data fails.
   */
  public void write(int ch)
  throws IOException
  {
    ensurePrefaceOutput();

    deflater.write(ch);
  }


  /**
   * Writes a subarray of bytes to this stream. This function will <code>compress</code> the data.
   * <p>
   * Default implementation forwards to the <code>DeflaterOutputStream</code> instance compressing this data.
   * 
   * @param b
   *            Byte array to get data from.
   * @param off
   *            Offset in the array to start reading data.
   * @param len
   *            Number of bytes to consume from the given byte array.
   * @throws IOException
   *             if writing the next block to the enclosed data fails.
   */
  public void write(
    byte[] b,
    int off,
    int len)
  throws IOException
  {
    ensurePrefaceOutput();

    deflater.write(b, off, len);
  }


  /**
   * Finalizes the CMS object and closes this stream.
   * 
   * <code>CMSCompressedDataOutputStream</code> will invoke <code>terminate()</code> for you if you did not
   * call the method explicitly before.
   * 
   * @throws IOException
   *             if finalization of the CMS object fails.
   */
  public void close()
  throws IOException
  {
    // Avoids writing the end-of-contents markers twice after an explicit terminate.
    if (!terminated)
      terminate();

    super.close();
  }


  /**
   * Gets the CMS object ID for this object. The object ID will always be set to be {@link CMS#id_ct_compressedData}.
   */
  public ASN1ObjectID getExposedContentType()
  {
    return CMS.id_ct_compressedData;
  }
}
