package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * A CMS input connector reads one layer of a CMS object and hands out the
 * enclosed content as a stream, which may be read by another connector.
 */
public interface CMSInputConnector
{
  /**
   * Returns the content type of the enclosed content.
   *
   * @exception IOException If an I/O error occurs while reading
   */
  ASN1ObjectID getEnclosedContentType() throws IOException;

  /**
   * Returns the stream of the enclosed content.
   */
  InputStream getInputStream();
}
