/*
 * Checks that the CMS classes reject bad input, each with a specific exception type: altered
 * content, signature, MAC or digest; a key that does not match; or a signer or recipient the
 * message does not name. Each test builds a message over the shared 64-byte DATA with the TestPki
 * key pairs and certificates, encodes it, and often corrupts the encoding with tamperContent. It
 * then parses it back through parse or a stream reader and asserts which exception the check
 * throws. The streamed readers must be read to the end before verifySignature or verifyMAC can
 * succeed, so those tests call readAll first.
 */
package oracle.security.crypto.cms;

import static oracle.security.crypto.cms.TestPki.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.Date;

import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.Utils;

/** Wrong keys, tampered signatures, digests and MACs, unknown signers and recipients. */
class CmsRulesTest
{
    /**
     * Built by TestPki.data, so byte i is i*7+3; 64 bytes is long enough for tamperContent to find
     * it and flip a byte at offset 10 inside it.
     */
    private static final byte[] DATA = data(64);

    private static CMSContentInfo parse(byte[] der) throws Exception
    {
        return CMSContentInfo.inputInstance(new ByteArrayInputStream(der));
    }

    /** Flips one bit of the first copy of DATA inside the encoding. */
    private static byte[] tamperContent(byte[] der)
    {
        // Compares DATA with every slice of its length, from the lowest offset up, so only the
        // first copy is changed; the array passed in is modified in place and also returned.
        for (int i = 0; i + DATA.length <= der.length; i++)
            if (Utils.areEqual(DATA, java.util.Arrays.copyOfRange(der, i, i + DATA.length))) {
                // Offset 10 is always inside the match because DATA is 64 bytes long; a match at
                // offset 50 changes byte 60 of the encoding.
                der[i + 10] ^= 1;
                return der;
            }
        // Reached only when DATA does not appear as one contiguous run in the encoding.
        throw new IllegalStateException("content not found");
    }

    /**
     * One Alice signature with SHA-1 and RSA; when withAttributes is true a signing-time attribute
     * set is signed as well. Alice's certificate is included so that verify(trustAll()) can find
     * the signer inside the message.
     */
    private static byte[] signed(boolean withAttributes) throws Exception
    {
        CMSSignedDataContentInfo sd = new CMSSignedDataContentInfo(new CMSDataContentInfo(DATA));
        sd.addSignature(withAttributes ? signingTime() : null, aliceKeys.getPrivate(), alice,
            CMS.sha_1, CMS.rsaEncryption, null);
        sd.addCertificate(alice);
        return Utils.toBytes(sd);
    }

    @Test
    void tamperedSignedDataFails() throws Exception
    {
        // content changed: with signed attributes the message digest no longer matches
        CMSSignedDataContentInfo sd = (CMSSignedDataContentInfo)parse(tamperContent(signed(true)));
        assertThrows(AuthenticationException.class, () -> sd.verifySignature(alice));
        // without signed attributes the signature itself fails
        CMSSignedDataContentInfo plain = (CMSSignedDataContentInfo)parse(tamperContent(signed(false)));
        assertThrows(AuthenticationException.class, () -> plain.verifySignature(alice));
        // The trust policy finds Alice's certificate among those carried in the message, so this
        // fails only because the content was changed.
        assertThrows(AuthenticationException.class, () -> plain.verify(trustAll()));
        // signature value changed (its last octet ends the encoding)
        byte[] der = signed(true);
        der[der.length - 1] ^= 1;
        CMSSignedDataContentInfo badSig = (CMSSignedDataContentInfo)parse(der);
        assertThrows(AuthenticationException.class, () -> badSig.verifySignature(alice));
    }

