package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.util.FixedByteArrayOutputStream;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * This class represents 'Receipt' content.  
 */
public class ESSReceipt extends CMSContentInfo {

    /**
     * All four stay null after the no-argument constructor until inputContent runs. isDetached and
     * toString rely on that.
     */
    private ASN1Integer version;
    private ASN1ObjectID receiptContentType;
    private byte[] signedContentIdentifier;   // Octet String
    private byte[] originatorSignatureValue;  // Octet String

    private byte[] exposedContent = null;
    
    /**
     * Create a detached ESSReceipt instance.  This version of the
     * constructor must be used in conjunction with the <code>input&nbsp;</code>
     * method in order to input an existing ESSReceipt
     */
    public ESSReceipt ()
    {
        super(CMS.id_ct_receipt);
    }
    
    /**
     * Create an ESSReceipt instance.  
     */
    public ESSReceipt (ASN1ObjectID contentType,
                             byte[] signedContentIdentifier,
                             byte[] originatorSignatureValue)
    {
        super(CMS.id_ct_receipt);
        // The version is always 1, the only value inputContent accepts.
        version = new ASN1Integer(1L);
        receiptContentType = contentType;
        this.signedContentIdentifier = signedContentIdentifier;
        this.originatorSignatureValue = originatorSignatureValue;
    }

    /**
     * Create and initialize an ESSReceipt instance from an existing encoding.
     */
    public ESSReceipt (InputStream  is) throws IOException
    {
        super(CMS.id_ct_receipt);
        input(is);
    }
    
    protected void setExposedContent(byte[] expContent) {
        exposedContent = expContent;
    }

    protected byte[] getExposedContent() {
        // The encoding is cached, and only update or setExposedContent replace it. Changing the
        // fields without update returns the old bytes.
        if (exposedContent == null) {
            try {
               
                UnsyncByteArrayOutputStream receiptStore = new UnsyncByteArrayOutputStream();
        
                version.output(receiptStore);
                receiptContentType.output(receiptStore);
                // Fields are written in the order version, content type, identifier, signature
                // value. The two byte arrays become OCTET STRINGs.
                ASN1OctetString.outputValue(receiptStore, signedContentIdentifier);
                ASN1OctetString.outputValue(receiptStore, originatorSignatureValue);
                byte[] buf = receiptStore.toByteArray();
                
                // The header is sized from the body length, so the output array holds exactly
                // header plus body. For example, a 60-byte body gets a 2-byte header and a 62-byte
                // result.
                byte[] hdrbuf = Utils.toBytes(ASN1Sequence.makeHeader(buf.length)); 
                FixedByteArrayOutputStream bos =  new FixedByteArrayOutputStream(hdrbuf.length + buf.length);
                
                bos.write(hdrbuf, 0, hdrbuf.length);
                bos.write(buf, 0, buf.length);
                
                exposedContent = bos.toByteArray();

            } catch (IOException ex) {
                throw new StreamableOutputException(ex.toString());
            } catch (NullPointerException ex) {
                throw new StreamableOutputException("CMS Object is Uninitialized " + ex.toString());
            }   
        }
        return exposedContent;
    }



    /**
     * Answer whether this <code>CMSContentInfo</code> object contains any
     * embedded data.
     *
     * @return boolean true if there is no embedded (degenerate) data
     *                 component
     */
    public boolean isDetached ()
    {
        // True only when all four fields are null. A partly set instance does not count as
        // detached.
        if (version == null && receiptContentType == null && signedContentIdentifier == null && originatorSignatureValue == null) {
            return true;
        } else {
            return false;
        }
    }    


    /**
     * Answer contentType of receipt
     *
     */
    public ASN1ObjectID getReceiptContentType () {
        return receiptContentType;
    }

    /**
     * Answer signedContentIdentifier
     *
     */
    public byte[] getSignedContentIdentifier() {
        return signedContentIdentifier;
    }
          
    /**
     * Answer originatorSignatureValue
     *
     */
    public byte[] getOriginatorSignatureValue() {
        return originatorSignatureValue;
    }


    /**
     * Answer receipt data.
     */
    public byte[] getReceiptData() throws IOException
    {
        return getExposedContent();
    }    
     
     
    /**
     * Provide a 'pretty printed' version of this ESSReceipt 
     * object, representing it as a string.
     *
     */
    public String toString ()
    {
        if (isDetached())
            return("Uninitialized ESSReceipt Object");        
       
        StringBuffer sb = new StringBuffer("'Receipt' object");
        sb.append("\nVersion: ").append(version.toString());
        sb.append("\nContent-Type: ").append(receiptContentType.toString());
        sb.append("\nContent-Identifier: ").append(Utils.toHexString(signedContentIdentifier));
        sb.append("\nOriginatorSignatureValue : ").append(Utils.toHexString(originatorSignatureValue));
        return sb.toString();
    }

    /**
     * Read the Receipt content from the input stream <code>is</code>.
     *
     * @exception InvalidInputException if the InputStream content is invalid,
     *                                  or has invalid length
     * @exception IOException if there is an error in reading the
     *                                   InputStream content
     */
    public void inputContent (InputStream is) throws IOException
    {      
        ASN1SequenceInputStream si = new ASN1SequenceInputStream(is);
        
        // Malformed encodings that surface as ClassCastException or ArrayIndexOutOfBoundsException
        // are reported as InvalidInputException.
        try {
            version = new ASN1Integer(si);
            // Any version other than 1 is rejected before the remaining fields are read.
            if (!version.equals(1))
                throw new VersionException(version.getValue(), 1);
            receiptContentType = new ASN1ObjectID(si);
            signedContentIdentifier = (new ASN1OctetString(si)).getValue();
            originatorSignatureValue = (new ASN1OctetString(si)).getValue();
            si.terminate();
        }
        catch (ClassCastException ex)
            { throw new InvalidInputException(ex.toString()) ; }
        catch (ArrayIndexOutOfBoundsException ex)
            { throw new InvalidInputException(ex.toString()) ; }
    }

    protected void update() {
        // Dropping the cache makes the next getExposedContent re-encode from the fields.
        super.update();
        exposedContent = null;
    }
 }
