/*
 * Encodes each kind of CMS content, then parses it back from bytes and checks the recovered
 * content, signatures, MACs, recipients and header fields. In-memory objects make the round trip
 * through reparse. Streaming writers write into a ByteArrayOutputStream and are closed or
 * terminated; the matching input stream then reads the same bytes, and several tests also parse
 * them in memory to show that both forms agree. The keys and certificates for alice and bob come
 * from the statically imported TestPki and are shared by every test. Each streaming test reads the
 * content to the end before it verifies or asks for signers.
 */
package oracle.security.crypto.cms;

import static oracle.security.crypto.cms.TestPki.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.GeneralNames;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.util.Utils;

/** One test per job the CMS classes offer their callers. */
class CmsFeaturesTest
{
    /**
     * Shared payload from data(100); every test compares the recovered content with it byte for
     * byte.
     */
    private static final byte[] DATA = data(100);

    /**
     * Serializes with Utils.toBytes and parses with inputInstance, so the result is a fresh object
     * of whichever subclass the encoded content type selects; callers cast it to the class they
     * expect.
     */
    private static CMSContentInfo reparse(CMSContentInfo ci) throws Exception
    {
        return CMSContentInfo.inputInstance(new ByteArrayInputStream(Utils.toBytes(ci)));
    }

    @Test
    void dataContent() throws Exception
    {
        CMSContentInfo back = reparse(new CMSDataContentInfo(DATA));
        assertArrayEquals(DATA, ((CMSDataContentInfo)back).getData());
        // A digested wrapper must come back as the digested subclass, not as plain data.
        assertInstanceOf(CMSDigestedDataContentInfo.class,
            reparse(new CMSDigestedDataContentInfo(new CMSDataContentInfo(DATA), CMS.sha_1)));
    }

    @Test
    void signedDataInMemory() throws Exception
    {
        CMSSignedDataContentInfo sd = new CMSSignedDataContentInfo(new CMSDataContentInfo(DATA));
        // Two signers: alice with a signing time, and bob with no signing time and an extra
        // trailing true flag.
        sd.addSignature(signingTime(), aliceKeys.getPrivate(), alice, CMS.sha_1, CMS.rsaEncryption, null);
        sd.addSignature(null, bobKeys.getPrivate(), bob, CMS.sha_1, CMS.rsaEncryption, null, true);
        sd.addCertificates(vector(alice, bob));
        sd.addCRL(crl());
        CMSSignedDataContentInfo back = (CMSSignedDataContentInfo)reparse(sd);
        assertEquals(2, Collections.list(back.signers()).size());
        // RFC 5652 sets SignedData version 3 when any signer is identified by subject key
        // identifier, so this value depends on how one of the two signers was identified.
        assertEquals(3, back.getVersion().intValue());
        assertEquals(2, back.getCertificates().size());
        assertEquals(1, back.getCRLs().size());
        back.verifySignature(alice);
        back.verifySignature(bob);
        // Checks every signer at once with the trust check from trustAll, rather than naming each
        // certificate.
        back.verify(trustAll());
        assertArrayEquals(DATA, ((CMSDataContentInfo)back.getEnclosed()).getData());

        // detached, then given its content with setEnclosed on a progressively built object
        CMSSignedDataContentInfo ext = new CMSSignedDataContentInfo();
        // The content is set before the signature is added, so the signer has the content to
        // digest.
        ext.setEnclosed(new CMSDataContentInfo(DATA));
        ext.addSignature(null, aliceKeys.getPrivate(), alice, CMS.sha_1, CMS.rsaEncryption, null, false);
        // With the external flag the content is left out of the encoding, so the reparsed object
        // needs the content passed again, either as an argument or through setEnclosed.
        ext.writeExternalSignature(true);
        CMSSignedDataContentInfo extBack = (CMSSignedDataContentInfo)reparse(ext);
        assertTrue(extBack.isExternalSignature());
        extBack.verifySignature(alice, new CMSDataContentInfo(DATA));
        extBack.setEnclosed(new CMSDataContentInfo(DATA));
        extBack.verifySignature(alice);
    }

