/*
 * Checks the failure paths behind the S/MIME features: verification with the wrong sender address
 * or certificate, byte tampering of signed messages, a detached signature read on its own,
 * mismatched receipts, and receipts that were not requested. It reuses the builders and receipt
 * flow from SmimeFeaturesTest and the keys from TestPki, and most tests assert the exception type
 * that is thrown.
 */
package oracle.security.crypto.smime;

import static oracle.security.crypto.smime.SmimeFeaturesTest.*;
import static oracle.security.crypto.smime.TestPki.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.Date;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.Test;

import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.cms.CMSUtils;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.smime.ess.ESSException;
import oracle.security.crypto.smime.ess.ReceiptRequest;

/** The rules and error paths the S/MIME features rest on. */
class SmimeRulesTest
{
    /** Replaces the first occurrence of "Hello" in the bytes with "Jello". */
    static byte[] tamper(byte[] b)
    {
        // ISO-8859-1 maps each byte to one char, so the string index is also the byte index.
        String s = new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
        int i = s.indexOf("Hello");
        // Fails the test if the serialised form does not carry the text readably, for example when
        // a transfer encoding hides it.
        assertTrue(i >= 0);
        // Cloned so the caller's array is left unchanged.
        b = b.clone();
        b[i] = 'J';
        return b;
    }

    @Test
    void wrongSenderAddressIsRejected() throws Exception
    {
        SmimeSigned ss = new SmimeSigned(html());
        ss.addSignature(aliceKeys.getPrivate(), alice, Smime.sha_1);
        ss.addCertificate(alice);
        SmimeSigned back = new SmimeSigned(new ByteArrayInputStream(write(ss)));
        // Bob's address does not match alice's certificate, and a null address list is rejected as
        // well.
        assertThrows(AuthenticationException.class, () -> back.verifySignature(alice, to(BOB)));
        assertThrows(AuthenticationException.class, () -> back.verifySignature(alice, null));
        assertThrows(AuthenticationException.class, () -> back.verify(trustAll(), to(BOB)));
        X509 x = CMSUtils.convertX509(alice);
        // A MailTrustPolicy with no addresses refuses the certificate even though the wrapped
        // policy trusts it.
        assertThrows(AuthenticationException.class, () -> new MailTrustPolicy(trustAll(), null)
            .makeCertificateVerifier(vector(x), null).getValidCertificate(new IssuerAndSerialNo(x)));
        // the right address but another signer's certificate
        assertThrows(GeneralSecurityException.class, () -> back.verifySignature(bob, to(BOB)));
    }

    @Test
    void tamperedMessagesFailVerification() throws Exception
    {
        SmimeSigned ss = new SmimeSigned(html());
        ss.addSignature(aliceKeys.getPrivate(), alice, Smime.sha_1);
        // In opaque form the content sits inside the signed data, so changing one byte of it must
        // break verification.
        SmimeSigned opaque = new SmimeSigned(new ByteArrayInputStream(tamper(write(ss))));
        assertThrows(GeneralSecurityException.class, () -> opaque.verifySignature(alice));

        SmimeMultipartSigned sms = new SmimeMultipartSigned(html(), Smime.sha_1);
        sms.addSignature(aliceKeys.getPrivate(), alice);
        sms.addCertificate(alice);
        String type = sms.generateContentType();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        sms.writeTo(os, type);
        SmimeMultipartSigned clear = new SmimeMultipartSigned(new ByteArrayDataSource(tamper(os.toByteArray()), type));
        assertThrows(GeneralSecurityException.class, () -> clear.verifySignature(alice));
        // Through a trust policy, the same tampering surfaces as an AuthenticationException.
        assertThrows(AuthenticationException.class, () -> clear.verify(trustAll()));
    }

    @Test
    void detachedSignaturePartHasNoEnclosedBodyPart() throws Exception
    {
        SmimeMultipartSigned sms = new SmimeMultipartSigned(html(), Smime.sha_1);
        sms.addSignature(aliceKeys.getPrivate(), alice);
        String type = sms.generateContentType();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        sms.writeTo(os, type);
        MimeMultipart mp = new MimeMultipart(new ByteArrayDataSource(os.toByteArray(), type));
        // The second body part of the multipart/signed is the detached signature; parsed on its
        // own it is an SmimeSigned with the pkcs7-signature type and no enclosed part.
        SmimeSigned sig = (SmimeSigned) mp.getBodyPart(1).getContent();
        assertTrue(sig.generateContentType().contains("pkcs7-signature"));
        assertNull(sig.getEnclosedBodyPart());
    }

    @Test
    void receiptThatDoesNotMatchIsRejected() throws Exception
    {
        // The two originals differ only in their signed content identifier.
        SmimeSigned orig = requestReceipt(allReceipts("msg-1".getBytes()));
        SmimeSigned other = requestReceipt(allReceipts("msg-2".getBytes()));
        SmimeSignedReceipt got = roundTripReceipt(orig);
        // another message's receipt request names another signed content identifier
        assertThrows(AuthenticationException.class, () -> got.verifyReceipt(other, bob));
        // the receipt signer is not the one named
        assertThrows(AuthenticationException.class, () -> got.verifyReceipt(orig, alice));
    }

    @Test
    void receiptsAreOnlyMadeWhenRequested() throws Exception
    {
        SmimeSigned plain = new SmimeSigned(html());
        plain.addSignature(aliceKeys.getPrivate(), alice, Smime.sha_1, new Date());
        // A signed message without a receipt request must not yield a receipt.
        assertThrows(ESSException.class, () -> new SmimeSignedReceipt(plain, alice, to(BOB)));

        // The request names only Alice as a receipt source, so Bob may not produce a receipt but
        // Alice may.
        SmimeSigned listed = requestReceipt(new ReceiptRequest("id".getBytes(), vector(rfc822(ALICE)), vector(rfc822(ALICE))));
        assertThrows(ESSException.class, () -> new SmimeSignedReceipt(listed, alice, to(BOB)));
        assertNotNull(new SmimeSignedReceipt(listed, alice, to(ALICE)).getEnclosedReceipt());

        SmimeSignedReceipt receipt = roundTripReceipt(requestReceipt(allReceipts("msg-1".getBytes())));
        // Building a receipt for a signed receipt fails as well.
        assertThrows(ESSException.class, () -> new SmimeSignedReceipt(receipt, bob, to(ALICE)));
    }

    @Test
    void nestedPartsOfMultipartAreSignedWithTheirHeaders() throws Exception
    {
        // An alternative multipart with plain text and HTML is signed as one part; after parsing,
        // each nested part must keep its own content type and CRLF line endings.
        MimeMultipart mm = new MimeMultipart("alternative");
        MimeBodyPart text = new MimeBodyPart();
        text.setText("plain\ntext");
        mm.addBodyPart(text);
        mm.addBodyPart(html());
        MimeBodyPart part = new MimeBodyPart();
        part.setContent(mm);
        SmimeSigned ss = new SmimeSigned(part);
        ss.addSignature(aliceKeys.getPrivate(), alice, Smime.sha_1);
        SmimeSigned back = new SmimeSigned(new ByteArrayInputStream(write(ss)));
        back.verifySignature(alice);
        MimeMultipart got = (MimeMultipart) back.getEnclosedBodyPart().getContent();
        // The bare LF given to setText comes back as CRLF.
        assertEquals("plain\r\ntext", got.getBodyPart(0).getContent());
        assertEquals("text/html", new ContentType(got.getBodyPart(1).getContentType()).getBaseType());
        assertEquals(CANON_HTML, got.getBodyPart(1).getContent());
    }
}
