// Part of the replacement for the foundation library; holds only what the parts call.
package oracle.security.crypto.core;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import oracle.security.crypto.util.Utils;

/**
 * The password-based MAC of RFC 4211 section 4.4: the key is the one-way function applied
 * iterationCount times to password || salt, and the result is the MAC of the data under that key.
 */
public class PasswordBasedMAC
{
    private final PBMacAlgID algID;
    private final Mac mac;

    /**
     * Prepares the MAC described by <code>pbmAlgID</code> for the given password.
     *
     * @exception AlgorithmIdentifierException if <code>pbmAlgID</code> is not a password-based
     *            MAC identifier or names an unsupported one-way function or MAC
     */
    public PasswordBasedMAC(AlgorithmIdentifier pbmAlgID, byte[] password)
        throws AlgorithmIdentifierException
    {
        if (pbmAlgID instanceof PBMacAlgID) {
            algID = (PBMacAlgID)pbmAlgID;
        } else {
            try {
                algID = new PBMacAlgID(Utils.toStream(pbmAlgID));
            } catch (IOException | RuntimeException ex) {
                throw new AlgorithmIdentifierException("Not a password-based MAC identifier: "
                    + pbmAlgID);
            }
        }
        int count = algID.iterationCount.intValue();
        if (algID.iterationCount.signum() <= 0 || algID.iterationCount.bitLength() > 31)
            throw new AlgorithmIdentifierException("Bad iteration count " + algID.iterationCount);
        try {
            MessageDigest md = MessageDigest.getInstance(algID.owf.getOID().toString());
            md.update(password);
            md.update(algID.salt);
            byte[] key = md.digest();
            for (int i = 1; i < count; i++)
                key = md.digest(key);
            mac = Mac.getInstance(macName(algID.mac));
            mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        } catch (GeneralSecurityException ex) {
            throw new AlgorithmIdentifierException("Unsupported password-based MAC: " + ex);
        }
    }

    private static String macName(AlgorithmIdentifier macID)
    {
        String oid = macID.getOID().toString();
        // hMAC-SHA1 of RFC 2510/4210 and of RFC 2104/8018 name the same algorithm.
        if (oid.equals("1.3.6.1.5.5.8.1.2") || oid.equals("1.2.840.113549.2.7"))
            return "HmacSHA1";
        return oid;
    }

    /**
     * Returns the MAC of <code>data</code>.
     */
    public byte[] computeDigest(byte[] data)
    {
        synchronized (mac) {
            return mac.doFinal(data);
        }
    }

    /**
     * Returns the password-based MAC identifier.
     */
    public AlgorithmIdentifier getAlgID()
    {
        return algID;
    }
}
