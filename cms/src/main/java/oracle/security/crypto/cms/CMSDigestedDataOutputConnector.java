package oracle.security.crypto.cms;

import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.core.AlgorithmIdentifier;

/**
 * An encoding connector for DigestedData objects.
 * See also: CMSDigestedDataOutputStream
 */
public class CMSDigestedDataOutputConnector implements CMSOutputConnector {
  /**
   * The connector owns exactly one digesting stream, created in the constructor and handed out
   * unchanged by getOutputStream.
   */
  private CMSDigestedDataOutputStream digOut;

  /**
   * Constructs a cms encoding connector.
   * 
   * @param out the underlying message sink
   * @param digestAlgID the digest algorithm to use
   * @param contentType CMS Content-type of 'inner' content to be digested
   * @param writeEContentInfo indicates whether or not to write output with or
   * without encapsulation. Writing with encapsulation 
   * produces the exposed data type, setting this
   * 'false' writes detached output.
   */
  public CMSDigestedDataOutputConnector(OutputStream out,
                                        AlgorithmIdentifier digestAlgID,
                                        ASN1ObjectID contentType,
                                        boolean writeEContentInfo)
    throws NoSuchAlgorithmException {
    // The digest algorithm is resolved here, so an unknown algorithm fails at construction rather
    // than on the first write.
    digOut =
        new CMSDigestedDataOutputStream(out, digestAlgID, contentType, writeEContentInfo);
  }
  
  /**
   * Constructs a cms encoding connector.
   * 
   * @param conn a connector for the underlying message sink
   * @param digestAlgID the digest algorithm to use
   * @param contentType CMS Content-type of 'inner' content to be digested
   * @param writeEContentInfo indicates whether or not to write output with or
   * without encapsulation. Writing with encapsulation 
   * produces the exposed data type, setting this
   * 'false' writes detached output.
   */  
  public CMSDigestedDataOutputConnector(CMSOutputConnector conn, 
                                        AlgorithmIdentifier digestAlgID,
                                        ASN1ObjectID contentType,
                                        boolean writeEContentInfo)
  throws NoSuchAlgorithmException {
    // The inner connector's stream receives the digestedData body without the outer ContentInfo
    // wrapper, which that connector is expected to write.
    digOut =
        new CMSDigestedDataOutputStream(conn, 
                                       digestAlgID, contentType, writeEContentInfo);
  }

  /** 
   * Gets the exposed encoding type - in this case, the id_digestedData
   * 
   * @return the content-type of the exposed format.
   * @see oracle.security.crypto.asn1.ASN1ObjectID
   */
  public ASN1ObjectID getExposedContentType() {
    // Always id_digestedData, whatever the inner content type, since this is the type the caller
    // sees on the outside.
    return CMS.id_digestedData;
  }

  /** 
   * Gets the underlying cms output stream. 
   *
   * @return the output stream.
   * @see java.io.OutputStream
   */
  public OutputStream getOutputStream() {
    // Callers must close or terminate this stream; the digest and closing markers are written only
    // then.
    return digOut;
  }
}
