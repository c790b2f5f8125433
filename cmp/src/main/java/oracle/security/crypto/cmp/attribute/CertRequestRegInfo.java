package oracle.security.crypto.cmp.attribute;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.cmp.CMP;
import oracle.security.crypto.cmp.CertRequest;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.Utils;

/**
 * This input field is used for initial registration,
 * certification requests, and key update.
 *
 * @see oracle.security.crypto.cmp.CertReqMessages
 */
public class CertRequestRegInfo extends RegistrationInfo
{
    private static final ASN1ObjectID TYPE = CMP.id_regInfo_certReq;


    private CertRequest certReq;


    /**
     * The constructor to input an object.
     * @see #input
     */
    public CertRequestRegInfo()
    {
        // The value stays null until encodeValue stores certReq.
        super(TYPE, null);
    }


    /**
     * The constructor.
     * This is the only way to set this instance's certReq field and to 
     * ensure it gets encoded correctly.
     *
     * @param  certReq the CertRequest
     */
    public CertRequestRegInfo(CertRequest certReq)
    {
        this();
        this.certReq = certReq;
    }


    public CertRequestRegInfo(InputStream is)
        throws IOException
    {
        this();
        input(is);
    }


    /**
     * Returns the CertRequest.
     * @return the certReq
     */
    public CertRequest getCertRequest()
    {
        decodeValue();
        return certReq;
    }


    protected void encodeValue()
    {
        if (!encoded) {
            // The CertRequest is stored directly as the value. Both flags are set because the
            // value and the field now agree.
            setValue(certReq);
            encoded = true;
            decoded = true;
        }
    }


    protected void decodeValue()
    {
        if (!decoded) {
	    try {
		// Parsed from the value's encoding. The IOException is wrapped because decodeValue
		// declares no checked exceptions.
		certReq = new CertRequest(Utils.toStream(getValue()));
	    } catch (IOException ex) {
		throw new StreamableOutputException(ex.toString());
	    }
            decoded = true;
        }
    }
}
