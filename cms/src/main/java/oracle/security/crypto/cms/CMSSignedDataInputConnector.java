package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * Reads a CMS 'signed-data' object and gives access to its enclosed
 * content through an input stream.
 */
public class CMSSignedDataInputConnector implements CMSInputConnector
{
  /**
   * All reading is delegated to this stream, which is also the one handed out by getInputStream.
   */
  private CMSSignedDataInputStream sdIn;

  public CMSSignedDataInputConnector(InputStream in)
  {
    sdIn = new CMSSignedDataInputStream(in);
  }

  public CMSSignedDataInputConnector(CMSInputConnector conn)
  {
    sdIn = new CMSSignedDataInputStream(conn);
  }

  /**
   * returns the content type of enclosed content by SignedData object
   *
   * @return ASN1ObjectID - content type
   * @exception IOException If an I/O error occurs while reading
   */
  public ASN1ObjectID getEnclosedContentType() throws IOException
  {
    // May read from the underlying input to reach the type, hence IOException.
    return sdIn.getEnclosedContentType();
  }

  public InputStream getInputStream()
  {
    return sdIn;
  }
}
