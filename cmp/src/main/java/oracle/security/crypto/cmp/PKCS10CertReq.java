/*
 * Carries a PKCS#10 certificate request as a CMP message body. The CertificateRequest object
 * serves as its own ASN.1 encoding, so input parses it straight from the stream and toASN1Object
 * hands it back unchanged.
 */
package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.cert.CertificateRequest;

/**
 * The PKCS#10 CertificateRequest message for CMP 
 *
 */
public class PKCS10CertReq extends PKIMessageBody
{
    private static final Type TYPE = Type.PKCS10_CERT_REQUEST;
    private CertificateRequest certReq;
    private transient ASN1Object contents;

    public PKCS10CertReq() {}
    public PKCS10CertReq(CertificateRequest certReq)
    {
        this.certReq = certReq;
    }

    public PKCS10CertReq(InputStream is) throws IOException
    {
        input(is);
    }

    public CertificateRequest getCertRequest() { return certReq; }


    public Type getType() { return TYPE; }
    public String toString()
    {
        return "{ type = " + TYPE + 
               ", certReq = " + certReq + " }";
    }


    //***********************************************
    // Implements ASN1Object.
    //***********************************************
    public void input(InputStream is) throws IOException
    { 
        // The request is parsed before update is called, and contents is then pointed at it, so
        // the cache always matches the newly read request.
        certReq = new CertificateRequest(is);
        update();
        contents = certReq;
    }

    ASN1Object toASN1Object()
    {
        if (contents == null)
            contents = certReq;
        return contents;
    }


    void clearCache()  { contents = null; }
}
