/*
 * Holds one CMP certificate response: the request id it answers, its PKIStatusInfo, and optionally
 * a certified key pair and response info. Values come either from the constructors or from input,
 * which parses a DER SEQUENCE. output and length both encode through toASN1, which builds the
 * SEQUENCE once and caches it in contents. After input the cached value is the parsed sequence
 * itself, so re-encoding writes back what was read. rspInfo is only ever filled by input.
 */
package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.util.Utils;

/**
 * Container class for a CMP CertResponse structure.
 *
 * <pre>
 * CertResponse ::= SEQUENCE {
 *         certReqId           INTEGER,
 *         status              PKIStatusInfo,
 *         certifiedKeyPair    CertifiedKeyPair    OPTIONAL,
 *         rspInfo             OCTET STRING        OPTIONAL }
 * </pre>
 *
 * @see PKICertRepMessage
 */
public class CertResponse implements ASN1Object {

    private BigInteger       certReqID;

    private PKIStatusInfo    status;

    private CertifiedKeyPair keyPair;

    private byte[]           rspInfo;

    /**
     * Cached encoding shared by output and length; null means toASN1 must rebuild it.
     */
    private transient ASN1Object   contents;

    public CertResponse(BigInteger certReqID, PKIStatusInfo status) {
        this(certReqID, status, null);
    }

    public CertResponse(BigInteger certReqID, PKIStatusInfo status,
        CertifiedKeyPair keyPair) {
        this.certReqID = certReqID;
        this.status = status;
        this.keyPair = keyPair;
    }

    public CertResponse(InputStream is)
        throws IOException {
        input(is);
    }

    public BigInteger getCertReqID() {
        return certReqID;
    }

    public PKIStatusInfo getStatus() {
        return status;
    }

    public CertifiedKeyPair getCertifiedKeyPair() {
        return keyPair;
    }

    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("{ certReqId = " + certReqID);
        s.append(", status = " + status);
        if (keyPair != null)
            s.append(", certifiedKeyPair = " + keyPair);
        if (rspInfo != null)
            s.append(", rspInfo = " + Utils.toHexString(rspInfo));
        s.append(" }");
        return s.toString();
    }

    public void input(InputStream is)
        throws IOException {
        // Clears the cache before parsing, so a parse that fails leaves contents null rather than
        // the previous encoding.
        update();

        // The parsed sequence becomes the cache, so output after input reproduces the read
        // encoding without rebuilding it.
        contents = new ASN1Sequence(is);
        ASN1SequenceInputStream sis =
            new ASN1SequenceInputStream(Utils.toStream(contents));

        certReqID = ASN1Integer.inputValue(sis);
        status = new PKIStatusInfo(sis);
        // The key pair is a SEQUENCE and rspInfo an OCTET STRING, so the tag tells them apart.
        keyPair = null;
        rspInfo = null;
        if (sis.hasMoreData() && sis.getCurrentTag() == 0x10)
            keyPair = new CertifiedKeyPair(sis);
        if (sis.hasMoreData())
            rspInfo = ASN1OctetString.inputValue(sis);
        sis.terminate();
    }

    public void output(OutputStream os)
        throws IOException {
        toASN1().output(os);
    }

    public int length() {
        return toASN1().length();
    }

    /**
     * Fields are added in ASN.1 order and absent optionals are skipped; for example, a response
     * with only id 1 and a status encodes as SEQUENCE { INTEGER 1, PKIStatusInfo }.
     */
    private ASN1Object toASN1() {
        if (contents == null) {
            ASN1Sequence seq = new ASN1Sequence();
            seq.addElement(new ASN1Integer(certReqID));
            seq.addElement(status);
            if (keyPair != null)
                seq.addElement(keyPair);
            if (rspInfo != null)
                seq.addElement(new ASN1OctetString(rspInfo));
            contents = seq;
        }
        return contents;
    }

    private void update() {
        contents = null;
    }
}
