/*
 * Tests the time-stamp protocol classes end to end against a local TimeStampServer built on
 * BouncyCastle. setUp makes one RSA key pair and four self-signed certificates over its public
 * key, starts the server on a free loopback port and registers TSPContentHandlerFactory for the
 * whole JVM, and the tests share these statics. Messages built here are encoded, parsed back,
 * posted over HTTP or read by BouncyCastle's own parser, so each direction is checked against an
 * independent implementation. The later tests give TSPUtils and the parsers wrong certificates,
 * statuses, versions and HTTP requests and expect TSPException, TSPFormatException or
 * InvalidHttpRequestException.
 */
package oracle.security.crypto.tsp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ContentHandlerFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.X509Extension;
import oracle.security.crypto.cert.X509ExtensionSet;
import oracle.security.crypto.cmp.PKIStatusInfo;
import oracle.security.crypto.cms.ESSCertID;
import oracle.security.crypto.cms.TSTInfo;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.util.Utils;
import tsa.TimeStampServer;

/** Building, sending, parsing and serving time-stamp messages, then the rules and error paths they rest on. */
class TSPTest {

  /**
   * The content being time-stamped; request() and granted() both take its SHA-1 digest, so their
   * imprints match the one the server signs.
   */
  static final byte[] DATA = "data to be time-stamped".getBytes();
  static final SecureRandom RND = new SecureRandom();
  /**
   * One key pair backs every certificate below and every token the tests sign, so only the
   * certificate named inside a token tells tsaCert and otherCert apart.
   */
  static KeyPair tsaKeys;
  /**
   * otherCert is a second timeStamping certificate, serverAuthCert has the wrong purpose, and
   * nonCriticalCert has the right purpose in a non-critical extension.
   */
  static X509Certificate tsaCert, otherCert, serverAuthCert, nonCriticalCert;
  static TimeStampServer tsa;

