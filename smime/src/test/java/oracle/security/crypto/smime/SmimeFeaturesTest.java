/*
 * Exercises each S/MIME object type end to end. Each test builds a signed, clear-signed,
 * enveloped, compressed or receipt object from TestPki's keys and html() part, then serialises it
 * with write() or inside a MimeMessage. It parses the bytes back and checks signatures, recipients
 * and the enclosed part. assertSamePart is the shared check that the part survived with its
 * headers. requestReceipt, allReceipts and roundTripReceipt form the receipt flow that
 * SmimeRulesTest also imports. ESS attributes are checked by encoding and decoding, and the data
 * content handlers must map content types to the library's classes.
 */
package oracle.security.crypto.smime;

import static oracle.security.crypto.smime.TestPki.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Date;

import javax.activation.DataHandler;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.CertificateRequest;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cms.CMSUtils;
import oracle.security.crypto.cms.ESSCertID;
import oracle.security.crypto.smime.ess.ContentHints;
import oracle.security.crypto.smime.ess.ContentReference;
import oracle.security.crypto.smime.ess.ESSSecurityLabel;
import oracle.security.crypto.smime.ess.EquivalentLabels;
import oracle.security.crypto.smime.ess.MLData;
import oracle.security.crypto.smime.ess.MLExpansionHistory;
import oracle.security.crypto.smime.ess.MLReceiptPolicy;
import oracle.security.crypto.smime.ess.ReceiptRequest;
import oracle.security.crypto.smime.ess.SigningCertificate;
import oracle.security.crypto.util.Utils;

/** One test per S/MIME feature. */
class SmimeFeaturesTest
{
    /**
     * The expected body after a round trip is html()'s text with each bare LF turned into CRLF, so
     * assertSamePart requires the parsed part to hold canonical line endings rather than the text
     * that was set.
     */
    static final String CANON_HTML = "<html><body>Hello\r\nWorld</body></html>\r\n";

    /** The part comes back with its content, Content-Type and transfer encoding. */
    static void assertSamePart(MimeBodyPart sent, MimeBodyPart got) throws Exception
    {
        // Compares against the canonical text rather than sent.getContent(), because the sent part
        // still holds bare LFs.
        assertEquals(CANON_HTML, got.getContent());
        assertEquals(sent.getContentType(), got.getContentType());
        // Beyond the exact string match above, the base type must still be text/html, so a parsed
        // part whose type was replaced fails here as well.
        assertEquals("text/html", new ContentType(got.getContentType()).getBaseType());
        assertEquals(sent.getEncoding(), got.getEncoding());
        // getEncoding() returns null when no Content-Transfer-Encoding header is present, and the
        // equality above would pass if both were null, so this demands that the header was written
        // and read back.
        assertNotNull(got.getEncoding());
    }

    @Test
    void opaqueSigned() throws Exception
    {
        MimeBodyPart part = html();
        SmimeCapabilities caps = new SmimeCapabilities();
        // The capabilities list, here with one entry, triple-DES CBC, is added to Alice's
        // signature together with the signing time.
        caps.addCapability(Smime.des_ede3_cbc);
        SmimeSigned ss = new SmimeSigned(part);
        ss.addSignature(aliceKeys.getPrivate(), alice, Smime.sha_1, new Date(), caps);
        ss.addCertificate(alice);
        // The empty CRL from crl() is embedded so that the parsed copy can be checked for exactly
        // one CRL.
        ss.addCRL(crl());
        assertTrue(ss.generateContentType().contains("smime-type=signed-data"));

        SmimeSigned back = new SmimeSigned(new ByteArrayInputStream(write(ss)));
        back.verifySignature(alice);
        // The address overloads also check the signer against the given sender addresses; ALICE is
        // the email address placed in alice's certificate subject.
        back.verifySignature(alice, to(ALICE));
        // verify takes a trust policy instead of a certificate; trustAll finds the signer among
        // the embedded certificates, which works only because addCertificate(alice) put alice's
        // certificate into the message.
        back.verify(trustAll());
        back.verify(trustAll(), to(ALICE));
        assertEquals(1, back.getCRLs().size());
        assertSamePart(part, back.getEnclosedBodyPart());

        // An object with certificates but no signature or content yields the certs-only type, and
        // both certificates must come back after parsing.
        SmimeSigned certsOnly = new SmimeSigned();
        certsOnly.addCertificate(alice);
        certsOnly.addCertificate(bob);
        assertTrue(certsOnly.generateContentType().contains("certs-only"));
        assertEquals(2, new SmimeSigned(new ByteArrayInputStream(write(certsOnly))).getCertificates().size());
    }

