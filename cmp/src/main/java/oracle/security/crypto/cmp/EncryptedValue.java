/*
 * Builds and parses a CRMF encrypted value: optional algorithm identifiers, an encrypted symmetric
 * key and a hint, followed by the encrypted value itself. Each optional field is encoded under an
 * implicit context tag, so input cannot rely on universal tags. Instead it inspects each element's
 * identifier octet, restores the universal tag and parses the result with the ordinary reader.
 * toASN1 writes the present fields in tag order and then encValue, caching the sequence in
 * contents for output and length; after input the cached value is the parsed sequence.
 */
package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1BitString;
import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;
import oracle.security.crypto.util.Utils;

/**
 * Container class for a CRMF EncryptedValue structure (RFC 4211), implicitly
 * tagged.
 *
 * <pre>
 * EncryptedValue ::= SEQUENCE {
 *         intendedAlg   [0] AlgorithmIdentifier  OPTIONAL,
 *         symmAlg       [1] AlgorithmIdentifier  OPTIONAL,
 *         encSymmKey    [2] BIT STRING           OPTIONAL,
 *         keyAlg        [3] AlgorithmIdentifier  OPTIONAL,
 *         valueHint     [4] OCTET STRING         OPTIONAL,
 *         encValue          BIT STRING }
 * </pre>
 */
public class EncryptedValue implements ASN1Object {

    /**
     * The universal tag each implicit field [0]..[4] stands for.
     */
    private static final int[] UNIVERSAL_TAGS = { 16, 16, 3, 16, 4 };

    private AlgorithmIdentifier intendedAlg;
    private AlgorithmIdentifier symmAlg;
    private byte[]              encSymmKey;
    private AlgorithmIdentifier keyAlg;
    private byte[]              valueHint;
    private byte[]              encValue;

    private transient ASN1Object   contents;

    /**
     * Every argument but encValue may be null, leaving that field out.
     */
    public EncryptedValue(AlgorithmIdentifier intendedAlg,
        AlgorithmIdentifier symmAlg, byte[] encSymmKey,
        AlgorithmIdentifier keyAlg, byte[] valueHint, byte[] encValue) {
        // No argument is copied; the arrays are kept as given.
        this.intendedAlg = intendedAlg;
        this.symmAlg = symmAlg;
        this.encSymmKey = encSymmKey;
        this.keyAlg = keyAlg;
        this.valueHint = valueHint;
        this.encValue = encValue;
    }

    public EncryptedValue(InputStream is)
        throws IOException {
        input(is);
    }

    public String toString() {
        StringBuffer s = new StringBuffer("{");
        if (intendedAlg != null)
            s.append(" intendedAlg = " + intendedAlg + ",");
        if (symmAlg != null)
            s.append(" symmAlg = " + symmAlg + ",");
        if (encSymmKey != null)
            s.append(" encSymmKey = " + Utils.toHexString(encSymmKey) + ",");
        if (keyAlg != null)
            s.append(" keyAlg = " + keyAlg + ",");
        if (valueHint != null)
            s.append(" valueHint = " + Utils.toHexString(valueHint) + ",");
        s.append(" encValue = " + Utils.toHexString(encValue) + " }");
        return s.toString();
    }

    public void input(InputStream is)
        throws IOException {
        update();
        ASN1Sequence seq = new ASN1Sequence(is);
        contents = seq;

        // All fields are reset so that only elements present in this encoding stay set.
        intendedAlg = symmAlg = keyAlg = null;
        encSymmKey = valueHint = encValue = null;
        // The tag of keyAlg [3] has the same number as the BIT STRING of encValue, so each element
        // is told apart by its whole identifier octet and re-read with the universal tag put back.
        int n = seq.size();
        for (int i = 0; i < n; i++) {
            byte[] b = Utils.toBytes(seq.elementAt(i));
            // The low five bits hold the tag number and the top two bits the class; a class of 0
            // means universal.
            int tag = b[0] & 0x1f;
            if ((b[0] & 0xc0) == 0) {
                // Only a BIT STRING in the last position is accepted untagged, which is where
                // encValue must be.
                if (tag != 3 || i != n-1)
                    throw new ASN1FormatException("Unexpected EncryptedValue element " + i);
                encValue = ASN1BitString.inputValue(new UnsyncByteArrayInputStream(b));
                continue;
            }
            // A tag above 4 is rejected before it indexes UNIVERSAL_TAGS, including the
            // multi-octet form that leaves 31 in the low bits.
            if (tag >= UNIVERSAL_TAGS.length)
                throw new ASN1FormatException("Unexpected EncryptedValue tag: " + tag);
            // Keeps the constructed bit and swaps in the universal tag; for example, keyAlg
            // encoded as 0xA3 becomes 0x20 | 16 = 0x30, a SEQUENCE, and encSymmKey as 0x82 becomes
            // 0x00 | 3 = 0x03, a BIT STRING.
            b[0] = (byte)((b[0] & 0x20) | UNIVERSAL_TAGS[tag]);
            InputStream in = new UnsyncByteArrayInputStream(b);
            // Tagged elements are not checked for order, so a repeated tag overwrites the earlier
            // value.
            switch (tag) {
            case 0: intendedAlg = new AlgorithmIdentifier(in); break;
            case 1: symmAlg = new AlgorithmIdentifier(in); break;
            case 2: encSymmKey = ASN1BitString.inputValue(in); break;
            case 3: keyAlg = new AlgorithmIdentifier(in); break;
            default: valueHint = ASN1OctetString.inputValue(in); break;
            }
        }
        // Rejects any sequence whose last element is not the untagged BIT STRING, including an
        // empty sequence.
        if (encValue == null)
            throw new ASN1FormatException("EncryptedValue without encValue");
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
            if (intendedAlg != null)
                seq.addElement(ASN1Utils.addImplicitTag(intendedAlg, 0));
            if (symmAlg != null)
                seq.addElement(ASN1Utils.addImplicitTag(symmAlg, 1));
            if (encSymmKey != null)
                seq.addElement(ASN1Utils.addImplicitTag(new ASN1BitString(encSymmKey), 2));
            if (keyAlg != null)
                seq.addElement(ASN1Utils.addImplicitTag(keyAlg, 3));
            if (valueHint != null)
                seq.addElement(ASN1Utils.addImplicitTag(new ASN1OctetString(valueHint), 4));
            // encValue is always written last and untagged, which matches what input requires.
            seq.addElement(new ASN1BitString(encValue));
            contents = seq;
        }
        return contents;
    }

    private void update() {
        contents = null;
    }
}
