package oracle.security.crypto.smime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import oracle.security.crypto.cms.CMSDataContentInfo;
import oracle.security.crypto.cms.CMSEnvelopedDataContentInfo;
import oracle.security.crypto.cms.CMSUtils;
import oracle.security.crypto.cms.UnknownRecipientException;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;

/**
 * SmimeEnveloped class implements enveloped SMIME object.
 */
public class SmimeEnveloped implements SmimeObject {

  // this is a CMS Enveloped Data Content Info object.
  private CMSEnvelopedDataContentInfo ed;

  /**
   * Used for a content info that is already parsed; no null check is made, and every method except
   * recipients() dereferences the field.
   */
  SmimeEnveloped(CMSEnvelopedDataContentInfo ed) {
    this.ed = ed;
  }

  /**
   * Construct an SmimeEnveloped object from a MIME structure and specific
   * content encryption algorithm.
   *
   * @param content                  Content of the SMIME object.
   * @param contentEncryptionAlgID   Specific content encryption algorithm.
   *
   * @throws MessagingException Thrown if the content contains an invalid
   *                            MimeBodyPart structure, or if there is a
   *                            problem accessing the content.
   * @throws IOException        Thrown if a problem occurs when reading from 
   *                            the content.
   */
  public SmimeEnveloped(MimeBodyPart content,
                        AlgorithmIdentifier contentEncryptionAlgID)
    throws MessagingException, IOException {
    // A null part is rejected before any serialization is attempted.
    if (content == null)
      throw new InvalidInputException("message content is empty");

    // The instance is discarded, so only what its constructor does to the part counts; it runs
    // before the part is turned into bytes.
    new BodyPartUpdater(content);

    byte[] dc = SmimeUtils.toBytes(content);

    // A part that serializes to no bytes is rejected with the same message as a null part.
    if (dc == null || dc.length < 1) {
      throw new InvalidInputException("message content is empty");
    }

    // No recipient is given here; recipients are added afterwards with addRecipient, before
    // writeTo. The four cipher exceptions are reduced to their strings in InvalidInputException,
    // losing cause and stack.
    try {
      ed = new CMSEnvelopedDataContentInfo(new CMSDataContentInfo(dc),
                                           contentEncryptionAlgID);
    } catch (NoSuchAlgorithmException ex) {
      throw new InvalidInputException(ex.toString());
    } catch (IllegalBlockSizeException ex) {
      throw new InvalidInputException(ex.toString());
    } catch (BadPaddingException ex) {
      throw new InvalidInputException(ex.toString());
    } catch (NoSuchPaddingException ex) {
      throw new InvalidInputException(ex.toString());
    }
  }

  /**
   * Reads an existing enveloped structure; its content is only decrypted later, by
   * getEnclosedBodyPart with a recipient key.
   */
  public SmimeEnveloped(InputStream is) throws IOException {
    ed = new CMSEnvelopedDataContentInfo(is);
  }

  /**
   * Return CMSEnvelopedDataContentInfo of this SmimeEnveloped object.
   */
  CMSEnvelopedDataContentInfo getED() {
     return ed;
  }

  /**
   * Retrieves the enclosed MIME body part. The private key and the
   * recipient's certificate must be passed in.
   *
   * @return MimeBodyPart.
   *
   * @throws NoSuchAlgorithmException Thrown if the algorithm used to decrypt
   *                                  the enclosed content is not available.
   * @throws InvalidKeyException      Thrown if the private key is invalid.
   * @throws UnknownRecipientException Thrown if no matching recipient was
   *                                   found for the given private key or
   *                                   certificate.
   * @throws IOException              Thrown if a problem occurred when reading
   *                                  from a content.
   * @throws CertificateEncodingException Thrown if there is a problem
   *                                  encoding the certificate.
   * @throws InvalidInputException    Thrown if the enclosed content is not
   *                                  of type 'data'.
   */
  
