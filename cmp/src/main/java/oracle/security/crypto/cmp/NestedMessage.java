package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.util.Utils;

/**
 * Used by the RA to forward the request from the initiator to the CA.
 * The body is a sequence of {@link PKIMessage}s.
 * <p>
 * Nested messages might themselves be nesting messages.
 * 
 * @see PKIMessageBody
 */
public class NestedMessage extends PKIMessageBody 
{
    private static final Type TYPE = Type.NESTED_MESSAGE;
    /**
     * Never null, because every constructor creates it. The same Vector instance is kept for the
     * object's lifetime.
     */
    private Vector pkiMsg;
    private transient ASN1Object contents;

    /**
     * CMP NestMess constructor default.
     */
    public NestedMessage() 
    {
        pkiMsg = new Vector();
    }

    /**
     * CMP NestMess constructor with initial {@link PKIMessage}.
     *
     * @param msg an initial PKIMessage.
     */
    public NestedMessage(PKIMessage msg) 
    {
        pkiMsg = new Vector();
        pkiMsg.addElement(msg); 
    }

    /**
     * NestedMessage constructor from its input stream.
     *
     * @param is an ASN.1 encoded input stream.
     * @throws IOException if the encoding cannot be read.
     */
    public NestedMessage(InputStream is) throws IOException
    {
        pkiMsg = new Vector();
        input(is); 
    }


    /**
     * Adds the given  {@link PKIMessage} to the nesting message 
     *
     * @param msg a PKIMessage.
     */
    public void addPKIMessage(PKIMessage msg) 
    { 
        pkiMsg.addElement(msg); 
        update();
    }


    //***********************************************************
    // Implements PKIMessageBody.
    //***********************************************************
    /** Returns a list of {@link PKIMessage}. */
    public Vector getNestedMessage() { return pkiMsg; }
    public Type getType() { return TYPE; }
    public String toString() 
    { 
        return TYPE + " { pkiMsg = " + Utils.toString(pkiMsg) + " }";
    }


    //***********************************************************
    // Implements ASN1Object
    //***********************************************************
    public void input(InputStream is) throws IOException
    {
        update();
        contents = new ASN1Sequence(is);

        ASN1SequenceInputStream sis =
            new ASN1SequenceInputStream(Utils.toStream(contents));

        // Cleared in place rather than replaced, so references obtained earlier from
        // getNestedMessage() see the newly parsed messages.
        pkiMsg.removeAllElements();
        // Each element is a full PKIMessage whose body may itself be a NestedMessage, so parsing
        // recurses through any depth of nesting.
        while (sis.hasMoreData())
            pkiMsg.addElement(new PKIMessage(sis));

        sis.terminate();
    }

    ASN1Object toASN1Object()
    {
        // Built from the current vector only when no encoding is cached.
        if (contents == null)
            contents = new ASN1Sequence(pkiMsg);
        return contents;
    }

    void clearCache()  { contents = null; }
}
