package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cert.AttributeTypeAndValueList;
import oracle.security.crypto.cmp.attribute.InfoTypeAndValue;
import oracle.security.crypto.util.OIDManager;
import oracle.security.crypto.util.Utils;

/**
 * The General Response PKIBody for CMP which consists of a sequence of 
 * InfoTypeAndValue returned from the server.
 *
 * @see GeneralMessage
 * @see InfoTypeAndValue
 * @see PKIMessageBody
 */
public class GeneralResponse extends PKIMessageBody 
{
    private static final CMP.OIDRegistrar oidReg = new CMP.OIDRegistrar();

    /**
     * The body is a SEQUENCE OF InfoTypeAndValue. contents caches its encoding and is either the
     * sequence read by input() or infoList itself.
     */
    private static final Type TYPE = Type.GENERAL_RESPONSE;
    private AttributeTypeAndValueList infoList;
    private transient ASN1Object contents;

    /**
     * CMP GenerRep default constructor.
     */
    public GeneralResponse()
    {
        // An empty list encodes as an empty SEQUENCE.
        infoList = new AttributeTypeAndValueList();
    }

    /**
     * Constructs a GeneralResponse with the given InfoType and no value.
     *
     * @param type the InfoType OID.
     */
    public GeneralResponse(ASN1ObjectID type)
    {
        this(type, null);
    }

    /**
     * Constructs a GeneralResponse message with given InfoType.
     *
     * @param type the InfoType OID.
     * @param value an ASN1 value encapsulated type.
     * @see InfoTypeAndValue#InfoTypeAndValue(ASN1ObjectID, ASN1Object)
     */
    public GeneralResponse(ASN1ObjectID type, ASN1Object value)
    {
        infoList = new AttributeTypeAndValueList();
        addInfo(type, value);
    }

    /**
     * Constructs a GeneralResponse message with given InfoType.
     *
     * @param info an instance of our base infoTypeAndValue class.
     * @see InfoTypeAndValue#InfoTypeAndValue(ASN1ObjectID, ASN1Object)
     */
    public GeneralResponse(InfoTypeAndValue info)
    {
        infoList = new AttributeTypeAndValueList();
        addInfo(info);
    }

    /**
     * Constructs GeneralResponse message given its input stream.
     *
     * @param is an ASN.1 encoded input stream.
     * @throws IOException if the encoding cannot be read.
     */
    public GeneralResponse(InputStream is) throws IOException
    {
        infoList = new AttributeTypeAndValueList();
        input(is);
    }


    /**
     * Adds the given InfoType with defined value to the GenResp list.
     *
     * @param info an instance of our base infoTypeAndValue class.
     */
    public void addInfo(InfoTypeAndValue info)
    {
        // Resets the cache after every addition so an encoding read earlier is not reused.
        infoList.addAttribute(info);
        update();
    }

    /**
     * Adds an InfoType with null value to the GenResp list.
     *
     * @param type the InfoTypeOID for the infoTypeAndValue.
     */
    public void addInfo(ASN1ObjectID type)
    {
        addInfo(type, null);
    }

    /**
     * Adds an InfoType with given value to the GenResp list.
     *
     * @param type the InfoTypeOID for the value.
     * @param obj an ASN1 encapsulated value.
     */
    public void addInfo(ASN1ObjectID type, ASN1Object obj)
    {
        InfoTypeAndValue info = null;

        // Looks for a class registered for this OID under the "infoTypeAndValue" mapping. If one
        // exists, it is built with its no-argument constructor and then given the value.
        Class c = OIDManager.getOIDManager().getMapping(type, "infoTypeAndValue");

        if (c != null)
        {
            try 
            {
                // Only these three exceptions fall back to the generic pair. Anything else thrown
                // by the constructor or by setValue propagates to the caller.
                info = (InfoTypeAndValue) c.newInstance();
                info.setValue(obj);
            } 
            catch (IllegalAccessException ex) { info = null; } 
            catch (InstantiationException ex) { info = null; } 
            catch (ClassCastException ex)     { info = null; }
        }

        // Used when no mapping exists or the mapped class could not be used. The generic pair
        // keeps the OID and value as given, including a null value.
        if (info == null) {
            info = new InfoTypeAndValue(type, obj);
        }

        addInfo(info);
    }


    //****************************************************
    // implements PKIMessageBody
    //****************************************************
    public AttributeTypeAndValueList getInfo() { return infoList; }
    public Type getType() { return TYPE; }
    public String toString() 
    { 
        return TYPE + " { info = " + infoList + " }";
    }

    //****************************************************
    // implements ASN1Object
    //****************************************************
    public void input(InputStream is) throws IOException
    {
        // Runs before contents is assigned, so nothing update() resets can discard the sequence
        // read below.
        update();
        contents = new ASN1Sequence(is);
        // Replaces the list rather than appending to it. An empty sequence yields an empty list.
        infoList = new AttributeTypeAndValueList();
                
        ASN1SequenceInputStream sisInfo =
            new ASN1SequenceInputStream(Utils.toStream(contents));

        while (sisInfo.hasMoreData()) 
            infoList.addAttribute(InfoTypeAndValue.inputInstance(sisInfo));

        sisInfo.terminate();
    }

    /**
     * When nothing is cached, the live list is the encoding, so it reflects all entries added so
     * far.
     */
    ASN1Object toASN1Object()
    {
        if (contents == null)
            contents = infoList;
        return contents;
    }


    void clearCache()  { contents = null; }

}
