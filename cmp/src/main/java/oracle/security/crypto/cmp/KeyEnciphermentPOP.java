package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import oracle.security.crypto.asn1.ASN1Object;

/**
 * The key encipherment POP, carried as a POPOPrivKey.
 *
 */
public class KeyEnciphermentPOP extends ProofOfPossession
{
    /**
     * Holds a POPOPrivKey built from an encrypted key or a subsequent-message type. Unlike
     * KeyAgreementPOP, there is no DH MAC constructor or getter.
     */
    private static final Type TYPE = Type.KEY_ENCIPHERMENT;

    private POPOPrivKey popopk;
    private transient ASN1Object contents;


    public KeyEnciphermentPOP(EncryptedValue encryptedKey) 
    {
        popopk = new POPOPrivKey(encryptedKey);
    }

    /**
     * Constructs a KeyEnciphermentPOP with the given subsequentMsgType.
     */
    public KeyEnciphermentPOP(SubsequentMsg subsequentMsg)
    {
        // Stored as an INTEGER from SubsequentMsg.getValue(). getSubsequentMsgType() decodes only
        // 0 and 1.
        popopk = new POPOPrivKey(BigInteger.valueOf(subsequentMsg.getValue()));
    }


    /**
     * Constructs a KeyEnciphermentPOP from given {@link InputStream}.
     */
    public KeyEnciphermentPOP(InputStream is) throws IOException
    {
        input(is);
    }


    /** Implements ProofOfPossession. 
     *
     * <BR/>When doing KeyEncipherment POP the End-Entity needs to retrieve the
     * corresponding public key value from its certificate in this PKIMessage or
     * from a certificate held by the CA (in the case that a subsequent 
     * message is to be used). It constructs the content for this field by 
     * DER encoding the value of the private key, encrypting it using the CA's
     * public encipherment key and using the result as the value of the 
     * encryptedKey field.
     */
    public Type getType() { return TYPE; }

    public EncryptedValue getEncryptedKey() { return popopk.getThisMessage(); }

    /** Return subsequentMsg object. */
    public SubsequentMsg getSubsequentMsgType()
    {
        // Null means no subsequent-message integer is present. Any value other than 0 or 1 throws
        // IllegalStateException.
        BigInteger i = popopk.getSubsequentMsg();
        if (i == null)
            return null;

        if (i.equals(BigInteger.valueOf(0)))
            return SubsequentMsg.ENCR_CERT;
        if (i.equals(BigInteger.valueOf(1)))
            return SubsequentMsg.CHALLENGE_RESP;

        throw new IllegalStateException
            ("Unknown subsequentMessage type: " + i);
    }


    public String toString()
    {
        return TYPE + " " + (popopk == null ? "= null" 
                                            : popopk.toString());
    }

    /**
     * The key is parsed before update(), and the result is then cached as the encoding.
     */
    public void input(InputStream is) throws IOException
    {
        popopk = new POPOPrivKey(is);
        update();
        contents = popopk;
    }


    /**
     * The encoding is the POPOPrivKey itself.
     */
    ASN1Object toASN1Object()
    {
        if (contents == null)
            contents = popopk;
        return contents;
    }

    void clearCache()  { contents = null; }
}
