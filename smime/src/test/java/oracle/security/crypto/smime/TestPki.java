/*
 * Shared fixtures for the S/MIME tests: two RSA key pairs with self-signed certificates that carry
 * a name and an email address, and a mail session. Helpers build the HTML part, addresses, rfc822
 * GeneralNames, one-element vectors, serialised objects and a permissive trust policy. The static
 * fields are built once when the class loads. Key and certificate failures are rethrown as
 * IllegalStateException so the builders can be used in field initialisers.
 */
package oracle.security.crypto.smime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.cert.CertificateTrustPolicy;
import oracle.security.crypto.cert.GeneralNames;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X509;

/** Keys, certificates and small MIME helpers shared by the S/MIME tests. */
final class TestPki
{
    static final String ALICE = "alice@example.com", BOB = "bob@example.com";
    /**
     * Keys are generated once at class load, so every test shares the same keys and certificates.
     */
    static final KeyPair aliceKeys = rsa(), bobKeys = rsa();
    static final X509Certificate alice = cert(aliceKeys, "Alice", ALICE, 1);
    static final X509Certificate bob = cert(bobKeys, "Bob", BOB, 2);
    static final Session session = Session.getInstance(new Properties());

    private TestPki() {}

    private static KeyPair rsa()
    {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            return g.generateKeyPair();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static X509Certificate cert(KeyPair kp, String cn, String email, long serial)
    {
        try {
            // The same name is used as subject and issuer, so each certificate is self-signed; the
            // EmailAddress RDN carries the address that the tests' sender checks compare with.
            org.bouncycastle.asn1.x500.X500Name name = new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.CN, cn).addRDN(BCStyle.EmailAddress, email).build();
            Date now = new Date();
            ContentSigner s = new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate());
            // Valid from 60000 ms (one minute) before now to 86400000 ms (one day) after, so a
            // small clock difference does not make a fresh certificate not yet valid.
            return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(serial), new Date(now.getTime() - 60000L),
                new Date(now.getTime() + 86400000L), name, kp.getPublic()).build(s));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** An empty CRL issued by Alice. */
    static CRL crl() throws Exception
    {
        // The issuer is taken from alice's subject name, so the CRL names Alice as issuer; it is
        // signed with her key and no revoked entries are added.
        X509v2CRLBuilder b = new X509v2CRLBuilder(
            new org.bouncycastle.asn1.x500.X500Name(alice.getSubjectX500Principal().getName()), new Date());
        byte[] der = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(aliceKeys.getPrivate())).getEncoded();
        return new CRL(new ByteArrayInputStream(der));
    }

    static MimeBodyPart html() throws Exception
    {
        MimeBodyPart bp = new MimeBodyPart();
        // Bare LF line endings; a round trip turns them into CRLF, as CANON_HTML expects.
        bp.setContent("<html><body>Hello\nWorld</body></html>\n", "text/html");
        return bp;
    }

    static Address[] to(String email) throws Exception
    {
        return new Address[] { new InternetAddress(email) };
    }

    /** GeneralNames holding one rfc822Name. */
    static GeneralNames rfc822(String email) throws Exception
    {
        // Built with Bouncy Castle and reparsed from DER into the library's own GeneralNames.
        byte[] der = new org.bouncycastle.asn1.x509.GeneralNames(
            new GeneralName(GeneralName.rfc822Name, email)).getEncoded();
        return new GeneralNames(new ByteArrayInputStream(der));
    }

    static Vector vector(Object o)
    {
        Vector v = new Vector();
        v.addElement(o);
        return v;
    }

    static byte[] write(SmimeObject o) throws Exception
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The content type is generated from the object itself, so the written headers match what
        // its parser expects.
        o.writeTo(os, o.generateContentType());
        return os.toByteArray();
    }

    /** A trust policy that trusts every certificate carried in the message. */
    static CertificateTrustPolicy trustAll()
    {
        // The policy ignores the CRLs; for the requested issuer and serial it returns the first
        // matching certificate carried in the message, or null when none matches.
        return (certs, crls) -> iasn -> {
            for (int i = 0; i < certs.size(); i++)
                if (new IssuerAndSerialNo((X509) certs.elementAt(i)).equals(iasn))
                    return (X509) certs.elementAt(i);
            return null;
        };
    }
}
