/*
 * Exercises the CMP classes one job at a time. Each test builds request, response, announcement or
 * transport objects, turns them into DER and back through the shared support helpers, and checks
 * that the decoded fields match the inputs. Most tests finish by comparing der of the original
 * with der of the read-back object, so any change in encoding shows up as a byte difference. Keys,
 * certificates and names come from the statically imported CmpTestSupport, and Bouncy Castle
 * builds the PKCS#10 request and CRL bytes that the library must then parse.
 */
package oracle.security.crypto.cmp;

import static oracle.security.crypto.cmp.CmpTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.Test;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1String;
import oracle.security.crypto.cert.AttributeTypeAndValueList;
import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.cert.CertificateRequest;
import oracle.security.crypto.cert.GeneralName;
import oracle.security.crypto.cmp.attribute.*;
import oracle.security.crypto.cmp.transport.*;
import oracle.security.crypto.core.AlgID;

/** One test per CMP job. */
class CmpFeaturesTest
{
    /**
     * Shared EncryptedValue reused by the reg-control, proof-of-possession, key-recovery and
     * general-info tests. The tests only compare its encoding before and after a round trip.
     */
    static final EncryptedValue EV = new EncryptedValue(AlgID.rsaEncryption, AlgID.DES_EDE3_CBC,
        new byte[] {1, 2}, AlgID.rsaEncryption, new byte[] {3}, new byte[] {4, 5, 6});

    /** The elements of a list, in order. */
    static Vector items(AttributeTypeAndValueList list)
    {
        // Copies the entries by index into a Vector, keeping their order, so tests can pick
        // entries by position; an empty list gives an empty Vector.
        Vector v = new Vector();
        for (int i = 0; i < list.size(); i++)
            v.addElement(list.elementAt(i));
        return v;
    }

    static CertReqMsg certReqMsg(int id) throws Exception
    {
        // The id becomes the request's certReqID. certRequestBodies shows that a template(true,
        // true) request reads back with subject CN=Test EE and the EE public key.
        return new CertReqMsg(new CertRequest(template(true, true), BigInteger.valueOf(id)));
    }

    @Test
    void certRequestBodies() throws Exception
    {
        // All three request bodies share PKICertReqMessages, so one loop covers ir, kur and krr.
        // The class check confirms the body tag chosen on output picks the same subclass on input.
        PKICertReqMessages[] bodies = { new InitializationRequest(certReqMsg(1)),
            new KeyUpdateRequest(certReqMsg(2)), new KeyRecoveryRequest(certReqMsg(3)) };
        for (PKICertReqMessages body : bodies) {
            PKICertReqMessages back = (PKICertReqMessages) reread(body);
            assertSame(body.getClass(), back.getClass());
            CertRequest cr = ((CertReqMsg) back.getCertReqMsgs().elementAt(0)).getCertRequest();
            assertEquals(new X500Principal("CN=Test EE"), cr.getCertTemplate().getSubject());
            assertEquals(EE_KEYS.getPublic(), cr.getCertTemplate().getPublicKey());
            // Byte equality catches encoding changes that the field checks above would miss.
            assertArrayEquals(der(body), der(back));
        }
    }

