package oracle.security.crypto.tsp;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cmp.PKIStatusInfo;
import oracle.security.crypto.cms.CMSSignedDataContentInfo;
import oracle.security.crypto.cms.CMSSignerInfo;
import oracle.security.crypto.cms.TSTInfo;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;
import oracle.security.crypto.util.Utils;

/**
 * Class defining Time Stamp Response, that is the reply to a 
 * <code>{@link TSPTimeStampReq Time Stamp Request.}</code>
 */
public class TSPTimeStampResp extends TSPMessage {

  /**
   * Contains information about the result of the 
   * <code>TSPTimeStampReq</code> operation.  The status field of the 
   * <code>TSPTimeStampResp</code> data structure SHOULD contain one of the 
   * following values defined in RFC 3161:<br>
   * <ul>
   * <li>granted (0), when the TimeStampReq contained one or more of 
   * valid optional fields and all fields were found to be complete and 
   * valid;</li>
   * <li>grantedWithMods (1),when the TimeStampReq contained one or more of 
   * optional field(s)and the field(s) were not complete and / or valid.</li>
   * </ul>
   * <p>
   * If failInfo and timeStampToken are not present, then the 
   * <code>TSPTimeStampReq</code> failed.
   */
  private PKIStatusInfo status;
  
  /**
   * The time stamp token: a CMS SignedData structure whose encapsulated
   * content is the TSTInfo, signed by the TSA.
   */
  private CMSSignedDataContentInfo timeStampToken;

  /**
   * Controls whether generateTimeStampToken adds signerCert to the SignedData; parseMessage sets
   * it to true when a carried certificate matches a signer.
   */
  private boolean includeCert;
  /**
   * Null means no token can be produced: generateTimeStampToken then returns null and also clears
   * includeCert.
   */
  private TSTInfo tstInfo;
  private PrivateKey signerKey;
  private X509Certificate signerCert;
  private AlgorithmIdentifier digestAlgId;
  private AlgorithmIdentifier digestEncryptionAlgId;
  private AttributeSet authenticatedAttributes;
  private AttributeSet unauthenticatedAttributes;
  boolean useSPKI64;
  
  /**
   * Encoded form of the whole response, returned as a copy by getEncoded; any setter that changes
   * encoded content must null it through update().
   */
  private byte[] cache;
  /**
   * Filled only by parseMessage; responses built through the constructor leave it null.
   */
  private MessageImprint messageImprint;


  /**
   * Default constructor.
   */
  public TSPTimeStampResp() {
  }
 
  /**
   * Constructs a newly allocated <code>TSPTimeStampResp</code> object with the
   * specified parameters.
   *
   * @param signerKey
   *        The PrivateKey used for generation of the signature in 
   *        SignerInfo in the SignedData data structure.  This parameter must 
   *        not be null.
   * @param signerCert
   *        The Certificate used for verification of the signature in 
   *        SignerInfo in the SignedData data structure.  This parameter must 
   *        not be null.
   * @param digestAlgId
   *        The message digest algorithm.
   * @param digestEncryptionAlgId
   *        The message digest encryption algorithm.
   * @param authAttr
   *        Authenticated attributes of type AttributeSet.
   * @param unauthAttr
   *        Unauthenticated attributes of type AttributeSet belonging to 
   *        a signer.
   * @param useSPKI64
   *        If true use SPKIdentifier in the SignerIdentifier choice.
   * @param status
   *        TSP Status information specifying success/failure
   * @param tstInfo
   *        Time Stamping information.
   * @param includeCert
   *        If true then the signer's certificate will be present in
   *        CMS <i>signedData</i>.
   * @throws TSPException
   *        If fields were inconsistent.
   */
  public TSPTimeStampResp(
    PrivateKey signerKey,
    X509Certificate signerCert,
    AlgorithmIdentifier digestAlgId,
    AlgorithmIdentifier digestEncryptionAlgId,
    AttributeSet authAttr,
    AttributeSet unauthAttr,
    boolean useSPKI64,
    PKIStatusInfo status, 
    TSTInfo tstInfo, 
    boolean includeCert)
    throws TSPException {
    // Fields are assigned before setSigningParameters, which only discards the token and the
    // cached encoding, so no signing happens during construction; the token is built lazily on
    // first use.
    this.status = status;
    this.tstInfo = tstInfo;
    this.includeCert = includeCert;
    setSigningParameters(
      signerKey,
      signerCert,
      digestAlgId,
      digestEncryptionAlgId,
      authAttr,
      unauthAttr,
      useSPKI64);
  }

