/*
 * Shows a round trip with a single RSA key pair and self-signed certificate acting as both signer
 * and recipient. A UTF-8 text is signed as CMS SignedData, the signed object is enveloped with
 * 3DES for the same certificate, and the result is encoded. The encoding is then parsed, decrypted
 * with the private key and verified. A MIME body part is then signed as S/MIME, written with its
 * generated content type, read back and verified.
 */
package example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.mail.internet.MimeBodyPart;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import oracle.security.crypto.cms.CMS;
import oracle.security.crypto.cms.CMSContentInfo;
import oracle.security.crypto.cms.CMSDataContentInfo;
import oracle.security.crypto.cms.CMSEnvelopedDataContentInfo;
import oracle.security.crypto.cms.CMSSignedDataContentInfo;
import oracle.security.crypto.smime.SmimeSigned;
import oracle.security.crypto.util.Utils;

/**
 * Signs and envelopes a message with the CMS classes, reads it back, then signs a MIME part as
 * S/MIME and verifies it.
 */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    // 2048-bit RSA; the same key pair signs, receives the content key and signs the certificate.
    kpg.initialize(2048);
    KeyPair kp = kpg.generateKeyPair();
    X500Name name = new X500Name("CN=Example, E=example@example.com");
    long now = System.currentTimeMillis();
    // Self-signed, valid from one minute before now to one day after.
    X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
        new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 60000),
            new Date(now + 86400000L), name, kp.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
    System.out.println("Certificate: " + cert.getSubjectX500Principal());

    // CMS: sign, envelope, encode
    CMSSignedDataContentInfo signed = new CMSSignedDataContentInfo(
        new CMSDataContentInfo(Utils.toUTF8("Hello, CMS")));
    // With null signed attributes, the signature covers the content alone.
    signed.addSignature(null, kp.getPrivate(), cert, CMS.sha_1, CMS.rsaEncryption, null);
    // The SignedData object itself becomes the enveloped content, so decrypting yields SignedData,
    // not plain data.
    CMSEnvelopedDataContentInfo enveloped = new CMSEnvelopedDataContentInfo(signed, CMS.des_ede3_cbc);
    enveloped.addRecipient(cert, CMS.rsaEncryption);
    byte[] der = Utils.toBytes(enveloped);
    System.out.println("Signed and enveloped: " + der.length + " bytes");

    // CMS: parse, decrypt, verify
    CMSEnvelopedDataContentInfo read = (CMSEnvelopedDataContentInfo)
        CMSContentInfo.inputInstance(new ByteArrayInputStream(der));
    CMSSignedDataContentInfo inner = (CMSSignedDataContentInfo) read.getEnclosed(kp.getPrivate(), cert);
    System.out.println("Decrypted: " + Utils.fromUTF8(((CMSDataContentInfo) inner.getEnclosed()).getData()));
    // The signature can be checked only after decryption, since it sits inside the envelope.
    inner.verifySignature(cert);
    System.out.println("CMS signature verified");

    // S/MIME: sign a body part, write, read back, verify
    MimeBodyPart part = new MimeBodyPart();
    part.setText("Hello, S/MIME");
    SmimeSigned smime = new SmimeSigned(part);
    smime.addSignature(kp.getPrivate(), cert, CMS.sha_1);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    smime.writeTo(out, smime.generateContentType());
    SmimeSigned back = new SmimeSigned(new ByteArrayInputStream(out.toByteArray()));
    back.verifySignature(cert);
    System.out.println("S/MIME signature verified, content: " + back.getEnclosedBodyPart().getContent());
  }
}
