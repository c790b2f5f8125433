package oracle.security.crypto.cmp.attribute;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.cmp.CAKeyUpdateAnn;
import oracle.security.crypto.cmp.CMP;
import oracle.security.crypto.cmp.PKIMessageBody;
import oracle.security.crypto.util.StreamableInputException;
import oracle.security.crypto.util.Utils;

/**
 * Used by a CA to propose a key update.
 *
 * @see oracle.security.crypto.cmp.CAKeyUpdateAnn
 */
public class CAKeyUpdateInfo extends InfoTypeAndValue
{
    private static final ASN1ObjectID TYPE = CMP.id_it_CAKeyUpdateInfo;

    private CAKeyUpdateAnn keyUpdate;

    /**
     * The constructor to input an object.
     * @see #input
     */
    public CAKeyUpdateInfo()
    {
        super(TYPE);
        // Nothing to decode yet, so getKeyUpdAnn on an empty instance returns null instead of
        // parsing an absent value.
        decoded = true;
    }


    /**
     * The constructor.
     * This is the only way to set this instance.
     * @param  keyUpdate see CAKeyUpdateAnn
     */
    public CAKeyUpdateInfo(CAKeyUpdateAnn keyUpdate)
    {
        this();
        this.keyUpdate = keyUpdate;
        // Forces encodeValue to store keyUpdate as the value.
        encoded = false;
    }


    public CAKeyUpdateInfo(InputStream is)
        throws IOException
    {
        this();
        input(is);
    }


    /**
     * Returns the key update.
     *
     * @return key update
     * @see oracle.security.crypto.cmp.CAKeyUpdateAnn
     */
    public CAKeyUpdateAnn getKeyUpdAnn()
    {
        decodeValue();
        return keyUpdate;
    }


    /**
     * Returns a string representation of this instance.
     * @return the String
     */
    public String toString()
    {
        // Calls getKeyUpdAnn, so a parsed instance is decoded first; a malformed value then throws
        // from toString.
        return new StringBuffer()
            .append("CAKeyUpdateInfo { ")
            .append(getKeyUpdAnn())
            .append(" }").toString();
    }


    protected void encodeValue()
    {
        if (!encoded) {
            setValue(keyUpdate);
            encoded = true;
            decoded = true;
        }
    }


    protected void decodeValue()
    {
        if (!decoded) {
            try {
                // The value is read as a PKIMessageBody and cast. A body of any type other than
                // CAKeyUpdateAnn fails with ClassCastException.
                keyUpdate = (CAKeyUpdateAnn)
                    PKIMessageBody.inputInstance(Utils.toStream(getValue()));
            } catch (IOException ex) {
                throw new StreamableInputException(ex.toString());
            }

            decoded = true;
        }
    }
}
