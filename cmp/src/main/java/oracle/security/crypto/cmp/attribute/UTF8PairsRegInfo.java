package oracle.security.crypto.cmp.attribute;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1String;
import oracle.security.crypto.cert.GeneralName;
import oracle.security.crypto.cmp.CMP;

/**
 * A list of UTF8 string pairs.
 * This registration info may be used to provide
 * additional information in a registration request.
 * The pairs are formatted as follows:
 * <ul>
 * <li>pairs are terminated by '%'
 * <li>values are preceded by '?'
 * <li>values encoded as GeneralName
 * are preceded by one of the following:
 * <ul>
 * <li><b>D</b>: DNS_NAME
 * <li><b>E</b>: RFC822_NAME
 * <li><b>I</b>: IP_ADDRESS
 * <li><b>O</b>: OTHER_NAME
 * <li><b>U</b>: URI
 * <li><b>X</b>: DIRECTORY_NAME
 * </ul>
 * <li>validity values may be specified as
 * a range or a single bound, and are
 * encoded as Generalized Times
 * <li>other values are UTF8String
 * </ul>
 */
public class UTF8PairsRegInfo extends RegistrationInfo {

    /** CMP registration info type */
    private static final ASN1ObjectID TYPE
        = CMP.id_regInfo_utf8Pairs;

    /** pair names */
    private Vector names = new Vector();
    /** name<->value mappings */
    private Properties valTab = new Properties();

    /** Constructs an uninitialized UTF8PairsRegInfo. */
    public UTF8PairsRegInfo() {
        super(TYPE, null);
    }

    /** 
     * Constructs a UTF8PairsRegInfo with the given
     * name and value.
     */
    public UTF8PairsRegInfo(String name, String value) {
        this();
        // Marks the pair table as authoritative, so the following addPair needs no decoding of an
        // encoded value, which does not exist yet.
        decoded = true;
        addPair(name, value);
    }

    /**
     * Constructs a UTF8PairsRegInfo from
     * the given encoded info object.
     */
    public UTF8PairsRegInfo(ASN1String value) {
        super(TYPE, value);
        decoded = false;
        decodeValue();
    }

    /**
     * Constructs a newly allocated UTF8PairsRegInfo
     * object that represents the info decoded from
     * the given stream.
     *
     * @exception IOException
     *     Stream read error while building info.
     */
    public UTF8PairsRegInfo(InputStream is) throws IOException {
        this();
        input(is);
    }

    /**
     * Adds a key and a value pair to this
     * registration info.
     * Any existing pair for the given key
     * will be replaced.
     * Pairs will be retained in the order added,
     * except that replacing an existing pair
     * will place the new pair at the end of
     * the list.
     *
     * @return
     *     The old value associated with name,
     *     or null if none exists.
     */
    public String addPair(String name, String value) {
        // A replaced name is first removed from the ordered list, so each name appears in it once
        // and a replaced pair moves to the end.
        String v = valTab.getProperty(name);
        if (v != null) {
            names.removeElement(name);
        }
        names.addElement(name);
        valTab.put(name, value);
        // Any change invalidates the encoded form; encodeValue rebuilds it only while this flag is
        // false.
        encoded = false;
        return v;
    }

    /**
     * Adds a key and a general name pair to this
     * registration info.
     * Any existing pair for the given key
     * will be replaced.
     * Pairs will be retained in the order added,
     * except that replacing an existing pair
     * will place the new pair at the end of
     * the list.
     *
     * @return
     *     The old value associated with name,
     *     or null if none exists.
     */
    public String addPair(String name, GeneralName value) {
        // A type outside the six listed ones gets no prefix and is stored as a bare UTF8 value.
        String id = "";
        if (value.getType() == GeneralName.Type.DIRECTORY_NAME) {
            id = "X";
        } else if (value.getType() == GeneralName.Type.OTHER_NAME) {
            id = "O";
        } else if (value.getType() == GeneralName.Type.RFC822_NAME) {
            id = "E";
        } else if (value.getType() == GeneralName.Type.DNS_NAME) {
            id = "D";
        } else if (value.getType() == GeneralName.Type.URI) {
            id = "U";
        } else if (value.getType() == GeneralName.Type.IP_ADDRESS) {
            id = "I";
        }
        return addPair(name, id + value.toString());
    }

