package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;

/**
 * The Initialization Request message PKIBody for CMP, for initial registrations
 * where no other binding key pair has been established as yet.
 *
 * @see PKICertReqMessages
 * @see KeyRecoveryRequest
 * @see KeyUpdateRequest
 * @see InitializationResponse
 * @see PKIMessageBody
 */
public class InitializationRequest extends PKICertReqMessages
{
    /**
     * Construction and parsing are shared with the other certificate request bodies. Only this
     * type tag tells them apart.
     */
    private static final Type TYPE = Type.INITIALIZATION_REQUEST;

    /**
     * CMP IReq constructor defaults.
     */
    public InitializationRequest() 
    { 
        super(); 
    }

    /**
     * CMP IReq constructor given an initial {@link CertReqMsg}.
     *
     * @param crm a {@link CertReqMsg} for initialization.
     */
    public InitializationRequest(CertReqMsg crm) 
    { 
        super(crm); 
    }

    /**
     * CMP InitializationRequest constructor from its input stream
     *
     * @param is an ASN.1 encoded input stream.
     * @throws IOException if the encoding cannot be read.
     */
    public InitializationRequest(InputStream is) throws IOException
    { 
        super(is); 
    }

    /**
     * This value selects the PKIBody choice this class is encoded as.
     */
    public Type getType()  { return TYPE; }
}
