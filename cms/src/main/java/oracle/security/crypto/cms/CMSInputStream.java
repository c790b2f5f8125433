package oracle.security.crypto.cms;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Base class of the streams that parse a CMS object and deliver its
 * enclosed content through read().
 */
public abstract class CMSInputStream extends FilterInputStream
{
  protected CMSInputStream(InputStream in)
  {
    // The wrapped stream supplies the encoded CMS object that subclasses parse and deliver as
    // content.
    super(in);
  }
}
