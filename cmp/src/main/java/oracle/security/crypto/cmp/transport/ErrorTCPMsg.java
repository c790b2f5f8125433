package oracle.security.crypto.cmp.transport;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.util.FixedByteArrayOutputStream;
import oracle.security.crypto.util.StreamableInputException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.Utils;

/**
 * An Error message.
 * The value for an error message is an errorType followed
 * by an optional data field followed by an optional error
 * description.
 */
public class ErrorTCPMsg
    extends TCPMessage {

    /** The message type for this message type */
    private static final Type TYPE
        = Type.ERROR_MSG_REP;

    /** Error type */
    private Code errorType;
    /** Error data (depending on error type) */
    private byte[] data;
    /** Error text (optional) */
    private String text;

    /** Temporary value for use by getValueBytes */
    private transient byte[] contents;

    /**
     * Constructs an error message with the given version
     * and error code.
     * The error code must be VERSION_NOT_SUPPORTED,
     * GENERAL_CLIENT_ERROR, or GENERAL_SERVER_ERROR.
     * If the code is VERSION_NOT_SUPPORTED, a text
     * description is generated from the version value.
     */
    public ErrorTCPMsg(Version version, Code errorType) {
        super(version);
        this.errorType = errorType;
        text = errorType.toString();
        if (errorType == Code.VERSION_NOT_SUPPORTED) {
            // The version value is reduced to one byte as the error data.
            data = new byte[] { (byte)version.getValue() };
            text = text + ": " + version;
        } else if (errorType == Code.GENERAL_CLIENT_ERROR) {
            data = new byte[0];
        } else if (errorType == Code.GENERAL_SERVER_ERROR) {
            data = new byte[0];
        } else {
            throw new IllegalArgumentException("Unsupported error type: "
                                               + errorType);
        }
    }

    /**
     * Constructs an error message with the given
     * error code and current version.
     * The error code must be VERSION_NOT_SUPPORTED,
     * GENERAL_CLIENT_ERROR, or GENERAL_SERVER_ERROR.
     * If the code is VERSION_NOT_SUPPORTED, a text
     * description is generated from the version value.
     */
    public ErrorTCPMsg(Code errorType) {
        this(Version.CMP2000, errorType);
    }

    /**
     * Constructs an error message with the given version
     * and invalid message type.
     */
    public ErrorTCPMsg(Version version, Type msgType) {
        super(version);
        errorType = Code.INVALID_MESSAGE_TYPE;
        text = errorType + ": " + msgType;
        // The offending type value is sent as one byte of data.
        data = new byte[] { (byte)msgType.getValue() };
    }

    /**
     * Constructs an error message with the given
     * invalid message type and the current version.
     */
    public ErrorTCPMsg(Type msgType) {
        this(Version.CMP2000, msgType);
    }

    /**
     * Constructs an error message with the given version
     * and invalid poll ID.
     */
    public ErrorTCPMsg(Version version, int pollRef) {
        super(version);
        errorType = Code.INVALID_POLL_ID;
        text = errorType + ": " + pollRef;
        // The poll ID is sent as four bytes of data, as the INVALID_POLL_ID code requires.
        data = Utils.wordToBytes(pollRef);
    }

    /**
     * Constructs an error message with the given
     * invalid poll ID and the current version.
     */
    public ErrorTCPMsg(int pollRef) {
        this(Version.CMP2000, pollRef);
    }

    /**
     * Constructs a newly allocated ErrorTCPMsg
     * object that represents the message
     * decoded from the given stream.
     *
     * @exception IOException
     *     Stream read error while building message.
     */
    public ErrorTCPMsg(InputStream is) throws IOException {
        input(is);
    }

    /**
     * Returns the message type.
     */
    public Type getType() {
        return TYPE;
    }

    /**
     * Returns the encoded error code value.
     */
    public Code getCode() {
        return errorType;
    }

    /**
     * Returns the encoded error data value.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Sets the optional error text value.
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Gets the optional error text value.
     */
    public String getText() {
        return text;
    }

    /**
     * Returns the byte representation of the value for this message.
     */
    byte[] getValueBytes() {
        // The bytes are cached; setText does not clear the cache, so clearCache must run before
        // re-encoding after a change.
        if (contents == null) {
            int dataLen = data.length;
            byte[] utf8Bytes = (text != null ? Utils.toUTF8(text) : new byte[0]);
            // Layout: major and minor code bytes, a two-byte data length, the data, then the text
            // as UTF-8 with no terminator. For example, three data bytes and a five-byte text give
            // 2 + 2 + 3 + 5 = 12.
            int len = 2 + 2 + dataLen + utf8Bytes.length;
            try {
                FixedByteArrayOutputStream baos
                    = new FixedByteArrayOutputStream(len);
                baos.write(errorType.getMajor());
                baos.write(errorType.getMinor());
                // The length is written high byte first; only its low 16 bits are kept.
                baos.write(dataLen >> 8);
                baos.write(dataLen);
                baos.write(data);
                baos.write(utf8Bytes);
                contents = baos.toByteArray();
                baos.close();
            } catch (IOException ie) {
                throw new StreamableOutputException("Error generating ErrorTCPMsg bytes");
            }
        }
        return contents;
    }

    /**
     * Sets the value for this message from the right number
     * of bytes representing it.
     */
    void setValueBytes(byte[] value) {
        int off = 0;
        
        if (value.length < 4) {
            throw new StreamableInputException("Truncated error message value");
        }
        // Bytes are signed, so codes of 0x80 or above read as negative and are rejected by the
        // check below.
        int major = value[off++];
        int minor = value[off++];
        if (major < 0  ||  minor < 0
            ||  major >= Code.LIST.length
            ||  minor >= Code.LIST[major].length)
        {
            throw new StreamableInputException("Unrecognized error code: "
                                               + new Code(major, minor));
        }
        errorType = Code.LIST[major][minor];
        // DUMMY fills the LIST slots that have no defined code, such as major 0 or
        // version-negotiation minor 0.
        if (errorType == Code.DUMMY) {
            throw new StreamableInputException("Unrecognized error code: "
                                               + new Code(major, minor));
        }
        int dataLen = Utils.bytesToShort(value[off], value[off+1]);
        off += 2;
        // The declared length must fit within the remaining bytes; whatever follows the data is
        // taken as the text.
        if (dataLen < 0  ||  dataLen > value.length - off) {
            throw new StreamableInputException("Invalid error data length: "
                                               + dataLen);
        }
        data = new byte[dataLen];
        System.arraycopy(value, off, data, 0, dataLen);
        off += dataLen;
        if (off < value.length) {
            byte[] utf8Bytes = new byte[value.length - off];
            System.arraycopy(value, off, utf8Bytes, 0, utf8Bytes.length);
            text = Utils.fromUTF8(utf8Bytes);
        } else {
            // With no trailing bytes the text is null, unlike the constructors, which always set
            // it.
            text = null;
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
        StringBuffer s = new StringBuffer();
        s.append(TYPE.toString());
        s.append(" { errorType = " + errorType.toString());
        s.append(", data = " + Utils.toHexString(data));
        if (text != null) {
            s.append(", text = " + '"' + text + '"');
        }
        s.append(" }");
        return s.toString();
    }

    /**
     * Represents an error code as a major and a minor value.
     */
    public static class Code {

        /** Major code for VERSION_NEGOTIATION */
        public static final int VERSION_NEGOTIATION   = 1;
        /** Major code for CLIENT_ERROR */
        public static final int CLIENT_ERROR          = 2;
        /** Major code for SERVER_ERROR */
        public static final int SERVER_ERROR          = 3;

        /** Request message CMP version not supported */
        public static final Code VERSION_NOT_SUPPORTED
            = new Code(VERSION_NEGOTIATION, 1);
        /** General client error (data = null) */
        public static final Code GENERAL_CLIENT_ERROR
            = new Code(CLIENT_ERROR, 0);
        /** Invalid message type indicated by incoming message (data = offending message type) */
        public static final Code INVALID_MESSAGE_TYPE
            = new Code(CLIENT_ERROR, 1);
        /** Invalid poll ID encountered in pollReq (data = offending poll ID in 4 bytes) */
        public static final Code INVALID_POLL_ID
            = new Code(CLIENT_ERROR, 2);
        /** General server error (data = null) */
        public static final Code GENERAL_SERVER_ERROR
            = new Code(SERVER_ERROR, 0);

        /** Invalid dummy value used to fill LIST table (see below) */
        private static final Code DUMMY = new Code(-1, -1);

        /**
         * All the error codes, arranged for easy decoding.
         */
        private static final Code[][] LIST = {
            /* Illegal 0th major value is replaced by dummy */
            { DUMMY },
            /* major VERSION_NEGOTIATION */
            { DUMMY, VERSION_NOT_SUPPORTED },
            /* major CLIENT_ERROR */
            { GENERAL_CLIENT_ERROR, INVALID_MESSAGE_TYPE, INVALID_POLL_ID },
            /* major SERVER_ERROR */
            { GENERAL_SERVER_ERROR },
        };

        /** Error code major value */
        private int majorValue;
        /** Error code minor value */
        private int minorValue;

        /**
         * Constructs a code object from the given
         * major and minor values.
         */
        private Code(int majorValue, int minorValue) {
            this.majorValue = majorValue;
            this.minorValue = minorValue;
        }

        /** Returns the major code of the error code. */
        public int getMajor()      { return majorValue; }

        /** Returns the minor code of the error code. */
        public int getMinor()      { return minorValue; }

        /**
         * Returns a text representation of this code.
         */
        public String toString() {
            // The switch key is major * 256 + minor, so VERSION_NOT_SUPPORTED gives 0x0101.
            int value = (majorValue << 8) | minorValue;
            switch (value) {
            case (VERSION_NEGOTIATION << 8) | 1:
                return "Version not supported";
            case (CLIENT_ERROR << 8) | 0:
                return "General client error";
            case (CLIENT_ERROR << 8) | 1:
                return "Invalid message type";
            case (CLIENT_ERROR << 8) | 2:
                return "Invalid poll ID";
            case (SERVER_ERROR << 8) | 0:
                return "General server error";
            default:
                return "error 0x"
                    + Utils.toHexString(new byte[] {
                        (byte)majorValue, (byte)minorValue });
            }
        }
    }
}
