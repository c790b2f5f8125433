/*
 * Checks the CMP classes against their rules and error paths. It covers which typed classes the
 * OID registries produce, when proof-of-possession checks fail, how status failures and TCP frames
 * are read back, and round trips with the Bouncy Castle CMP encoder. Keys, certificates, names and
 * the encode-then-reread helpers come from CmpTestSupport through the static import, and lists of
 * items are unpacked with CmpFeaturesTest.items. The first test loads RegistrarProbe in a fresh
 * class loader for each case, so the probe's call is the first use of the CMP classes in that
 * loader.
 */
package oracle.security.crypto.cmp;

import static oracle.security.crypto.cmp.CmpTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Vector;

import javax.crypto.BadPaddingException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIHeaderBuilder;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.junit.jupiter.api.Test;

import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1Null;
import oracle.security.crypto.asn1.ASN1String;
import oracle.security.crypto.cert.GeneralName;
import oracle.security.crypto.cmp.attribute.ImplicitConfirmInfo;
import oracle.security.crypto.cmp.transport.PKIRequestTCPMsg;
import oracle.security.crypto.cmp.transport.PollRequestTCPMsg;
import oracle.security.crypto.cmp.transport.TCPMessage;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/** The rules and error paths the CMP jobs rest on. */
class CmpRulesTest
{
    /** Adds one value by OID, as the first CMP call of a new JVM, and names the class made. */
    public static class RegistrarProbe
    {
        /**
         * The argument selects the case: 0 adds a regToken control to a CertRequest, 1 adds a
         * utf8Pairs regInfo to a CertReqMsg, and any other value adds implicitConfirm to a
         * GeneralResponse. Each case returns the simple class name of the first stored item, so
         * the caller can check which class the OID was mapped to.
         */
        public static String run(int which) throws Exception
        {
            ASN1String value = new ASN1String("a", 12);
            if (which == 0) {
                CertRequest cr = new CertRequest(new CertTemplate(), BigInteger.ONE);
                cr.addRegControl(CMP.id_regCtrl_regToken, value);
                return CmpFeaturesTest.items(cr.getRegControls()).elementAt(0).getClass().getSimpleName();
            }
            if (which == 1) {
                CertReqMsg crm = new CertReqMsg();
                crm.addRegInfo(CMP.id_regInfo_utf8Pairs, value);
                return CmpFeaturesTest.items(crm.getRegInfo()).elementAt(0).getClass().getSimpleName();
            }
            GeneralResponse genp = new GeneralResponse();
            genp.addInfo(CMP.id_it_ImplicitConfirm, new ASN1Null());
            return CmpFeaturesTest.items(genp.getInfo()).elementAt(0).getClass().getSimpleName();
        }
    }

    @Test
    void typedValuesOnFirstCallOfANewJvm() throws Exception
    {
        // The surefire.test.class.path property is read first, with java.class.path as the
        // fallback, so the fresh loaders see the same compiled classes as this test.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        String[] parts = cp.split(File.pathSeparator);
        URL[] urls = new URL[parts.length];
        for (int i = 0; i < parts.length; i++)
            urls[i] = new File(parts[i]).toURI().toURL();
        String[] expected = { "RegTokenRegControl", "UTF8PairsRegInfo", "ImplicitConfirmInfo" };
        for (int which = 0; which < 3; which++)
            try (URLClassLoader fresh = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
                // Reflection is needed because the probe class in the fresh loader is a different
                // type from the RegistrarProbe seen here. The String result still compares, since
                // java.lang classes come from the bootstrap loader.
                Object got = fresh.loadClass(RegistrarProbe.class.getName())
                    .getMethod("run", int.class).invoke(null, which);
                assertEquals(expected[which], got);
            }
    }