    /**
     * Adds a key and a Generalized Time validity range
     * values to this  registration info.
     * Any existing pair for the given key
     * will be replaced.
     * Pairs will be retained in the order added,
     * except that replacing an existing pair
     * will place the new pair at the end of
     * the list.
     *
     * @return
     *     The old value associated with
     *     "validity",
     *     or null if none exists.
     */
    public String addPair(Date notBefore, Date notAfter) {
        SimpleDateFormat sdf
            = new SimpleDateFormat("yyyyMMddHHmmss");
        // Written in GMT, so the bounds do not move with the host time zone.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        // With both bounds the value reads like "20240101000000-20241231235959"; with only
        // notAfter it starts with '-', and with neither bound it is empty.
        String value = "";
        if (notBefore != null) {
            value += sdf.format(notBefore);
        }
        if (notAfter != null) {
            value += "-" + sdf.format(notAfter);
        }
        return addPair("validity", value);
    }

    /**
     * Returns the value associated with name
     * from this registration info.
     *
     * @see #names
     */
    public String getValue(String name) {
        // Decoding happens lazily here, so reading a value never sees stale tables while an
        // encoded form is still pending.
        decodeValue();
        return valTab.getProperty(name);
    }

    /**
     * Returns an enumeration over the names
     * of the pairs in the registration info.
     *
     * @see #getValue
     */
    public Enumeration names() {
        decodeValue();
        return names.elements();
    }

    /**
     * Clears the internal tables.
     */
    private void clearTables() {
        names.removeAllElements();
        valTab.clear();
    }

    /** Buffer field; encodeValue and decodeValue use local buffers instead. */
    private transient StringBuffer pairBuf
        = new StringBuffer();

    /**
     * Encodes this object by building an encoded
     * UTF8String value.
     *
     * @see #encoded
     */
    protected void encodeValue() {
        if (!encoded) {
            StringBuffer pairBuf = new StringBuffer();
            int n = names.size();
            for (int i = 0; i < n; i++) {
                String name = (String) names.elementAt(i);
                pairBuf.append(name);
                pairBuf.append('?');
                // Names and values are written without escaping, so a '?' inside a name or a '%'
                // inside either would split the pair differently when decoded.
                pairBuf.append(valTab.getProperty(name));
                pairBuf.append('%');
            }
            // An empty list is encoded as a single '%', which decodes back to no pairs because an
            // empty name and empty value are skipped.
            if (pairBuf.length() == 0) {
                pairBuf.append('%');
            }
            // 12 is the UTF8String tag
            setValue(new ASN1String(pairBuf.toString(),
                                    12));
            encoded = true;
            decoded = true;
        }
    }

    /**
     * Fills in this object's values based on the
     * encoded form.
     *
     * @see #decoded
     */
    protected void decodeValue() {
        if (!decoded) {
            StringBuffer pairBuf
                = new StringBuffer(((ASN1String)getValue()).getValue());
            StringBuffer nameBuf = new StringBuffer();
            StringBuffer valueBuf = new StringBuffer();
            boolean gotName = false;
            // Decoding replaces all existing pairs; addPair below also clears the encoded flag,
            // which is harmless because the value it came from still stands.
            clearTables();
            for (int i = 0, n = pairBuf.length(); i < n; i++) {
                char c = pairBuf.charAt(i);
                // Only the first '?' of a pair ends the name; any later '?' belongs to the value.
                if (c == '?' && !gotName) {
                    gotName = true;
                } else if (c == '%') {
                    // A stray '%' with nothing before it, as in "%%", adds no pair.
                    if (nameBuf.length() > 0  ||  valueBuf.length() > 0) {
                        addPair(nameBuf.toString(), valueBuf.toString());
                    }
                    nameBuf.setLength(0);
                    valueBuf.setLength(0);
                    gotName = false;
                } else if (gotName) {
                    valueBuf.append(c);
                } else {
                    nameBuf.append(c);
                }
            }
            // Trailing text without a closing '%' is rejected, as is a name ending in '?' with no
            // '%' after it.
            if (nameBuf.length() > 0  ||  valueBuf.length() > 0  || gotName) {
                throw new IllegalArgumentException("Invalid utf8Pairs encoding");
            }
            decoded = true;
        }
    }
}
