package oracle.security.crypto.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * Base class of the streams that parse a CMS object and deliver its
 * enclosed content through read().
 */
public abstract class CMSInputStream extends FilterInputStream
{
  protected CMSInputStream(InputStream in)
  {
    super(in);
  }

  /**
   * Finishes parsing the CMS object after its content; any content not yet
   * read is skipped.
   *
   * @exception IOException If the rest of the object cannot be read
   */
  public abstract void terminate() throws IOException;

  /**
   * Returns the content type of the enclosed content.
   *
   * @exception IOException If the start of the object cannot be read
   */
  public abstract ASN1ObjectID getEnclosedContentType() throws IOException;
}
