package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;

/**
 * Certificate update response to a KeyUpdateRequest, with a CertRepMsg
 * containing the newly issued/updated certificate.
 *
 * @see KeyUpdateRequest
 * @see KeyRecoveryResponse
 * @see InitializationResponse
 * @see PKIMessageBody
 */
public class KeyUpdateResponse extends PKICertRepMessage
{
    /**
     * Construction and parsing come from PKICertRepMessage. Only this type tag marks the body as a
     * key update response.
     */
    private static final Type TYPE = Type.KEY_UPDATE_RESPONSE;

    /**
     * Constructs a CMP KeyUpdateResponse defaults.
     */
    public KeyUpdateResponse() 
    { 
        super(); 
    }

    /**
     * CMP KeyUpdateResponse constructor with initial {@link CertResponse}. 
     *
     * @param cr an initial CertificateResponse for this PKIMessage.
     * @see CertResponse
     */
    public KeyUpdateResponse(CertResponse cr) 
    { 
        super(cr); 
    }

    /**
     * Constructor KeyUpdateResponse from its input stream.
     *
     * @param is an ASN.1 encoded input stream.
     * @throws IOException if the encoding cannot be read.
     */
    public KeyUpdateResponse(InputStream is) throws IOException 
    { 
        super(is); 
    }

    public Type getType() { return TYPE; }
}
