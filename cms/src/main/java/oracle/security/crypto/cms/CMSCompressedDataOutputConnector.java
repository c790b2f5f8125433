package oracle.security.crypto.cms;

import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;

/**
 * CMSCompressedDataOutputConnector implements a connectable streaming interface to {@link CMSOutputStream} and
 * {@link CMSOutputConnector}. Data written to it is compressed and written as an encapsulating CMS
 * 'compressedData' object.
 * <p>
 * <code>CMSCompressedDataOutputConnector</code> consumes <code>CMSOutputConnector</code>'s in addition to
 * <code>OutputStream</code>'s and therefore may be chained with other CMS solutions.
 * <p>
 * This class uses a streaming interface. For performing the CMS solution on complete objects, see
 * {@link CMSCompressedDataContentInfo}.
 * 
 */
public class CMSCompressedDataOutputConnector 
  implements CMSOutputConnector
{

  /**
   * All writing and termination is delegated to this stream.
   */
  private CMSCompressedDataOutputStream compOut;

  /**
   * Creates a new <code>CMSCompressedDataOutputConnector</code> from a given <code>OutputStream</code>, using
   * an explicit algorithm identifier for the compression algorithm and a given content type.
   * 
   * @param out
   *            <code>OutputStream</code> to use for output of the compressed data result.
   * @param compressionAlgID
   *            An ASN.1 object identifier for a compression algorithm to apply to the enclosed data.
   *            Presently only {@link CMS#id_alg_zlibCompress} is supported.
   * @param contentType
   *            ASN.1 object ID of a CMS content type derived from the {@link CMS} class
   * 
   * @throws AlgorithmIdentifierException
   *             if the specified algorithm is not supported.
   */
  public CMSCompressedDataOutputConnector(
    OutputStream      out,
    AlgorithmIdentifier compressionAlgID,
    ASN1ObjectID      contentType)
  throws AlgorithmIdentifierException
  {
    // Throws AlgorithmIdentifierException for anything other than zlib, before any output is
    // written.
    compOut = new CMSCompressedDataOutputStream(
      out,
      compressionAlgID,
      contentType);
  }


  /**
   * Creates a new <code>CMSCompressedDataOutputConnector</code> from a given <code>CMSOutputConnector</code>,
   * using an explicit algorithm identifier for the compression algorithm and a given content type.
   * 
   * @param conn
   *            <code>CMSOutputConnector</code> to use for output of the compressed data result.
   * @param compressionAlgID
   *            An ASN.1 object identifier for a compression algorithm to apply to the enclosed data.
   *            Presently only {@link CMS#id_alg_zlibCompress} is supported.
   * @param contentType
   *            ASN.1 object ID of a CMS content type derived from the {@link CMS} class
   * 
   * @throws AlgorithmIdentifierException
   *             if the specified algorithm is not supported.
   */
  public CMSCompressedDataOutputConnector(
    CMSOutputConnector  conn,
    AlgorithmIdentifier compressionAlgID,
    ASN1ObjectID        contentType)
  throws AlgorithmIdentifierException
  {
    // When chained, only the bare CompressedData is written into the connector's stream, and
    // terminating it also terminates that stream.
    compOut = new CMSCompressedDataOutputStream(
      conn, compressionAlgID, contentType);
  }

  /**
   * Gets the CMS object ID for this object. The object ID will always be set to be {@link CMS#id_ct_compressedData}.
   */
  public ASN1ObjectID getExposedContentType()
  {
    // Always the compressed-data type, whatever inner content type was given, so the next
    // connector out wraps it with this type.
    return CMS.id_ct_compressedData;
  }


  /**
   * Return an output stream to write the data to be compressed to.
   */
  public OutputStream getOutputStream()
  {
    // Every write goes through deflation; close or terminate must be called, or the trailing
    // structures are never written.
    return compOut;
  }
}