    @Test
    void signedDataStreaming() throws Exception
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Two specs with different digests (SHA-1 and MD5), so the digest algorithm set holds two
        // entries. Alice's spec carries a signing time; bob's has a trailing true flag.
        // Certificates are given and CRLs are null.
        CMSSignedDataOutputStream out = new CMSSignedDataOutputStream(bos, vector(
            new CMSSignerInfoSpec(aliceKeys.getPrivate(), alice, CMS.sha_1, signingTime(), null),
            new CMSSignerInfoSpec(bobKeys.getPrivate(), bob, CMS.md5, null, null, true)),
            vector(alice, bob), null);
        out.write(DATA);
        // The bytes in bos form a complete encoding only after close.
        out.close();
        CMSSignedDataInputStream in = new CMSSignedDataInputStream(in(bos));
        assertArrayEquals(DATA, readAll(in));
        // Signers and certificates follow the encapsulated content in the SignedData encoding, so
        // they are queried only after readAll has consumed the content.
        assertEquals(2, Collections.list(in.signers()).size());
        assertEquals(2, in.getCertificates().size());
        in.verifySignature(alice);
        in.verifySignature(bob);
        // the streamed object is also readable in memory
        ((CMSSignedDataContentInfo)CMSContentInfo.inputInstance(in(bos))).verifySignature(bob);
    }

    @Test
    void digestedData() throws Exception
    {
        CMSDigestedDataContentInfo dd = (CMSDigestedDataContentInfo)
            reparse(new CMSDigestedDataContentInfo(new CMSDataContentInfo(DATA), CMS.sha_1));
        // Recomputes the digest of the enclosed content and compares it with the stored one.
        dd.verify();
        assertArrayEquals(DATA, ((CMSDataContentInfo)dd.getEnclosed()).getData());

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // MD5 this time, with id_data as the declared inner content type.
        CMSDigestedDataOutputStream out = new CMSDigestedDataOutputStream(bos, CMS.md5, CMS.id_data);
        out.write(DATA);
        out.close();
        CMSDigestedDataInputStream in = new CMSDigestedDataInputStream(in(bos));
        assertArrayEquals(DATA, readAll(in));
        in.verify();
    }

    @Test
    void encryptedData() throws Exception
    {
        SecretKey k = key("DESede");
        CMSEncryptedDataContentInfo ed = (CMSEncryptedDataContentInfo)
            reparse(new CMSEncryptedDataContentInfo(new CMSDataContentInfo(DATA), k, CMS.des_ede3_cbc));
        // Decryption takes the same DESede key that encrypted the content.
        assertArrayEquals(DATA, ((CMSDataContentInfo)ed.getEnclosed(k)).getData());

        SecretKey rc2 = key("RC2");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        CMSEncryptedDataOutputStream out = new CMSEncryptedDataOutputStream(bos, rc2, CMS.rc2_cbc, CMS.id_data);
        out.write(DATA);
        out.close();
        // The same RC2 bytes are read once as a stream and once in memory, so both readers must
        // agree on the format.
        assertArrayEquals(DATA, readAll(new CMSEncryptedDataInputStream(in(bos), rc2)));
        CMSEncryptedDataContentInfo back = (CMSEncryptedDataContentInfo)CMSContentInfo.inputInstance(in(bos));
        assertArrayEquals(DATA, ((CMSDataContentInfo)back.getEnclosed(rc2)).getData());
    }

    @Test
    void envelopedDataInMemory() throws Exception
    {
        SecretKey kek = key("DESede");
        // A fixed millisecond value. The date-bearing KEK recipient can then be found again with
        // an equal date.
        Date keyDate = new Date(1700000000000L);
        CMSEnvelopedDataContentInfo ed = new CMSEnvelopedDataContentInfo(new CMSDataContentInfo(DATA), CMS.des_ede3_cbc);
        // Five recipients of three kinds: key transport for alice and bob, bob again from a spec
        // with a false flag, and two KEK recipients with identifiers {1, 2} and {3}.
        ed.addRecipient(alice, CMS.rsaEncryption);
        ed.addRecipient(bob, CMS.rsaEncryption, true);
        ed.addRecipient(new CMSKeyTransRecipientInfoSpec(bob, false));
        ed.addRecipient(new CMSKEKRecipientInfoSpec(CMS.id_alg_CMS3DESwrap, kek, new byte[] {1, 2}));
        ed.addRecipient(CMS.id_alg_CMS3DESwrap, kek, new byte[] {3}, keyDate, null);
        ed.setOriginatorInfo(new OriginatorInfo(vector(alice), null));
        ed.setUnprotectedAttribs(signingTime());
        CMSEnvelopedDataContentInfo back = (CMSEnvelopedDataContentInfo)reparse(ed);
        assertEquals(5, Collections.list(back.recipients()).size());
        // RFC 5652 requires version 2 whenever originatorInfo or unprotectedAttrs is present, and
        // both are set here.
        assertEquals(2, back.getVersion().intValue());
        assertEquals(1, back.getOriginatorInfo().getCertificateSet().size());
        assertNotNull(back.getUnprotectedAttribs().getAttribute(CMS.id_signingTime));
        // getEnclosed picks the recipient by private key and certificate for key transport, and by
        // KEK and identifier (plus date for the last) for KEK recipients.
        assertArrayEquals(DATA, ((CMSDataContentInfo)back.getEnclosed(aliceKeys.getPrivate(), alice)).getData());
        assertArrayEquals(DATA, ((CMSDataContentInfo)back.getEnclosed(bobKeys.getPrivate(), bob)).getData());
        assertArrayEquals(DATA, ((CMSDataContentInfo)back.getEnclosed(kek, new byte[] {1, 2})).getData());
        assertArrayEquals(DATA, ((CMSDataContentInfo)back.getEnclosed(kek, new byte[] {3}, keyDate)).getData());

        // an SKI recipient from a spec, found on the same object before encoding
        CMSEnvelopedDataContentInfo ski = new CMSEnvelopedDataContentInfo(new CMSDataContentInfo(DATA), CMS.des_ede3_cbc);
        ski.addRecipient(new CMSKeyTransRecipientInfoSpec(bob, false));
        // Decryption works on the object as built, without an encode and parse in between.
        assertArrayEquals(DATA, ((CMSDataContentInfo)ski.getEnclosed(bobKeys.getPrivate(), bob)).getData());

        // RC2 content under the RC2 key wrap
        SecretKey rc2Kek = key("RC2");
        CMSEnvelopedDataContentInfo rc2 = new CMSEnvelopedDataContentInfo(new CMSDataContentInfo(DATA), CMS.rc2_cbc);
        rc2.addRecipient(new CMSKEKRecipientInfoSpec(CMS.id_alg_CMSRC2wrap, rc2Kek, new byte[] {9}));
        CMSEnvelopedDataContentInfo rc2Back = (CMSEnvelopedDataContentInfo)reparse(rc2);
        assertArrayEquals(DATA, ((CMSDataContentInfo)rc2Back.getEnclosed(rc2Kek, new byte[] {9})).getData());
    }

    @Test
    void envelopedDataStreaming() throws Exception
    {
        SecretKey kek = key("DESede");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // One encryption with three recipients. Below, each recipient decrypts the same bytes
        // through a different reader: a connector, a stream and an in-memory object.
        CMSEnvelopedDataOutputStream out = new CMSEnvelopedDataOutputStream(bos, CMS.des_ede3_cbc, vector(
            new CMSKeyTransRecipientInfoSpec(alice), new CMSKeyTransRecipientInfoSpec(bob, true),
            new CMSKEKRecipientInfoSpec(CMS.id_alg_CMS3DESwrap, kek, new byte[] {7})));
        out.write(DATA);
        out.close();
        assertArrayEquals(DATA, readAll(new CMSEnvelopedDataInputConnector(in(bos), aliceKeys.getPrivate(), alice).getInputStream()));
        assertArrayEquals(DATA, readAll(new CMSEnvelopedDataInputStream(in(bos), bobKeys.getPrivate(), bob)));
        CMSEnvelopedDataContentInfo back = (CMSEnvelopedDataContentInfo)CMSContentInfo.inputInstance(in(bos));
        assertArrayEquals(DATA, ((CMSDataContentInfo)back.getEnclosed(kek, new byte[] {7})).getData());
    }

    @Test
    void authenticatedData() throws Exception
    {
        // A DESede-generated key serves as the HMAC key; a second one is the KEK that wraps it.
        SecretKey hmacKey = key("DESede"), kek = key("DESede");
        AttributeSet unauth = signingTime();
        // A digest algorithm is given together with authenticated attributes (a signing time); RFC
        // 5652 requires the digest whenever authenticated attributes are present.
        CMSAuthenticatedDataContentInfo ad = new CMSAuthenticatedDataContentInfo(new CMSDataContentInfo(DATA),
            hmacKey, null, CMS.hmac_SHA_1, CMS.sha_1, signingTime(), unauth);
        ad.addRecipient(alice, CMS.rsaEncryption);
        ad.addRecipient(new CMSKEKRecipientInfoSpec(CMS.id_alg_CMS3DESwrap, kek, new byte[] {5}));
        CMSAuthenticatedDataContentInfo back = (CMSAuthenticatedDataContentInfo)reparse(ad);
        back.verifyMAC(aliceKeys.getPrivate(), alice);
        // The MAC key is recovered through the KEK recipient, selected by its identifier {5}.
        back.verifyMAC(kek, new byte[] {5});
        assertNotNull(back.getUnauthenticatedAttributes());
        assertArrayEquals(DATA, ((CMSDataContentInfo)back.getEnclosed()).getData());

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        CMSAuthenticatedDataOutputStream out = new CMSAuthenticatedDataOutputStream(bos, vector(
            new CMSKeyTransRecipientInfoSpec(bob), new CMSKEKRecipientInfoSpec(CMS.id_alg_CMS3DESwrap, kek, new byte[] {5})),
            CMS.hmac_SHA_1, CMS.id_data, hmacKey, false);
        out.write(DATA);
        out.close();
        CMSAuthenticatedDataInputStream in = new CMSAuthenticatedDataInputStream(in(bos), bobKeys.getPrivate(), bob);
        assertArrayEquals(DATA, readAll(in));
        // The MAC is checked only after the content has been read to the end.
        in.verifyMAC();
        // Only the KEK is passed, with no identifier.
        CMSAuthenticatedDataInputStream kin = new CMSAuthenticatedDataInputStream(in(bos), kek);
        assertArrayEquals(DATA, readAll(kin));
        kin.verifyMAC();
    }

    @Test
    void compressedData() throws Exception
    {
        CMSCompressedDataContentInfo cd = (CMSCompressedDataContentInfo)
            reparse(new CMSCompressedDataContentInfo(new CMSDataContentInfo(DATA), CMS.id_alg_zlibCompress));
        assertArrayEquals(DATA, ((CMSDataContentInfo)cd.getEnclosed()).getData());

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        CMSCompressedDataOutputStream out = new CMSCompressedDataOutputStream(bos, CMS.id_alg_zlibCompress, CMS.id_data);
        out.write(DATA);
        out.close();
        assertArrayEquals(DATA, readAll(new CMSCompressedDataInputStream(in(bos))));
    }

    @Test
    void nestingThroughConnectors() throws Exception
    {
        // compressed inside signed
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The signed layer declares compressedData as its enclosed type, and the compressed stream
        // below writes into this connector.
        CMSSignedDataOutputConnector sc = new CMSSignedDataOutputConnector(bos, vector(
            new CMSSignerInfoSpec(aliceKeys.getPrivate(), alice, CMS.sha_1, null, null)),
            null, null, CMS.id_ct_compressedData, false);
        CMSCompressedDataOutputStream cout = new CMSCompressedDataOutputStream(sc, CMS.id_alg_zlibCompress, CMS.id_data);
        cout.write(DATA);
        // Nothing else is closed before bos is read, so terminating the innermost stream finishes
        // the signed layer around it as well.
        cout.terminate();
        CMSSignedDataInputConnector sin = new CMSSignedDataInputConnector(in(bos));
        // The connector reports the enclosed type before any content is read, so a caller can
        // choose the inner reader.
        assertEquals(CMS.id_ct_compressedData, sin.getEnclosedContentType());
        CMSCompressedDataInputStream cin = new CMSCompressedDataInputStream(sin);
        assertArrayEquals(DATA, readAll(cin));
        cin.terminate();
        // The outer signed stream is terminated only after the inner stream, and then verified.
        CMSSignedDataInputStream sdOuter = (CMSSignedDataInputStream)sin.getInputStream();
        sdOuter.terminate();
        sdOuter.verifySignature(alice);
        CMSSignedDataContentInfo sd = (CMSSignedDataContentInfo)CMSContentInfo.inputInstance(in(bos));
        sd.verifySignature(alice);
        // In memory the nesting appears three levels deep: signed, compressed, data.
        assertArrayEquals(DATA, ((CMSDataContentInfo)((CMSCompressedDataContentInfo)sd.getEnclosed()).getEnclosed()).getData());

        // signed inside enveloped
        bos = new ByteArrayOutputStream();
        // The envelope declares id_signedData as its content type, so the signed output written
        // into it becomes the envelope's plaintext.
        final CMSEnvelopedDataOutputStream env = new CMSEnvelopedDataOutputStream(bos, CMS.id_signedData,
            CMS.des_ede3_cbc, vector(new CMSKeyTransRecipientInfoSpec(bob)));
        // An anonymous connector hands the envelope stream to the signed stream. env is final so
        // that the inner class can capture it.
        CMSOutputConnector ec = new CMSOutputConnector() {
            public java.io.OutputStream getOutputStream() { return env; }
        };
        CMSSignedDataOutputStream sout = new CMSSignedDataOutputStream(ec, vector(
            new CMSSignerInfoSpec(aliceKeys.getPrivate(), alice, CMS.sha_1, null, null)), null, null, CMS.id_data, false);
        sout.write(DATA);
        // A single terminate finishes both the signed layer and the envelope; bos is read right
        // after.
        sout.terminate();
        CMSEnvelopedDataInputConnector ein = new CMSEnvelopedDataInputConnector(in(bos), bobKeys.getPrivate(), bob);
        assertEquals(CMS.id_signedData, ein.getEnclosedContentType());
        CMSSignedDataInputStream sdin = new CMSSignedDataInputStream(ein);
        assertArrayEquals(DATA, readAll(sdin));
        sdin.verifySignature(alice);
    }

    @Test
    void receiptCertIdAndTstInfo() throws Exception
    {
        ESSReceipt r = (ESSReceipt)reparse(new ESSReceipt(CMS.id_data, new byte[] {1, 2, 3}, new byte[] {4, 5}));
        assertEquals(CMS.id_data, r.getReceiptContentType());
        assertArrayEquals(new byte[] {1, 2, 3}, r.getSignedContentIdentifier());
        assertArrayEquals(new byte[] {4, 5}, r.getOriginatorSignatureValue());

        // alice acts as her own issuer here. compareTo must match her certificate and reject
        // bob's, and the true flag makes the issuer-serial part present.
        ESSCertID id = new ESSCertID(new ByteArrayInputStream(Utils.toBytes(new ESSCertID(alice, alice, true))));
        assertTrue(id.compareTo(alice));
        assertFalse(id.compareTo(bob));
        assertTrue(id.containsIssuerSerial());

        Date now = new Date(1700000000000L);
        // Twenty zero bytes, the length of a SHA-1 hash, to match the declared sha_1 imprint
        // algorithm.
        byte[] hash = new byte[20];
        TSTInfo t = (TSTInfo)reparse(new TSTInfo(new ASN1ObjectID("1.2.3.4"), CMS.sha_1,
            new ASN1OctetString(hash), new ASN1Integer(42L), now, true));
        assertEquals(new ASN1ObjectID("1.2.3.4"), t.getPolicyID());
        assertEquals(42, t.getSerialNumber().intValue());
        assertEquals(now, t.getGeneralizedTime());
        assertArrayEquals(hash, t.getMessageImprintHashMsg());
        assertTrue(t.getOrdering());
    }

    @Test
    void certsOnlyStreamAndDigestAlgIDs() throws Exception
    {
        // no signers: a certificates-only message
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // No signers and nothing written: a certificates-only message, which isDegenerate must
        // recognise.
        new CMSSignedDataOutputStream(bos, null, vector(alice), null).close();
        CMSSignedDataContentInfo certsOnly = (CMSSignedDataContentInfo)CMSContentInfo.inputInstance(in(bos));
        assertTrue(certsOnly.isDegenerate());
        assertEquals(1, certsOnly.getCertificates().size());
        // no signers, but content: the content is kept
        bos = new ByteArrayOutputStream();
        // Neither signers nor certificates, but the written content must still survive.
        CMSSignedDataOutputStream unsigned = new CMSSignedDataOutputStream(bos, null, null, null);
        unsigned.write(DATA);
        unsigned.close();
        assertArrayEquals(DATA, ((CMSDataContentInfo)((CMSSignedDataContentInfo)CMSContentInfo.inputInstance(in(bos))).getEnclosed()).getData());

        // the declared digest algorithms are listed as identifiers
        bos = new ByteArrayOutputStream();
        CMSSignedDataOutputStream out = new CMSSignedDataOutputStream(bos, vector(
            new CMSSignerInfoSpec(aliceKeys.getPrivate(), alice, CMS.sha_1, null, null)), null, null);
        out.write(DATA);
        out.close();
        // The first declared digest identifier must equal the one in the single signer spec.
        assertEquals(CMS.sha_1, new CMSSignedDataInputStream(in(bos)).getDigestAlgIDs().nextElement());
    }

    @Test
    void compressedDetached() throws Exception
    {
        CMSCompressedDataContentInfo cd = new CMSCompressedDataContentInfo(new CMSDataContentInfo(DATA), CMS.id_alg_zlibCompress);
        cd.writeDetached(true);
        CMSCompressedDataContentInfo back = (CMSCompressedDataContentInfo)reparse(cd);
        // After parsing, the detached flag shows on the enclosed content and on the wrapper
        // itself.
        assertTrue(back.getEnclosed().isDetached());
        assertTrue(back.isDetached());
    }

    @Test
    void certIdIssuerSerial() throws Exception
    {
        // Alice -> sub CA -> end entity; the issuer-serial names the end entity's issuer and serial
        X509Certificate subCa = issue("CN=Sub CA,O=Test", 5, alice, aliceKeys.getPrivate(), bobKeys.getPublic());
        X509Certificate ee = issue("CN=Carol,O=Test", 7, subCa, bobKeys.getPrivate(), aliceKeys.getPublic());
        ESSCertID id = new ESSCertID(new ByteArrayInputStream(Utils.toBytes(new ESSCertID(ee, subCa, true))));
        // Serial 7 and the end entity's issuer name come from ee, not from subCa.
        assertEquals(BigInteger.valueOf(7), id.getSerialNo());
        assertEquals(new GeneralNames(new X509(ee.getEncoded()).getIssuer()), id.getGeneralNames());
        assertTrue(id.compareTo(ee, subCa));
    }

    /**
     * Builds a v3 certificate signed with SHA256withRSA by issuerKey. It is valid from 60000 ms
     * before now to 86400000 ms (one day) after, and the issuer name is taken from the issuer
     * certificate.
     */
    private static X509Certificate issue(String subject, long serial, X509Certificate issuer, PrivateKey issuerKey,
        PublicKey key) throws Exception
    {
        Date now = new Date();
        return new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().getCertificate(
            new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial),
                new Date(now.getTime() - 60000L), new Date(now.getTime() + 86400000L),
                new javax.security.auth.x500.X500Principal(subject), key)
            .build(new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    @Test
    void severalKekRecipients() throws Exception
    {
        // identifiers whose encodings hash alike name two recipients
        SecretKey kekA = key("DESede"), kekB = key("DESede");
        // Both byte arrays have the same Arrays.hashCode: 31*(31+65)+97 = 3073 = 31*(31+66)+66. A
        // lookup that compares hashes alone would confuse the two recipients.
        byte[] idA = "Aa".getBytes("US-ASCII"), idB = "BB".getBytes("US-ASCII");
        CMSEnvelopedDataContentInfo ed = new CMSEnvelopedDataContentInfo(new CMSDataContentInfo(DATA), CMS.des_ede3_cbc);
        ed.addRecipient(new CMSKEKRecipientInfoSpec(CMS.id_alg_CMS3DESwrap, kekA, idA));
        ed.addRecipient(new CMSKEKRecipientInfoSpec(CMS.id_alg_CMS3DESwrap, kekB, idB));
        CMSEnvelopedDataContentInfo back = (CMSEnvelopedDataContentInfo)reparse(ed);
        assertEquals(2, Collections.list(back.recipients()).size());
        // Each KEK must decrypt through its own identifier despite the equal hashes.
        assertArrayEquals(DATA, ((CMSDataContentInfo)back.getEnclosed(kekA, idA)).getData());
        assertArrayEquals(DATA, ((CMSDataContentInfo)back.getEnclosed(kekB, idB)).getData());

        // streamed AuthenticatedData read with the second recipient's KEK
        SecretKey hmacKey = key("DESede");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Two KEK recipients with identifiers {1} and {2}. The readers below get only a key, so
        // which recipient applies has to come from the key they hold.
        CMSAuthenticatedDataOutputStream out = new CMSAuthenticatedDataOutputStream(bos, vector(
            new CMSKEKRecipientInfoSpec(CMS.id_alg_CMS3DESwrap, kekA, new byte[] {1}),
            new CMSKEKRecipientInfoSpec(CMS.id_alg_CMS3DESwrap, kekB, new byte[] {2})),
            CMS.hmac_SHA_1, CMS.id_data, hmacKey, false);
        out.write(DATA);
        out.close();
        // Reading with either KEK must recover the same HMAC key, so that the MAC verifies both
        // times.
        for (SecretKey kek : new SecretKey[] {kekA, kekB}) {
            CMSAuthenticatedDataInputStream in = new CMSAuthenticatedDataInputStream(in(bos), kek);
            assertArrayEquals(DATA, readAll(in));
            in.verifyMAC();
        }
    }
}
