package oracle.security.crypto.cmp.attribute;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cmp.CMP;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.Utils;

/**
 * Contains a list of unsupported object IDs.
 * The contents of the info value are
 * a SEQUENCE of OBJECT IDENTIFIER.
 */
public class UnsupportedOIDsInfo
    extends InfoTypeAndValue {

    /** The general info type for UnsupportedOIDs */
    private static final ASN1ObjectID TYPE
        = CMP.id_it_UnsupportedOIDs;

    /** list of unsupported OIDs */
    Vector /* of ASN1ObjectID */ oids
        = new Vector();

    /**
     * Constructs an empty UnsupportedOIDsInfo.
     */
    public UnsupportedOIDsInfo() {
        super(TYPE);
        // An empty OID list has nothing left to decode, so the list itself is taken as the current
        // state.
        decoded = true;
    }

    /**
     * Constructs an UnsupportedOIDsInfo value
     * containing the given OID.
     */
    public UnsupportedOIDsInfo(ASN1ObjectID oid) {
        this();
        addOID(oid);
    }

    /**
     * Constructs a newly allocated UnsupportedOIDsInfo
     * object that represents the unsupported OIDs decoded from
     * the given stream.
     *
     * @exception IOException
     *     Stream read error while building info.
     */
    public UnsupportedOIDsInfo(InputStream is) throws IOException {
        this();
        input(is);
    }

    /**
     * Adds an OID to this info object.
     */
    public void addOID(ASN1ObjectID oid) {
        oids.addElement(oid);
        // Any added OID invalidates the encoded sequence, which encodeValue rebuilds on next use.
        encoded = false;
    }

    /**
     * Returns the list of unsupported OIDs.
     */
    public Vector /* of ASN1ObjectID */ getOIDs() {
        decodeValue();
        // The live list is returned, so changes by the caller do not clear the encoded flag.
        return oids;
    }

    /**
     * Return a string representation of this object.
     */
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("UnsupportedOIDs { ");
        decodeValue();
        for (int i = 0, n = oids.size(); i < n; i++) {
            s.append(oids.elementAt(i).toString());
            if (i < n-1) {
                s.append(", ");
            }
        }
        s.append(" }");
        return s.toString();
    }

    /**
     * Encodes this object by building an ASN1Sequence
     * of the OIDs and setting it as the value.
     *
     * @see #encoded
     */
    protected void encodeValue() {
        if (!encoded) {
            setValue(new ASN1Sequence(oids));
            encoded = true;
            decoded = true;
        }
    }

    /**
     * Fills in this object's OID sequence based on the
     * encoded form.
     *
     * @see #decoded
     */
    protected void decodeValue() {
        if (!decoded) {
            try {
                ASN1SequenceInputStream sis
                    = new ASN1SequenceInputStream(Utils.toStream(getValue()));
                // The list is cleared only after the stream is opened, so a failure to open the
                // stream leaves the previous OIDs in place.
                oids.removeAllElements();
                while (sis.hasMoreData()) {
                    oids.addElement(new ASN1ObjectID(sis));
                }
                sis.terminate();
            } catch (IOException ex) {
                // Decoding is called from getters that declare no IOException, so read errors are
                // rethrown unchecked.
                throw new StreamableOutputException(ex.toString());
            }
            decoded = true;
        }
    }
}