    @Test
    void popFailsForWrongKeyPasswordOrSender() throws Exception
    {
        CertRequest cr = new CertRequest(template(true, true), BigInteger.ONE);
        SignaturePOP plain = (SignaturePOP) new CertReqMsg(cr,
            new SignaturePOP(AlgID.sha_1WithRSAEncryption), EE_KEYS.getPrivate()).getPOP();
        // The POP was signed with the EE private key, so checking it against the CA public key
        // must return false.
        assertFalse(plain.verify(CA_KEYS.getPublic(), cr));
        // Output once, then signed again with another key: the output carries the new signature.
        der(plain);
        plain.sign(cr, CA_KEYS.getPrivate(), null);
        assertTrue(((SignaturePOP) ProofOfPossession.inputInstance(in(plain))).verify(CA_KEYS.getPublic(), cr));

        GeneralName sender = name("CN=Test EE");
        // The template has a subject but no key, so the POP carries the public key and a sender
        // name. Verifying against a different name returns false rather than throwing.
        SignaturePOP withSender = (SignaturePOP) new CertReqMsg(
            new CertRequest(template(true, false), BigInteger.ONE),
            new SignaturePOP(AlgID.sha_1WithRSAEncryption, EE_KEYS.getPublic(), sender),
            EE_KEYS.getPrivate()).getPOP();
        assertFalse(withSender.verify(EE_KEYS.getPublic(), name("CN=Other")));

        // The template has neither subject nor key, and the POP carries a byte array in place of a
        // sender name. Verifying with different bytes returns false.
        SignaturePOP withMac = (SignaturePOP) new CertReqMsg(
            new CertRequest(template(false, false), BigInteger.ONE),
            new SignaturePOP(AlgID.sha_1WithRSAEncryption, EE_KEYS.getPublic(), "right".getBytes()),
            EE_KEYS.getPrivate()).getPOP();
        assertFalse(withMac.verify(EE_KEYS.getPublic(), "wrong".getBytes()));
    }

    @Test
    void signaturePopRulesOfTheTemplate() throws Exception
    {
        SignaturePOP bare = new SignaturePOP(AlgID.sha_1WithRSAEncryption);
        CertRequest full = new CertRequest(template(true, true), BigInteger.ONE);
        // A signature POP needs the private key; the POP naming its key excludes a full template;
        // a bare one needs the template key.
        assertThrows(IllegalArgumentException.class, () -> new CertReqMsg(full, bare));
        assertThrows(IllegalArgumentException.class, () -> new CertReqMsg(full,
            new SignaturePOP(AlgID.sha_1WithRSAEncryption, EE_KEYS.getPublic(), name("CN=Test EE")),
            EE_KEYS.getPrivate()));
        // The template has a subject but no public key, so a bare POP is refused even though the
        // private key is supplied.
        assertThrows(IllegalArgumentException.class, () -> new CertReqMsg(
            new CertRequest(template(true, false), BigInteger.ONE), bare, EE_KEYS.getPrivate()));
    }

    @Test
    void challengeNeedsTheRightKeyAndSender() throws Exception
    {
        GeneralName sender = name("CN=Test CA");
        Challenge c = new Challenge(AlgID.sha1, BigInteger.TEN, sender, EE_KEYS.getPublic());
        // The challenge is reread through PKIMessageBody so that verify works on parsed data, not
        // on the objects built above.
        POPChallenge popdecc = (POPChallenge) reread(new POPChallenge(c));
        // A sender that differs from the one in the challenge yields false.
        assertFalse(popdecc.verify(0, name("CN=Other"), EE_KEYS.getPrivate()));
        // The challenge was built for the EE public key, so decrypting it with the CA private key
        // fails inside the cipher as BadPaddingException.
        assertThrows(BadPaddingException.class, () -> popdecc.verify(0, sender, CA_KEYS.getPrivate()));
        // Witnesses must differ, and the first challenge names the digest.
        assertThrows(IllegalArgumentException.class, () -> popdecc.addChallenge(c));
        // The Challenge encoding holds only two octet strings and leaves out the optional owf
        // AlgorithmIdentifier.
        DERSequence noOwfDer = new DERSequence(new ASN1Encodable[] {
            new DEROctetString(new byte[] {1}), new DEROctetString(new byte[] {2}) });
        Challenge noOwf = new Challenge(new ByteArrayInputStream(noOwfDer.getEncoded()));
        assertThrows(IllegalArgumentException.class, () -> new POPChallenge(noOwf));
        // A received popdecc whose first challenge lacks the owf has no digest to use.
        POPChallenge received = new POPChallenge(new ByteArrayInputStream(new DERSequence(noOwfDer).getEncoded()));
        // Reading the popdecc succeeds; the missing digest surfaces only at verify, as
        // NoSuchAlgorithmException.
        assertThrows(NoSuchAlgorithmException.class, () -> received.verify(0, sender, EE_KEYS.getPrivate()));
    }

