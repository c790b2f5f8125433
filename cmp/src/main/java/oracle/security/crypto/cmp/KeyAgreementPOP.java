package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import oracle.security.crypto.asn1.ASN1Object;

/**
 * The key agreement POP 
 *
 * Where the key is not for signature, but is for key agreement, then a 
 * key agreement method is used. The proof is carried in a POPOPrivKey,
 * which holds either an encrypted key, a subsequent message type or a
 * Diffie-Hellman MAC.
 */
public class KeyAgreementPOP extends ProofOfPossession
{
    /**
     * The proof is a POPOPrivKey that holds exactly one of three choices, depending on the
     * constructor used or the data read.
     */
    private static final Type TYPE = Type.KEY_AGREEMENT;

    private POPOPrivKey popopk;
    private transient ASN1Object contents;


    /**
     * Constructs POP out of POPOPrivKey EncryptedValue.
     *
     */
    public KeyAgreementPOP(EncryptedValue encryptedKey)
    {
        popopk = new POPOPrivKey(encryptedKey);
    }

    /**
     * Constructs POP out of POPOPrivKey with the BigInteger value of 
     * {@link ProofOfPossession.SubsequentMsg}.
     *
     * @param subsequentMsg the subsequentMsgType
     */
    public KeyAgreementPOP(SubsequentMsg subsequentMsg)
    {
        // The subsequent-message choice is stored as an INTEGER taken from
        // SubsequentMsg.getValue(). getSubsequentMsgType() maps it back.
        popopk = new POPOPrivKey(BigInteger.valueOf(subsequentMsg.getValue()));
    }

    /**
     * Constructs POP out of POPOPrivKey using our Diffie-Hellman result.
     *
     * @param dhMAC the diffie-hellman result.
     */
    public KeyAgreementPOP(byte[] dhMAC)
    {
        popopk = new POPOPrivKey(dhMAC);
    }

    /**
     * Constructs POP from the given {@link InputStream}.
     *
     * @param is an ASN.1 encoded input stream.
     * @throws IOException if the encoding cannot be read.
     */
    public KeyAgreementPOP(InputStream is) throws IOException
    {
        input(is);
    }


    /** Implements ProofOfPossession */
    public ProofOfPossession.Type getType() { return TYPE; }
    public EncryptedValue getEncryptedKey() { return popopk.getThisMessage(); }

    /**
     * Returns null when the POPOPrivKey carries no subsequent-message integer. An integer other
     * than 0 or 1, for example one read from a stream, throws IllegalStateException.
     */
    public SubsequentMsg getSubsequentMsgType()
    {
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

    public byte[] getDHMac() { return popopk.getDHMac(); }


    public String toString()
    {
        return TYPE + " " + (popopk == null ? "= null" : popopk.toString());
    }


    /**
     * The key is parsed before update() and then cached. This way re-encoding returns the parsed
     * object.
     */
    public void input(InputStream is) throws IOException
    {
        popopk = new POPOPrivKey(is);
        update();
        contents = popopk;
    }


    /**
     * The encoding is the POPOPrivKey itself, with no extra wrapping.
     */
    ASN1Object toASN1Object()
    {
        if (contents == null)
            contents = popopk;
        return contents;
    }

    void clearCache()  { contents = null; }



}
