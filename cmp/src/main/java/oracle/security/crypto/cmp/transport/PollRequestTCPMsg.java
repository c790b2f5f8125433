package oracle.security.crypto.cmp.transport;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.util.StreamableInputException;
import oracle.security.crypto.util.Utils;

/**
 * A Poll request message.
 * This message contains as its value the 4-byte
 * poll reference ID that was returned in a previous
 * PollResponse message.
 */
public class PollRequestTCPMsg
    extends TCPMessage {

    /** The message type for this message type */
    private static final Type TYPE
        = Type.POLL_REQ;

    /** The pollRef value of this message */
    private int pollRef;

    /** Temporary value for use by getValueBytes */
    private transient byte[] contents;

    /**
     * Constructs a poll request message with the given
     * CMP version and pollRef.
     */
    public PollRequestTCPMsg(Version version, int pollRef) {
        super(version);
        this.pollRef = pollRef;
    }

    /**
     * Constructs a poll request message with the given
     * pollRef, using the current CMP version.
     */
    public PollRequestTCPMsg(int pollRef) {
        this(Version.CMP2000, pollRef);
    }

    /**
     * Constructs a newly allocated PollRequestTCPMsg
     * object that represents the message
     * decoded from the given stream.
     *
     * @exception IOException
     *     Stream read error while building message.
     */
    public PollRequestTCPMsg(InputStream is) throws IOException {
        input(is);
    }

    /**
     * Returns the message type.
     */
    public Type getType() {
        return TYPE;
    }

    /**
     * Gets the pollRef value.
     */
    public int getPollRef() {
        return pollRef;
    }

    /**
     * Returns true if and only if the given
     * pollRef matches this object's pollRef.
     */
    public boolean checkStatus(int pollRef) {
        return this.pollRef == pollRef;
    }

    /**
     * Returns the byte representation of the value for this message.
     */
    byte[] getValueBytes() {
        if (contents == null) {
            // The pollRef is encoded as a four-byte word.
            contents = Utils.wordToBytes(pollRef);
        }
        return contents;
    }

    /**
     * Sets the value for this message from the right number
     * of bytes representing it.
     */
    void setValueBytes(byte[] value) {
        // Bytes beyond the first four are ignored, but they stay in the cached contents and would
        // be re-sent unchanged.
        if (value.length < 4) {
            throw new StreamableInputException("Truncated pollReq message value");
        }
        pollRef = Utils.bytesToWord(value[0], value[1], value[2], value[3]);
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
        return TYPE + " { pollRef = " + pollRef + " }";
    }
}