    @Test
    void regControlsAndRegInfo() throws Exception
    {
        // Controls and infos are checked by position, so their order of addition (token,
        // authenticator, archive option; then UTF-8 pairs, cert request) must match the indexes
        // asserted below.
        CertRequest cr = new CertRequest(template(true, true), BigInteger.ONE);
        cr.addRegControl(new RegTokenRegControl("token"));
        // Added by OID with a raw string value, yet it must read back as the typed
        // AuthenticatorRegControl.
        cr.addRegControl(CMP.id_regCtrl_authenticator, new ASN1String("secret", 12));
        cr.addRegControl(new EncryptedPrivKeyArchOpt(EV));
        CertReqMsg crm = new CertReqMsg(cr);
        crm.addRegInfo(new UTF8PairsRegInfo("name", "value"));
        // A whole second CertRequest (certReqID 10) rides inside regInfo and is checked by its
        // certReqID after reading.
        crm.addRegInfo(CMP.id_regInfo_certReq, new CertRequest(template(true, false), BigInteger.TEN));

        CertReqMsg back = new CertReqMsg(in(crm));
        Vector controls = items(back.getCertRequest().getRegControls());
        assertEquals("token", ((RegTokenRegControl) controls.elementAt(0)).getToken());
        assertEquals("secret", ((AuthenticatorRegControl) controls.elementAt(1)).getAuthenticator());
        assertArrayEquals(der(EV), der(((EncryptedPrivKeyArchOpt) controls.elementAt(2)).getEncryptedKey()));
        Vector info = items(back.getRegInfo());
        assertEquals("value", ((UTF8PairsRegInfo) info.elementAt(0)).getValue("name"));
        assertEquals(BigInteger.TEN, ((CertRequestRegInfo) info.elementAt(1)).getCertRequest().getCertReqID());
        assertArrayEquals(der(crm), der(back));
        // Read before any output, and a value holding '?'.
        assertEquals("token", new RegTokenRegControl("token").getToken());
        UTF8PairsRegInfo uri = new UTF8PairsRegInfo("uri", "http://host/a?b=1?c");
        // Both '?' characters must survive, so getValue("uri") returns the full value after the
        // round trip.
        assertEquals("http://host/a?b=1?c", new UTF8PairsRegInfo(in(uri)).getValue("uri"));
    }

    @Test
    void proofOfPossession() throws Exception
    {
        // Plain: the template names subject and key, so the CertRequest itself is signed.
        CertReqMsg plain = new CertReqMsg(new CertRequest(template(true, true), BigInteger.ONE),
            new SignaturePOP(AlgID.sha_1WithRSAEncryption), EE_KEYS.getPrivate());
        CertReqMsg back = new CertReqMsg(in(plain));
        // Verification uses the read-back CertRequest, so a change in how the request is
        // re-encoded would break the signature check.
        assertTrue(((SignaturePOP) back.getPOP()).verify(EE_KEYS.getPublic(), back.getCertRequest()));

        GeneralName sender = name("CN=Test EE");
        // The second template flag is false here, so the POP is given the public key and a sender
        // name, and verify checks against that sender instead of the request.
        CertReqMsg withSender = new CertReqMsg(new CertRequest(template(true, false), BigInteger.ONE),
            new SignaturePOP(AlgID.sha_1WithRSAEncryption, EE_KEYS.getPublic(), sender),
            EE_KEYS.getPrivate());
        back = new CertReqMsg(in(withSender));
        assertTrue(((SignaturePOP) back.getPOP()).verify(EE_KEYS.getPublic(), sender));

        byte[] password = "shared secret".getBytes();
        // Both template flags are false, and the POP is tied to a shared password that verify then
        // takes in place of the sender.
        CertReqMsg withMac = new CertReqMsg(new CertRequest(template(false, false), BigInteger.ONE),
            new SignaturePOP(AlgID.sha_1WithRSAEncryption, EE_KEYS.getPublic(), password),
            EE_KEYS.getPrivate());
        back = new CertReqMsg(in(withMac));
        assertTrue(((SignaturePOP) back.getPOP()).verify(EE_KEYS.getPublic(), password));

        // The POP kinds without a signature: each must read back as the same class and the same
        // bytes through ProofOfPossession.inputInstance.
        ProofOfPossession[] pops = { new RAVerifiedPOP(), new KeyEnciphermentPOP(EV),
            new KeyEnciphermentPOP(ProofOfPossession.SubsequentMsg.CHALLENGE_RESP),
            new KeyAgreementPOP(new byte[] {7, 8, 9}) };
        for (ProofOfPossession pop : pops) {
            ProofOfPossession popBack = ProofOfPossession.inputInstance(in(pop));
            assertSame(pop.getClass(), popBack.getClass());
            assertArrayEquals(der(pop), der(popBack));
        }
        // pops[1] is the KeyEnciphermentPOP holding EV, so this checks that the encrypted key
        // itself survives, not just the POP's class.
        assertArrayEquals(der(EV), der(((KeyEnciphermentPOP)
            ProofOfPossession.inputInstance(in(pops[1]))).getEncryptedKey()));
    }

