/*
 * Holds the body of a certificate confirmation: one entry per confirmed certificate, each a
 * sequence of the certificate's hash, its request ID and an optional status. addCertificate builds
 * an entry and stores the same sequence object in three places: a table keyed by hash, a table
 * keyed by request ID, and a list that keeps the order of adding. input parses an encoded body and
 * fills the same three collections, rejecting a repeated hash or ID. toASN1Object encodes from the
 * list and keeps the result in contents until clearCache drops it, and the getStatusInfo lookups
 * read the optional third element back.
 */
package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.util.Utils;

/**
 * The body of a CMP CertConfirm message.
 *
 * <pre>
 * CertConfirmContent ::= SEQUENCE SIZE (1..MAX) OF CertStatus
 *
 * CertStatus ::= SEQUENCE {
 *      certHash    OCTET STRING,
 *                  -- the hash of the certificate, using the same hash 
 *                  -- algorithm as is used to create and verify the
 *                  -- certificate signature
 *      certReqId   INTEGER,
 *                  -- to match this confirmation with the corresponding
 *                  -- requests(s)
 *      statusInfo  PKIStatusInfo OPTIONAL }
 * </pre>
 *
 * @see CMP
 */
public class CertConfirm extends PKIMessageBody {

    /**
     * Returned by getType and used as the prefix of toString.
     */
    private static final Type                        TYPE            = Type.CERTIFICATE_CONFIRM;

    /**
     * One shared instance is returned for every entry that carries no statusInfo, so a caller that
     * changes it changes it for all such lookups.
     */
    private static final PKIStatusInfo default_granted =
	        new PKIStatusInfo(PKIStatusInfo.Status.GRANTED);

    /**
     * Keys are KeyHash wrappers, so two separately computed hash arrays with the same bytes find
     * the same entry.
     */
    private Hashtable                                hashTab         = new Hashtable();
    /**
     * Maps each request ID to the same sequence object that hashTab holds for that certificate.
     */
    private Hashtable                                reqIDTab        = new Hashtable();
    /**
     * Keeps entries in the order they were added or parsed; this order, not table order, is the
     * one encoded.
     */
    private Vector                                   statusList      = new Vector();
    /**
     * Cached encoding; null means toASN1Object rebuilds it from statusList.
     */
    private transient ASN1Object                     contents;

    /**
     * Starts with no entries; add them with addCertificate or load them with input.
     */
    public CertConfirm() {
    }

    public CertConfirm(X509Certificate cert, BigInteger certReqID)
        throws NoSuchAlgorithmException, CertificateEncodingException {
        // A null status adds no statusInfo element, and getStatusInfo later reports such an entry
        // as granted.
        this(cert, certReqID, null);
    }

    public CertConfirm(X509Certificate cert, BigInteger certReqID,
        PKIStatusInfo status)
        throws NoSuchAlgorithmException, CertificateEncodingException {
        addCertificate(cert, certReqID, status);
    }

    public CertConfirm(InputStream is)
        throws IOException {
        input(is);
    }

    public void addCertificate(X509Certificate cert, BigInteger certReqID)
        throws NoSuchAlgorithmException, CertificateEncodingException {
        addCertificate(cert, certReqID, null);
    }

    public void addCertificate(X509Certificate cert, BigInteger certReqID,
        PKIStatusInfo status)
        throws NoSuchAlgorithmException, CertificateEncodingException {
        // The hash is computed first, so an unsupported signature algorithm throws before any
        // table or list is touched.
        byte[] hash = computeHash(cert);
        // Elements follow the CertStatus order: hash, request ID, then the status only when one is
        // given.
        ASN1Sequence s = new ASN1Sequence();
        s.addElement(new ASN1OctetString(hash));
        s.addElement(new ASN1Integer(certReqID));
        if (status != null)
            s.addElement(status);
        // Both tables must reject a repeat, so a hash or request ID can match only one status. The
        // check comes before either put, so a duplicate leaves both tables as they were.
        if (hashTab.containsKey(new KeyHash(hash)) || reqIDTab.containsKey(certReqID))
            throw new IllegalArgumentException("Duplicate certificate status");
        hashTab.put(new KeyHash(hash), s);
        reqIDTab.put(certReqID, s);
        statusList.addElement(s);
        // Called after every change, so a stale encoding is not reused.
        update();
    }

