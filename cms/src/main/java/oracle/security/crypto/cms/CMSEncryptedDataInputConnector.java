package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.SecretKey;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * A cms decoding connector for EncryptedData objects.
 * See also: CMSEncryptedDataInputStream
 */
public class CMSEncryptedDataInputConnector implements CMSInputConnector {
  /**
   * Wraps a single decrypting stream; reading its inner content type triggers parsing of the
   * header.
   */
  private CMSEncryptedDataInputStream edIn;

  /**
   * Constructs a cms decoding connector.
   * 
   * @param in a cms encrypted-data message source.
   * @param contentEncryptionKey the encrypted data encryption key.
   */
  public CMSEncryptedDataInputConnector(InputStream in, 
                                        SecretKey contentEncryptionKey) {
    // Nothing is read here; parsing begins on the first call to the stream.
    edIn =
        new CMSEncryptedDataInputStream(in, contentEncryptionKey);
  }
  
  /**
   * Constructs a cms decoding connector.
   * 
   * @param conn a cms input connector for an encrypted data message source
   * @param contentEncryptionKey the encrypted data encryption key.
   */
  public CMSEncryptedDataInputConnector(CMSInputConnector conn, 
                                        SecretKey contentEncryptionKey) {
    // The given connector has already removed the outer ContentInfo, so this stream starts at the
    // encryptedData SEQUENCE.
    edIn =
        new CMSEncryptedDataInputStream(conn, contentEncryptionKey);
  }  
  
  /** 
   * Gets the content-type of the 'inner' content.
   * 
   * @return The enclosed type.
   * @exception IOException if the input cannot be read
   * @see oracle.security.crypto.asn1.ASN1ObjectID
   */
  public ASN1ObjectID getEnclosedContentType() throws IOException {
    // Reading this forces the encryptedData header and the algorithm identifier to be parsed.
    return edIn.getEnclosedContentType();
  }
  
  /** 
   * Gets the underlying cms content stream. 
   *
   * @return The enclosed input stream.
   */
  public InputStream getInputStream() {
    return edIn;
  }
}
