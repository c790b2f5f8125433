// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.util.InvalidInputException;

/**
 * An X.500 distinguished name, kept as its encoding. Names are equal when the JDK's canonical
 * forms of them are equal.
 */
public class X500Name implements ASN1Object
{
    private static final String EMAIL_OID = "1.2.840.113549.1.9.1";

    private byte[] der;
    private X500Principal principal;

    /**
     * Reads an encoded Name.
     */
    public X500Name(InputStream is) throws IOException
    {
        input(is);
    }

    X500Name(byte[] der)
    {
        this.der = der;
        this.principal = new X500Principal(der);
    }

    /**
     * Returns the emailAddress attribute (1.2.840.113549.1.9.1) of the name, or null if it has
     * none.
     */
    public String getEmail()
    {
        try {
            List rdns = new LdapName(principal.getName(X500Principal.RFC2253)).getRdns();
            for (int i = rdns.size() - 1; i >= 0; i--) {
                Rdn rdn = (Rdn)rdns.get(i);
                if (!rdn.getType().equals(EMAIL_OID))
                    continue;
                Object value = rdn.getValue();
                if (value instanceof byte[])
                    return new String(X509.contents((byte[])value),
                                      java.nio.charset.StandardCharsets.UTF_8);
                return value.toString();
            }
        } catch (InvalidNameException ex) {
            // not expected for a name the JDK has rendered itself
        }
        return null;
    }

    public void input(InputStream is) throws IOException
    {
        byte[] bytes = X509.readTLV(is);
        try {
            principal = new X500Principal(bytes);
        } catch (IllegalArgumentException ex) {
            throw new InvalidInputException(ex);
        }
        der = bytes;
    }

    public void output(OutputStream os) throws IOException
    {
        os.write(der);
    }

    public int length()
    {
        return der.length;
    }

    public boolean equals(Object o)
    {
        return o instanceof X500Name && principal.equals(((X500Name)o).principal);
    }

    public int hashCode()
    {
        return principal.hashCode();
    }

    public String toString()
    {
        return principal.toString();
    }
}
