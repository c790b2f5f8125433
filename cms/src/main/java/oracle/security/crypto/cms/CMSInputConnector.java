package oracle.security.crypto.cms;

import java.io.InputStream;

/**
 * A CMS input connector reads one layer of a CMS object and hands out the
 * enclosed content as a stream, which may be read by another connector.
 */
public interface CMSInputConnector
{
  /**
   * Returns the stream of the enclosed content.
   */
  InputStream getInputStream();
}
