package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sent by the end-entity to recover its current signature key (if available), 
 * its old expired keys, or its current private signing key.
 *
 * @see PKICertReqMessages
 * @see InitializationRequest
 * @see KeyUpdateRequest
 * @see KeyRecoveryResponse
 * @see PKIMessageBody
 */
public class KeyRecoveryRequest extends PKICertReqMessages
{
    /**
     * All construction and parsing happens in PKICertReqMessages. Only this type tag distinguishes
     * a recovery request from the initialization and update requests.
     */
    private static final Type TYPE = Type.KEY_RECOVERY_REQUEST;

    /**
     * Constructs default KeyRecoveryRequest.
     */
    public KeyRecoveryRequest()
    { 
        super(); 
    }

    /**
     * Constructs KeyRecoveryRequest with given {@link CertReqMsg}.
     *
     * @param crm an initial CertReqMsg.
     * @see CertReqMsg
     */
    public KeyRecoveryRequest(CertReqMsg crm)
    { 
        super(crm); 
    }


    /**
     * Constructs a KeyRecoveryRequest instance with the given
     * input stream.
     *
     * @param is an ASN.1 encoded input stream.
     * @throws IOException if the encoding cannot be read.
     */
    public KeyRecoveryRequest(InputStream is) throws IOException 
    { 
        super(is); 
    }

    /** Implements PKIMessageBody. Returns KEY_RECOVERY_REQUEST type*/
    public Type getType() { return TYPE; }
}
