package oracle.security.crypto.smime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import oracle.security.crypto.cms.CMSCompressedDataContentInfo;
import oracle.security.crypto.cms.CMSDataContentInfo;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;

/**
 * SmimeCompressed class implements compressed SMIME object.
 */
public class SmimeCompressed implements SmimeObject {

  /**
   * CMS compressed data content info of this object.
   */
  private CMSCompressedDataContentInfo cd;

  /**
   * Construct SmimeCompressed object from existing
   * CMSCompressedDataContentInfo. This constructor is package private and
   * is used in SmimeDataContentHandler.
   *
   * @param cd Instance of CMSCompressedDataContentInfo.
   */
  SmimeCompressed(CMSCompressedDataContentInfo cd) {
    // No null check is made here; the caller must pass a parsed content info.
    this.cd = cd;
  }

  /**
   * Construct SmimeCompressed object from a MIME structure using the default
   * compression algorithm (zlib).
   *
   * @param content contains the MIME structure.
   *
   * @throws MessagingException Thrown if the content contains an invalid
   *                            MimeBodyPart structure, or if there is a
   *                            problem accessing the content.
   * @throws IOException        Thrown if a problem occurs when reading from
   *                            the content.
   */
  public SmimeCompressed(MimeBodyPart content) throws MessagingException, IOException {
    this(content, Smime.id_alg_zlibCompress);
  }

  /**
   * Construct SmimeCompressed object from a MIME structure with the given
   * compression algorithm.
   *
   * @param content                  Contains the MIME body part.
   * @param contentCompressionAlgID  Specify the compression algorithm used to
   *                                 compress the content.
   *
   * @throws MessagingException Thrown if the content contains an invalid
   *                            MimeBodyPart structure, or if there is a
   *                            problem accessing the content.
   * @throws IOException        Thrown if a problem occurs when reading from
   *                            the content.
   */
    public SmimeCompressed(MimeBodyPart content, AlgorithmIdentifier contentCompressionAlgID)
    throws MessagingException, IOException {
    if (content == null)
      throw new InvalidInputException("message content is empty");
    // Only zlib is accepted; any other identifier is rejected even though this constructor takes
    // one.
    if (!contentCompressionAlgID.equals(Smime.id_alg_zlibCompress)) {
      throw new InvalidInputException("unsupported compression algorithm: "+
                                      contentCompressionAlgID);
    }
      
    // The instance is discarded, so only what its constructor does to the part counts; it has to
    // run before the part is turned into bytes for that to be included.
    new BodyPartUpdater(content);

    byte[] dc = SmimeUtils.toBytes(content);

    // A part that serializes to no bytes is rejected with the same message as a null part.
    if (dc == null || dc.length < 1) {
      throw new InvalidInputException("message content is empty");
    }

    try {
      cd = new CMSCompressedDataContentInfo(new CMSDataContentInfo(dc), contentCompressionAlgID);
    } catch (AlgorithmIdentifierException ex) {
      // Only the string of the original exception is kept; its cause and stack are lost.
      throw new InvalidInputException(ex.toString());
    }
  }

  /**
   * Construct SmimeCompressed from an input stream.
   *
   * @param is contains the smime object with the compressed data.
   *
   * @throws IOException Thrown if a problem occurs when reading from the 
   *                     input stream.
   */
  public SmimeCompressed(InputStream is)
  throws IOException {
    cd = new CMSCompressedDataContentInfo(is);
  }

  /**
   * Return CMSCompressedDataContentInfo of this SmimeCompressed object.
   * This method is package private and can't be called from outside.
   *
   * @return Instance of CMSCompressedDataContentInfo for this object.
   */
  CMSCompressedDataContentInfo getCD() {
     return cd;
  }

  /**
   * Return the enclosed body part.
   *
   * @return MimeBodyPart.
   *
   * @throws InvalidInputException Thrown if the enclosed content is not
   *                               of type 'data'.
   */
  public MimeBodyPart getEnclosedBodyPart() 
    throws AlgorithmIdentifierException, InvalidInputException, MessagingException {
    CMSDataContentInfo data;
    try {
      // Anything other than 'data' inside the compressed structure fails the cast and is reported
      // as invalid input.
      data = (CMSDataContentInfo) cd.getEnclosed();
    } catch (ClassCastException ex) {
      throw new InvalidInputException("Content-type 'data' expected");
    }
    
    // The decompressed bytes are parsed as a whole MIME part, headers included.
    return new MimeBodyPart(new UnsyncByteArrayInputStream(data.getData()));
  }

  /**
   * Returns content compression algorithm. 
   */
  public AlgorithmIdentifier getContentCompressionAlgID() {
    return cd.getCompressionAlgID();
  }

  /**
   * Generate the content type header of this object.
   *
   * @param useStandardContentTypes If true, no 'x-' mime types will be 
   *                                generated.
   * @return String containing the content type.
   */
  public String generateContentType(boolean useStandardContentTypes) {
    // The flag changes only the "x-" prefix; smime-type and file name are the same either way.
    if (useStandardContentTypes) {
      return "application/pkcs7-mime; smime-type=compressed-data; name=\"smime.p7m\"";
    } else {
      return "application/x-pkcs7-mime; smime-type=compressed-data; name=\"smime.p7m\"";
    }
  }

  /**
   * Generated the content type header of this object (using standard
   * content types).
   *
   * @see #generateContentType(boolean)
   *
   * @return String containing the content type.
   */
  public String generateContentType() {
    return generateContentType(true);
  }

  /**
   * Write the compressed data to an output stream.
   *
   * @param os       The output stream we are writing to.
   * @param mimeType The MIME type; not used.
   *
   * @throws IOException        Thrown if there is a problem writing to the
   *                            output stream.
   * @throws MessagingException Unspecified error occurred.
   */
  public void writeTo(OutputStream os, String mimeType)
  throws IOException, MessagingException {
    // mimeType is ignored; the output is always the encoded CMS structure.
    cd.output(os);
  }

}