    @Test
    void failureStatusReadBack() throws Exception
    {
        PKIStatusInfo status = new PKIStatusInfo(PKIStatusInfo.Status.REJECTION, "bad request",
            PKIStatusInfo.Failure.BAD_REQUEST);
        status.addFailure(PKIStatusInfo.Failure.BAD_CERT_TEMPLATE);
        // Adding a code that is already present must not create a second entry, as the getFailures
        // check below shows.
        status.addFailure(PKIStatusInfo.Failure.BAD_REQUEST); // already there
        InitializationResponse ip = (InitializationResponse) reread(
            new InitializationResponse(new CertResponse(BigInteger.ONE, status)));
        // The status is reached through the reread response's first CertResponse, so it has gone
        // through the full encode and parse of the body.
        PKIStatusInfo back = ((CertResponse) ip.getCertResponses().elementAt(0)).getStatus();
        assertEquals(PKIStatusInfo.Status.REJECTION, back.getStatus());
        assertEquals("bad request", back.getStatusText());
        assertTrue(back.hasFailure(PKIStatusInfo.Failure.BAD_CERT_TEMPLATE));
        assertFalse(back.hasFailure(PKIStatusInfo.Failure.BAD_POP));
        // The built status and the reread one must agree in both equals and hashCode.
        assertEquals(status, back);
        assertEquals(status.hashCode(), back.hashCode());
        // getFailures keeps the order in which codes were first added and holds each code once.
        assertArrayEquals(new PKIStatusInfo.Failure[] { PKIStatusInfo.Failure.BAD_REQUEST,
            PKIStatusInfo.Failure.BAD_CERT_TEMPLATE }, status.getFailures());
        // Bit 27 names no failure code.
        byte[] unknown = new DERSequence(new ASN1Encodable[] { new org.bouncycastle.asn1.ASN1Integer(2),
            new DERBitString(new byte[] {0, 0, 0, 0x10}, 4) }).getEncoded();
        // Reading rejects a failure bit it cannot map to a code instead of dropping it.
        assertThrows(ASN1FormatException.class, () -> new PKIStatusInfo(new ByteArrayInputStream(unknown)));
    }

    @Test
    void badTcpFramesAreRejected() throws Exception
    {
        byte[] frame = Utils.toBytes(new PollRequestTCPMsg(3));
        frame[4] = 5; // version
        assertThrows(VersionException.class, () -> TCPMessage.inputInstance(new ByteArrayInputStream(frame)));
        byte[] poll = Utils.toBytes(new PollRequestTCPMsg(3));
        // A poll frame does not satisfy the PKI request frame constructor, which throws
        // InvalidInputException.
        assertThrows(InvalidInputException.class, () -> new PKIRequestTCPMsg(new ByteArrayInputStream(poll)));
        poll[6] = 4; // unused type
        assertThrows(InvalidInputException.class, () -> TCPMessage.inputInstance(new ByteArrayInputStream(poll)));
        // A header declaring nearly 2 GB, then the connection ends.
        byte[] cut = { 0x7f, (byte) 0xff, (byte) 0xff, (byte) 0xfb, 10, 0, 0 };
        assertThrows(EOFException.class, () -> TCPMessage.inputInstance(new ByteArrayInputStream(cut)));
    }