    @Test
    void certResponseBodies() throws Exception
    {
        InitializationResponse ip = new InitializationResponse(new CertResponse(BigInteger.ONE,
            new PKIStatusInfo(PKIStatusInfo.Status.GRANTED), new CertifiedKeyPair(EE_CERT)));
        // Adding a CA certificate fills caPubs, so reading back goes through the [1]-tagged branch
        // of PKICertRepMessage.input.
        ip.addCACert(CA_CERT);
        InitializationResponse ipBack = (InitializationResponse) reread(ip);
        assertEquals(CA_CERT, ipBack.getCACerts().elementAt(0));
        CertResponse resp = (CertResponse) ipBack.getCertResponses().elementAt(0);
        assertEquals(BigInteger.ONE, resp.getCertReqID());
        assertEquals(EE_CERT, resp.getCertifiedKeyPair().getCertificate());

        // A rejected response carries a failure bit and no key pair, so getCertifiedKeyPair must
        // read back as null.
        KeyUpdateResponse kup = new KeyUpdateResponse(new CertResponse(BigInteger.TWO,
            new PKIStatusInfo(PKIStatusInfo.Status.REJECTION, PKIStatusInfo.Failure.BAD_POP)));
        resp = (CertResponse) ((KeyUpdateResponse) reread(kup)).getCertResponses().elementAt(0);
        assertTrue(resp.getStatus().hasFailure(PKIStatusInfo.Failure.BAD_POP));
        assertNull(resp.getCertifiedKeyPair());

        // The key-recovery response combines a new signing certificate, caPubs and a key-pair
        // history whose private key is EV.
        KeyRecoveryResponse krp = new KeyRecoveryResponse(
            new PKIStatusInfo(PKIStatusInfo.Status.GRANTED), EE_CERT);
        krp.addCACert(CA_CERT);
        krp.addCertifiedKeyPair(new CertifiedKeyPair(EE_CERT, EV));
        KeyRecoveryResponse krpBack = (KeyRecoveryResponse) reread(krp);
        assertEquals(EE_CERT, krpBack.getNewSigCert());
        assertEquals(CA_CERT, krpBack.getCACerts().elementAt(0));
        CertifiedKeyPair kp = (CertifiedKeyPair) krpBack.getKeyPairHistory().elementAt(0);
        assertArrayEquals(der(EV), der(kp.getPrivateKey()));
        assertArrayEquals(der(krp), der(krpBack));
    }

    @Test
    void requestChallengeAndConfirmBodies() throws Exception
    {
        // A PKCS#10 request built outside the library, so the check below shows the body
        // re-encodes these exact bytes.
        byte[] p10 = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=Test EE"),
            EE_KEYS.getPublic()).build(new JcaContentSignerBuilder("SHA1withRSA")
            .build(EE_KEYS.getPrivate())).getEncoded();
        PKCS10CertReq p10cr = new PKCS10CertReq(new CertificateRequest(new ByteArrayInputStream(p10)));
        assertArrayEquals(p10, der(((PKCS10CertReq) reread(p10cr)).getCertRequest()));

        GeneralName sender = name("CN=Test CA");
        BigInteger rand = new BigInteger("1234567890123456789");
        POPChallenge popdecc = new POPChallenge(
            new Challenge(AlgID.sha1, rand, sender, EE_KEYS.getPublic()));
        assertTrue(((POPChallenge) reread(popdecc)).verify(0, sender, EE_KEYS.getPrivate()));
        // The same random integer is sent back, and getChallengeInts returns it as element 0.
        POPResponse popdecr = (POPResponse) reread(new POPResponse(rand));
        assertEquals(rand, popdecr.getChallengeInts().elementAt(0));

        CertConfirm certConf = (CertConfirm) reread(new CertConfirm(EE_CERT, BigInteger.ONE));
        // A confirm made from a certificate and request ID 1 is found by that ID with status
        // GRANTED.
        assertEquals(PKIStatusInfo.Status.GRANTED, certConf.getStatusInfo(BigInteger.ONE).getStatus());
        // A certificate signed with SHA256withRSA, whose status is then looked up by the SHA-256
        // digest of its DER encoding instead of by request ID.
        X509Certificate sha256Cert = cert("CN=Test EE", EE_KEYS, "SHA256withRSA");
        certConf = (CertConfirm) reread(new CertConfirm(sha256Cert, BigInteger.TWO));
        assertNotNull(certConf.getStatusInfo(MessageDigest.getInstance("SHA-256").digest(sha256Cert.getEncoded())));