    @Test
    void signerRules() throws Exception
    {
        // The untouched message must verify with Alice before the failure cases below mean
        // anything.
        CMSSignedDataContentInfo sd = (CMSSignedDataContentInfo)parse(signed(true));
        sd.verifySignature(alice);
        // Bob's certificate matches no signer in the message; this case is reported as
        // SignatureException, not AuthenticationException.
        assertThrows(SignatureException.class, () -> sd.verifySignature(bob));
        // the signature checks with the key of the named signer only
        CMSSignerInfo si = sd.getSignerInfo(alice);
        assertThrows(AuthenticationException.class, () -> si.verifySignature(sd.getEnclosed(), bob.getPublicKey()));
        // the content-type attribute must name the signed content's type
        assertThrows(AuthenticationException.class,
            () -> si.verifySignature(DATA, CMS.id_ct_TSTInfo, alice.getPublicKey()));
        // no trusted certificate for any signer
        assertThrows(AuthenticationException.class,
            () -> sd.verify((certs, crls) -> iasn -> null));

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Streamed signing with a single Alice signer spec and the remaining arguments null.
        CMSSignedDataOutputStream out = new CMSSignedDataOutputStream(bos, vector(
            new CMSSignerInfoSpec(aliceKeys.getPrivate(), alice, CMS.sha_1, null, null)), null, null);
        out.write(DATA);
        out.close();
        CMSSignedDataInputStream in = new CMSSignedDataInputStream(in(bos));
        // Verifying before the content has been consumed fails, so readAll must come before
        // verifySignature.
        assertThrows(AuthenticationException.class, () -> in.verifySignature(alice)); // nothing read yet
        readAll(in);
        // Once the content has been read, an unnamed signer is reported as UnknownSignerException.
        assertThrows(UnknownSignerException.class, () -> in.verifySignature(bob));
        // The streamed encoding carries DATA in clear, so tamperContent finds it; the stream is
        // read to the end before verification.
        CMSSignedDataInputStream tampered = new CMSSignedDataInputStream(new ByteArrayInputStream(tamperContent(bos.toByteArray())));
        readAll(tampered);
        assertThrows(AuthenticationException.class, () -> tampered.verifySignature(alice));
    }

    @Test
    void wrongKeyAndUnknownRecipient() throws Exception
    {
        // Key-encryption key for the second, KEK-type recipient, identified by the one-byte key id
        // {1}.
        SecretKey kek = key("DESede");
        CMSEnvelopedDataContentInfo ed = new CMSEnvelopedDataContentInfo(new CMSDataContentInfo(DATA), CMS.des_ede3_cbc);
        ed.addRecipient(alice, CMS.rsaEncryption);
        ed.addRecipient(new CMSKEKRecipientInfoSpec(CMS.id_alg_CMS3DESwrap, kek, new byte[] {1}));
        CMSEnvelopedDataContentInfo back = (CMSEnvelopedDataContentInfo)parse(Utils.toBytes(ed));
        // Bob's certificate and the unmatched key id {2} name no recipient; a recipient that is
        // found but given the wrong key fails with the broader GeneralSecurityException instead.
        assertThrows(UnknownRecipientException.class, () -> back.getEnclosed(bobKeys.getPrivate(), bob));
        assertThrows(UnknownRecipientException.class, () -> back.getEnclosed(kek, new byte[] {2}));
        // Alice's recipient entry is found by her certificate, but Bob's private key cannot
        // recover the content key.
        assertThrows(GeneralSecurityException.class, () -> back.getEnclosed(bobKeys.getPrivate(), alice));
        // The key id {1} matches, but a freshly generated DESede key is not the one that wrapped
        // the content key.
        assertThrows(GeneralSecurityException.class, () -> back.getEnclosed(key("DESede"), new byte[] {1}));

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Only Alice is a recipient of the streamed form.
        CMSEnvelopedDataOutputStream out = new CMSEnvelopedDataOutputStream(bos, CMS.des_ede3_cbc,
            vector(new CMSKeyTransRecipientInfoSpec(alice)));
        out.write(DATA);
        out.close();
        // Each lambda covers both building the reader and reading it, so the InvalidInputException
        // may come from either step; the streaming reader does not raise UnknownRecipientException
        // here.
        assertThrows(InvalidInputException.class,
            () -> readAll(new CMSEnvelopedDataInputStream(in(bos), bobKeys.getPrivate(), bob)));
        assertThrows(InvalidInputException.class,
            () -> readAll(new CMSEnvelopedDataInputStream(in(bos), bobKeys.getPrivate(), alice)));
    }

