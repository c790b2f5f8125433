package oracle.security.crypto.smime;

import java.io.File;

import javax.activation.FileDataSource;

/**
 * multipart/signed FileDataSource.
 *
 */
class MultipartFileDataSource extends FileDataSource {

  /**
   * Content type header of the signature.
   */
  private final String contentTypeHeader;

  /**
   * Default signature header.
   */
  private static final String DEFAULT_CONTENT_TYPE_HEADER = "multipart/signed; protocol=\"application/pkcs7-signature\"; micalg=sha1; boundary=\"SMS:FZUGIiu8BpSU1eqjxkVdZeLSFJk=\"";

  /**
   * Construct MultipartFileDataSource with default content type header.
   *
   * @param file The file.
   */
  public MultipartFileDataSource(File file) {
    // The default header names a fixed boundary, so the file's parts must be separated by exactly
    // that boundary to be read as this multipart/signed message.
    this(file, DEFAULT_CONTENT_TYPE_HEADER);
  }

  /**
   * Construct MultipartFileDataSource.
   *
   * @param file              The file.
   * @param contentTypeHeader The content type header.
   */
  public MultipartFileDataSource(File file, String contentTypeHeader) {
    super(file);

    this.contentTypeHeader = contentTypeHeader;
  }

  /**
   * Construct MultipartFileDataSource with default content type header.
   *
   * @param name The file name.
   */
  public MultipartFileDataSource(String name) {
    this(name, DEFAULT_CONTENT_TYPE_HEADER);
  }

  /**
   * Construct MultipartFileDataSource.
   *
   * @param name              The file name.
   * @param contentTypeHeader The content type header.
   */
  public MultipartFileDataSource(String name, String contentTypeHeader) {
    super(name);

    this.contentTypeHeader = contentTypeHeader;
  }

  /**
   * Return MIME content type of the data source. Multipart types are
   * replaced by the configured content type header.
   *
   * @return content type.
   */
  public String getContentType() {
    String s = super.getContentType();

    // Any type beginning with "multipart", whatever its subtype, is replaced by the configured
    // header; other types are returned as the file type map reports them.
    if (s.startsWith("multipart")) {
      return contentTypeHeader;
    }
    else {
      return s;
    }
  }
}
