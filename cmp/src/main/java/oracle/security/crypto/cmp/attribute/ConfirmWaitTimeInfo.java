package oracle.security.crypto.cmp.attribute;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import oracle.security.crypto.asn1.ASN1Date;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.cmp.CMP;

/**
 * Used by a CA to propose a specified wait time.
 *
 */
public class ConfirmWaitTimeInfo extends InfoTypeAndValue
{
    private static final ASN1ObjectID TYPE = CMP.id_it_ConfirmWaitTime;

    private Date time;


    /**
     * The constructor to input an object.
     * @see #input
     */
    public ConfirmWaitTimeInfo()
    {
        super(TYPE);
        // Nothing to decode yet, so getTime on an empty instance returns null.
        decoded = true;
    }


    /**
     * The constructor.
     * This is the only way to set this instance's time field.
     * @param time the wait time
     */
    public ConfirmWaitTimeInfo(Date time)
    {
        this();
        this.time = time;
        // Forces encodeValue to turn time into an ASN1Date.
        encoded = false;
    }


    public ConfirmWaitTimeInfo(InputStream is)
        throws IOException
    {
        this();
        input(is);
    }


    /**
     * Returns the suggested wait time.
     * @return the wait time.
     */
    public Date getTime()
    {
        decodeValue();
        return time;
    }


    /**
     * Returns a string representation of this instance.
     * @return the String
     */
    public String toString()
    {
        return new StringBuffer()
            .append("ConfirmWaitTime { ")
            .append(getTime())
            .append(" }")
            .toString();
    }


    protected void encodeValue()
    {
        if (!encoded) {
            setValue(new ASN1Date(time));
            encoded = true;
            decoded = true;
        }
    }


    protected void decodeValue()
    {
        if (!decoded) {
            // The value must be an ASN1Date; any other type fails the cast with
            // ClassCastException.
            time = ((ASN1Date) getValue()).getValue();
            decoded = true;
        }
    }
}
