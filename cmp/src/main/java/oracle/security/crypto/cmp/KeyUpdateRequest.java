package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;

/**
 * Certificate update request message from the end-entity to update initially
 * issued certificate.
 *
 * @see PKICertReqMessages
 * @see InitializationRequest
 * @see KeyRecoveryRequest
 * @see KeyUpdateResponse
 * @see PKIMessageBody
 */
public class KeyUpdateRequest extends PKICertReqMessages
{
    /**
     * All construction and parsing is delegated to PKICertReqMessages. Only this type tag marks
     * the body as a key update request.
     */
    private static final Type TYPE = Type.KEY_UPDATE_REQUEST;

    /**
     * Constructs a CMP KeyUpdateRequest default.
     */
    public KeyUpdateRequest() 
    { 
        super(); 
    }

    /**
     * Constructs a CMP KeyUpdateRequest with given {@link CertReqMsg}.
     *
     * @param crm a CertReqMsg transaction
     * @see CertReqMsg
     */
    public KeyUpdateRequest(CertReqMsg crm) 
    { 
        super(crm); 
    }

    /**
     * Constructs a CMP KeyUpdateRequest from its input stream.
     *
     * @param is an ASN.1 encoded input stream.
     * @throws IOException if the encoding cannot be read.
     */
    public KeyUpdateRequest(InputStream is) throws IOException
    { 
        super(is); 
    }

    public Type getType() { return TYPE; }
}
