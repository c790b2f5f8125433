package oracle.security.crypto.cmp.attribute;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import oracle.security.crypto.asn1.ASN1Boolean;
import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.util.StreamableInputException;
import oracle.security.crypto.util.Utils;

/**
 * A control for indicating whether or not to archive a certificate.
 * Typically used by CAs that generate keys for subscribers.
 *
 */
public class ArchiveRemGenPrivKeyArchOpt extends PKIArchiveOptionRegControl
{
    /**
     * For a parsed instance this is only meaningful after decodeValue; getArchive decodes first.
     */
    private boolean archive;


    /**
     * The constructor to input an object.
     * @see #input
     */
    public ArchiveRemGenPrivKeyArchOpt()
    {
    }


    /**
     * The constructor.
     * This is the only way to set the archive field.
     * @param  archive     true to select archive,
     *                     false to not select archive
     */
    public ArchiveRemGenPrivKeyArchOpt(boolean archive)
    {
        this();

        this.archive = archive;
    }


    /**
     * The constructor for an instance read from an InputStream.
     *
     * @param  is          the InputStream
     * @exception IOException on errors
     * @see    #input
     */
    public ArchiveRemGenPrivKeyArchOpt(InputStream is)
        throws IOException
    {
        this();
        input(is);
    }


    /**
     * Returns the archive flag.
     * @return the archive flag
     */
    public boolean getArchive()
    {
        decodeValue();
        return archive;
    }


    protected void encodeValue()
    {
        if (!encoded) {
            // Encoded as a BOOLEAN carrying implicit tag [2] in place of the universal BOOLEAN
            // tag. Both flags are set because the value and the field now agree.
            setValue(ASN1Utils.addImplicitTag(
                new ASN1Boolean(archive), 2));
            encoded = true;
            decoded = true;
        }
    }


    protected void decodeValue()
    {
        if (!decoded) {
            try {
                PushbackInputStream pis =
                    new PushbackInputStream(Utils.toStream(getValue()));

                int ch = pis.read();

                // The low five bits of the identifier octet give the tag number, e.g. 0x82 & 31 =
                // 2. An empty value reads -1, which gives 31 and is rejected.
                int tag = ch & 31;
                if (tag != 2)
                    throw new ASN1FormatException("Unexpected " +
                        "archiveRemGenPrivKey tag: " + tag);

                // replace the implicit tag with the universal BOOLEAN tag
                pis.unread(1);

                archive = ASN1Boolean.inputValue(pis);
            } catch (IOException ex) {
                // decodeValue declares no checked exceptions, so the IOException is wrapped.
                throw new StreamableInputException(ex.toString());
            }

            decoded = true;
        }
    }
}
