/*
 * Shared fixtures for the CMP tests: two RSA key pairs and their self-signed certificates, created
 * once when the class initializes, plus directoryName GeneralNames, certificate templates and
 * helpers that encode an object and read it back. Certificates and names are built with Bouncy
 * Castle, then the names are parsed by this library. Every factory turns checked exceptions into
 * IllegalStateException so it can be used in static initializers and lambdas.
 */
package oracle.security.crypto.cmp;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.cert.GeneralName;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;
import oracle.security.crypto.util.Utils;

/** Keys, certificates and names shared by the CMP tests. */
final class CmpTestSupport
{
    /**
     * These keys are created once per class loader, so every test in that loader shares them.
     * EE_KEYS is the pair that template() puts into the certificate template.
     */
    static final KeyPair CA_KEYS = rsa(), EE_KEYS = rsa();
    static final X509Certificate CA_CERT = cert("CN=Test CA", CA_KEYS);
    static final X509Certificate EE_CERT = cert("CN=Test EE", EE_KEYS);

    private CmpTestSupport() {}

    static KeyPair rsa()
    {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(1024);
            return kpg.generateKeyPair();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** A self-signed SHA1withRSA certificate. */
    static X509Certificate cert(String dn, KeyPair kp)
    {
        return cert(dn, kp, "SHA1withRSA");
    }

    static X509Certificate cert(String dn, KeyPair kp, String sigAlg)
    {
        try {
            Date now = new Date();
            // The serial is the current time in milliseconds, validity runs from now for one day
            // (86400000 ms), and the subject and issuer are the same name.
            return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name(dn), BigInteger.valueOf(now.getTime()), now,
                new Date(now.getTime() + 86400000L), new X500Name(dn), kp.getPublic())
                .build(new JcaContentSignerBuilder(sigAlg).build(kp.getPrivate())));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** A directoryName GeneralName. */
    static GeneralName name(String dn)
    {
        try {
            // The name is encoded as a Bouncy Castle directoryName and parsed with this library's
            // GeneralName, so it matches what the library reads off the wire.
            return new GeneralName(new ByteArrayInputStream(
                new org.bouncycastle.asn1.x509.GeneralName(new X500Name(dn)).getEncoded()));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** A template with the subject and public key of the end entity. */
    static CertTemplate template(boolean subject, boolean publicKey) throws Exception
    {
        // Either part can be left out to test the POP rules, and passing both as false gives an
        // empty template.
        CertTemplate ct = new CertTemplate();
        if (subject)
            ct.setSubject(new X500Principal("CN=Test EE"));
        if (publicKey)
            ct.setPublicKey(EE_KEYS.getPublic());
        return ct;
    }

    static byte[] der(ASN1Object o)
    {
        return Utils.toBytes(o);
    }

    static UnsyncByteArrayInputStream in(ASN1Object o)
    {
        // The stream reads from a fresh encoding of the object, so a later parse sees only what
        // output writes.
        return new UnsyncByteArrayInputStream(Utils.toBytes(o));
    }

    /** Encodes a body and reads it back through PKIMessageBody.inputInstance. */
    static PKIMessageBody reread(PKIMessageBody body) throws Exception
    {
        // inputInstance picks the body subclass from the encoded tag, so callers cast the result
        // to the type they expect.
        return PKIMessageBody.inputInstance(in(body));
    }
}