  /**
   * Constructs a newly allocated <code>TSPTimeStampResp</code> object from the 
   * specified <code>InputStream</code>.
   * @param is
   *        ASN-encoded Timestamp response expected to be instance of 
   *        <code>TSPTimeStampResp</code>
   * @throws IOException
   *         If input stream is not ASN-encoded <code>TSPTimeStampResp</code>
   */
  public TSPTimeStampResp(InputStream is) throws IOException {
    // The stream is handled by input() from TSPMessage, which is expected to call parseMessage
    // with the raw bytes.
    input(is);
  }

  /**
   * Returns PKI status of the timestamp response
   * @return PKIStatusInfo.
   */
  public PKIStatusInfo getStatus() {
    return status;
  }
  
  /**
   * Sets new status of the timestamp response
   * @param status PKIStatusInfo to set.
   */
  public void setStatus(PKIStatusInfo status) {
    this.status = status;
    // Only the cached encoding is dropped; the token does not depend on status, so it is kept.
    update();
  }

  /**
   * Returns current timestamp information
   * @return TSTInfo.
   */
  public TSTInfo getTSTInfo() {
    return tstInfo;
  }
  
  /**
   * Sets a new TSTInfo and regenerate the Timestamp token 
   * based on new timestamp information.
   * @param tstInfo
   *        New timestamp information.
   * @throws TSPException
   *         If TSP Servlet found an error constructing TSP response.
   */
  public void setTSTInfo(TSTInfo tstInfo) throws TSPException {
    this.tstInfo = tstInfo;
    // Both the cached encoding and the token must be discarded, because the token signs the
    // TSTInfo and the encoding embeds the token.
    update();
    updateTimeStampToken();
  }
  
  /**
   * Returns true if Signer's certificate is included in
   * the timestamp token;
   * @return True if Signer's certificate is included in
   * the timestamp token
   */
  public boolean getIncludeCert() {
    return includeCert;
  }

  /**
   * Sets the <i>includeCert</i> flag to the specified value and 
   * regenerate the timestamp token.
   * @param b
   *        if true, then includes signer certificate
   * @throws TSPException
   *         If TSP Servlet found an error constructing TSP response.
   */
  public void setIncludeCert(boolean b) throws TSPException {
    includeCert = b;
    // The certificate list is part of the token, so both the encoding and the token are
    // invalidated.
    update();
    updateTimeStampToken();
  }

  /**
   * Returns SignerInfo in the timestamp token.
   * @return SignerInfo
   */
  public CMSSignerInfo getSignerInfo() throws TSPException {
    // A null token is rebuilt first; if tstInfo is absent there is nothing to sign and null is
    // returned.
    if (timeStampToken == null) {
      if ((timeStampToken = generateTimeStampToken()) == null)
        return null;
    }
    // Only the first signer is returned; a token produced here always carries exactly one
    // signature.
    return (CMSSignerInfo) timeStampToken.signers().nextElement();
  }

  /**
   * Returns signer's certificate, which will be included in the 
   * generated timestamp response and used in signature verification.
   * @return signer's X509Certificate
   */
  public X509Certificate getSignerCert() {
    return signerCert;
  }