    @Test
    void clearSigned(@TempDir Path dir) throws Exception
    {
        MimeBodyPart part = html();
        // multipart/signed keeps the part in clear beside a detached signature; the digest
        // algorithm is fixed at construction so that it appears as the micalg parameter, here
        // sha1.
        SmimeMultipartSigned sms = new SmimeMultipartSigned(part, Smime.sha_1);
        sms.addSignature(aliceKeys.getPrivate(), alice, new Date());
        sms.addCertificate(alice);
        String type = sms.generateContentType();
        assertTrue(type.contains("micalg=sha1"));

        // Wrapping in a MimeMessage exercises the mail content handlers: saveChanges writes the
        // headers, and reparsing the written bytes must give back an SmimeMultipartSigned from
        // getContent.
        MimeMessage msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(ALICE));
        msg.setContent(sms, type);
        msg.saveChanges();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        msg.writeTo(os);
        MimeMessage rcv = new MimeMessage(session, new ByteArrayInputStream(os.toByteArray()));
        SmimeMultipartSigned got = (SmimeMultipartSigned) rcv.getContent();
        // rcv.getFrom() supplies the sender address, set to ALICE above, for the signer check.
        got.verifySignature(alice, rcv.getFrom());
        got.verify(trustAll(), rcv.getFrom());
        assertSamePart(part, got.getEnclosedBodyPart());

