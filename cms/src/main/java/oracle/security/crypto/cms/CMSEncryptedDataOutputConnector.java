package oracle.security.crypto.cms;

import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgorithmIdentifier;

/**
 * An encoding connector for EncryptedData objects.
 * See also: CMSEncryptedDataOutputStream
 */
public class CMSEncryptedDataOutputConnector implements CMSOutputConnector {
  /**
   * The single stream returned by getOutputStream; it must be closed to complete the encoding.
   */
  private CMSEncryptedDataOutputStream edOut;
  
  /**
   * Constructs a cms encoding connector.
   * 
   * @param out the underlying message sink
   * @param contentEncryptionKey the data encryption key
   * @param contentEncryptionAlgID the data encryption algorithm
   * @param enclosedContentType the content-type of the object to be encrypted
   * @exception InvalidKeyException if the key is invalid
   * @exception NoSuchAlgorithmException if the algorithm is invalid
   */
  public CMSEncryptedDataOutputConnector(OutputStream out,
                                     SecretKey contentEncryptionKey,
                                     AlgorithmIdentifier contentEncryptionAlgID,
                                     ASN1ObjectID enclosedContentType)
    throws NoSuchAlgorithmException, InvalidKeyException {
    // Called without attributes, this leaves the attribute and writeEncryptedOutput defaults to
    // the stream's own constructor.
    edOut = 
        new CMSEncryptedDataOutputStream(out, contentEncryptionKey, 
                                        contentEncryptionAlgID, enclosedContentType);
  }

  /**
   * Constructs a cms encoding connector.
   * 
   * @param out the underlying message sink
   * @param contentEncryptionKey the data encryption key
   * @param contentEncryptionAlgID the data encryption algorithm
   * @param enclosedContentType the content-type of the object to be encrypted
   * @param unprotectedAttributes - as the name implies
   * @exception InvalidKeyException if the key is invalid
   * @exception NoSuchAlgorithmException if the algorithm is invalid
   */
  public CMSEncryptedDataOutputConnector(OutputStream out,
                                      SecretKey contentEncryptionKey,
                                      AlgorithmIdentifier contentEncryptionAlgID,
                                      ASN1ObjectID enclosedContentType,
                                      AttributeSet unprotectedAttributes)
    throws NoSuchAlgorithmException, InvalidKeyException {
    // Passes true, so the encrypted output is written.
    edOut = 
        new CMSEncryptedDataOutputStream(out, contentEncryptionKey, 
                                         contentEncryptionAlgID, enclosedContentType,
                                         unprotectedAttributes, true);
  }

  /**
   * Constructs a cms encoding connector.
   * 
   * @param out the underlying message sink
   * @param contentEncryptionKey the data encryption key
   * @param contentEncryptionAlgID the data encryption algorithm
   * @param enclosedContentType the content-type of the object to be encrypted
   * @param unprotectedAttributes - as the name implies
   * @param writeEncryptedOutput whether the encrypted output is written
   * @exception InvalidKeyException if the key is invalid
   * @exception NoSuchAlgorithmException if the algorithm is invalid
   */
  public CMSEncryptedDataOutputConnector(OutputStream out,
                                    SecretKey contentEncryptionKey,
                                    AlgorithmIdentifier contentEncryptionAlgID,
                                    ASN1ObjectID enclosedContentType,
                                    AttributeSet unprotectedAttributes,
                                    boolean writeEncryptedOutput)
    throws NoSuchAlgorithmException, InvalidKeyException {
    // Passing false as writeEncryptedOutput controls whether the encrypted octets are written.
    edOut = 
        new CMSEncryptedDataOutputStream(out, contentEncryptionKey, 
                                         contentEncryptionAlgID, enclosedContentType,
                                         unprotectedAttributes, writeEncryptedOutput);
  }
  
  
  /**
   * Constructs a cms encoding connector.
   * 
   * @param conn a connector for the underlying message sink
   * @param contentEncryptionKey the data encryption key
   * @param contentEncryptionAlgID the data encryption algorithm
   * @param enclosedContentType the content-type of object to be encrypted
   * @exception InvalidKeyException if the key is invalid
   * @exception NoSuchAlgorithmException if the algorithm is invalid
   */
  public CMSEncryptedDataOutputConnector(CMSOutputConnector conn, 
                                    SecretKey contentEncryptionKey,
                                    AlgorithmIdentifier contentEncryptionAlgID,
                                    ASN1ObjectID enclosedContentType)
    throws NoSuchAlgorithmException, InvalidKeyException {
    // Uses the inner connector's stream, which is expected to write the outer wrapper itself.
    edOut = 
        new CMSEncryptedDataOutputStream(conn, contentEncryptionKey, 
                                        contentEncryptionAlgID, enclosedContentType);
  }
  
  /**
   * Constructs a cms encoding connector.
   * 
   * @param conn a connector for the underlying message sink
   * @param contentEncryptionKey the data encryption key
   * @param contentEncryptionAlgID the data encryption algorithm
   * @param enclosedContentType the content-type of object to be encrypted
   * @param unprotectedAttributes - as the name implies
   * @exception InvalidKeyException if the key is invalid
   * @exception NoSuchAlgorithmException if the algorithm is invalid
   */
  public CMSEncryptedDataOutputConnector(CMSOutputConnector conn,
                                      SecretKey contentEncryptionKey,
                                      AlgorithmIdentifier contentEncryptionAlgID,
                                      ASN1ObjectID enclosedContentType,
                                      AttributeSet unprotectedAttributes)
    throws NoSuchAlgorithmException, InvalidKeyException {
    edOut = 
        new CMSEncryptedDataOutputStream(conn, contentEncryptionKey, 
                                         contentEncryptionAlgID, enclosedContentType,
                                         unprotectedAttributes, true);
  }

  /**
   * Constructs a cms encoding connector.
   * 
   * @param conn a connector to the underlying message sink
   * @param contentEncryptionKey the data encryption key
   * @param contentEncryptionAlgID the data encryption algorithm
   * @param enclosedContentType the content-type of the object to be encrypted
   * @param unprotectedAttributes - as the name implies
   * @param writeEncryptedOutput whether the encrypted output is written
   * @exception InvalidKeyException if the key is invalid
   * @exception NoSuchAlgorithmException if the algorithm is invalid
   */
  public CMSEncryptedDataOutputConnector(CMSOutputConnector conn,
                                    SecretKey contentEncryptionKey,
                                    AlgorithmIdentifier contentEncryptionAlgID,
                                    ASN1ObjectID enclosedContentType,
                                    AttributeSet unprotectedAttributes,
                                    boolean writeEncryptedOutput)
    throws NoSuchAlgorithmException, InvalidKeyException {
    edOut = 
        new CMSEncryptedDataOutputStream(conn, contentEncryptionKey, 
                                         contentEncryptionAlgID, enclosedContentType,
                                         unprotectedAttributes, writeEncryptedOutput);
  }  

  /**
   * Gets the exposed encoding type - in this case, the id_encryptedData
   *
   * @return the content-type of the exposed format.
   * @see oracle.security.crypto.asn1.ASN1ObjectID
   */
  public ASN1ObjectID getExposedContentType() {
    // Always id_encryptedData, whatever the enclosed content type.
    return CMS.id_encryptedData;
  }

  /** 
   * Gets the underlying cms output stream. 
   *
   * @return the output stream.
   * @see java.io.OutputStream
   */
  public OutputStream getOutputStream() {
    return edOut;
  }
}
