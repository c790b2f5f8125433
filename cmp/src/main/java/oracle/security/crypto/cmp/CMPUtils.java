package oracle.security.crypto.cmp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Hashtable;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.CryptoUtils;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;
import oracle.security.crypto.util.Utils;

/**
 * Conversions between the JCA certificate and key classes and the library
 * forms used for encoding, and JCA names for algorithm identifiers.
 */
public final class CMPUtils
{
    /**
     * JCA names of the digest and signature algorithms, keyed by OID.
     */
    private static final Hashtable algoNames = new Hashtable();

    /**
     * JCA key algorithm names, keyed by the OID of the SubjectPublicKeyInfo algorithm.
     */
    private static final Hashtable keyAlgoNames = new Hashtable();

    /**
     * Both tables are filled once, at class load, and only read afterwards.
     */
    static
    {
        algoNames.put(AlgID.md5.getOID(), "MD5");
        algoNames.put(AlgID.sha1.getOID(), "SHA1");
        algoNames.put(new ASN1ObjectID("2.16.840.1.101.3.4.2.1"), "SHA-256");
        algoNames.put(AlgID.md2WithRSAEncryption.getOID(), "MD2withRSA");
        algoNames.put(AlgID.md5WithRSAEncryption.getOID(), "MD5withRSA");
        algoNames.put(AlgID.sha_1WithRSAEncryption.getOID(), "SHA1withRSA");
        algoNames.put(new ASN1ObjectID("1.2.840.113549.1.1.11"), "SHA256withRSA");
        algoNames.put(AlgID.dsaWithSHA1.getOID(), "SHA1withDSA");
        // Three DSA OIDs map to SHA1withDSA, so a name cannot be turned back into a single OID.
        algoNames.put(AlgID.dsaWithSHA.getOID(), "SHA1withDSA");
        algoNames.put(AlgID.dsaWithSHA1Old.getOID(), "SHA1withDSA");

        // Only toJCEPublicKey reads this table; a key algorithm OID not listed here makes it throw
        // NoSuchAlgorithmException.
        keyAlgoNames.put(AlgID.rsaEncryption.getOID(), "RSA");
        keyAlgoNames.put(new ASN1ObjectID("1.2.840.10040.4.1"), "DSA");
        keyAlgoNames.put(CMP.dh_public_number.getOID(), "DH");
        keyAlgoNames.put(new ASN1ObjectID("1.2.840.10045.2.1"), "EC");
    }

    /**
     * Holds static helpers only and is never instantiated.
     */
    private CMPUtils() {}

    /**
     * Converts a JCA certificate to the library X509 class through its DER encoding.
     */
    public static X509 convertX509(X509Certificate cert)
        throws CertificateEncodingException
    {
        try {
            // Converts through the DER bytes; a parse failure is rethrown as
            // CertificateEncodingException, so callers handle the same checked type that
            // getEncoded already declares.
            return new X509(cert.getEncoded());
        } catch (IOException ex) {
            throw new CertificateEncodingException(ex.toString());
        }
    }

    /**
     * Converts a library X509 certificate to a JCA X509Certificate.
     */
    public static X509Certificate toJCECertificate(X509 cert)
        throws CertificateException
    {
        // A new X.509 CertificateFactory is taken on each call; the cast holds because that
        // factory yields X509Certificate instances.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
    }

    /**
     * Converts a JCA public key to the library form through its SubjectPublicKeyInfo.
     */
    public static oracle.security.crypto.core.PublicKey toPhaosPublicKey(PublicKey key)
        throws InvalidKeyException
    {
        try {
            // JCA public keys encode as SubjectPublicKeyInfo, which is the form inputSPKI parses.
            return CryptoUtils.inputSPKI(
                new ASN1Sequence(new UnsyncByteArrayInputStream(key.getEncoded())));
        } catch (IOException ex) {
            throw new InvalidKeyException(ex.toString());
        }
    }

    /**
     * Converts a library public key to a JCA key; the key algorithm is taken from its
     * SubjectPublicKeyInfo.
     */
    public static PublicKey toJCEPublicKey(oracle.security.crypto.core.PublicKey key)
        throws IOException, NoSuchAlgorithmException
    {
        // The SPKI bytes are used twice: once to read the algorithm OID, then whole as the
        // X509EncodedKeySpec.
        byte[] spki = Utils.toBytes(CryptoUtils.subjectPublicKeyInfo(key));
        ASN1SequenceInputStream sis =
            new ASN1SequenceInputStream(new UnsyncByteArrayInputStream(spki));
        // Only the AlgorithmIdentifier is read from sis; KeyFactory parses the rest from the full
        // bytes.
        ASN1ObjectID oid = new AlgorithmIdentifier(sis).getOID();
        String name = (String) keyAlgoNames.get(oid);
        if (name == null)
            throw new NoSuchAlgorithmException("Unknown key algorithm: " + oid);
        try {
            return KeyFactory.getInstance(name).generatePublic(new X509EncodedKeySpec(spki));
        } catch (InvalidKeySpecException ex) {
            // A key the factory rejects is rethrown wrapped in InvalidInputException rather than
            // as a declared exception.
            throw new InvalidInputException(ex);
        }
    }

    /**
     * Returns the JCA name of a digest or signature algorithm identifier, as used by
     * MessageDigest.getInstance and Signature.getInstance.
     */
    public static String getAlgoName(AlgorithmIdentifier algID)
        throws NoSuchAlgorithmException
    {
        // The match is on the OID alone; any algorithm parameters are ignored.
        String name = (String) algoNames.get(algID.getOID());
        if (name == null)
            throw new NoSuchAlgorithmException("Unknown algorithm: " + algID.getOID());
        return name;
    }
}
