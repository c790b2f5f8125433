/*
 * Reads and writes a CMS EncapsulatedContentInfo, a SEQUENCE of a content-type OID and an optional
 * EXPLICIT [0] eContent, and connects it to a CMSContentInfo. On input, the [0] body is either an
 * OCTET STRING or a SEQUENCE, and it may first be zlib-inflated when decompression is requested.
 * The body is parsed into a CMSDataContentInfo for id_data, or otherwise into a degenerate
 * instance made for the type, which then receives its inner content and its exposed bytes. On
 * output, a lazily built and cached ASN1Sequence wraps the content info's exposed bytes in [0], or
 * leaves them out when writing is disabled or nothing is exposed; hashCode, equals, output and
 * length all work from encodings.
 */
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.InflaterInputStream;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Header;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableInputException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;

class EncapsulatedContentInfo
    implements
        ASN1Object
{
    /**
     * Construct an EncapsulatedContentInfo instance that writes the
     * encapsulated content.
     */
    public EncapsulatedContentInfo (CMSContentInfo contentInfo)
    {
        // Delegates with writeEncapsulatedContent true, so output includes eContent whenever the
        // content info exposes bytes.
        this(contentInfo, true);
    }

    /**
     * Construct an EncapsulatedContentInfo instance specifying both the
     * contentInfo object and whether the encapsulated content (eContent)
     * is written.
     */
    public EncapsulatedContentInfo
        (CMSContentInfo contentInfo,
         boolean writeEncapsulatedContent)
    {
        this.contentInfo = contentInfo;
        this.writeEncapsulatedContent = writeEncapsulatedContent;
        // The content type is copied once here, and equals and output use this field rather than
        // asking contentInfo again.
        this.contentType = contentInfo.getContentType();
    }

    /**
     * Construct an EncapsulatedContentInfo instance by inputting from the
     * stream.
     */
    public EncapsulatedContentInfo (InputStream is)
        throws IOException
    {
        input(is);
    }

    /**
     * Construct an EncapsulatedContentInfo instance by inputting from the
     * stream specifying a decompression flag.
     */
    protected EncapsulatedContentInfo (InputStream is, boolean decompress)
        throws IOException
    {
        input(is, decompress);
    }

    /**
     * Return the content type of the encapsulated content.
     */
    public ASN1ObjectID getCMSContentType ()
    {
        return contentInfo.getContentType();
    }

    /**
     * Return the CMS content info object.
     */
    public CMSContentInfo getCMSContentInfo ()
    {
        return contentInfo;
    }

    /**
     * Retrieve the object's hash code.
     */
    public int hashCode ()
    {
        try {
            UnsyncByteArrayOutputStream bos =
                new UnsyncByteArrayOutputStream();
            output(bos);
            // The hash comes from the DER output decoded with the default charset, so instances
            // with identical encodings get identical hashes.
            return new String(bos.toByteArray())
                .hashCode();
        } catch (IOException ex) {
            // hashCode cannot throw a checked exception, so the IOException is rethrown unchecked.
            throw new StreamableOutputException(ex.toString());
        }
    }

    /**
     * Compare this object with the passed object for equality.
     */
    public boolean equals (Object obj)
    {
        if (!(obj instanceof EncapsulatedContentInfo)) {
            return false;
        }
        EncapsulatedContentInfo o = (EncapsulatedContentInfo)obj;
        // Checking the type first avoids encoding both content infos when the types already
        // differ.
        if (!contentType.equals(o.getCMSContentType())) {
            return false;
        }
        /* Compares the full encodings of both content info objects. */
        return Utils.areEqual(Utils.toBytes(contentInfo),
                              Utils.toBytes(o.getCMSContentInfo()));
    }

    /**
     * Return a string representation of this object.
     */
    public String toString ()
    {
        StringBuffer sb = new StringBuffer("content-type '");
        sb.append(CMSContentInfo.contentTypeName(contentInfo.getContentType()));
        sb.append("' (");
        // A degenerate content info has no body, so "detached" is shown instead of a byte count.
        if (contentInfo.isDegenerate()) {
            sb.append("detached");
        } else {
            sb.append(Utils.plural(contentInfo.length(), "byte"));
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * @see ASN1Object#input
     */
    public void input (InputStream is)
        throws IOException
    {
        // Without the flag, the [0] body is parsed as stored, with no inflation.
        input(is, false);
    }

    public void input (InputStream is, boolean decompress)
        throws IOException
    {
        ASN1SequenceInputStream ci = new ASN1SequenceInputStream(is);
        contentType = new ASN1ObjectID(ci);
        
        // eContent is optional; when it is absent, the else branch builds a degenerate content
        // info from the type alone.
        if (ci.hasMoreData()) {
            ASN1ConstructedInputStream cic 
                = new ASN1ConstructedInputStream(ci, 0/*EXPLICIT*/);
            
            if (decompress) {
                // In compressed form, the [0] holds an OCTET STRING whose value is the compressed
                // data.
                byte[] compressbuf = ASN1OctetString.inputValue(cic);
                // ends the read [0] (its EOC when indefinite) before cic is replaced
                cic.terminate();
                // InflaterInputStream with its default Inflater expects zlib-wrapped deflate data,
                // which is read in 64-byte chunks until -1.
                InflaterInputStream inflater 
                    = new InflaterInputStream(new UnsyncByteArrayInputStream(compressbuf));
                UnsyncByteArrayOutputStream bos = new UnsyncByteArrayOutputStream();
                int n; byte[] b = new byte[64];
                while ((n = inflater.read(b)) != -1)
                    bos.write(b, 0, n);
                inflater.close();
                byte[] decompbuf = bos.toByteArray();
                
                ASN1Object decompObj;
                // For id_data the inflated bytes are the raw data, so they are wrapped in an OCTET
                // STRING; for any other type they must already be a complete DER object.
                if (contentType.equals(CMS.id_data))
                    decompObj = new ASN1OctetString(decompbuf);
                else
                    decompObj = ASN1Utils.inputASN1Object(decompbuf);

                // Re-encoding the result as EXPLICIT [0] and replacing cic lets the code below
                // read the decompressed body exactly like an uncompressed one.
                ASN1GenericConstructed agc = new ASN1GenericConstructed(decompObj, 0/*EXPLICIT*/);
                bos = new UnsyncByteArrayOutputStream();
                agc.output(bos);
                cic = new ASN1ConstructedInputStream(
                    new UnsyncByteArrayInputStream(bos.toByteArray()), 0/*EXPLICIT*/);
            }

            byte[] octbuf = null;
            byte[] sigbuf;
            
            // For an OCTET STRING, the bytes handed to inputContent and the exposed bytes are the
            // same octet value.
            if (cic.getCurrentTag() == 4/*OCTET STRING*/) {
                octbuf = ASN1OctetString.inputValue(cic);
                sigbuf = octbuf;
            } else if (cic.getCurrentTag() == 16/*SEQUENCE*/) {
                // For a SEQUENCE, octbuf is the full re-encoding with its header, while sigbuf
                // keeps only the contents; for example, a 2-byte header over 10 content bytes
                // gives octbuf 12 bytes and sigbuf 10.
                ASN1Sequence essData = new ASN1Sequence(cic);
                octbuf = Utils.toBytes(essData);        
                ASN1Header hdr = essData.getHeader();
                int hdrLen = hdr.length();
                sigbuf = new byte[octbuf.length - hdrLen];
                System.arraycopy(octbuf, hdrLen, sigbuf, 0, sigbuf.length);
            } else {
                throw new IOException(
                    "Unexpected tag in EncapsulatedContentInfo::eContent: " +
                     cic.getCurrentTag());
            }
            if (contentType.equals(CMS.id_data)) {
                contentInfo = new CMSDataContentInfo(octbuf);
            } else {
                /*
                 *  Make the degenerate instance first and then
                 *  input the inner content into it.
                 */

                contentInfo = CMSContentInfo.makeDegenerate(contentType);
                // makeDegenerate returns null for a type it has no class for, and that null is
                // turned into an error here.
                if (contentInfo == null) {
                    throw new IllegalStateException("Unknown content type.");
                }

                try {
                    contentInfo.inputContent(
                        new UnsyncByteArrayInputStream(octbuf));
                    // Setting the exposed bytes after a successful parse means that a later
                    // getExposedContent returns the bytes as received rather than a re-encoding.
                    contentInfo.setExposedContent(sigbuf);
                }
                catch (IOException ex) {
                    // InvalidInputException passes through unchanged; any other IOException is
                    // rethrown as StreamableInputException.
                    if (ex instanceof InvalidInputException) {
                        throw (InvalidInputException)ex;
                    } else {
                        throw new StreamableInputException(ex.toString());
                    }
                }
            }
            
            // The inner [0] must be terminated before the outer sequence, so that its end (and any
            // end-of-contents octets) is consumed first.
            cic.terminate();
        } else {
            /* We got nothing for an eContent field; this must be a
             * detached content (null data content) message.
             */
            contentInfo = CMSContentInfo.makeDegenerate(contentType);
        }

        ci.terminate();
    }

    /**
     * @see ASN1Object#output
     */
    public void output (OutputStream os)
        throws IOException
    {
        // output and length both use the same cached sequence, so the reported length matches what
        // is written.
        toASN1Sequence().output(os);
    }

    /**
     * @see ASN1Object#length
     */
    public int length ()
    {
        return toASN1Sequence().length();
    }

    // ----- PRIVATE FIELDS

    private ASN1ObjectID contentType;
    /**
     * The content info is either passed in by a constructor or created by input, and it supplies
     * the exposed bytes for output.
     */
    private CMSContentInfo contentInfo;
    /**
     * When false, output writes only the content-type OID, which is the detached form.
     */
    private boolean writeEncapsulatedContent = true;

    // ----- PRIVATE METHODS

    private ASN1Sequence contents = null;

    /**
     * Drops the cached encoding so that the next output or length rebuilds it from the current
     * fields.
     */
    private void update ()
    {
        contents = null;
    }

    private ASN1Sequence toASN1Sequence ()
    {
        if (contents == null) {
            ASN1Sequence s = new ASN1Sequence();
            s.addElement(contentType);
            // The [0] element is added only when writing is enabled and the content info returns
            // non-null exposed bytes.
            if (contentInfo != null && writeEncapsulatedContent) {
                byte[] buf = contentInfo.getExposedContent();
                if (buf != null) {
                    ASN1OctetString oct= new ASN1OctetString(buf);
                    // Output always writes an OCTET STRING inside EXPLICIT [0], even though input
                    // also accepts a SEQUENCE there.
                    s.addElement(new ASN1GenericConstructed(oct, 0/*EXPLICIT*/));
                }
            }
            contents = s;
        }
        return contents;
    }
}
