package oracle.security.crypto.cmp.attribute;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1String;
import oracle.security.crypto.cmp.CMP;

/**
 * This control is used to supply an authenticator string.
 *
 */
public class AuthenticatorRegControl extends RegistrationControl
{
    private static final ASN1ObjectID TYPE =
        CMP.id_regCtrl_authenticator;


    private String authenticator;


    /**
     * The constructor to input an object.
     * @see #input
     */
    public AuthenticatorRegControl()
    {
        // No value yet; encodeValue builds it from authenticator.
        super(TYPE, null);
    }


    /**
     * The constructor.
     * This is the only way to set this instance's authenticator field and to 
     * ensure it gets encoded correctly.
     *
     * @param  authenticator the authenticator string
     */
    public AuthenticatorRegControl(String authenticator)
    {
        this();
        this.authenticator = authenticator;
    }


    public AuthenticatorRegControl(InputStream is)
        throws IOException
    {
        this();
        input(is);
    }


    /**
     * Returns the authenticator.
     * @return the authenticator
     */
    public String getAuthenticator()
    {
        // Decodes on demand, so a parsed instance fills authenticator on the first call.
        decodeValue();
        return authenticator;
    }


    protected void encodeValue()
    {
        if (!encoded) {
            // 12 is the UTF8String tag
            setValue(new ASN1String(authenticator, 12));
            // Both flags are set because the stored value now matches the authenticator field.
            encoded = true;
            decoded = true;
        }
    }


    protected void decodeValue()
    {
        if (!decoded) {
            // The value must be an ASN1String; any other type fails the cast with
            // ClassCastException.
            authenticator = ((ASN1String) getValue()).getValue();
            decoded = true;
        }
    }
}
