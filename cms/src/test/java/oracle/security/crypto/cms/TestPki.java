/*
 * Shared fixtures for the CMS tests: two RSA key pairs and matching self-signed certificates are
 * created once, when the class is loaded. The helpers build signed CRLs, trust policies, secret
 * keys, patterned test data, signing-time attributes and Vectors for the library's Vector
 * parameters. They also drain input streams and turn a written ByteArrayOutputStream into a fresh
 * input stream.
 */
package oracle.security.crypto.cms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import oracle.security.crypto.asn1.ASN1Date;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.cert.CertificateTrustPolicy;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X509;

/** Keys, certificates and small helpers shared by the CMS tests. */
final class TestPki
{
    /**
     * Declared before the certificates because cert() needs the key pairs, and static fields are
     * set in textual order.
     */
    static final KeyPair aliceKeys = rsa(), bobKeys = rsa();
    /**
     * Serials 1 and 2 and the names Alice and Bob give the two certificates different
     * issuer-and-serial pairs.
     */
    static final X509Certificate alice = cert(aliceKeys, "Alice", 1), bob = cert(bobKeys, "Bob", 2);

    private TestPki() {}

    private static KeyPair rsa()
    {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            // 1024-bit keys keep the fixture set-up short.
            g.initialize(1024);
            return g.generateKeyPair();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Self-signed: subject and issuer are the same name, and the certificate is valid from one
     * minute before creation (60000 ms) to one day after (86400000 ms).
     */
    private static X509Certificate cert(KeyPair kp, String cn, long serial)
    {
        try {
            org.bouncycastle.asn1.x500.X500Name name = new org.bouncycastle.asn1.x500.X500Name("CN=" + cn + ",O=Test");
            Date now = new Date();
            return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(serial), new Date(now.getTime() - 60000L),
                new Date(now.getTime() + 86400000L), name, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** An empty CRL issued by Alice. */
    static CRL crl() throws Exception
    {
        // The issuer is Alice's subject name; no revoked entries are added, and the list is signed
        // with Alice's private key.
        X509v2CRLBuilder b = new X509v2CRLBuilder(
            new org.bouncycastle.asn1.x500.X500Name(alice.getSubjectX500Principal().getName()), new Date());
        byte[] der = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(aliceKeys.getPrivate())).getEncoded();
        return new CRL(new ByteArrayInputStream(der));
    }

    /** Trusts every certificate carried in the message. */
    static CertificateTrustPolicy trustAll()
    {
        // The returned lookup scans the certificates carried in the message and answers the one
        // whose issuer and serial equal the request, or null when none match or no certificates
        // are present.
        return (certs, crls) -> iasn -> {
            for (int i = 0; certs != null && i < certs.size(); i++)
                if (new IssuerAndSerialNo((X509)certs.elementAt(i)).equals(iasn))
                    return (X509)certs.elementAt(i);
            return null;
        };
    }

    static SecretKey key(String alg) throws Exception
    {
        return KeyGenerator.getInstance(alg).generateKey();
    }

    static byte[] data(int n)
    {
        byte[] b = new byte[n];
        // Byte i is i*7+3 cut to 8 bits: 3, 10, 17, and for i = 37, 262 becomes 6; the pattern
        // repeats every 256 bytes.
        for (int i = 0; i < n; i++)
            b[i] = (byte)(i * 7 + 3);
        return b;
    }

    static AttributeSet signingTime()
    {
        AttributeSet a = new AttributeSet();
        // The attribute holds the time of the call, so each message gets a fresh value.
        a.addAttribute(CMS.id_signingTime, new ASN1Date(new Date()));
        return a;
    }

    /**
     * Collects the arguments in order into a raw Vector, the type the CMS constructors take.
     */
    static Vector vector(Object... items)
    {
        Vector v = new Vector();
        for (Object o : items)
            v.addElement(o);
        return v;
    }

    static byte[] readAll(InputStream in) throws Exception
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // A 100-byte buffer, so reads end at points other than the block and buffer sizes; the
        // loop stops only when read returns -1.
        byte[] buf = new byte[100];
        int n;
        while ((n = in.read(buf, 0, buf.length)) != -1)
            bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    static InputStream in(ByteArrayOutputStream bos)
    {
        // Builds a new stream over a copy of the written bytes each time, so one output can be
        // read several times.
        return new ByteArrayInputStream(bos.toByteArray());
    }
}
