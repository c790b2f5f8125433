package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import javax.crypto.SecretKey;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.VersionException;

/**
 * An input scheme for the parsing of encryptedData messages.
 * <br>See also: CMSEncryptedDataOutputStream<br>
 * See also: CMSEncryptedDataInputConnector
 */
public class CMSEncryptedDataInputStream extends CMSInputStream {
  /**
   * When true, the source stream starts at the encryptedData SEQUENCE rather than at the
   * ContentInfo.
   */
  private final boolean readingFromConnector;
  private SecretKey contentEncryptionKey;
  private ASN1ObjectID enclosedContentType;
  private ASN1Integer version;
  private AttributeSet unprotectedAttributes;

  /**
   * Constructs a cms encrypted data stream
   * 
   * @param in  an underlying message source
   * @param contentEncryptionKey the data decryption key
   */
  public CMSEncryptedDataInputStream(InputStream in,    
                                     SecretKey contentEncryptionKey) {
    super(in);
    this.contentEncryptionKey = contentEncryptionKey;
    readingFromConnector = false;
  }

  /**
   * Constructs a cms encrypted data stream
   * 
   * @param conn a cms input connector for underlying message source
   * @param contentEncryptionKey the data decryption key
   */
  public CMSEncryptedDataInputStream(CMSInputConnector conn,
                                     SecretKey contentEncryptionKey) {
    super(conn.getInputStream());
    this.contentEncryptionKey = contentEncryptionKey;
    readingFromConnector = true;
  }

  private boolean readInitial = false;
  private boolean terminated = false;
  private ASN1ConstructedInputStream ci_in;
  private ASN1ConstructedInputStream cic_in;
  private ASN1ConstructedInputStream ed_in;
  private ECIInputStream eci_in;

  /**
   * Parses everything up to the encrypted content once; each public accessor calls this first.
   */
  private void ensureReadInitial() throws IOException {
    if (!readInitial) {
      if (!readingFromConnector) {
        ci_in = new ASN1SequenceInputStream(in);
        // A direct source must be an encryptedData ContentInfo; any other type is rejected.
        if (!CMS.id_encryptedData.equals(new ASN1ObjectID(ci_in)))
          throw new InvalidInputException(
            "Content-type 'id-encryptedData' expected.");
        cic_in = new ASN1ConstructedInputStream(ci_in, 0);
        ed_in = new ASN1SequenceInputStream(cic_in);
      }
      else
        ed_in = new ASN1SequenceInputStream(in);

      version = new ASN1Integer(ed_in);
      if (!version.equals(0) && !version.equals(2))
        throw new VersionException(
          "Expected Version 0 or 2 But Got: " + version.getValue());

      eci_in =
          new ECIInputStream(ed_in, contentEncryptionKey);
      readInitial = true;
    }
  }
  
  /**
   * Runs only after the content has been read to its end, because the attributes follow the
   * encrypted content.
   */
  private void ensureTerminated() throws IOException {
    if (!terminated) {
      unprotectedAttributes = null;
      if (ed_in.hasMoreData()) {
        // Anything after the content must be tagged [1].
        if (ed_in.getCurrentTag() != 1)
          throw new InvalidInputException("Expected Unauthenticated Attributes");
        // read the implicitly tagged attributes as a SET
        ed_in.setCurrentTag(17);
        unprotectedAttributes = new AttributeSet(ed_in);
      }
      ed_in.terminate();
      if (!readingFromConnector) {
        // The wrappers are closed innermost first, matching the order in which they were opened.
        cic_in.terminate();
        ci_in.terminate();
      }
      terminated = true;
    }
  }
  
  
  public int read() throws IOException {
    ensureReadInitial();
    int ch = eci_in.read();
    // Reaching the end of the content also consumes the trailing attributes and end markers.
    if (ch == -1)
      ensureTerminated();
    return ch;
  }

  public int read(byte[] buffer, int offset, int len)
      throws IOException {
    ensureReadInitial();
    int efflen = eci_in.read(buffer, offset, len);
    if (efflen == -1)
      ensureTerminated();
    return efflen;
  }
  
  public int available() throws IOException {
    ensureReadInitial();
    return eci_in.available();
  }
  
  public long skip(long n) throws IOException {
    ensureReadInitial();
    return eci_in.skip(n);
  }

  public boolean markSupported() {
    return false;
  }

  public void mark(int readlimit) {}

  public void reset() throws IOException {
    throw new IOException("mark/reset not supported");
  } 
  
  /**
   * Terminates input; any content not yet read is read past.
   */
  public void terminate() throws IOException {
    ensureReadInitial();
    while (!terminated && read() != -1)
      ;
  }

  /**
   * Gets the encryptedData version.
   */
  public BigInteger getVersionNumber() throws IOException {
    ensureReadInitial();
    return version.getValue();
  }
  
  /** 
   * Gets the encryptedData version as an object.
   * See also: getVersionNumber
   */
  public ASN1Integer getVersion() throws IOException {
    ensureReadInitial();
    return version;
  }
  
  /**
   * Gets the content type of the encrypted content.
   */
  public ASN1ObjectID getEnclosedContentType() throws IOException {
    ensureReadInitial();
    return eci_in.getContentType();
  }
  
  /**
   * Gets the algorithm id for content encryption.
   */
  public AlgorithmIdentifier getContentEncryptionAlgID()
    throws IOException {
    ensureReadInitial();
    return eci_in.getContentEncryptionAlgID();
  }

  /**
   * Gets the unprotected attributes IF there are any
   */
  public AttributeSet getUnprotectedAttributes() throws IOException {
    // Reading the attributes first consumes the rest of the input, so read the content before
    // calling this.
    terminate();
    return unprotectedAttributes;
  }
}
