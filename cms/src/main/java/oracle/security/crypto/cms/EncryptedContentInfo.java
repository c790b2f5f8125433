/*
 * Holds the EncryptedContentInfo of CMS: a content-type OID, the content-encryption
 * AlgorithmIdentifier, and encrypted bytes that are optional and written as IMPLICIT [0]. The
 * constructors that take a Cipher encrypt a content info's exposed bytes in a single doFinal call,
 * and for CBC they record the cipher's IV in a CBCAlgorithmIdentifier. The input method parses the
 * same structure and upgrades the identifier to CBC form when its algorithm name contains "CBC".
 * The getDecryptedContentInfo overloads rebuild a cipher from that identifier, decrypt, and turn
 * the plaintext back into a content info. Output goes through an ASN1Sequence cached in contents,
 * which each mutator and input resets to null.
 */
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1GenericPrimitive;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.CBCAlgorithmIdentifier;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableInputException;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;
import oracle.security.crypto.util.Utils;

/**
 * The class represents EncryptedContentInfo.
 *
 */
class EncryptedContentInfo
    implements
        ASN1Object
{
    /**
     * This constructor gets a NoSuchAlgorithmException when no
     * AlgorithmIdentifier is known for the cipher's algorithm.
     */
    EncryptedContentInfo (CMSContentInfo contentInfo, Cipher cipher)
        throws NoSuchAlgorithmException, BadPaddingException,
               IllegalBlockSizeException
    {
        // The AlgorithmIdentifier is looked up from the cipher's algorithm string, which throws
        // NoSuchAlgorithmException for unknown names, and the encrypted bytes are written.
        this(contentInfo, cipher, CMSUtils.getAlgoID(cipher.getAlgorithm()),
             true);
    }

    /**
     * This constructor does not use the cipher to determine the
     * AlgorithmIdentifier but rather obtains it from the passed argument.
     */
    EncryptedContentInfo (CMSContentInfo contentInfo, Cipher cipher,
                          AlgorithmIdentifier contentEncryptionAlgID)
        throws BadPaddingException, IllegalBlockSizeException
    {
        // Uses the caller's identifier as given and writes the encrypted bytes.
        this(contentInfo, cipher, contentEncryptionAlgID, true);
    }

    /**
     * This constructor requires the AlgorithmIdentifier to be determinable.
     * It allows you to pass the <code>boolean writeEncryptedContent</code>
     * representing whether the details of the passed contentInfo's exposed
     * content are to be written through in the encrypted output, or detached.
     */
    EncryptedContentInfo (CMSContentInfo contentInfo, Cipher cipher,
                          boolean writeEncryptedContent)
        throws NoSuchAlgorithmException,
               BadPaddingException, IllegalBlockSizeException
    {
        // Lets the caller choose a detached encoding while the identifier is still derived from
        // the cipher.
        this(contentInfo, cipher, CMSUtils.getAlgoID(cipher.getAlgorithm()),
            writeEncryptedContent);
    }

    /**
     * Encrypts the exposed content of the passed contentInfo with the
     * cipher. The AlgorithmIdentifier is obtained from the passed argument;
     * for CBC ciphers the cipher's IV is added to it.
     */
    EncryptedContentInfo (CMSContentInfo contentInfo, Cipher cipher,
                          AlgorithmIdentifier contentEncryptionAlgID,
                          boolean writeEncryptedContent)
        throws IllegalBlockSizeException, BadPaddingException
    {
        // The cipher must already be initialized for encryption, because doFinal on an
        // uninitialized Cipher throws IllegalStateException; the whole exposed encoding is
        // encrypted in one call.
        encryptedContent = cipher.doFinal(contentInfo.getExposedContent());
        // CBC is detected by a substring of the transformation string, such as
        // "AES/CBC/PKCS5Padding", and the IV is stored with the OID so that decryption can recover
        // it from the encoding.
        if (cipher.getAlgorithm().indexOf("CBC") != -1) {
            this.contentEncryptionAlgID =
                new CBCAlgorithmIdentifier(contentEncryptionAlgID.getOID(),
                                           cipher.getIV());
        } else {
            this.contentEncryptionAlgID = contentEncryptionAlgID;
        }
        this.contentType = contentInfo.getContentType();
        this.writeEncryptedContent = writeEncryptedContent;
        // Clears any cached encoding so that output reflects these fields.
        contents = null;
    }

    /**
     * Construct an EncryptedContentInfo by inputting from the stream.
     */
    EncryptedContentInfo (InputStream is)
        throws IOException
    {
        input(is);
    }

    ASN1ObjectID getContentType ()
    {
        return contentType;
    }

    AlgorithmIdentifier getContentEncryptionAlgID ()
    {
        return contentEncryptionAlgID;
    }

    byte[] getEncryptedContent ()
    {
        return encryptedContent;
    }

    /**
     * Replacing the ciphertext invalidates the cached encoding; this also supplies the bytes that
     * decryption needs when the parsed form was detached.
     */
    void setEncryptedContent (byte[] econtent)
    {
        encryptedContent = econtent;
        contents = null;
    }

    /**
     * writeDetached(true) keeps encryptedContent but leaves it out of output; writeDetached(false)
     * writes it again.
     */
    void writeDetached (boolean writeDetachedObject)
    {
        writeEncryptedContent = !writeDetachedObject;
        contents = null;
    }

    public String toString ()
    {
        StringBuffer sb = new StringBuffer("content-type '");
        sb.append(CMSContentInfo.contentTypeName(contentType));
        sb.append("Algorithm: ").append(contentEncryptionAlgID);
        sb.append("' (");
        // The toString output says "detached" only when no ciphertext is held, whatever the write
        // flag is.
        if (encryptedContent == null)
            sb.append("detached");
        else {
            sb.append(Utils.plural(encryptedContent.length, "byte"));
            sb.append(" encrypted");
        }
        sb.append(")");
        return sb.toString();
    }

    CMSContentInfo getDecryptedContentInfo (byte[] keyBytes)
        throws NoSuchAlgorithmException, InvalidKeyException,
               InvalidInputException,
               NoSuchPaddingException, IllegalBlockSizeException,
               BadPaddingException, InvalidKeySpecException
    {
        // The key spec takes its name from the two-argument lookup with the flag set, while the
        // Cipher transformation takes the one-argument name with padding added by
        // CMSUtils.addPadding.
        String algoName = CMSUtils.getAlgoName(contentEncryptionAlgID, true); 
        SecretKeySpec contentEncryptionKey 
            = new SecretKeySpec(keyBytes, algoName);
        String transformation = CMSUtils.addPadding(CMSUtils.getAlgoName(contentEncryptionAlgID));
        Cipher cipher = Cipher.getInstance(transformation);
        byte[] decryptedContent = null;
        try {
            // A CBC identifier carries its IV, which is passed as an IvParameterSpec; any other
            // identifier initializes the cipher without parameters.
            if (contentEncryptionAlgID instanceof CBCAlgorithmIdentifier) {
                cipher.init(Cipher.DECRYPT_MODE, contentEncryptionKey,
                    new IvParameterSpec(((CBCAlgorithmIdentifier)contentEncryptionAlgID)
                        .getIV()));
            } else {
                cipher.init(Cipher.DECRYPT_MODE, contentEncryptionKey);
            }
        }
        catch (InvalidAlgorithmParameterException ex) {
            // Parameter errors are reported as InvalidKeyException, so callers deal only with the
            // declared key exception.
            throw new InvalidKeyException(ex.toString());
        }
        // Needs encryptedContent to be present; for a detached instance, setEncryptedContent must
        // supply the ciphertext first.
        decryptedContent = cipher.doFinal(encryptedContent);
        // For id_data, the plaintext is the raw data itself.
        if (contentType.equals(CMS.id_data))
            return new CMSDataContentInfo(decryptedContent);
        else {
            CMSContentInfo contentInfo 
                = CMSContentInfo.makeDegenerate(contentType);
            // A null from makeDegenerate means the content type has no known class.
            if (contentInfo == null) {
                throw new IllegalStateException("Unknown content type.");
            }
            /* The content is input from the decrypted bytes rather than
             * through contentInfo.input(is).
             */
            try {
                // The plaintext is the DER content of the inner type, and it is parsed by
                // inputContent into the degenerate instance.
                contentInfo.inputContent(
                    new UnsyncByteArrayInputStream(decryptedContent));
                /* The exposed content is set to the decrypted bytes
                 * themselves.
                 */
                contentInfo.setExposedContent(decryptedContent);
                return contentInfo;
            }
            catch (IOException ex) {
                // Input exceptions keep their type, and other I/O failures become
                // StreamableInputException.
                if (ex instanceof InvalidInputException)
                    throw (InvalidInputException)ex;
                else
                    throw new StreamableInputException(ex.toString());
            }
        }
    }

    /**
     * Same steps as the byte-array overload, but the caller's SecretKey is used directly, so no
     * key-spec name is looked up.
     */
    CMSContentInfo getDecryptedContentInfo (SecretKey contentEncryptionKey)
        throws NoSuchAlgorithmException, InvalidKeyException,
               InvalidInputException,
               NoSuchPaddingException, IllegalBlockSizeException,
               BadPaddingException
    {
        // The transformation is the identifier's algorithm name with padding added by
        // CMSUtils.addPadding.
        String algoName = CMSUtils.addPadding(CMSUtils.getAlgoName(contentEncryptionAlgID));
        Cipher cipher = Cipher.getInstance(algoName);
        byte[] decryptedContent = null;
        try {
            if (contentEncryptionAlgID instanceof CBCAlgorithmIdentifier) {
                cipher.init(Cipher.DECRYPT_MODE, contentEncryptionKey,
                    new IvParameterSpec(((CBCAlgorithmIdentifier)contentEncryptionAlgID).getIV()));
            } else {
                cipher.init(Cipher.DECRYPT_MODE, contentEncryptionKey);
            }
        }
        catch (InvalidAlgorithmParameterException ex) {
            throw new InvalidKeyException(ex.toString());
        }
        // As in the other overload, this fails if no ciphertext has been set.
        decryptedContent = cipher.doFinal(encryptedContent);
        if (contentType.equals(CMS.id_data))
            return new CMSDataContentInfo(decryptedContent);
        else {
            CMSContentInfo contentInfo 
                = CMSContentInfo.makeDegenerate(contentType);
            if (contentInfo == null) {
                throw new IllegalStateException("Unknown content type.");
            }
            /* The content is input from the decrypted bytes rather than
             * through contentInfo.input(is).
             */
            try {
                contentInfo.inputContent(
                    new UnsyncByteArrayInputStream(decryptedContent));
                /* The exposed content is set to the decrypted bytes
                 * themselves.
                 */
                contentInfo.setExposedContent(decryptedContent);
                return contentInfo;
            }
            catch (IOException ex) {
                if (ex instanceof InvalidInputException)
                    throw (InvalidInputException)ex;
                else
                    throw new StreamableInputException(ex.toString());
            }
        }
    }

    public void input (InputStream is)
        throws IOException
    {
        // Fields are read in order: the content-type OID, then the AlgorithmIdentifier, then the
        // optional [0].
        ASN1SequenceInputStream eci = new ASN1SequenceInputStream(is);
        contentType = new ASN1ObjectID(eci);

        contentEncryptionAlgID = new AlgorithmIdentifier(eci);
        
        String algoName;
        try {
            /* Determine whether we should have an IV parameter.
             * This is only possible if we have a match with a 
             * known algorithm object identifier.
             */
            algoName = CMSUtils.getAlgoName(contentEncryptionAlgID);
        }
        catch (NoSuchAlgorithmException ex) {
            throw new IOException(ex.toString());
        }
        // For a CBC algorithm, the parameters must be an ASN1OctetString holding the IV; any other
        // parameter type fails the cast.
        if (algoName.indexOf("CBC") != -1) {
            byte[] iv = ((ASN1OctetString)contentEncryptionAlgID
                .getParameters()).getValue();
            contentEncryptionAlgID 
                = new CBCAlgorithmIdentifier(contentEncryptionAlgID.getOID(),
                                             iv);
        }

        // A missing [0] leaves encryptedContent null, which output and toString treat as detached.
        if (eci.hasMoreData()) {
            // IMPLICIT [0]
            if (eci.getCurrentTag() != 0)
                throw new ASN1FormatException("IMPLICIT [0] expected.");
           
            // The IMPLICIT [0] tag replaces the OCTET STRING tag, so it is set back to 4 before
            // the octet reader accepts it.
            eci.setCurrentTag(4); // OCTET STRING
            encryptedContent = ASN1OctetString.inputValue(eci);
           
        } else {
            encryptedContent = null;
        }

        // Consumes the end of the sequence, so that trailing elements or a wrong length are
        // detected here.
        eci.terminate();
        // Parsed fields replace any earlier state, so the cached encoding is dropped.
        contents = null;
    }

    public void output (OutputStream os)
        throws IOException
    {
        // output and length share the cached sequence, so their results agree until the next
        // mutation.
        toASN1Sequence().output(os);
    }

    public int length ()
    {
        return toASN1Sequence().length();
    }

    // ----- PRIVATE FIELDS

    private ASN1ObjectID contentType;
    /**
     * After input or encryption with a CBC cipher, this is a CBCAlgorithmIdentifier that carries
     * the IV.
     */
    private AlgorithmIdentifier contentEncryptionAlgID;
    private byte[] encryptedContent = null;
    /**
     * When false, output leaves out the ciphertext even when encryptedContent is held.
     */
    private boolean writeEncryptedContent = true;

    // ----- PRIVATE METHODS

    private ASN1Sequence contents = null;
    
    /**
     * Builds the sequence only when the cache is empty, and reuses it until a mutator resets
     * contents.
     */
    private ASN1Sequence toASN1Sequence ()
    {
        if (contents == null) {
            ASN1Sequence s = new ASN1Sequence();
            s.addElement(contentType);
            s.addElement(contentEncryptionAlgID);
            // The ciphertext is written only when it is present and writing is enabled; otherwise
            // the sequence holds just the OID and the algorithm.
            if (encryptedContent != null && writeEncryptedContent) {
                // Written as a primitive [0] in place of the OCTET STRING tag, which matches the
                // retagging in input.
                s.addElement(new ASN1GenericPrimitive(encryptedContent,
                    0/*IMPLICIT*/));
            }
            contents = s;
        }
        return contents;
    }
}
