package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;

/**
 * Initialization Response message PKIBody for CMP which contains one or more
 * CertificateResponses for the authenticated client identity.
 *
 * @see PKICertRepMessage
 * @see KeyRecoveryResponse
 * @see KeyUpdateResponse
 * @see InitializationRequest
 * @see PKIMessageBody
 */
public class InitializationResponse extends PKICertRepMessage
{
    /**
     * Construction and parsing come from PKICertRepMessage. Only this type tag distinguishes it
     * from the other certificate response bodies.
     */
    private static final Type TYPE = Type.INITIALIZATION_RESPONSE;

    /**
     * CMP InitializationResponse constructor defaults.
     */
    public InitializationResponse() 
    { 
        super(); 
    }

    /**
     * CMP InitializationResponse constructor with initial {@link CertResponse}
     *
     * @param cr an initial CertResponse.
     * @see CertResponse
     */
    public InitializationResponse(CertResponse cr) 
    { 
        super(cr); 
    }

    /**
     * CMP InitializationResponse constructor from its input stream.
     *
     * @param is an input stream.
     * @throws IOException if the encoding cannot be read.
     */
    public InitializationResponse(InputStream is) throws IOException
    { 
        super(is); 
    }

    /**
     * This value selects the PKIBody choice this class is encoded as.
     */
    public Type getType()  { return TYPE; }
}
