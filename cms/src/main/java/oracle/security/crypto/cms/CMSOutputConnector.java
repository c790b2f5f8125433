package oracle.security.crypto.cms;

import java.io.OutputStream;

/**
 * A CMS output connector writes one layer of a CMS object; what is written
 * to its stream becomes the content of that layer. Its stream is a
 * {@link CMSOutputStream}, so an outer layer can terminate it.
 */
public interface CMSOutputConnector
{
  /**
   * Returns the connector's output stream.
   */
  OutputStream getOutputStream();
}