        // Also writes the signed object straight to a file and reads it through
        // createFileDataSource with the same content type, with no MimeMessage around it.
        File f = dir.resolve("signed.msg").toFile();
        try (OutputStream fos = new FileOutputStream(f)) {
            sms.writeTo(fos, type);
        }
        SmimeMultipartSigned fromFile = new SmimeMultipartSigned(SmimeUtils.createFileDataSource(f, type));
        fromFile.verifySignature(alice);
        assertSamePart(part, fromFile.getEnclosedBodyPart());
    }

    @Test
    void enveloped() throws Exception
    {
        MimeBodyPart part = html();
        // The part is encrypted with triple-DES CBC for two recipients, so each of the two private
        // keys must be able to recover the same parsed copy.
        SmimeEnveloped env = new SmimeEnveloped(part, Smime.des_ede3_cbc);
        env.addRecipient(alice);
        env.addRecipient(bob);
        SmimeEnveloped back = new SmimeEnveloped(new ByteArrayInputStream(write(env)));
        // Bob is tried first, then Alice, on one parsed object, so decrypting for one recipient
        // must not stop a later call for the other.
        assertSamePart(part, back.getEnclosedBodyPart(bobKeys.getPrivate(), bob));
        assertSamePart(part, back.getEnclosedBodyPart(aliceKeys.getPrivate(), alice));
    }

    @Test
    void compressed() throws Exception
    {
        MimeBodyPart part = html();
        SmimeCompressed comp = new SmimeCompressed(part);
        SmimeCompressed back = new SmimeCompressed(new ByteArrayInputStream(write(comp)));
        // No compression algorithm was passed, and the parsed object must report zlib.
        assertEquals(Smime.id_alg_zlibCompress, back.getContentCompressionAlgID());
        assertSamePart(part, back.getEnclosedBodyPart());
    }

    /** Alice signs with a receipt request; Bob returns a signed receipt; Alice checks it. */
    static SmimeSigned requestReceipt(ReceiptRequest rr) throws Exception
    {
        // The receipt request goes in as a signed attribute of Alice's signature; the message is
        // returned unserialised, and callers round-trip it themselves.
        AttributeSet attrs = new AttributeSet();
        attrs.addAttribute(Smime.id_aa_receiptRequest, rr);
        SmimeSigned orig = new SmimeSigned(html());
        orig.addSignature(aliceKeys.getPrivate(), alice, Smime.sha_1, attrs);
        orig.addCertificate(alice);
        return orig;
    }

    static ReceiptRequest allReceipts(byte[] sci) throws Exception
    {
        // Asks for receipts from all recipients, to be returned to Alice's rfc822 address; sci is
        // the signed content identifier that the receipt will echo.
        return new ReceiptRequest(sci, ReceiptRequest.AllOrFirstTier.ALL_RECIPIENTS, vector(rfc822(ALICE)));
    }

    static SmimeSignedReceipt roundTripReceipt(SmimeSigned orig) throws Exception
    {
        // Bob works from the parsed bytes, so the receipt is built from what was transmitted
        // rather than from the sender's object.
        SmimeSigned received = new SmimeSigned(new ByteArrayInputStream(write(orig)));
        // alice's certificate identifies the original signer and to(BOB) the recipient making the
        // receipt; the receipts-to address must come from the request, which named ALICE.
        SmimeSignedReceipt receipt = new SmimeSignedReceipt(received, alice, to(BOB));
        assertEquals(ALICE, ((InternetAddress) receipt.getReceiptsToAddresses()[0]).getAddress());
        receipt.addSignature(bobKeys.getPrivate(), bob, Smime.sha_1);
        receipt.addCertificate(bob);
        // The signed receipt is reparsed, so callers check the transmitted form.
        return new SmimeSignedReceipt(new ByteArrayInputStream(write(receipt)));
    }

    @Test
    void receipt() throws Exception
    {
        SmimeSigned orig = requestReceipt(allReceipts("msg-1".getBytes()));
        SmimeSignedReceipt got = roundTripReceipt(orig);
        // The receipt must echo the signed content identifier from the request.
        assertArrayEquals("msg-1".getBytes(), got.getEnclosedReceipt().getSignedContentIdentifier());
        got.verifySignature(bob, to(BOB));
        // Alice checks the receipt against the original she still holds and against Bob's
        // certificate; SmimeRulesTest shows that either a different original or a different signer
        // makes this fail.
        got.verifyReceipt(orig, bob);

        // The usual form: the original is clear-signed.
        AttributeSet attrs = new AttributeSet();
        attrs.addAttribute(Smime.id_aa_receiptRequest, allReceipts("msg-2".getBytes()));
        // The clear-signed original is parsed from its bytes with its generated content type
        // before Bob builds the receipt, while Alice verifies against her own unparsed object.
        SmimeMultipartSigned clear = new SmimeMultipartSigned(html(), Smime.sha_1);
        clear.addSignature(aliceKeys.getPrivate(), alice, Smime.sha_1, attrs);
        SmimeSignedReceipt receipt = new SmimeSignedReceipt(
            new SmimeMultipartSigned(new ByteArrayDataSource(write(clear), clear.generateContentType())), alice, to(BOB));
        receipt.addSignature(bobKeys.getPrivate(), bob, Smime.sha_1);
        new SmimeSignedReceipt(new ByteArrayInputStream(write(receipt))).verifyReceipt(clear, bob);
    }

    @Test
    void essAttributes() throws Exception
    {
        ESSSecurityLabel label = new ESSSecurityLabel(new ASN1ObjectID("1.2.3.4"), ESSSecurityLabel.SECRET, "mark", false);
        label.addSecurityCategory(new ASN1ObjectID("1.2.3.6"), new ASN1Integer(7));
        // Components of different tags in tag order (X.690 10.3), as a DER re-encoder writes them.
        assertArrayEquals(ASN1Primitive.fromByteArray(Utils.toBytes(label)).getEncoded(ASN1Encoding.DER), Utils.toBytes(label));
        // A UTF8 privacy mark keeps characters that the platform charset may lack.
        String mark = "Vertraulich \u00fc \u2713 \u4e2d";
        assertEquals(mark, new ESSSecurityLabel(Utils.toStream(
            new ESSSecurityLabel(new ASN1ObjectID("1.2.3.4"), ESSSecurityLabel.SECRET, mark, true))).getPrivacyMark());
        EquivalentLabels eq = new EquivalentLabels(new ESSSecurityLabel(new ASN1ObjectID("1.2.3.5"), ESSSecurityLabel.CONFIDENTIAL));
        MLExpansionHistory mlh = new MLExpansionHistory(new MLData(bob, new Date(),
            new MLReceiptPolicy(MLReceiptPolicy.PolicyType.IN_ADDITION_TO, rfc822(BOB))));
        // A null policies vector leaves the optional policies sequence out of the encoding.
        SigningCertificate sc = new SigningCertificate(vector(new ESSCertID(alice)), null);
        // This form names the receipt sources instead of choosing all or first tier, which is why
        // getAllOrFirstTier reads back null below.
        ReceiptRequest rr = new ReceiptRequest("id".getBytes(), vector(rfc822(BOB)), vector(rfc822(ALICE)));
        AttributeSet attrs = new AttributeSet();
        attrs.addAttribute(Smime.id_aa_securityLabel, label);
        attrs.addAttribute(Smime.id_aa_equivalentLabels, eq);
        attrs.addAttribute(Smime.id_aa_mlExpandHistory, mlh);
        // All five attributes are signed together and each is read back from Alice's signer info
        // after the round trip.
        attrs.addAttribute(Smime.id_aa_signingCertificate, sc);
        attrs.addAttribute(Smime.id_aa_receiptRequest, rr);
        SmimeSigned ss = new SmimeSigned(html());
        ss.addSignature(aliceKeys.getPrivate(), alice, Smime.sha_1, attrs);

        SmimeSigned back = new SmimeSigned(new ByteArrayInputStream(write(ss)));
        assertEquals(label, back.getESSSecurityLabel(alice));
        assertEquals("mark", back.getESSSecurityLabel(alice).getPrivacyMark());
        assertEquals(eq, back.getEquivalentLabels(alice));
        assertEquals(mlh, back.getMLExpansionHistory(alice));
        // SigningCertificate.equals compares encodings, so this passes only if the parsed
        // certificate IDs and the absent policies encode as they did on the signing side.
        assertEquals(sc, back.getSigningCertificate(alice));
        // The first ESSCertID, the signer's own, must identify alice's certificate.
        assertTrue(((ESSCertID) back.getSigningCertificate(alice).getESSCertIDs().elementAt(0)).compareTo(alice));
        ReceiptRequest rrBack = back.getReceiptRequest(alice);
        assertEquals(rr, rrBack);
        assertNull(rrBack.getAllOrFirstTier());
        assertEquals(BOB, ((oracle.security.crypto.cert.GeneralNames) rrBack.getReceiptList().elementAt(0))
            .getRFC822Names().elementAt(0));

        // These and the capabilities are checked by encoding and decoding alone, without a
        // signature.
        ContentHints ch = new ContentHints(Smime.id_data, "letter");
        assertEquals(ch, new ContentHints(Utils.toStream(ch)));
        ContentReference cr = new ContentReference(Smime.id_data, "id".getBytes(), new byte[] { 1, 2, 3 });
        assertEquals(cr, new ContentReference(Utils.toStream(cr)));
        SmimeCapabilities caps = new SmimeCapabilities();
        caps.addCapability(Smime.rc2_cbc, 128);
        caps.addCapability(Smime.des_ede3_cbc);
        SmimeCapabilities capsBack = new SmimeCapabilities();
        capsBack.input(Utils.toStream(caps));
        // Compared as bytes, so the RC2 key length of 128 and the order of the two capabilities
        // must both survive.
        assertArrayEquals(Utils.toBytes(caps), Utils.toBytes(capsBack));
    }

    @Test
    void dataContentHandler() throws Exception
    {
        SmimeSigned ss = new SmimeSigned(html());
        // Signed without attaching the certificate, so verification needs alice passed in
        // explicitly.
        ss.addSignature(aliceKeys.getPrivate(), alice, Smime.sha_1);
        MimeMessage msg = new MimeMessage(session);
        msg.setContent(ss, ss.generateContentType());
        msg.saveChanges();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        msg.writeTo(os);
        // getContent on the reparsed message must return an SmimeSigned, which needs a content
        // handler for its type.
        Object content = new MimeMessage(session, new ByteArrayInputStream(os.toByteArray())).getContent();
        ((SmimeSigned) content).verifySignature(alice);

        // A data source typed as compressed data must be turned into an SmimeCompressed by
        // getContent.
        MimeBodyPart comp = new MimeBodyPart();
        comp.setDataHandler(new DataHandler(new ByteArrayDataSource(write(new SmimeCompressed(html())),
            "application/pkcs7-mime; smime-type=compressed-data")));
        assertTrue(comp.getContent() instanceof SmimeCompressed);

        // A PKCS#10 request built with Bouncy Castle checks that application/pkcs10 content
        // decodes to a CertificateRequest.
        byte[] p10 = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=Bob"), bobKeys.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(bobKeys.getPrivate())).getEncoded();
        MimeBodyPart req = new MimeBodyPart();
        req.setDataHandler(new DataHandler(new ByteArrayDataSource(p10, "application/pkcs10")));
        assertTrue(req.getContent() instanceof CertificateRequest);
    }

    @Test
    void utilsAndMailTrustPolicy() throws Exception
    {
        MimeBodyPart bp = new MimeBodyPart();
        // The text mixes LF, CR and CRLF endings, and the last assertion below requires each to
        // become CRLF.
        bp.setText("a\nb\rc\r\n", "us-ascii");
        // updateHeaders fills in Content-Type and Content-Transfer-Encoding before toBytes
        // serialises the part.
        SmimeUtils.updateHeaders(bp);
        String bytes = new String(SmimeUtils.toBytes(bp), "US-ASCII");
        assertTrue(bytes.contains("Content-Type: text/plain; charset=us-ascii"), bytes);
        assertTrue(bytes.contains("Content-Transfer-Encoding: 7bit"), bytes);
        // The blank line separates headers from body, and the body "a\nb\rc\r\n" must come out as
        // three CRLF-ended lines.
        assertTrue(bytes.endsWith("\r\n\r\na\r\nb\r\nc\r\n"), bytes);

        // MailTrustPolicy wraps another policy and adds the sender check; with the matching
        // address it must return the very object taken from the certificate vector.
        oracle.security.crypto.cert.X509 x = CMSUtils.convertX509(alice);
        assertSame(x, new MailTrustPolicy(trustAll(), to(ALICE)).makeCertificateVerifier(vector(x), null)
            .getValidCertificate(new IssuerAndSerialNo(x)));
    }
}
