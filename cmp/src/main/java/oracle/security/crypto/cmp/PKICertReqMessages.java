package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Object;

/**
 * The base of the certificate request bodies (ir, kur, krr), each a
 * SEQUENCE OF {@link CertReqMsg} held in a {@link CertReqMessages}.
 *
 * @see InitializationRequest
 * @see KeyUpdateRequest
 * @see KeyRecoveryRequest
 * @see PKIMessageBody
 */
public abstract class PKICertReqMessages extends PKIMessageBody
{
    /**
     * The list and its encoding are kept by CertReqMessages, so an empty list still fails on
     * output there.
     */
    private CertReqMessages certReqMsgs;

    public PKICertReqMessages()
    {
        certReqMsgs = new CertReqMessages();
    }

    public PKICertReqMessages(CertReqMsg crm)
    {
        certReqMsgs = new CertReqMessages(crm);
    }

    public PKICertReqMessages(InputStream is) throws IOException
    {
        input(is);
    }

    public void addCertReqMsg(CertReqMsg crm)
    {
        certReqMsgs.addCertReqMsg(crm);
        // update drops the tagged encoding kept by PKIMessageBody, so the added request appears on
        // the next output.
        update();
    }

    /** Returns the live vector of {@link CertReqMsg}. */
    public Vector getCertReqMsgs() { return certReqMsgs.getCertReqMsgs(); }

    public String toString()
    {
        return getType() + " " + certReqMsgs;
    }

    public void input(InputStream is) throws IOException
    {
        // A fresh CertReqMessages replaces the old one, so a Vector obtained earlier from
        // getCertReqMsgs no longer reflects this body.
        certReqMsgs = new CertReqMessages(is);
        update();
    }

    /**
     * This is the untagged content. PKIMessageBody wraps it in the body tag from getType.
     */
    ASN1Object toASN1Object()  { return certReqMsgs; }

    void clearCache()  { }
}
