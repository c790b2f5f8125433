package oracle.security.crypto.cmp.transport;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.cmp.PKIMessage;
import oracle.security.crypto.util.StreamableInputException;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;
import oracle.security.crypto.util.Utils;

/**
 * A PKI request message.
 * This message contains a PKIMessage as its value.
 */
public class PKIRequestTCPMsg
    extends TCPMessage {

    /** The message type for this message type */
    private static final Type TYPE
        = Type.PKI_REQ;

    /** The PKI message value of this message */
    private PKIMessage pkiMsg;

    /** Temporary value for use by getValueBytes */
    private transient byte[] contents;

    /**
     * Constructs a PKI request message with the given PKI message.
     */
    public PKIRequestTCPMsg(PKIMessage pkiMsg) {
        this(Version.CMP2000, pkiMsg);
    }

    /**
     * Constructs a PKI request message with the given
     * CMP version and PKI message.
     */
    public PKIRequestTCPMsg(Version version, PKIMessage pkiMsg) {
        super(version);
        this.pkiMsg = pkiMsg;
    }

    /**
     * Constructs a newly allocated PKIRequestTCPMsg
     * object that represents the message
     * decoded from the given stream.
     *
     * @exception IOException
     *     Stream read error while building message.
     */
    public PKIRequestTCPMsg(InputStream is) throws IOException {
        input(is);
    }

    /**
     * Returns the message type.
     */
    public Type getType() {
        return TYPE;
    }

    /**
     * Gets the PKI message.
     */
    public PKIMessage getPKIMessage() {
        return pkiMsg;
    }

    /**
     * Returns the byte representation of the value for this message.
     */
    byte[] getValueBytes() {
        if (contents == null) {
            // The encoding is cached, so changes made later to the returned PKIMessage are not
            // reflected until clearCache runs.
            contents = Utils.toBytes(pkiMsg);
        }
        return contents;
    }

    /**
     * Sets the value for this message from the right number
     * of bytes representing it.
     */
    void setValueBytes(byte[] value) {
        try {
            pkiMsg = new PKIMessage(new UnsyncByteArrayInputStream(value));
        } catch (IOException ex) {
            throw new StreamableInputException(ex.toString());
        }
        // The received bytes are kept as the cache only once parsing has succeeded, so re-sending
        // reuses them exactly.
        contents = value;
    }

    /**
     * Clear this object's internal value cache.
     */
    void clearCache() {
        contents = null;
    }

    /**
     * Returns a string representation of this object.
     */
    public String toString() {
        return TYPE + " { pkiMsg = " + pkiMsg + " }";
    }
}
