package oracle.security.crypto.cms;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base class of the streams that write a CMS object whose content is
 * given through write().
 */
public abstract class CMSOutputStream extends FilterOutputStream
{
  /**
   * Bytes written to this stream go to out. terminate must run after the last write to complete
   * the object.
   */
  protected CMSOutputStream(OutputStream out)
  {
    super(out);
  }

  /**
   * Writes the rest of the CMS object after its content.
   *
   * @exception IOException If writing fails
   */
  public abstract void terminate() throws IOException;
}