    @Test
    void tamperedMacAndDigestFail() throws Exception
    {
        // A DESede-generated key serves as the HMAC key; the same key is used for the streamed
        // form below.
        SecretKey hmacKey = key("DESede");
        CMSAuthenticatedDataContentInfo ad = new CMSAuthenticatedDataContentInfo(new CMSDataContentInfo(DATA),
            hmacKey, null, CMS.hmac_SHA_1, null, null, null);
        ad.addRecipient(alice, CMS.rsaEncryption);
        CMSAuthenticatedDataContentInfo back = (CMSAuthenticatedDataContentInfo)parse(tamperContent(Utils.toBytes(ad)));
        // Alice is a valid recipient, so the MAC key is recovered and the MAC check over the
        // altered content is what fails.
        assertThrows(AuthenticationException.class, () -> back.verifyMAC(aliceKeys.getPrivate(), alice));
        // Bob is checked against the same altered message but is not a recipient, so the lookup
        // fails before any MAC is computed.
        assertThrows(UnknownRecipientException.class, () -> back.verifyMAC(bobKeys.getPrivate(), bob));

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        CMSAuthenticatedDataOutputStream out = new CMSAuthenticatedDataOutputStream(bos,
            vector(new CMSKeyTransRecipientInfoSpec(alice)), CMS.hmac_SHA_1, CMS.id_data, hmacKey, false);
        out.write(DATA);
        out.close();
        CMSAuthenticatedDataInputStream in = new CMSAuthenticatedDataInputStream(
            new ByteArrayInputStream(tamperContent(bos.toByteArray())), aliceKeys.getPrivate(), alice);
        readAll(in);
        assertThrows(AuthenticationException.class, () -> in.verifyMAC());

        // The digest is computed over the untouched DATA, then the content inside the encoding is
        // changed.
        CMSDigestedDataContentInfo dd = (CMSDigestedDataContentInfo)parse(tamperContent(Utils.toBytes(
            new CMSDigestedDataContentInfo(new CMSDataContentInfo(DATA), CMS.sha_1))));
        assertThrows(AuthenticationException.class, () -> dd.verify());
    }

    @Test
    void unknownContentTypeIsRejected() throws Exception
    {
        // A ContentInfo whose sequence holds only an unregistered OID and no content.
        ASN1Sequence ci = new ASN1Sequence();
        ci.addElement(new ASN1ObjectID("1.2.3.4"));
        assertThrows(InvalidInputException.class, () -> parse(Utils.toBytes(ci)));
        // A Data ContentInfo fed to the SignedData stream reader is rejected; construction and the
        // first read are both inside the lambda.
        assertThrows(InvalidInputException.class, () -> new CMSSignedDataInputStream(
            new ByteArrayInputStream(Utils.toBytes(new CMSDataContentInfo(DATA)))).read());
    }

    @Test
    void equalityIsByEncoding() throws Exception
    {
        // the two encodings differ in one byte, but read as the same string in the default charset
        CMSDigestedDataContentInfo a = new CMSDigestedDataContentInfo(new CMSDataContentInfo(DATA), CMS.sha_1, new byte[] {(byte)0x80});
        CMSDigestedDataContentInfo b = new CMSDigestedDataContentInfo(new CMSDataContentInfo(DATA), CMS.sha_1, new byte[] {(byte)0x81});
        // equals compares DER encodings, so the one-byte difference makes them unequal.
        assertNotEquals(a, b);
        // Encoding and parsing back gives an object equal to the original.
        assertEquals(a, parse(Utils.toBytes(a)));
    }

