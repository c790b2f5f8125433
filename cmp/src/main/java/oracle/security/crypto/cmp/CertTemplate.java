/*
 * Builds and parses a CRMF certificate template whose fields are all optional. Each setter encodes
 * its value straight into its tagged ASN.1 form, stores it by tag number in fields and clears the
 * cached encoding. getSubject and getPublicKey decode their values back from those stored forms.
 * input replaces fields with the elements read, and toASN1 writes the present ones in tag order,
 * so a parsed template is re-encoded as read; output and length share the cache in contents.
 */
package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1Date;
import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.X509ExtensionSet;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.CryptoUtils;
import oracle.security.crypto.util.StreamableInputException;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;
import oracle.security.crypto.util.Utils;

/**
 * Container class for a CRMF CertTemplate structure (RFC 4211); every field
 * is optional.
 *
 * <pre>
 * CertTemplate ::= SEQUENCE {
 *         version      [0] Version               OPTIONAL,
 *         serialNumber [1] INTEGER               OPTIONAL,
 *         signingAlg   [2] AlgorithmIdentifier   OPTIONAL,
 *         issuer       [3] Name                  OPTIONAL,
 *         validity     [4] OptionalValidity      OPTIONAL,
 *         subject      [5] Name                  OPTIONAL,
 *         publicKey    [6] SubjectPublicKeyInfo  OPTIONAL,
 *         issuerUID    [7] UniqueIdentifier      OPTIONAL,
 *         subjectUID   [8] UniqueIdentifier      OPTIONAL,
 *         extensions   [9] Extensions            OPTIONAL }
 * </pre>
 *
 * @see CertRequest
 */
public class CertTemplate implements ASN1Object {

    /**
     * Field names indexed by tag number, used by toString; the array's length also fixes the size
     * of fields and the highest tag input accepts, which is 9.
     */
    private static final String[] NAMES = { "version", "serialNumber",
        "signingAlg", "issuer", "validity", "subject", "publicKey",
        "issuerUID", "subjectUID", "extensions" };

    /**
     * Each present field is kept in its tagged form, indexed by its tag, so fields read from a
     * stream are written back as read.
     */
    private ASN1Object[] fields = new ASN1Object[NAMES.length];

    private transient ASN1Object   contents;

    public CertTemplate() {
    }

    public CertTemplate(InputStream is)
        throws IOException {
        input(is);
    }

    public void setVersion(int version) {
        // Version and the other non-CHOICE fields take an implicit tag, which replaces the value's
        // universal tag.
        setField(0, ASN1Utils.addImplicitTag(new ASN1Integer(version), 0));
    }

    public void setSerialNumber(BigInteger serialNumber) {
        setField(1, ASN1Utils.addImplicitTag(new ASN1Integer(serialNumber), 1));
    }

    public void setSigningAlg(AlgorithmIdentifier signingAlg) {
        setField(2, ASN1Utils.addImplicitTag(signingAlg, 2));
    }

    public void setIssuer(X500Principal issuer) {
        // Name is a CHOICE, so it is wrapped in an explicit [3] around its whole encoding instead;
        // getSubject unwraps [5] the same way.
        setField(3, new ASN1GenericConstructed(toName(issuer), 3));
    }

    /**
     * Either date may be null, but not both.
     */
    public void setValidity(Date notBefore, Date notAfter) {
        // Each date gets its own explicit [0] or [1] inside the sequence, and the whole sequence
        // then takes the implicit [4]; with both dates null the sequence is empty.
        ASN1Sequence validity = new ASN1Sequence();
        if (notBefore != null)
            validity.addElement(new ASN1GenericConstructed(new ASN1Date(notBefore), 0));
        if (notAfter != null)
            validity.addElement(new ASN1GenericConstructed(new ASN1Date(notAfter), 1));
        setField(4, ASN1Utils.addImplicitTag(validity, 4));
    }

    public void setSubject(X500Principal subject) {
        setField(5, new ASN1GenericConstructed(toName(subject), 5));
    }

    public void setPublicKey(PublicKey publicKey)
        throws InvalidKeyException {
        // The JCA key is converted to the library form only to obtain its SubjectPublicKeyInfo
        // encoding; an encoding that cannot be read surfaces as InvalidKeyException.
        setField(6, ASN1Utils.addImplicitTag(CryptoUtils.subjectPublicKeyInfo(
            CMPUtils.toPhaosPublicKey(publicKey)), 6));
    }

