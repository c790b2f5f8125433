package oracle.security.crypto.cms;

import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * A CMS output connector writes one layer of a CMS object; what is written
 * to its stream becomes the content of that layer. Its stream is a
 * {@link CMSOutputStream}, so an outer layer can terminate it.
 */
public interface CMSOutputConnector
{
  /**
   * Returns the content type of the layer this connector writes.
   */
  ASN1ObjectID getExposedContentType();

  /**
   * Returns the connector's output stream.
   */
  OutputStream getOutputStream();
}
