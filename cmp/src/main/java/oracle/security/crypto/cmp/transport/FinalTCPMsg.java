package oracle.security.crypto.cmp.transport;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.util.StreamableInputException;
import oracle.security.crypto.util.Utils;

/**
 * A Final message.
 * This message is sent as confirmation
 * of successful reception of a previous
 * PKI response message.
 * It has no value, but for consistency
 * the value returned by getValueBytes is
 * a 1-byte array filled with 0.
 */
public class FinalTCPMsg
    extends TCPMessage {

    /** The message type for this message type */
    private static final Type TYPE
        = Type.FIN_REP;

    /** Temporary value for use by getValueBytes */
    private transient byte[] contents;

    /**
     * Constructs a Final message.
     */
    public FinalTCPMsg() {
        this(Version.CMP2000);
    }

    /**
     * Constructs a Final message with the given version.
     */
    public FinalTCPMsg(Version version) {
        super(version);
    }

    /**
     * Constructs a newly allocated FinalTCPMsg
     * object that represents the message
     * decoded from the given stream.
     *
     * @exception IOException
     *     Stream read error while building message.
     */
    public FinalTCPMsg(InputStream is) throws IOException {
        input(is);
    }

    /**
     * Returns the message type.
     */
    public Type getType() {
        return TYPE;
    }

    /**
     * Returns the byte representation of the value for this message.
     */
    byte[] getValueBytes() {
        if (contents == null) {
            // A new byte array is all zeros, giving the single 0 byte that setValueBytes expects.
            contents = new byte[1];
        }
        return contents;
    }

    /**
     * Sets the value for this message from the right number
     * of bytes representing it.
     */
    void setValueBytes(byte[] value) {
        // An empty value would throw ArrayIndexOutOfBoundsException here rather than the input
        // exception.
        if (value[0] != 0) {
            throw new StreamableInputException("Unexpected finRep message value: "
                                               + Utils.toHexString(value));
        }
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
        return TYPE + " { 0 }";
    }
}