  public MimeBodyPart getEnclosedBodyPart(PrivateKey recipientKey,
                                          X509Certificate recipientCert)
    throws NoSuchAlgorithmException, InvalidKeyException, UnknownRecipientException, IOException,
    CertificateEncodingException, InvalidInputException, MessagingException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    CMSDataContentInfo data;
    try {
      // The key and certificate pick the recipient entry used to decrypt; a result other than
      // 'data' fails the cast and is reported as invalid input.
      data = (CMSDataContentInfo) ed.getEnclosed(recipientKey, recipientCert);
    } catch (ClassCastException ex) {
      throw new InvalidInputException("Content-type 'data' expected");
    }

    // The decrypted bytes are parsed as a whole MIME part, headers included.
    return new MimeBodyPart(new UnsyncByteArrayInputStream(data.getData()));
  }

  /**
   * Returns the content encryption algorithm.
   */
  public AlgorithmIdentifier getContentEncryptionAlgID() {
    return ed.getContentEncryptionAlgID();
  }

  /**
   * Returns an Enumeration of the Recipients of this envelope.
   *
   * @return An Enumerator type object representing the list of
   *         recipients.
   */
  public Enumeration recipients() {
    // Returns null, not an empty enumeration, when no content info is held.
    if (ed == null)
      return null;

    return ed.recipients();
  }

  /**
   * Returns the encrypted content.
   *
   * @return The encrypted content bytes.
   */
  public byte[] getEncryptedContent() {
    return ed.getEncryptedContent();
  }

  /**
   * Generate the content type header of this object.
   *
   * @param useStandardContentTypes If true, no 'x-' mime types will be
   *                                generated.
   * @return String containing the content type.
   */
  public String generateContentType(boolean useStandardContentTypes) {
    // The flag changes only the "x-" prefix; smime-type and file name stay the same.
    if (useStandardContentTypes) {
      return "application/pkcs7-mime; smime-type=enveloped-data; name=\"smime.p7m\"";
    }
    else {
      return "application/x-pkcs7-mime; smime-type=enveloped-data; name=\"smime.p7m\"";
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
   * Adds another recipient to the list. The key encryption algorithm is
   * chosen from the algorithm of the certificate's public key.
   *
   * @param cert The recipient's certificate.
   *
   * @throws NoSuchAlgorithmException  The exception thrown when the algorithm
   *                                   could not be found.
   * @throws IllegalBlockSizeException The exception thrown when the block 
   *                                   size is wrong.
   * @throws BadPaddingException       Invalid padding exception.
   * @throws NoSuchPaddingException    No such padding exception.
   * @throws InvalidKeyException       The key given is invalid.
   * @throws CertificateEncodingException Thrown if the certificate could
   *                                   not be encoded.
   * @throws IOException               Thrown when there is a fault in the
   *                                   output or input stream.
   */
  public void addRecipient(X509Certificate cert)
  throws NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException,
         NoSuchPaddingException, InvalidKeyException, CertificateEncodingException, IOException {

    // The key encryption algorithm comes from the public key's algorithm name; for example an RSA
    // key gives "RSA", which CMSUtils maps to an identifier.
    ed.addRecipient(cert, CMSUtils.getAlgoID(cert.getPublicKey().getAlgorithm()));
  }

  /**
   * Adds another recipient to the list, using the given key encryption
   * algorithm.
   *
   * @param cert                The recipient's certificate.
   * @param keyEncryptionAlgID  Specific key encryption algorithm.
   *
   * @throws NoSuchAlgorithmException  The exception thrown when the algorithm
   *                                   could not be found.
   * @throws NoSuchPaddingException    No such padding exception.
   * @throws IllegalBlockSizeException The exception thrown when the block
   *                                   size is wrong.
   * @throws BadPaddingException       Invalid padding exception.
   * @throws InvalidKeyException       The key given is invalid.
   * @throws CertificateEncodingException Thrown if the certificate could
   *                                   not be encoded.
   * @throws IOException               Thrown when there is a fault in the output
   *                                   or input stream.
   */
  public void addRecipient(X509Certificate cert, AlgorithmIdentifier keyEncryptionAlgID)
  throws NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, 
         BadPaddingException, InvalidKeyException, CertificateEncodingException, IOException {
    // The given identifier is used as is, with no check against the certificate's key type.
    ed.addRecipient(cert, keyEncryptionAlgID);
  }

  /**
   * Write the enveloped data to an output stream.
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
    ed.output(os);
  }

}