    public void setExtensions(X509ExtensionSet extensions) {
        setField(9, ASN1Utils.addImplicitTag(extensions, 9));
    }

    /**
     * Returns the subject name, or null if absent.
     */
    public X500Principal getSubject() {
        if (fields[5] == null)
            return null;
        try {
            // Reads inside the explicit [5] wrapper and re-encodes the inner Name sequence as DER
            // for X500Principal.
            ASN1ConstructedInputStream cis =
                new ASN1ConstructedInputStream(Utils.toStream(fields[5]), 5);
            return new X500Principal(Utils.toBytes(new ASN1Sequence(cis)));
        } catch (IOException ex) {
            throw new StreamableInputException(ex.toString());
        }
    }

    /**
     * Returns the public key, or null if absent.
     */
    public PublicKey getPublicKey() {
        if (fields[6] == null)
            return null;
        // The implicit [6] is put back to SEQUENCE to read the SubjectPublicKeyInfo.
        byte[] spki = Utils.toBytes(fields[6]);
        // An implicit [6] on a SEQUENCE encodes as 0xA6, and writing 0x30 over it restores a
        // SEQUENCE with the same length and content. The key algorithm must be one that CMPUtils
        // maps, or the NoSuchAlgorithmException is rethrown unchecked.
        spki[0] = 0x30;
        try {
            return CMPUtils.toJCEPublicKey(CryptoUtils.inputSPKI(
                new ASN1Sequence(new UnsyncByteArrayInputStream(spki))));
        } catch (IOException ex) {
            throw new StreamableInputException(ex.toString());
        } catch (NoSuchAlgorithmException ex) {
            throw new StreamableInputException(ex.toString());
        }
    }

    public String toString() {
        StringBuffer s = new StringBuffer("{");
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] == null)
                continue;
            s.append(" " + NAMES[i] + " = ");
            // The subject and public key are printed decoded, as a name and a key algorithm,
            // rather than as raw tagged objects.
            if (i == 5)
                s.append(getSubject());
            else if (i == 6)
                s.append(getPublicKey().getAlgorithm());
            else
                s.append(fields[i]);
            s.append(",");
        }
        // Drops the trailing comma; a template with no fields prints as "{ }".
        if (s.charAt(s.length() - 1) == ',')
            s.setLength(s.length() - 1);
        s.append(" }");
        return s.toString();
    }

    public void input(InputStream is)
        throws IOException {
        update();

        contents = new ASN1Sequence(is);
        ASN1SequenceInputStream sis =
            new ASN1SequenceInputStream(Utils.toStream(contents));

        // Earlier values are discarded, so a field absent from the stream stays null even if it
        // was set before.
        fields = new ASN1Object[NAMES.length];
        // last holds the previous tag, starting at -1 so any first tag from 0 to 9 passes; for
        // example, tags 5 then 6 are accepted, while 6 then 5, a repeated 5, or 10 are rejected.
        int last = -1;
        while (sis.hasMoreData()) {
            int tag = sis.getCurrentTag();
            // Fields come in tag order, each at most once.
            if (tag <= last || tag >= fields.length)
                throw new ASN1FormatException("Unexpected CertTemplate tag: " + tag);
            fields[tag] = ASN1Utils.inputASN1Object(sis);
            last = tag;
        }
        sis.terminate();
    }

    public void output(OutputStream os)
        throws IOException {
        toASN1().output(os);
    }

    public int length() {
        return toASN1().length();
    }

    private ASN1Object toASN1() {
        if (contents == null) {
            ASN1Sequence seq = new ASN1Sequence();
            // Ascending index is ascending tag number, which is the order the template requires.
            for (int i = 0; i < fields.length; i++)
                if (fields[i] != null)
                    seq.addElement(fields[i]);
            contents = seq;
        }
        return contents;
    }

    private static ASN1Object toName(X500Principal name) {
        try {
            // The principal's DER encoding is parsed into a generic object so it can be nested
            // under a tag; a parse failure is reported as an illegal argument.
            return ASN1Utils.inputASN1Object(name.getEncoded());
        } catch (IOException ex) {
            throw new IllegalArgumentException(ex.toString());
        }
    }

    private void setField(int tag, ASN1Object value) {
        fields[tag] = value;
        update();
    }

    private void update() {
        contents = null;
    }
}