    @Test
    void unencodedAndDetachedContent() throws Exception
    {
        // a signed object describes itself before it is first encoded
        CMSSignedDataContentInfo sd = new CMSSignedDataContentInfo(new CMSDataContentInfo(DATA));
        sd.addSignature(null, aliceKeys.getPrivate(), alice, CMS.sha_1, CMS.rsaEncryption, null);
        // toString works before the object has been encoded and reports version 1.
        assertTrue(sd.toString().contains("Version: 1"));

        // a time-stamp token info signed detached comes back as an external signature
        TSTInfo tst = new TSTInfo(new ASN1ObjectID("1.2.3.4"), CMS.sha_1, new ASN1OctetString(new byte[20]),
            new ASN1Integer(1L), new Date(1700000000000L), false);
        CMSSignedDataContentInfo ext = new CMSSignedDataContentInfo(tst);
        ext.addSignature(signingTime(), aliceKeys.getPrivate(), alice, CMS.sha_1, CMS.rsaEncryption, null);
        // Asks for the signature to be written without the content.
        ext.writeExternalSignature(true);
        CMSSignedDataContentInfo back = (CMSSignedDataContentInfo)parse(Utils.toBytes(ext));
        assertTrue(back.getEnclosed().isDetached());
        assertTrue(back.isExternalSignature());
        // The parsed object has no content, so the original TSTInfo must be passed in for the
        // check.
        back.verifySignature(alice, tst);
    }

    @Test
    void streamsAnswerGettersBeforeAnyRead() throws Exception
    {
        SecretKey hmacKey = key("DESede");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        CMSAuthenticatedDataOutputStream out = new CMSAuthenticatedDataOutputStream(bos, null,
            vector(new CMSKeyTransRecipientInfoSpec(alice)), CMS.hmac_SHA_1, null, CMS.id_data, null,
            signingTime(), hmacKey, false);
        out.write(DATA);
        out.close();
        // The reader reports the MAC right after construction, with no read; 20 bytes is the
        // HMAC-SHA1 output length.
        assertEquals(20, new CMSAuthenticatedDataInputStream(in(bos), aliceKeys.getPrivate(), alice).getMAC().length);
        assertNotNull(new CMSAuthenticatedDataInputStream(in(bos), aliceKeys.getPrivate(), alice)
            .getUnauthenticatedAttributes().getAttribute(CMS.id_signingTime));

        SecretKey k = key("DESede");
        ByteArrayOutputStream ebos = new ByteArrayOutputStream();
        // The signing-time set is passed here as the unprotected attributes of the encrypted data.
        CMSEncryptedDataOutputStream eout = new CMSEncryptedDataOutputStream(ebos, k, CMS.des_ede3_cbc,
            CMS.id_data, signingTime());
        eout.write(DATA);
        eout.close();
        assertNotNull(new CMSEncryptedDataInputStream(in(ebos), k).getUnprotectedAttributes()
            .getAttribute(CMS.id_signingTime));
        CMSEncryptedDataInputStream ein = new CMSEncryptedDataInputStream(in(ebos), k);
        // After terminate, read reports end of stream even though no content was read.
        ein.terminate();
        assertEquals(-1, ein.read());
    }

    @Test
    void envelopedDataBeforeEncodingAndItsRecipientSpecs() throws Exception
    {
        CMSKeyTransRecipientInfoSpec byIasn = new CMSKeyTransRecipientInfoSpec(alice);
        // The true flag selects a different recipient identifier from the one used by byIasn.
        CMSKeyTransRecipientInfoSpec bySki = new CMSKeyTransRecipientInfoSpec(bob, true);
        // Four specs built from two settings; a set size of 2 shows that equal settings give equal
        // specs with matching hash codes.
        java.util.Set specs = new java.util.HashSet(vector(byIasn, bySki,
            new CMSKeyTransRecipientInfoSpec(alice), new CMSKeyTransRecipientInfoSpec(bob, true)));
        assertEquals(2, specs.size());
        // Checked in both directions, so equals is symmetric between the two identifier forms.
        assertNotEquals(byIasn, bySki);
        assertNotEquals(bySki, byIasn);

        CMSEnvelopedDataContentInfo ed = new CMSEnvelopedDataContentInfo(new CMSDataContentInfo(DATA), CMS.des_ede3_cbc);
        ed.addRecipient(byIasn);
        ed.addRecipient(bySki);
        // With the bySki recipient added, both toString and getVersionNumber report version 2
        // before the object is encoded.
        assertTrue(ed.toString().startsWith("Version: 2"));
        assertEquals(2, ed.getVersionNumber().intValue());
    }

