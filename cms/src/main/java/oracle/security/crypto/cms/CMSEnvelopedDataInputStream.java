package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1SetInputStream;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * An input scheme for the parsing of envelopedData messages by a key
 * transport recipient: the content encryption key is recovered with the
 * recipient's private key, and the decrypted content is read from this
 * stream.
 * <br>See also: CMSEnvelopedDataOutputStream<br>
 * See also: CMSEnvelopedDataInputConnector
 */
public class CMSEnvelopedDataInputStream extends CMSInputStream {
  /**
   * When true, the source stream starts at the envelopedData SEQUENCE rather than at the
   * ContentInfo.
   */
  private final boolean readingFromConnector;
  private PrivateKey recipientPrivateKey;
  private IssuerAndSerialNo recipientIASN;
  private String recipientSPKI64;
  private String recipientSPKI160;
  private ASN1Integer version;

  /**
   * Constructs a cms enveloped data stream
   *
   * @param in  an underlying message source
   * @param recipientPrivateKey the recipient's private key
   * @param recipientCert the recipient's certificate, which identifies its RecipientInfo
   */
  public CMSEnvelopedDataInputStream(InputStream in,
      PrivateKey recipientPrivateKey, X509Certificate recipientCert)
      throws IOException, CertificateEncodingException, NoSuchAlgorithmException {
    super(in);
    init(recipientPrivateKey, recipientCert);
    readingFromConnector = false;
  }

  /**
   * Constructs a cms enveloped data stream
   *
   * @param conn a cms input connector for underlying message source
   * @param recipientPrivateKey the recipient's private key
   * @param recipientCert the recipient's certificate, which identifies its RecipientInfo
   */
  public CMSEnvelopedDataInputStream(CMSInputConnector conn,
      PrivateKey recipientPrivateKey, X509Certificate recipientCert)
      throws IOException, CertificateEncodingException, NoSuchAlgorithmException {
    super(conn.getInputStream());
    init(recipientPrivateKey, recipientCert);
    readingFromConnector = true;
  }

  private void init(PrivateKey recipientPrivateKey, X509Certificate recipientCert)
      throws IOException, CertificateEncodingException, NoSuchAlgorithmException {
    this.recipientPrivateKey = recipientPrivateKey;
    // The certificate is parsed again from its DER encoding, and an encoding failure leaves the
    // constructor as CertificateEncodingException.
    recipientIASN = new IssuerAndSerialNo(new X509(recipientCert.getEncoded()));
    // Identifiers are kept as hex strings so that matching compares contents through String.equals
    // rather than array identity.
    recipientSPKI64 = Utils.toHexString(CMSUtils.generateSPKI64(recipientCert));
    recipientSPKI160 = Utils.toHexString(CMSUtils.generateSPKI160(recipientCert));
  }

  private boolean readInitial = false;
  private boolean terminated = false;
  private ASN1ConstructedInputStream ci_in;
  private ASN1ConstructedInputStream cic_in;
  private ASN1ConstructedInputStream ed_in;
  private ECIInputStream eci_in;

  /**
   * Parses everything up to the encrypted content once: version, optional originatorInfo and the
   * RecipientInfos, whose matching key transport entry gives the content encryption key.
   */
  private void ensureReadInitial() throws IOException {
    if (!readInitial) {
      if (!readingFromConnector) {
        ci_in = new ASN1SequenceInputStream(in);
        if (!CMS.id_envelopedData.equals(new ASN1ObjectID(ci_in)))
          throw new InvalidInputException(
            "Content-type 'id-envelopedData' expected.");
        cic_in = new ASN1ConstructedInputStream(ci_in, 0);
        ed_in = new ASN1SequenceInputStream(cic_in);
      }
      else
        ed_in = new ASN1SequenceInputStream(in);

      version = new ASN1Integer(ed_in);
      // Any version other than 0 or 2 is rejected before the recipient set is touched.
      if (!version.equals(0) && !version.equals(2))
        throw new VersionException(
          "Expected Version 0 or 2 But Got: " + version.getValue());
      if (ed_in.getCurrentTag() == 0) {
        // [0] originatorInfo, read as SEQUENCE and not kept
        ed_in.setCurrentTag(16);
        new OriginatorInfo(ed_in);
      }

      byte[] contentEncryptionKey = null;
      ASN1SetInputStream ris = new ASN1SetInputStream(ed_in);
      while (contentEncryptionKey == null) {
        if (!ris.hasMoreData())
          throw new InvalidInputException("Recipient not found.");
        CMSRecipientInfo ri = CMSRecipientInfo.inputInstance(ris);
        // Entries of other recipient types are parsed and passed over. If none matches, the set
        // runs out and "Recipient not found" is thrown.
        if (!(ri instanceof CMSKeyTransRecipientInfo))
          continue;
        CMSKeyTransRecipientInfo ktri = (CMSKeyTransRecipientInfo) ri;
        // An entry with a subject key identifier is matched against both forms derived from the
        // certificate, and one without it by issuer and serial number. Only the first matching key
        // transport entry is used.
        if (ktri.getSPKI() == null ? ktri.getIASN().equals(recipientIASN)
            : Utils.toHexString(ktri.getSPKI()).equals(recipientSPKI64)
              || Utils.toHexString(ktri.getSPKI()).equals(recipientSPKI160)) {
          try {
            contentEncryptionKey = ktri.getContentEncryptionKey(recipientPrivateKey, null);
          }
          catch (GeneralSecurityException ex) {
            // A key that fails to unwrap ends parsing, and later entries are not tried.
            throw new InvalidInputException(ex);
          }
        }
      }
      // The remaining recipients are skipped so the EncryptedContentInfo can be read.
      ris.terminate(true);
      eci_in = new ECIInputStream(ed_in, contentEncryptionKey);
      readInitial = true;
    }
  }

  /**
   * Runs only after the content has been read to its end, because the attributes follow the
   * encrypted content.
   */
  private void ensureTerminated() throws IOException {
    if (!terminated) {
      if (ed_in.hasMoreData()) {
        // Anything after the content must be tagged [1].
        if (ed_in.getCurrentTag() != 1)
          throw new InvalidInputException("Expected Unprotected Attributes");
        // The [1] tag is replaced by the SET tag so that AttributeSet can parse the implicit
        // field.
        ed_in.setCurrentTag(17);
        // Read past: nothing here hands the attributes on.
        new AttributeSet(ed_in);
      }
      // Layers close innermost first. The ContentInfo layers exist only when the stream was not
      // opened from a connector.
      ed_in.terminate();
      if (!readingFromConnector) {
        cic_in.terminate();
        ci_in.terminate();
      }
      terminated = true;
    }
  }

  public int read() throws IOException {
    ensureReadInitial();
    int ch = eci_in.read();
    // A further -1 after the end does no harm, because ensureTerminated acts only once.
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
    // Even available and skip force the whole header and recipient parse, so they can throw on
    // malformed input.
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
   * Terminates input; content not yet read is decrypted and dropped.
   */
  public void terminate() throws IOException {
    ensureReadInitial();
    // Draining through read is what reaches ensureTerminated, so any attributes and end markers
    // after the content are consumed too.
    while (!terminated && read() != -1)
      ;
  }

  /**
   * Gets the content type of the enveloped content.
   */
  public ASN1ObjectID getEnclosedContentType() throws IOException {
    // The header must be parsed first, so this can throw even before any content has been read.
    ensureReadInitial();
    return eci_in.getContentType();
  }
}