        // The revocation template names only the issuer and serial number.
        CertTemplate revoked = new CertTemplate();
        revoked.setIssuer(CA_CERT.getIssuerX500Principal());
        revoked.setSerialNumber(EE_CERT.getSerialNumber());
        RevocationRequest rr = new RevocationRequest(new RevDetails(revoked));
        assertArrayEquals(der(rr), der(reread(rr)));
        PKICertID certID = new PKICertID(sender, EE_CERT.getSerialNumber());
        // The status text and certificate ID must both survive; the ID is compared with equals
        // against the one passed in.
        RevocationResponse rp = (RevocationResponse) reread(new RevocationResponse(
            new PKIStatusInfo(PKIStatusInfo.Status.GRANTED, "revoked"), certID));
        assertEquals("revoked", ((PKIStatusInfo) rp.getStatus().elementAt(0)).getStatusText());
        assertEquals(certID, rp.getRevCertIDs().elementAt(0));
    }

    @Test
    void announcementAndNestedBodies() throws Exception
    {
        // The middle certificate, EE_CERT, is the one read back through getNewWithOld.
        CAKeyUpdateAnn ckuann = (CAKeyUpdateAnn) reread(new CAKeyUpdateAnn(CA_CERT, EE_CERT, CA_CERT));
        assertEquals(EE_CERT, ckuann.getNewWithOld());

        // Drops milliseconds by integer division, for example 1234567 ms becomes 1234000, so the
        // date read back can be compared exactly with assertEquals.
        Date when = new Date(System.currentTimeMillis() / 1000 * 1000);
        RevAnnouncement rann = (RevAnnouncement) reread(new RevAnnouncement(
            new PKIStatusInfo(PKIStatusInfo.Status.REVOCATION_WARNING),
            new PKICertID(name("CN=Test CA"), BigInteger.TEN), when, when));
        assertEquals(when, rann.getWillBeRevokedAt());
        assertEquals(BigInteger.TEN, rann.getCertID().getSerialNo());

        // A complete PKIMessage nested inside another; its body type and bytes must come back
        // unchanged.
        PKIMessage inner = new PKIMessage(name("CN=Test EE"), name("CN=Test CA"),
            new InitializationRequest(certReqMsg(1)));
        NestedMessage nested = (NestedMessage) reread(new NestedMessage(inner));
        PKIMessage innerBack = (PKIMessage) nested.getNestedMessage().elementAt(0);
        assertTrue(innerBack.getBody() instanceof InitializationRequest);
        assertArrayEquals(der(inner), der(innerBack));
    }

    @Test
    void generalResponseInfo() throws Exception
    {
        // A CRL signed by the CA key, parsed by the library and carried in CurrentCRLInfo.
        byte[] crlBytes = new X509v2CRLBuilder(new X500Name("CN=Test CA"), new Date())
            .build(new JcaContentSignerBuilder("SHA1withRSA").build(CA_KEYS.getPrivate())).getEncoded();
        PKIMessage orig = new PKIMessage(name("CN=Test EE"), name("CN=Test CA"), new POPResponse(BigInteger.ONE));
        ASN1ObjectID oid = new ASN1ObjectID("1.2.3.4");
        // The order matters: got is checked by index, so entry 2 is EncKeyPairTypesInfo and entry
        // 4 is CAKeyUpdateInfo.
        InfoTypeAndValue[] infos = { new CAProtEncCertInfo(CA_CERT),
            new SignKeyPairTypesInfo(AlgID.sha_1WithRSAEncryption), new EncKeyPairTypesInfo(AlgID.rsaEncryption),
            new PreferredSymmAlgInfo(AlgID.DES_EDE3_CBC),
            new CAKeyUpdateInfo(new CAKeyUpdateAnn(CA_CERT, EE_CERT, CA_CERT)),
            new CurrentCRLInfo(new CRL(new ByteArrayInputStream(crlBytes))), new UnsupportedOIDsInfo(oid),
            new KeyPairParamReqInfo(oid), new KeyPairParamRepInfo(AlgID.rsaEncryption),
            new RevPassphraseInfo(EV), new ImplicitConfirmInfo(), new ConfirmWaitTimeInfo(new Date()),
            new OrigPKIMessageInfo(orig) };
        GeneralResponse genp = new GeneralResponse();
        for (InfoTypeAndValue info : infos)
            genp.addInfo(info);
        // Added by OID with a bare AlgID, it lands after the 13 typed entries at index 13 and must
        // read back as PreferredSymmAlgInfo.
        genp.addInfo(CMP.id_it_PreferredSymmAlg, AlgID.RC2_CBC);

        GeneralResponse back = (GeneralResponse) reread(genp);
        Vector got = items(back.getInfo());
        for (int i = 0; i < infos.length; i++)
            assertSame(infos[i].getClass(), got.elementAt(i).getClass());
        assertEquals(AlgID.RC2_CBC, ((PreferredSymmAlgInfo) got.elementAt(infos.length)).getAlgID());
        assertEquals(EE_CERT, ((CAKeyUpdateInfo) got.elementAt(4)).getKeyUpdAnn().getNewWithOld());
        assertEquals(infos[2].toString(), got.elementAt(2).toString());
        // An empty EncKeyPairTypesInfo prints braces with two spaces between them.
        assertEquals("EncKeyPairTypes {  }", new EncKeyPairTypesInfo().toString());
        assertArrayEquals(der(genp), der(back));
    }

    @Test
    void pkiMessage() throws Exception
    {
        GeneralName ee = name("CN=Test EE"), ca = name("CN=Test CA");
        PKIMessage msg = new PKIMessage(ee, ca, new KeyUpdateRequest(certReqMsg(5)));
        PKIMessage back = new PKIMessage(in(msg));
        // 2 is the pvno a constructed message keeps, and it must come through the header read
        // unchanged.
        assertEquals(2, back.getPvno());
        assertEquals(ee, back.getSender());
        assertEquals(ca, back.getRecipient());
        assertTrue(back.getBody() instanceof KeyUpdateRequest);
        assertArrayEquals(der(msg), der(back));
    }

    @Test
    void tcpFrames() throws Exception
    {
        PKIMessage msg = new PKIMessage(name("CN=Test EE"), name("CN=Test CA"),
            new InitializationRequest(certReqMsg(1)));
        ErrorTCPMsg error = new ErrorTCPMsg(7);
        error.setText("no such poll");
        TCPMessage[] frames = { new PKIRequestTCPMsg(msg), new PKIResponseTCPMsg(msg),
            new PollRequestTCPMsg(7), new PollResponseTCPMsg(7, 60), new FinalTCPMsg(), error,
            new PollRequestTCPMsg(TCPMessage.Version.CMP1999, 7) };
        int i = 0;
        // Iterates over a copy so that frames can be overwritten with the read-back frames, which
        // the assertions after the loop then inspect.
        for (TCPMessage frame : frames.clone()) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            frame.output(os);
            TCPMessage back = TCPMessage.inputInstance(new ByteArrayInputStream(os.toByteArray()));
            assertSame(frame.getClass(), back.getClass());
            ByteArrayOutputStream os2 = new ByteArrayOutputStream();
            back.output(os2);
            // Writing the read-back frame again must give the same bytes as the first output.
            assertArrayEquals(os.toByteArray(), os2.toByteArray());
            frames[i++] = back;
        }
        // frames[0] now holds the read-back request frame, so its PKIMessage is compared byte for
        // byte with the original.
        assertArrayEquals(der(msg), der(((PKIRequestTCPMsg) frames[0]).getPKIMessage()));
        assertTrue(((PKIResponseTCPMsg) frames[1]).getPKIMessage().getBody() instanceof InitializationRequest);
        assertEquals(60, ((PollResponseTCPMsg) frames[3]).getCheckBackTime());
        assertEquals("no such poll", ((ErrorTCPMsg) frames[5]).getText());
        // The last frame was built with the CMP1999 version, which must survive the round trip.
        assertSame(TCPMessage.Version.CMP1999, frames[6].getVersion());
    }
}