    /** A DESede key handed to the key-transport recipient, which takes public and private keys. */
    private static final class DesedeKey implements java.security.PublicKey, java.security.PrivateKey
    {
        /**
         * getEncoded hands out the raw secret bytes, so the same object can be given where either
         * a public or a private key is expected.
         */
        private final SecretKey k;
        DesedeKey(SecretKey k) { this.k = k; }
        public String getAlgorithm() { return "DESede"; }
        public String getFormat() { return "RAW"; }
        public byte[] getEncoded() { return k.getEncoded(); }
    }

    @Test
    void keyTransRecipientKeyGetters() throws Exception
    {
        // a parsed RSA recipient gives its key through the one-argument getter too
        CMSEnvelopedDataContentInfo ed = new CMSEnvelopedDataContentInfo(new CMSDataContentInfo(DATA), CMS.des_ede3_cbc);
        ed.addRecipient(alice, CMS.rsaEncryption);
        CMSKeyTransRecipientInfo parsed = (CMSKeyTransRecipientInfo)
            ((CMSEnvelopedDataContentInfo)parse(Utils.toBytes(ed))).recipients().nextElement();
        // The form naming the algorithm and the one-argument form must recover the same key bytes.
        assertArrayEquals(parsed.getContentEncryptionKey(aliceKeys.getPrivate(), "DESede"),
            parsed.getContentEncryptionKey(aliceKeys.getPrivate()));

        // a CBC key encryption keeps every block of the key, also once encoded and parsed
        DesedeKey kek = new DesedeKey(key("DESede"));
        SecretKey cek = key("DESede");
        oracle.security.crypto.cert.IssuerAndSerialNo iasn =
            new oracle.security.crypto.cert.IssuerAndSerialNo(new oracle.security.crypto.cert.X509(alice.getEncoded()));
        // Built directly, with 3DES-CBC as the key-encryption algorithm and a DesedeKey as both
        // the encrypting and the decrypting key.
        CMSKeyTransRecipientInfo cbc = new CMSKeyTransRecipientInfo(cek, kek, iasn, CMS.des_ede3_cbc);
        // The recovered key must equal all of cek's encoded bytes, both before and after the
        // encode-and-parse round trip.
        assertArrayEquals(cek.getEncoded(), cbc.getContentEncryptionKey(kek, null));
        CMSKeyTransRecipientInfo cbcBack = new CMSKeyTransRecipientInfo(new ByteArrayInputStream(Utils.toBytes(cbc)));
        assertArrayEquals(cek.getEncoded(), cbcBack.getContentEncryptionKey(kek, null));
        byte[] hmacKey = key("DESede").getEncoded();
        // The same construction for a raw HMAC key, read back through the authentication-key
        // getter.
        CMSKeyTransRecipientInfo hmac = new CMSKeyTransRecipientInfo(hmacKey, "HmacSHA1", kek, iasn, CMS.des_ede3_cbc);
        assertArrayEquals(hmacKey, hmac.getContentAuthenticationKey(kek));
        assertArrayEquals(hmacKey, new CMSKeyTransRecipientInfo(new ByteArrayInputStream(Utils.toBytes(hmac)))
            .getContentAuthenticationKey(kek));
    }
}
