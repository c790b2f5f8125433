package oracle.security.crypto.cmp.attribute;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.cmp.CMP;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.Utils;

/**
 * Used by a CA to supply a requesting end entity a
 * Certificate Revocation List (CRL).
 *
 */
public class CurrentCRLInfo extends InfoTypeAndValue
{
    private static final ASN1ObjectID TYPE = CMP.id_it_CurrentCRL;

    private CRL crl;


    /**
     * The constructor to input an object.
     * @see #input
     */
    public CurrentCRLInfo()
    {
        super(TYPE);
        // Nothing to decode yet, so getCRL on an empty instance returns null.
        decoded = true;
    }


    /**
     * The constructor.
     * This is the only way to set this instance's crl field.
     * @param crl the CRL
     */
    public CurrentCRLInfo(CRL crl)
    {
        this();
        this.crl = crl;
        encoded = false;
    }


    public CurrentCRLInfo(InputStream is)
        throws IOException
    {
        this();
        input(is);
    }


    /**
     * Returns the CRL.
     * This can be null.
     *
     * @return the CRL
     */
    public CRL getCRL()
    {
        decodeValue();
        return crl;
    }


    /**
     * Returns a string representation of this instance.
     * @return the String
     */
    public String toString()
    {
        return new StringBuffer()
            .append("CurrentCRL { ")
            .append(getCRL())
            .append(" }").toString();
    }


    protected void encodeValue()
    {
        if (!encoded) {
            // The CRL is stored directly as the value. getCRL allows null, and decodeValue maps an
            // absent value back to null.
            setValue(crl);
            encoded = true;
            decoded = true;
        }
    }


    protected void decodeValue()
    {
        if (!decoded) {
            if (getValue() != null) {
		try {
		    // The IOException is wrapped because decodeValue declares no checked exceptions.
		    crl = new CRL(Utils.toStream(getValue()));
		} catch (IOException ex) {
		    throw new StreamableOutputException(ex.toString());
		}
            } else
                crl = null;

            decoded = true;
        }
    }

}
