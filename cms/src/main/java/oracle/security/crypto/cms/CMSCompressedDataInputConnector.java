package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * CMSCompressedDataInputConnector class implements ASN.1 parsing and decompressing of CMS data. This connector allows
 * to decode the cms 'compressedData' object and to make the decoded data available for subsequent solutions, using a
 * <code>InputStream</code> interface.
 */
public class CMSCompressedDataInputConnector implements CMSInputConnector
{
  /**
   * All work is delegated to this stream; the connector only adapts it to the CMSInputConnector
   * interface.
   */
  private CMSCompressedDataInputStream compIn;

  /**
   * Create a new <code>CMSCompressedDataInputConnector</code> reading from an <code>InputStream</code>.
   */
  public CMSCompressedDataInputConnector(InputStream in)
  {
    // Used when the input begins with the outer ContentInfo wrapper.
    compIn = new CMSCompressedDataInputStream(in);
  }


  /**
   * Creates a new <code>CMSCompressedDataInputConnector</code> object as described by [CMS] with the given
   * {@link CMSInputConnector} as content input.
   * 
   * @param conn
   *            An instance of {@link CMSInputConnector} to chain for the implemented CMS object.
   */
  public CMSCompressedDataInputConnector(CMSInputConnector conn)
  {
    // A chained connector already supplies the bare CompressedData sequence, with no ContentInfo
    // wrapper, and parsing follows that.
    compIn = new CMSCompressedDataInputStream(conn);
  }


  /**
   * Returns the ASN.1 object ID for the enclosed data type. Other than <code>getContentType()</code> this
   * method reveals the enclosed type rather than the one assioated with this connector instance.
   * 
   * @return ASN.1 object ID of a CMS content type derived from the {@link CMS} class.
   * @throws IOException
   *             if the content type cannot be retrieved
   * @see CMSInputStream#getEnclosedContentType()
   */
  public ASN1ObjectID getEnclosedContentType ()
  throws IOException
  {
    return compIn.getEnclosedContentType();
  }


  /**
   * Returns an input stream connected to this connector for reading decoded content data.
   */
  public InputStream getInputStream()
  {
    return compIn;
  }
}
