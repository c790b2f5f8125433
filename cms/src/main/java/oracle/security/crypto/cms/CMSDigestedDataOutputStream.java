package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.core.AlgorithmIdentifier;

/**
 * An output scheme for the generation of digested cms messages.
 * See also: CMSDigestedDataOutputConnector
 */
public class CMSDigestedDataOutputStream extends CMSOutputStream {
  /**
   * Updated with every content byte before it is forwarded, so the digest covers exactly the bytes
   * written to the inner content.
   */
  private MessageDigest md;
  private AlgorithmIdentifier digestAlgID;
  private boolean writingToConnector;
  /**
   * Lets close() skip terminate() when terminate() was already called, so end markers are not
   * written twice.
   */
  private boolean terminated = false;
  private boolean writeEContentInfo;
  private ASN1ObjectID contentType;
  private CIOutputStream content_out;
  
  /**
   * Constructs a cms digested data stream.
   * 
   * @param out the underlying message sink
   * @param digestAlgID the digest algorithm to use
   * @param contentType CMS Content-type of 'inner' content to be digested
   */
  public CMSDigestedDataOutputStream(OutputStream out,
                                    AlgorithmIdentifier digestAlgID,
                                    ASN1ObjectID contentType) 
  throws NoSuchAlgorithmException {
    this(out, digestAlgID, contentType, true);
  }

  /**
   * Constructs a cms digested data stream. 
   * 
   * @param out the underlying message sink
   * @param digestAlgID the digest algorithm to use
   * @param contentType CMS Content-type of 'inner' content to be digested
   * @param writeEContentInfo indicates whether or not to write output with or
   * without encapsulation. Writing with encapsulation 
   * produces the exposed data type, setting this
   * 'false' writes detached output.
   */
  public CMSDigestedDataOutputStream(OutputStream out,
                                     AlgorithmIdentifier digestAlgID,
                                     ASN1ObjectID contentType,
                                     boolean writeEContentInfo)
     throws NoSuchAlgorithmException {
     super(out);
     md = MessageDigest.getInstance(CMSUtils.getAlgoName(digestAlgID));
     this.digestAlgID = digestAlgID;
     this.contentType = contentType;
     this.writeEContentInfo = writeEContentInfo;
     writingToConnector = false;
   }
   
   /**
    * Constructs a digested cms data stream.
    * 
    * @param conn an output connector to which to write the output 
    * @param digestAlgID the digest algorithm to use.
    * @param contentType CMS Content-type of 'inner' content to be digested.
    */
   public CMSDigestedDataOutputStream(CMSOutputConnector conn, 
                                      AlgorithmIdentifier digestAlgID,
                                      ASN1ObjectID contentType)
     throws NoSuchAlgorithmException {
     this(conn, digestAlgID, contentType, true);
   }

   /**
    * Constructs a digested cms data stream.
    * 
    * @param conn an output connector to which to write the output 
    * @param digestAlgID the digest algorithm to use.
    * @param contentType CMS Content-type of 'inner' content to be digested.
    * @param writeEContentInfo indicates whether or not to write output with or
    * without encapsulation. Writing with encapsulation 
    * produces the exposed data type, setting this
    * 'false' writes detached output.
    */
   public CMSDigestedDataOutputStream(CMSOutputConnector conn, 
                                      AlgorithmIdentifier digestAlgID,
                                      ASN1ObjectID contentType,
                                      boolean writeEContentInfo)
     throws NoSuchAlgorithmException {
     super(conn.getOutputStream());
     md = MessageDigest.getInstance(CMSUtils.getAlgoName(digestAlgID));
     this.digestAlgID = digestAlgID;
     this.contentType = contentType;
     this.writeEContentInfo = writeEContentInfo;
     writingToConnector = true;
   }

  /**
   * Nothing is written until the first byte or terminate(), so the header goes out exactly once
   * and lazily.
   */
  private boolean prefaceOutput = false;
  
  private void ensurePrefaceOutput() throws IOException {
    if (!prefaceOutput) {
      // Only a stream writing directly opens its own ContentInfo SEQUENCE, type OID and [0]
      // wrapper; a connector supplies these itself.
      if (!writingToConnector) {
        ASN1Utils.outputHeader(out, 16, 0);
        CMS.id_digestedData.output(out);
        ASN1Utils.outputHeader(out, 0, 128);
      }

      ASN1Utils.outputHeader(out, 16, 0);
      // Version 0 for plain data content, 2 for any other inner content type.
      if (contentType.equals(CMS.id_data))
        ASN1Integer.outputValue(out, 0);
      else
        ASN1Integer.outputValue(out, 2);
      digestAlgID.output(out);

      // The third argument is the negation of writeEContentInfo, so false produces detached
      // output.
      content_out =
          new CIOutputStream(out, contentType, !writeEContentInfo);
      content_out.writeInitial();
      prefaceOutput = true;
    }
  }
  
  /**
   * Order matters: the inner content must be closed before the digest OCTET STRING, then the
   * digestedData end marker. Calling it a second time would write the end markers again.
   */
  public void terminate() throws IOException {
    ensurePrefaceOutput();
    content_out.writeFinal();
    ASN1OctetString.outputValue(out, md.digest());
    ASN1Utils.outputEndOfContents(out);
    // Two more end markers close the [0] wrapper and the outer ContentInfo opened in
    // ensurePrefaceOutput.
    if (!writingToConnector) {
      ASN1Utils.outputEndOfContents(out);
      ASN1Utils.outputEndOfContents(out);
    }
    else
      ((CMSOutputStream)out).terminate();
    terminated = true;
  }

  public void write(int ch) throws IOException {
    // The digest is updated before the header is forced, but either order gives the same digest,
    // since the header is never hashed.
    md.update((byte)ch);
    ensurePrefaceOutput();
    content_out.write(ch);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    md.update(b, off, len);
    ensurePrefaceOutput();
    content_out.write(b, off, len);
  }
  
  public void close() throws IOException {
    // terminate() runs before the underlying stream is closed, so close() always produces a
    // complete encoding.
    if (!terminated)
      terminate();
    super.close();
  }

  /**
	 * @see oracle.security.crypto.cms.CMSOutputStream#getExposedContentType()
	 */
  public ASN1ObjectID getExposedContentType() {
    return CMS.id_digestedData;
  }
}
