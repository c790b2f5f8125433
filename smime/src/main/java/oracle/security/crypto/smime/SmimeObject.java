package oracle.security.crypto.smime;

import java.io.IOException;
import java.io.OutputStream;

import javax.mail.MessagingException;

/**
 * The common interface of the S/MIME objects: each can name its own
 * MIME content type and write itself out as the content of a body part.
 *
 * @see SmimeDataContentHandler
 */
public interface SmimeObject
{
  /**
   * Write this object to an output stream as the content of a body part
   * of the given MIME type.
   *
   * @param os       the receiving output stream.
   * @param mimeType the MIME type of the body part; some objects ignore it.
   */
  public void writeTo(OutputStream os, String mimeType)
    throws IOException, MessagingException;

  /**
   * Generate the content type string that should be set in the
   * Content-Type header for this object, using the standard content types.
   *
   * @return content type
   */
  public String generateContentType();
}