  @BeforeAll
  static void setUp() throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    tsaKeys = kpg.generateKeyPair();
    tsaCert = cert("Test TSA", KeyPurposeId.id_kp_timeStamping, true);
    otherCert = cert("Other TSA", KeyPurposeId.id_kp_timeStamping, true);
    serverAuthCert = cert("Server", KeyPurposeId.id_kp_serverAuth, true);
    nonCriticalCert = cert("Non-critical TSA", KeyPurposeId.id_kp_timeStamping, false);
    // Port 0 lets the server choose a free port, which the tests read back through getURL().
    tsa = TimeStampServer.start(0, tsaKeys.getPrivate(), tsaCert);
    // Before any getContent: URLConnection keeps the first handler it finds for a type.
    URLConnection.setContentHandlerFactory(new TSPContentHandlerFactory());
  }

  @AfterAll
  static void tearDown() {
    tsa.stop();
  }

  /**
   * Builds a certificate named CN=cn over tsaKeys' public key, signed SHA256withRSA by the same
   * key, with one extended key usage of the given purpose and criticality.
   */
  static X509Certificate cert(String cn, KeyPurposeId purpose, boolean critical) throws Exception {
    org.bouncycastle.asn1.x500.X500Name name = new org.bouncycastle.asn1.x500.X500Name("CN=" + cn);
    long now = System.currentTimeMillis();
    // The serial is random in 0 to 2^30 - 1, and validity runs from 3600000 ms (one hour) before
    // now to 86400000 ms (one day) after, covering the whole test run.
    JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(RND.nextInt(1 << 30)),
        new Date(now - 3600000L), new Date(now + 86400000L), name, tsaKeys.getPublic());
    b.addExtension(Extension.extendedKeyUsage, critical, new ExtendedKeyUsage(purpose));
    return new JcaX509CertificateConverter().getCertificate(
        b.build(new JcaContentSignerBuilder("SHA256withRSA").build(tsaKeys.getPrivate())));
  }

  /**
   * A SHA-1 imprint of DATA with certReq true and a random 64-bit nonce; the server accepts only
   * TimeStampServer.POLICY, so any other policy gets a rejection.
   */
  static TSPTimeStampReq request(String policy) throws Exception {
    return new TSPTimeStampReq(new MessageImprint(AlgID.sha1, DATA, true),
        new TSAPolicyID(new ASN1ObjectID(policy)), new BigInteger(64, RND), true, null);
  }

  static TSPTimeStampResp post(TSPTimeStampReq req) throws Exception {
    // The static form is handed an already opened connection; the cast holds because the URL is
    // http.
    return HttpTSPRequest.getResponse(req, (HttpURLConnection) new URL(tsa.getURL()).openConnection());
  }

  /** A connection whose content is the given bytes, for the content handlers. */
  static URLConnection connection(byte[] content) throws Exception {
    // connect does nothing and getInputStream returns the same fixed bytes on each call, so a
    // content handler reads the encoding with no network.
    return new URLConnection(new URL("http://127.0.0.1/")) {
      public void connect() {
      }

      public InputStream getInputStream() {
        return new ByteArrayInputStream(content);
      }
    };
  }

  /** A signingCertificate attribute set naming the given certificate. */
  static AttributeSet signingCertificate(X509Certificate cert) throws Exception {
    // The attribute value nests as a SEQUENCE holding a SEQUENCE of one ESSCertID for cert.
    ASN1Sequence certIds = new ASN1Sequence();
    certIds.addElement(new ESSCertID(cert));
    ASN1Sequence signingCertificate = new ASN1Sequence();
    signingCertificate.addElement(certIds);
    AttributeSet attrs = new AttributeSet();
    attrs.addAttribute(TSP.id_aa_signingCertificate, signingCertificate);
    return attrs;
  }

  /** A granted response for DATA, signed by the TSA key under the given certificate and attributes. */
  static TSPTimeStampResp granted(X509Certificate cert, AttributeSet signed, AttributeSet unsigned)
      throws Exception {
    // The nulls leave the optional fields unset, the nonce among them, so this token answers no
    // particular request.
    TSTInfo tst = new TSTInfo(new ASN1ObjectID(TimeStampServer.POLICY), AlgID.sha1,
        new ASN1OctetString(java.security.MessageDigest.getInstance("SHA-1").digest(DATA)),
        new ASN1Integer(new BigInteger(64, RND)), new Date(), null, null, null, false, null, null, null);
    // The key is always the TSA key whatever cert is given, so a test can pair it with any
    // certificate; the final true takes the place that tsaSideParsesRequestAndSignsResponse fills
    // with req.getCertReq().
    return new TSPTimeStampResp(tsaKeys.getPrivate(), cert, AlgID.sha1, AlgID.rsaEncryption, signed,
        unsigned, false, new PKIStatusInfo(PKIStatusInfo.Status.GRANTED), tst, true);
  }

  /** The imprint and nonce of a granted response's TSTInfo are those of the request. */
  static void assertMatches(TSPTimeStampReq req, TSTInfo tst) {
    // Only the OIDs are compared, so algorithm parameters present on one side and absent on the
    // other do not matter.
    assertEquals(AlgID.sha1.getOID(), tst.getMessageImprintHashAlgID().getOID());
    assertArrayEquals(req.getMessageImprint().getHashedMessage(), tst.getMessageImprintHashMsg());
    assertEquals(req.getNonceAsBigInteger(), tst.getNonce());
  }

  @Test
  void buildEncodeParseRequest() throws Exception {
    // The extension is built and encoded by BouncyCastle, then read through X509Extension, so it
    // must survive both parsers.
    ASN1ObjectIdentifier extOid = new ASN1ObjectIdentifier("1.2.3.99");
    X509ExtensionSet exts = new X509ExtensionSet();
    exts.addExtension(new X509Extension(new ByteArrayInputStream(
        new Extension(extOid, false, new DEROctetString(new byte[] {5})).getEncoded())));
    TSPTimeStampReq req = new TSPTimeStampReq(new MessageImprint(AlgID.sha1, DATA, true),
        new TSAPolicyID(new ASN1ObjectID(TimeStampServer.POLICY)), new byte[] {1, 2, 3}, true, exts);
    // length() encodes the message again, so it must equal the size of the bytes Utils.toBytes
    // wrote.
    byte[] der = Utils.toBytes(req);
    assertEquals(der.length, req.length());

    TSPTimeStampReq parsed = new TSPTimeStampReq(new ByteArrayInputStream(der));
    assertEquals(req, parsed);
    assertEquals(req.getMessageImprint(), parsed.getMessageImprint());
    assertEquals(new ASN1ObjectID(TimeStampServer.POLICY), parsed.getReqPolicy().getID());
    // The nonce was given as the bytes {1, 2, 3}; read big-endian it is 0x010203, which is 66051.
    assertEquals(BigInteger.valueOf(0x010203), parsed.getNonceAsBigInteger());
    assertTrue(parsed.getCertReq());
    assertNotNull(parsed.getExtensions().getExtension(new ASN1ObjectID("1.2.3.99")));

    // BouncyCastle parsing the same DER shows the encoding is readable outside this library, not
    // just by its own parser.
    TimeStampRequest bc = new TimeStampRequest(der);
    assertArrayEquals(java.security.MessageDigest.getInstance("SHA-1").digest(DATA), bc.getMessageImprintDigest());
    assertEquals(TimeStampServer.POLICY, bc.getReqPolicy().getId());
    assertEquals(BigInteger.valueOf(0x010203), bc.getNonce());
    assertTrue(bc.getCertReq());
    assertNotNull(bc.getExtension(extOid));
  }

  @Test
  void requestOverHttpFromStandInTSA() throws Exception {
    TSPTimeStampReq req = request(TimeStampServer.POLICY);
    TSPTimeStampResp byStatic = post(req);
    // The instance form opens its own connection from the URL; both responses must then pass
    // status, signature, key-purpose and imprint/nonce checks.
    TSPTimeStampResp byInstance = new HttpTSPRequest(req, new URL(tsa.getURL())).getResponse();
    for (TSPTimeStampResp resp : new TSPTimeStampResp[] {byStatic, byInstance}) {
      TSPUtils.validateStatus(resp);
      TSPUtils.verifyTimeStampTokenSignature(resp.getTimeStampToken(), tsaCert);
      TSPUtils.verifyKeyPurposeID(tsaCert);
      assertMatches(req, resp.getTSTInfo());
    }
  }

  @Test
  void parseAndValidateResponse() throws Exception {
    TSPTimeStampReq req = request(TimeStampServer.POLICY);
    byte[] der = Utils.toBytes(post(req));
    TSPTimeStampResp resp = new TSPTimeStampResp(new ByteArrayInputStream(der));
    assertEquals(PKIStatusInfo.Status.GRANTED.getValue(), resp.getStatus().getStatus().getValue());
    TSPUtils.validateStatus(resp);
    TSPUtils.validateMessageImprint(resp.getMessageImprint());
    assertEquals(req.getMessageImprint(), resp.getMessageImprint());
    TSTInfo tst = resp.getTSTInfo();
    assertMatches(req, tst);
    assertEquals(new ASN1ObjectID(TimeStampServer.POLICY), tst.getPolicyID());
    // The token time must lie within 60000 ms (one minute) of now.
    assertTrue(Math.abs(tst.getGeneralizedTime().getTime() - System.currentTimeMillis()) < 60000);
    assertTrue(resp.getIncludeCert());
    assertEquals(tsaCert, resp.getSignerCert());
    TSPUtils.verifyTimeStampTokenSignature(resp.getTimeStampToken(), tsaCert);
    // Parsing then encoding must give back the exact received bytes, so nothing in the response is
    // dropped or reordered.
    assertArrayEquals(der, Utils.toBytes(resp));
  }

  @Test
  void tsaSideParsesRequestAndSignsResponse() throws Exception {
    TSPTimeStampReq sent = request(TimeStampServer.POLICY);
    byte[] der = Utils.toBytes(sent);
    // A raw HTTP/1.1 POST whose Content-Length equals the DER size, as a TSA would read it off a
    // socket.
    ByteArrayOutputStream http = new ByteArrayOutputStream();
    http.write(("POST /tsa HTTP/1.1\r\nHost: tsa.example\r\nContent-Type: application/timestamp-query\r\n"
        + "Content-Length: " + der.length + "\r\n\r\n").getBytes());
    http.write(der);
    TSPTimeStampReq req = new HttpTSPRequest(new ByteArrayInputStream(http.toByteArray())).getRequest();
    assertEquals(sent, req);

    MessageImprint mi = req.getMessageImprint();
    // The policy, imprint and nonce are copied from the request; the copied nonce is what lets
    // BouncyCastle's validate below match the reply to the request.
    TSTInfo tst = new TSTInfo(req.getReqPolicy().getID(), mi.getHashAlgorithm(),
        new ASN1OctetString(mi.getHashedMessage()), new ASN1Integer(new BigInteger(64, RND)), new Date(),
        null, null, null, false, new ASN1Integer(req.getNonceAsBigInteger()), null, null);
    ASN1Sequence certIds = new ASN1Sequence();
    certIds.addElement(new ESSCertID(tsaCert));
    ASN1Sequence signingCertificate = new ASN1Sequence();
    signingCertificate.addElement(certIds);
    AttributeSet signed = new AttributeSet();
    signed.addAttribute(TSP.id_aa_signingCertificate, signingCertificate);
    // Signs with SHA-1 and RSA under tsaCert with only signed attributes, and includes the
    // certificate only when the request asked for it.
    TSPTimeStampResp resp = new TSPTimeStampResp(tsaKeys.getPrivate(), tsaCert, AlgID.sha1,
        AlgID.rsaEncryption, signed, null, false, new PKIStatusInfo(PKIStatusInfo.Status.GRANTED), tst,
        req.getCertReq());
    byte[] out = Utils.toBytes(resp);

    // BouncyCastle checks the reply against the original request and the token against tsaCert,
    // then this library parses the same bytes and verifies them again.
    TimeStampResponse bc = new TimeStampResponse(out);
    bc.validate(new TimeStampRequest(der));
    bc.getTimeStampToken().validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsaCert));
    TSPTimeStampResp back = new TSPTimeStampResp(new ByteArrayInputStream(out));
    TSPUtils.verifyTimeStampTokenSignature(back.getTimeStampToken(), tsaCert);
    assertMatches(req, back.getTSTInfo());
  }

  @Test
  void contentHandlersForTimestampTypes() throws Exception {
    ContentHandlerFactory factory = new TSPContentHandlerFactory();
    TSPTimeStampReq req = request(TimeStampServer.POLICY);
    assertEquals(req, factory.createContentHandler("application/timestamp-query")
        .getContent(connection(Utils.toBytes(req))));
    TSPTimeStampResp resp = new TSPTimeStampResp();
    // A rejection with failInfo badAlg carries no token, so a response with only its status set
    // must still encode and round-trip.
    resp.setStatus(new PKIStatusInfo(PKIStatusInfo.Status.REJECTION, PKIStatusInfo.Failure.BAD_ALG));
    Object back = factory.createContentHandler("application/timestamp-reply")
        .getContent(connection(Utils.toBytes(resp)));
    assertEquals(resp, back);
    assertTrue(((TSPTimeStampResp) back).getStatus().hasFailure(PKIStatusInfo.Failure.BAD_ALG));
    // A null handler leaves URLConnection to its default handling for every other type.
    assertNull(factory.createContentHandler("text/plain"));
  }

  // Rules

  @Test
  void rejectionResponseAndStatusRules() throws Exception {
    TSPTimeStampResp rejected = post(request("1.2.3.9"));
    assertEquals(PKIStatusInfo.Status.REJECTION.getValue(), rejected.getStatus().getStatus().getValue());
    assertTrue(rejected.getStatus().hasFailure(PKIStatusInfo.Failure.UNACCEPTED_POLICY));
    assertNull(rejected.getTimeStampToken());
    TSPUtils.validateStatus(rejected);

    TSPTimeStampResp resp = new TSPTimeStampResp();
    resp.setStatus(new PKIStatusInfo(PKIStatusInfo.Status.GRANTED));
    assertThrows(TSPException.class, () -> TSPUtils.validateStatus(resp)); // granted without token
    resp.setStatus(new PKIStatusInfo(PKIStatusInfo.Status.REJECTION));
    assertThrows(TSPException.class, () -> TSPUtils.validateStatus(resp)); // no failInfo
    resp.setStatus(new PKIStatusInfo(PKIStatusInfo.Status.REJECTION, PKIStatusInfo.Failure.BAD_POP));
    assertThrows(TSPException.class, () -> TSPUtils.validateStatus(resp)); // failure not for TSP
  }

  @Test
  void wrongTsaCertificateIsRejected() throws Exception {
    // otherCert holds the same public key as tsaCert, so the signature bytes would verify; the
    // failure comes from the server's token naming tsaCert, not otherCert.
    TSPTimeStampResp resp = post(request(TimeStampServer.POLICY));
    TSPException ex = assertThrows(TSPException.class,
        () -> TSPUtils.verifyTimeStampTokenSignature(resp.getTimeStampToken(), otherCert));
    assertTrue(ex.getMessage().contains("does not correspond"));

    // The binding counts only as a signed attribute; an unsigned one is not covered by the signature.
    TSPTimeStampResp unsignedBinding = granted(tsaCert, null, signingCertificate(tsaCert));
    assertThrows(TSPException.class,
        () -> TSPUtils.verifyTimeStampTokenSignature(unsignedBinding.getTimeStampToken(), tsaCert));
  }

  @Test
  void newSigningParametersReplaceAnEncodedToken() throws Exception {
    // Encoding once before the change checks that a token already built is not reused when the
    // response is encoded again.
    TSPTimeStampResp resp = granted(tsaCert, signingCertificate(tsaCert), null);
    Utils.toBytes(resp);
    resp.setSigningParameters(tsaKeys.getPrivate(), otherCert, AlgID.sha1, AlgID.rsaEncryption,
        signingCertificate(otherCert), null, false);
    // Both the signer certificate and the signature must now be otherCert's, so the token was
    // rebuilt from the new parameters.
    TSPTimeStampResp back = new TSPTimeStampResp(new ByteArrayInputStream(Utils.toBytes(resp)));
    assertEquals(otherCert, back.getSignerCert());
    TSPUtils.verifyTimeStampTokenSignature(back.getTimeStampToken(), otherCert);
  }

  @Test
  void instanceGetResponseDecodesRawReplyStream() throws Exception {
    byte[] reply = Utils.toBytes(post(request(TimeStampServer.POLICY)));
    // A connection answering as one does where no TSPContentHandlerFactory is registered:
    // getContent() gives the raw input stream.
    URL url = new URL(null, "http://127.0.0.1/", new URLStreamHandler() {
      protected URLConnection openConnection(URL u) {
        return new HttpURLConnection(u) {
          public OutputStream getOutputStream() {
            return new ByteArrayOutputStream();
          }

          public InputStream getInputStream() {
            return new ByteArrayInputStream(reply);
          }

          public String getContentType() {
            return "application/timestamp-reply";
          }

          // Returning the raw stream bypasses the factory registered in setUp, so getResponse has
          // to decode the stream itself.
          public Object getContent() {
            return getInputStream();
          }

          public void connect() {
          }

          public void disconnect() {
          }

          public boolean usingProxy() {
            return false;
          }
        };
      }
    });
    // The replayed reply answers an earlier request with a different nonce; this test checks only
    // that the bytes decode back unchanged.
    TSPTimeStampResp resp = new HttpTSPRequest(request(TimeStampServer.POLICY), url).getResponse();
    assertArrayEquals(reply, Utils.toBytes(resp));
  }

  @Test
  void certificateWithoutCriticalTimeStampingPurposeIsRejected() {
    // serverAuthCert lacks the timeStamping purpose and nonCriticalCert has it only in a
    // non-critical extension; both must fail.
    assertThrows(TSPException.class, () -> TSPUtils.verifyKeyPurposeID(serverAuthCert));
    assertThrows(TSPException.class, () -> TSPUtils.verifyKeyPurposeID(nonCriticalCert));
  }

  @Test
  void malformedRequestsAreRejected() throws Exception {
    // Ten bytes are not the 20-byte length of a SHA-1 digest.
    assertThrows(TSPException.class,
        () -> TSPUtils.validateMessageImprint(new MessageImprint(AlgID.sha1, new byte[10], false)));
    // An empty request lacks the fields its encoding needs, so output fails with
    // TSPFormatException.
    assertThrows(TSPFormatException.class, () -> new TSPTimeStampReq().output(new ByteArrayOutputStream()));
    byte[] v2 = Utils.toBytes(request(TimeStampServer.POLICY));
    // The request body is under 128 bytes, so the SEQUENCE header takes two bytes and the version
    // INTEGER 02 01 01 starts at index 2, putting its value byte at index 4.
    v2[4] = 2; // version INTEGER 1 -> 2
    assertThrows(TSPFormatException.class, () -> new TSPTimeStampReq(new ByteArrayInputStream(v2)));
    String get = "GET / HTTP/1.1\r\n\r\n";
    // Both a GET and a POST whose content type is not application/timestamp-query are refused by
    // the HttpTSPRequest constructor.
    assertThrows(InvalidHttpRequestException.class, () -> new HttpTSPRequest(new ByteArrayInputStream(get.getBytes())));
    String text = "POST / HTTP/1.1\r\nContent-Type: text/plain\r\n\r\n";
    assertThrows(InvalidHttpRequestException.class, () -> new HttpTSPRequest(new ByteArrayInputStream(text.getBytes())));
  }
}