  /**
   * Sets new parameters to be used for signing the response.
   * @param signerKey
   *        The PrivateKey used for generation of the signature in
   *        SignerInfo in the SignedData data structure.  This parameter must
   *        not be null.
   * @param signerCert
   *        The Certificate used for verification of the signature in
   *        SignerInfo in the SignedData data structure.  This parameter must
   *        not be null.
   * @param digestAlgId
   *        The message digest algorithm.
   * @param digestEncryptionAlgId
   *        The message digest encryption algorithm.
   * @param authAttr
   *        Authenticated attributes of type AttributeSet.
   * @param unauthAttr
   *        Unauthenticated attributes of type AttributeSet belonging to
   *        a signer.
   * @param useSPKI64 
   *        If true use SPKIdentifier in the SignerIdentifier choice.
   */
  public void setSigningParameters(
    PrivateKey signerKey,
    X509Certificate signerCert,
    AlgorithmIdentifier digestAlgId,
    AlgorithmIdentifier digestEncryptionAlgId,
    AttributeSet authAttr,
    AttributeSet unauthAttr,
    boolean useSPKI64) {
    this.signerKey = signerKey;
    this.signerCert = signerCert;
    this.digestAlgId = digestAlgId;
    this.digestEncryptionAlgId = digestEncryptionAlgId;
    this.authenticatedAttributes = authAttr;
    this.unauthenticatedAttributes = unauthAttr;
    this.useSPKI64 = useSPKI64;
    // Both the cached encoding and the token are discarded, so the next encoding is signed with
    // the new parameters.
    update();
    updateTimeStampToken();
  }

  
  /**
   * Returns message imprint representing hashed data 
   * included the timestamp token
   * @return MessageImprint object representing hashed data
   */
  public MessageImprint getMessageImprint() {
    return messageImprint;
  }

 
  /**
   * Returns the timestamp token calculated based on the 
   * current data or if the token was not calculated - calculates it.
   * @return CMSSignedDataContentInfo that represent timestamp token
   */
  public CMSSignedDataContentInfo getTimeStampToken() {
    if (timeStampToken == null) {
      // Lazily signs the TSTInfo; may still return null when tstInfo is null.
      timeStampToken = generateTimeStampToken();
    }
    return timeStampToken;
  }
  
