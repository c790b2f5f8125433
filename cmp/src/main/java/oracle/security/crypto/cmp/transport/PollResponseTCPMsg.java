package oracle.security.crypto.cmp.transport;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.util.FixedByteArrayOutputStream;
import oracle.security.crypto.util.StreamableInputException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.Utils;

/**
 * A Poll response message.
 * This message contains as its value a 4-byte
 * poll reference ID and a 4-byte checkBackTime.
 */
public class PollResponseTCPMsg
    extends TCPMessage {

    /** The message type for this message type */
    private static final Type TYPE
        = Type.POLL_REP;

    /** The pollRef value of this message */
    private int pollRef;
    /** The checkBackTime value of this message */
    private int checkBackTime;

    /** Temporary value for use by getValueBytes */
    private transient byte[] contents;

    /**
     * Constructs a poll response message with the given
     * CMP version, pollRef, and checkBackTime.
     */
    public PollResponseTCPMsg(Version version,
                              int pollRef, int checkBackTime) {
        super(version);
        this.pollRef = pollRef;
        this.checkBackTime = checkBackTime;
    }

    /**
     * Constructs a poll response message with the given
     * pollRef and checkBackTime, using the current CMP version.
     */
    public PollResponseTCPMsg(int pollRef, int checkBackTime) {
        this(Version.CMP2000, pollRef, checkBackTime);
    }

    /**
     * Constructs a newly allocated PollResponseTCPMsg
     * object that represents the message
     * decoded from the given stream.
     *
     * @exception IOException
     *     Stream read error while building message.
     */
    public PollResponseTCPMsg(InputStream is) throws IOException {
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
     * Returns the checkBackTime value.
     */
    public int getCheckBackTime() {
        return checkBackTime;
    }

    /**
     * Returns the byte representation of the value for this message.
     */
    byte[] getValueBytes() {
        if (contents == null) {
            try {
                FixedByteArrayOutputStream baos
                    = new FixedByteArrayOutputStream(4 + 4);
                baos.write(Utils.wordToBytes(pollRef));
                baos.write(Utils.wordToBytes(checkBackTime));
                contents = baos.toByteArray();
            } catch (IOException ie) {
                throw new StreamableOutputException("Error generating PollResponseTCPMsg bytes");
            }
        }
        return contents;
    }

    /**
     * Sets the value for this message from the right number
     * of bytes representing it.
     */
    void setValueBytes(byte[] value) {
        // Only the first eight bytes are read; any extra bytes remain in the cached value.
        if (value.length < 8) {
            throw new StreamableInputException("Truncated pollRep message value");
        }
        pollRef = Utils.bytesToWord(value[0], value[1], value[2], value[3]);
        checkBackTime = Utils.bytesToWord(value[4], value[5], value[6], value[7]);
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
        return TYPE + " { pollRef = " + pollRef
            + ", checkBackTime = " + checkBackTime + " }";
    }
}