    @Test
    void malformedBodiesAreRejected() throws Exception
    {
        // cr [2] has no body class here; an ir must hold at least one request.
        byte[] cr = { (byte) 0xa2, 2, 0x30, 0 };
        assertThrows(ASN1FormatException.class, () -> PKIMessageBody.inputInstance(new ByteArrayInputStream(cr)));
        assertThrows(StreamableOutputException.class, () -> Utils.toBytes(new InitializationRequest()));
        // The SEQUENCE holds only a [4] element, so the required encValue is absent and parsing
        // fails.
        byte[] noEncValue = { 0x30, 3, (byte) 0x84, 1, 0 };
        assertThrows(ASN1FormatException.class, () -> new EncryptedValue(new ByteArrayInputStream(noEncValue)));
    }

    @Test
    void messageHeaderFieldsReadFromAnotherEncoder() throws Exception
    {
        // The time is cut to whole seconds so that the time read back from the GeneralizedTime can
        // compare equal.
        Date time = new Date(System.currentTimeMillis() / 1000 * 1000);
        // The header is built with Bouncy Castle as version 2, with sender and recipient converted
        // from this library's GeneralName encoding.
        PKIHeaderBuilder hb = new PKIHeaderBuilder(2,
            org.bouncycastle.asn1.x509.GeneralName.getInstance(Utils.toBytes(name("CN=Test EE"))),
            org.bouncycastle.asn1.x509.GeneralName.getInstance(Utils.toBytes(name("CN=Test CA"))));
        hb.setMessageTime(new ASN1GeneralizedTime(time));
        // This OID must read back as AlgID.sha_1WithRSAEncryption.
        hb.setProtectionAlg(new AlgorithmIdentifier(new org.bouncycastle.asn1.ASN1ObjectIdentifier("1.2.840.113549.1.1.5")));
        hb.setSenderKID(new byte[] {1});
        hb.setTransactionID(new byte[] {2, 2});
        hb.setSenderNonce(new byte[] {3});
        hb.setRecipNonce(new byte[] {4});
        hb.setFreeText(new PKIFreeText("hello"));
        hb.setGeneralInfo(new org.bouncycastle.asn1.cmp.InfoTypeAndValue(
            CMPObjectIdentifiers.it_implicitConfirm, DERNull.INSTANCE));
        // The message is a complete Bouncy Castle PKIMessage. Its body is this library's ir parsed
        // by Bouncy Castle, with a one-byte protection value and the CA certificate as an extra
        // certificate.
        byte[] bc = new org.bouncycastle.asn1.cmp.PKIMessage(hb.build(),
            PKIBody.getInstance(ASN1Primitive.fromByteArray(Utils.toBytes(new InitializationRequest(CmpFeaturesTest.certReqMsg(1))))),
            new DERBitString(new byte[] {9}),
            new CMPCertificate[] { new CMPCertificate(Certificate.getInstance(CA_CERT.getEncoded())) })
            .getEncoded();

        PKIMessage msg = new PKIMessage(new ByteArrayInputStream(bc));
        assertEquals(time, msg.getMessageTime());
        assertEquals(AlgID.sha_1WithRSAEncryption, msg.getProtectionAlg());
        assertArrayEquals(new byte[] {2, 2}, msg.getTransactionID());
        assertArrayEquals(new byte[] {4}, msg.getRecipNonce());
        // The free text reads back as a list of strings, with "hello" as its first entry.
        assertEquals("hello", msg.getFreeText().elementAt(0));
        Vector info = CmpFeaturesTest.items(msg.getGeneralInfo());
        // The implicitConfirm OID maps to the typed ImplicitConfirmInfo even though another
        // encoder wrote it.
        assertTrue(info.elementAt(0) instanceof ImplicitConfirmInfo);
        assertTrue(msg.getBody() instanceof InitializationRequest);
        // Re-encoding must reproduce the Bouncy Castle bytes exactly, so every header field, the
        // protection and the extra certificates survive the round trip.
        assertArrayEquals(bc, Utils.toBytes(msg));
        // and the other encoder reads ours
        assertEquals(PKIBody.TYPE_INIT_REQ, org.bouncycastle.asn1.cmp.PKIMessage.getInstance(
            Utils.toBytes(new PKIMessage(name("CN=A"), name("CN=B"), msg.getBody()))).getBody().getType());
    }
}