  /**
   * Returns a boolean indicating whether this <code>TSPTimeStampResp</code>
   * object is equal to the specified <code>Object</code>. The result is 
   * <code>true</code> if and only if given object is not <code>null</code>
   * and is a <code>TSPTimeStampResp</code> with the same encoding as
   * this object.
   *
   * @param o
   *        The <code>Object</code> to compare with this 
   *        <code>TSPTimeStampResp</code>.
   * @return <code>true</code> if <code>Object</code> is equal to this
   *         <code>TSPTimeStampResp</code>; <code>false</code> otherwise.
   */
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || o.getClass() != getClass())
      return false;
    TSPTimeStampResp tsr = (TSPTimeStampResp) o;

    // Equality compares full encodings, which can trigger token generation and signing on either
    // object.
    if (!Utils.areEqual(Utils.toBytes(this), Utils.toBytes(tsr)))
        return false;
    return true;
  }
  
  /**
   * Returns a textual representation of the TSPTimeStampResp object.
   * @return String representing TSPTimeStampResp object.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("status = ");
    sb.append((status != null) ? status.toString() : "null");
    sb.append(", ");
    sb.append("timeStampToken = ");
    sb.append(
      (timeStampToken != null) ? timeStampToken.toString() : "null");
    return sb.toString();
  }

  /**
   * See TSPMessage.
   */
  protected void parseMessage(byte[] data) throws IOException {
    try {
      ASN1SequenceInputStream sis =
        new ASN1SequenceInputStream(new UnsyncByteArrayInputStream(data));
      // PKIStatusInfo always comes first in the sequence; the token is optional and follows it.
      status = new PKIStatusInfo(sis);
      // Remaining bytes mean a timeStampToken follows; a failure response ends after the status.
      if (sis.available() > 0) {
        // else response sent to client has only status info and no timeStampToken
        timeStampToken =
          new CMSSignedDataContentInfo(sis);
        // The TSTInfo is decoded from the token's encapsulated content so that getTSTInfo matches
        // what was signed.
        tstInfo =
          new TSTInfo(
            Utils.toStream(timeStampToken.getEnclosed()));
        try {
          messageImprint = new MessageImprint(
              tstInfo.getMessageImprintHashAlgID(),
              tstInfo.getMessageImprintHashMsg(),
              false);
        }
        catch (NoSuchAlgorithmException ex) {
          throw new TSPFormatException(ex);
        }
        // Determine signer certificate and set includeCert to true
        Vector certs;
        int size;
        // The signer certificate is the first carried certificate that getSignerInfo matches;
        // certificates that raise SignatureException are skipped rather than failing the parse.
        if (((certs = timeStampToken.getCertificates()) != null)
          && ((size = certs.size()) > 0)) {
          for (int i = 0; i < size; i++) {
            X509Certificate cert = (X509Certificate) certs.elementAt(i);
            try {
              if (timeStampToken.getSignerInfo(cert) != null) {
                signerCert = cert;
                includeCert = true;
                break;
              }
            }
            catch (NoSuchAlgorithmException ex) {
              throw new TSPFormatException(ex);
            }
            catch (CertificateEncodingException ex) {
              throw new TSPFormatException(ex);
            }
            catch (java.security.SignatureException ex) {
            }
          }
        }
  
        // read config parameters from first SignerInfo
        CMSSignerInfo si =
          (CMSSignerInfo) timeStampToken.signers().nextElement();
        digestAlgId = si.getDigestAlgID();
        digestEncryptionAlgId = si.getDigestEncryptionAlgID();
        authenticatedAttributes = si.getSignedAttributes();
        unauthenticatedAttributes = si.getUnsignedAttributes();
        useSPKI64 = si.isSPKI();
      }
      // The input bytes are cached as a copy, so getEncoded returns exactly what was received
      // until a setter clears the cache.
      cache = data.clone();
    }
    catch (Throwable ex) {
      // Rethrows the original exception type without wrapping, including checked exceptions not
      // declared here.
      throw rethrow(ex);
    }
  }

  /**
   * See TSPMessage.
   */
  protected byte[] getEncoded() throws IOException {
    try {
      // A copy is returned so that callers cannot alter the cache.
      if (cache != null)
        return cache.clone();
  
      ASN1Sequence seq = new ASN1Sequence();
  
      // Status is mandatory; encoding without it fails instead of producing an invalid response.
      if (status != null)
        seq.addElement(status);
      else
        throw new TSPFormatException("status field not set");
      try {
        // The token is generated when missing; if tstInfo is null the response is encoded with
        // status only.
        if (timeStampToken != null
          || (timeStampToken = generateTimeStampToken()) != null)
          seq.addElement(timeStampToken);
      }
      catch (TSPException ex) {
        throw new IOException(ex.getMessage());
      }
    
      cache = Utils.toBytes(seq);
      return cache.clone();
    }
    catch (Throwable ex) {
      throw rethrow(ex);
    }
  }

  private void update() {
    cache = null;
  }

 
  private void updateTimeStampToken() {
    timeStampToken = null;
  }


  private CMSSignedDataContentInfo generateTimeStampToken()
    throws TSPException {
    if (tstInfo == null) {
      // With no token there is nothing to attach a certificate to, so the flag is reset to match.
      includeCert = false;
      return null;
    }
    try {
      CMSSignedDataContentInfo sdci =
        new CMSSignedDataContentInfo(tstInfo);
      sdci.addSignature(
        authenticatedAttributes,
        signerKey,
        signerCert,
        digestAlgId,
        digestEncryptionAlgId,
        unauthenticatedAttributes,
        useSPKI64);
      // The certificate is added after the signature.
      if (includeCert)
        sdci.addCertificate(signerCert);
      return sdci;
    }
    catch (NoSuchAlgorithmException ex) {
      throw new TSPException("Digest algorithm not supported");
    }
    catch (InvalidKeyException ex) {
      throw new TSPException("Private key is not valid");
    }
    catch (SignatureException ex) {
      throw new TSPException("Signature algorithm not supported");
    }
  }

  /*
   * Rethrows the given throwable unchanged, bypassing checked exception
   * declarations.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast erases at runtime, so the original throwable propagates unchanged; the
    // declared RuntimeException return only allows "throw rethrow(ex)".
    throw (T) thrown;
  }
 
}