    /**
     * The hash is the one of the certificate signature: MD5, MD2 and SHA-1 are mapped by OID, and
     * any other signature named hash "with" key, such as SHA256withRSA, by the hash in its name. A
     * signature that names no hash raises NoSuchAlgorithmException before anything is added.
     */
    private byte[] computeHash(X509Certificate cert)
        throws NoSuchAlgorithmException, CertificateEncodingException {
        ASN1ObjectID oid = new ASN1ObjectID(cert.getSigAlgOID());
        MessageDigest md = null;
        if (oid.equals(AlgID.md5WithRSAEncryption.getOID())) {
            md = MessageDigest.getInstance("MD5");
        } else if (oid.equals(AlgID.md2WithRSAEncryption.getOID())) {
            md = MessageDigest.getInstance("MD2");
        } else if (oid.equals(AlgID.sha_1WithRSAEncryption.getOID()) ||
                   oid.equals(AlgID.dsaWithSHA.getOID()) ||
                   oid.equals(AlgID.dsaWithSHA1.getOID()) ||
                   oid.equals(AlgID.dsaWithSHA1Old.getOID())) {
            md = MessageDigest.getInstance("SHA-1");
        } else {
            String name = cert.getSigAlgName();
            // For "SHA256withRSA", upper-casing finds "WITH" at index 6, and the digest is
            // requested as "SHA256"; an index of 0 or -1 means no hash name precedes it.
            int with = name.toUpperCase().indexOf("WITH");
            if (with <= 0)
                throw new NoSuchAlgorithmException(
                    "Unknown cert signature hash algorithm: " + oid);
            md = MessageDigest.getInstance(name.substring(0, with));
        }
        // The digest covers the certificate's whole DER encoding, as returned by getEncoded.
        return md.digest(cert.getEncoded());
    }

    /**
     * Copies the hash arrays out of the table keys, so the order follows Hashtable iteration, not
     * the order of adding.
     */
    public Enumeration certHashes() {
        Vector    v = new Vector();
        Enumeration e = hashTab.keys();
        while (e.hasMoreElements()) {
            v.addElement(((KeyHash) e.nextElement()).getValue());
        }
        return v.elements();
    }

    /**
     * Enumerates the table keys directly; their order is unspecified.
     */
    public Enumeration certReqIDs() {
        return reqIDTab.keys();
    }

    /**
     * Returns null for an unknown hash and the shared granted status for an entry stored with only
     * two elements.
     */
    public PKIStatusInfo getStatusInfo(byte[] hash) {
        ASN1Sequence s = (ASN1Sequence)hashTab.get(new KeyHash(hash));
        if (s == null) return null;
        if (s.size() < 3 || s.elementAt(2) == null) return default_granted;
        return (PKIStatusInfo)s.elementAt(2);
    }

    /**
     * Same lookup as the hash version, keyed by request ID.
     */
    public PKIStatusInfo getStatusInfo(BigInteger certReqID) {
        ASN1Sequence s = (ASN1Sequence)reqIDTab.get(certReqID);
        if (s == null) return null;
        if (s.size() < 3 || s.elementAt(2) == null) return default_granted;
        return (PKIStatusInfo)s.elementAt(2);
    }

    public Type getType() {
        return TYPE;
    }

    public String toString() {
        return TYPE + " { statusList = " + Utils.toString(statusList) + " }";
    }

    /**
     * The outer sequence is parsed before the collections are cleared, so a stream that fails
     * there leaves the old entries in place; a failure inside the loop leaves only the entries
     * read so far.
     */
    public void input(InputStream is)
        throws IOException {
        update();

        contents = new ASN1Sequence(is);
        ASN1SequenceInputStream sis =
            new ASN1SequenceInputStream(Utils.toStream(contents));

        hashTab.clear();
        reqIDTab.clear();
        statusList.removeAllElements();
        while (sis.hasMoreData()) {
            ASN1SequenceInputStream cis = new ASN1SequenceInputStream(sis);

            byte[] hash = ASN1OctetString.inputValue(cis);
            BigInteger certReqID = ASN1Integer.inputValue(cis);

            // The status is optional, so it is read only when the entry has data left after the
            // request ID.
            PKIStatusInfo status = (cis.hasMoreData())
                ? new PKIStatusInfo(cis) : null;
            cis.terminate();

            // Create a normalized object and add it and its components
            // to the table.
            ASN1Sequence s = new ASN1Sequence();
            s.addElement(new ASN1OctetString(hash));
            s.addElement(new ASN1Integer(certReqID));
            if (status != null)
                s.addElement(status);
            // put returns the earlier mapping, so a repeat is noticed only after it has replaced
            // that mapping; the exception then ends parsing.
            if (hashTab.put(new KeyHash(hash), s) != null)
                throw new ASN1FormatException(
                    "Duplicate certificate status on input");
            if (reqIDTab.put(certReqID, s) != null)
                throw new ASN1FormatException(
                    "Duplicate certificate status on input");
            statusList.addElement(s);
        }
        sis.terminate();
    }

    /**
     * Builds the sequence from statusList only when nothing is cached; after input the cached
     * value is the parsed sequence.
     */
    ASN1Object toASN1Object() {
        if (contents == null)
            contents = new ASN1Sequence(statusList);
        return contents;
    }

    void clearCache() {
        contents = null;
    }

    /**
     * Wraps a byte array because Hashtable would otherwise compare arrays by identity, and a
     * freshly computed hash would never match a stored one.
     */
    private class KeyHash {
        byte[] value;

        KeyHash(byte[] value) {
            this.value = value;
        }

        public byte[] getValue() {
            return value;
        }

        public boolean equals(Object o) {
            if (o == null)
                return false;
            // Requires the exact same class, so equals stays symmetric.
            if (o.getClass() != this.getClass())
                return false;
            return Utils.areEqual(value, ((KeyHash)o).value);
        }

        public int hashCode() {
            // Hashes the array contents, so arrays with equal bytes land in the same bucket.
            return Arrays.hashCode(value);
        }
    }
}
