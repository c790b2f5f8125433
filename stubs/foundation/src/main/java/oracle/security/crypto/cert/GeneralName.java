// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.Utils;

/**
 * A GeneralName (RFC 5280), kept as its encoding: one of the tagged choices [0] to [8].
 */
public class GeneralName implements ASN1Object
{
    /**
     * The kind of a general name, by its CHOICE tag.
     */
    public enum Type
    {
        OTHER_NAME, RFC822_NAME, DNS_NAME, X400_ADDRESS, DIRECTORY_NAME, EDI_PARTY_NAME, URI,
        IP_ADDRESS, REGISTERED_ID
    }

    private byte[] der;
    private Type type;

    /**
     * Reads an encoded GeneralName.
     */
    public GeneralName(InputStream is) throws IOException
    {
        input(is);
    }

    GeneralName(X500Name name)
    {
        // directoryName [4] is explicit, because Name is a CHOICE.
        der = Utils.toBytes(new ASN1GenericConstructed(name, 4));
        type = Type.DIRECTORY_NAME;
    }

    public Type getType()
    {
        return type;
    }

    /**
     * Returns the directoryName as an X500Name, or null for another type.
     */
    X500Name getDirectoryName()
    {
        try {
            return type == Type.DIRECTORY_NAME ? new X500Name(X509.contents(der)) : null;
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Returns the text of an rfc822Name, dNSName or URI.
     */
    String getText()
    {
        return new String(X509.contents(der), StandardCharsets.US_ASCII);
    }

    public void input(InputStream is) throws IOException
    {
        byte[] bytes = X509.readTLV(is);
        int tag = bytes[0] & 0x1f;
        if ((bytes[0] & 0xc0) != 0x80 || tag > 8)
            throw new InvalidInputException("Bad GeneralName tag " + (bytes[0] & 0xff));
        der = bytes;
        type = Type.values()[tag];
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
        if (!(o instanceof GeneralName))
            return false;
        GeneralName other = (GeneralName)o;
        if (type == Type.DIRECTORY_NAME && other.type == Type.DIRECTORY_NAME) {
            X500Name a = getDirectoryName();
            return a != null && a.equals(other.getDirectoryName());
        }
        return java.util.Arrays.equals(der, other.der);
    }

    public int hashCode()
    {
        X500Name dn = getDirectoryName();
        return dn != null ? dn.hashCode() : java.util.Arrays.hashCode(der);
    }

    /**
     * Returns the name as text: the string of an rfc822Name, dNSName or URI, the distinguished
     * name of a directoryName, the address of an iPAddress, and the hex encoding otherwise.
     */
    public String toString()
    {
        switch (type) {
        case RFC822_NAME:
        case DNS_NAME:
        case URI:
            return getText();
        case DIRECTORY_NAME:
            X500Name dn = getDirectoryName();
            if (dn != null)
                return dn.toString();
            break;
        case IP_ADDRESS:
            byte[] ip = X509.contents(der);
            if (ip.length == 4 || ip.length == 16) {
                try {
                    return InetAddress.getByAddress(ip).getHostAddress();
                } catch (IOException ex) {
                    // falls through to hex
                }
            }
            break;
        default:
            break;
        }
        return Utils.toHexString(der);
    }
}
