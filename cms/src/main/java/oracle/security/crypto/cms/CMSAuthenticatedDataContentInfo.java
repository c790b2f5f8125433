package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Set;
import oracle.security.crypto.asn1.ASN1SetInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.util.FixedByteArrayOutputStream;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/* NOTE: This class works by deferred encoding. Please use the methods
provided to access/set the various field as the set methods update
necessary internal fields that ensure that the encoding is kept in
synch, Please see update().
*/

/**
 * 
 * Class CMSAuthenticatedDataContentInfo represents a Cryptographic Message
 * Syntax 'authenticatedData' object, which is a specialization of type
 * ContentInfo. The type ContentInfo represents an extensible binary type
 * representing a Cryptographic Message Syntax object.<br>
 * <br>
 * 
 * An authenticatedData object encloses content together with a MAC that is
 * computed, with a content authentication key, over the content or, when
 * present, over the authenticated attributes. The content authentication key
 * is delivered to each recipient by a key transport or KEK RecipientInfo.<br>
 * <br>
 * 
 * The constructors create a new 'authenticatedData' object from enclosed
 * content and a key, or read an encoded object from an input stream. Other
 * methods such as setOriginatorInfo, getOriginatorInfo,
 * setUnauthenticatedAttributes, getUnauthenticatedAttributes,
 * setAuthenticatedAttributes and getAuthenticatedAttributes get and set the
 * various fields of the authenticatedData object. Use method toString() to
 * get a character string representation.<br>
 * <br>
 * 
 * @see oracle.security.crypto.cms.CMSContentInfo
 * @see oracle.security.crypto.cms.UnknownRecipientException
 * @see oracle.security.crypto.util.VersionException
 */

public class CMSAuthenticatedDataContentInfo extends CMSContentInfo {
    private EncryptedContentInfo eci;

    // Maps IASN, SPKI fingerprint (hex) or KEK spec to recipient info objects
    private Hashtable recipTable;

    private byte[] contentAuthenticationKeyBytes;
    private String contentAuthenticationAlgoName;

    private byte[] exposedContent = null;

    // authenticatedData
    private ASN1Integer version;

    private OriginatorInfo originatorInfo;

    private AlgorithmIdentifier digestAlgID;

    private AlgorithmIdentifier macAlgID;

    private CMSContentInfo contentInfo;

    private AttributeSet authenticatedAttributes;

    private byte[] mac;

    private AttributeSet unauthenticatedAttributes;

    // If true, the enclosed content is left out of the encoding
    private boolean writeDetachedObject = false;

    /**
     * Creates an empty authenticatedData object.
     */

    public CMSAuthenticatedDataContentInfo() {
        super(CMS.id_ct_authData);
    }

    /**
     * Creates a non-detached authenticatedData object with no authenticated or
     * unauthenticated attributes, with id-data as the encapsulated content type.<br>
     * <br>
     * 
     * @param contentInfo
     *            The Content to be Authenticated, of type id-data.
     * @param hmacKey
     *            The Key with which the content is to be HMACed.
     * @param macAlgorithm
     *            The MAC algorithm to be used.
     * @exception InvalidInputException
     *                The enclosed content is not of type id-data, or the MAC
     *                could not be computed.
     * @exception InvalidKeyException
     * @exception NoSuchAlgorithmException
     * @exception InvalidKeySpecException
     */

    public CMSAuthenticatedDataContentInfo(CMSContentInfo contentInfo,
            SecretKey hmacKey,
            AlgorithmIdentifier macAlgorithm)
            throws InvalidInputException, NoSuchAlgorithmException,
            InvalidKeySpecException, InvalidKeyException {
        this(contentInfo, hmacKey, null, macAlgorithm, null,
                null, null);
    }

    /**
     * Creates a non-detached authenticatedData object with authenticated and
     * unauthenticated attributes.<br>
     * <br>
     * 
     * @param contentInfo
     *            The Content to be Authenticated.
     * @param hmacKey
     *            The Key with which the content digest is to be HMACed
     * @param originatorInfo
     *            The originatorInfo to be included in the generated
     *            authenticatedData object.
     * @param macAlgorithm
     *            The MAC algorithm to be used.
     * @param digestAlgorithm
     *            The digest algorithm to compute the digest of the enclosed
     *            content; must be null exactly when authenticatedAttributes
     *            is null.
     * @param authenticatedAttributes
     *            The attributes the MAC is to be computed over. The
     *            id-contentType and id-messageDigest attributes are added to
     *            them.
     * @param unauthenticatedAttributes
     *            The optional unauthenticated attributes to include in the
     *            authenticatedData object; can be null, if not needed.
     * 
     * 
     * @exception InvalidInputException
     *                Some input parameter is inconsistent such as
     *                'digestAlgorithm' and 'authenticatedAttributes' are in
     *                disagreement, or the MAC could not be computed.
     * @exception InvalidKeyException
     * @exception NoSuchAlgorithmException
     * @exception InvalidKeySpecException
     */

    public CMSAuthenticatedDataContentInfo(CMSContentInfo contentInfo,
            SecretKey hmacKey,
            OriginatorInfo originatorInfo,
            AlgorithmIdentifier macAlgorithm,
            AlgorithmIdentifier digestAlgorithm,
            AttributeSet authenticatedAttributes,
            AttributeSet unauthenticatedAttributes)
            throws InvalidInputException, NoSuchAlgorithmException,
            InvalidKeySpecException, InvalidKeyException {
        this(contentInfo,
                hmacKey,
                hmacKey.getAlgorithm(), originatorInfo,
                macAlgorithm, digestAlgorithm, authenticatedAttributes,
                unauthenticatedAttributes);
    }

    /**
     * Creates a non-detached authenticatedData object with authenticated and
     * unauthenticated attributes, with the algorithm name of the key given
     * explicitly.<br>
     * <br>
     * 
     * @param contentInfo
     *            The Content to be Authenticated.
     * @param hmacKey
     *            The Key with which the content digest is to be HMACed
     * @param hmacKeyAlgo
     *            The algorithm name of hmacKey.
     * @param originatorInfo
     *            The originatorInfo to be included in the generated
     *            authenticatedData object.
     * @param macAlgorithm
     *            The MAC algorithm to be used.
     * @param digestAlgorithm
     *            The digest algorithm to compute the digest of the enclosed
     *            content; must be null exactly when authenticatedAttributes
     *            is null.
     * @param authenticatedAttributes
     *            The attributes the MAC is to be computed over. The
     *            id-contentType and id-messageDigest attributes are added to
     *            them.
     * @param unauthenticatedAttributes
     *            The optional unauthenticated attributes to include in the
     *            authenticatedData object; can be null, if not needed.
     * 
     * @exception InvalidInputException
     */

    public CMSAuthenticatedDataContentInfo(CMSContentInfo contentInfo,
            SecretKey hmacKey,
            String hmacKeyAlgo,
            OriginatorInfo originatorInfo,
            AlgorithmIdentifier macAlgorithm,
            AlgorithmIdentifier digestAlgorithm,
            AttributeSet authenticatedAttributes,
            AttributeSet unauthenticatedAttributes)
            throws InvalidInputException, NoSuchAlgorithmException,
            InvalidKeySpecException, InvalidKeyException {

        super(CMS.id_ct_authData);

        // Default version to 0
        version = new ASN1Integer(0L);
        this.originatorInfo = originatorInfo;

        macAlgID = macAlgorithm;
        this.digestAlgID = digestAlgorithm;
        this.authenticatedAttributes = authenticatedAttributes;
        this.unauthenticatedAttributes = unauthenticatedAttributes;
        this.contentInfo = contentInfo;
        // Digest algorithm and authenticated attributes must be both present or both absent; the
        // digest only feeds the id-messageDigest attribute.
        if ((digestAlgID != null && authenticatedAttributes == null)
                || (authenticatedAttributes != null && digestAlgID == null)) {
            throw new InvalidInputException(
                    "Expected both Digest Algorithm and AuthenticatedAttributes");
        }

        // For content other than id-data the MAC must cover the attributes, which carry the
        // content type, so they are required.
        if (!contentInfo.getContentType().equals(CMS.id_data)
                && authenticatedAttributes == null) {
            throw new InvalidInputException(
                    "Authenticated Content is not id-data: AuthenticatedAttributes MUST be present");
        }

        // For this key algorithm name the key parity is set first, so the bytes stored below, sent
        // to recipients and used for the MAC already carry the adjusted parity.
        if (hmacKeyAlgo.equals("DESede/CBC/NoPadding")) {
            CMSUtils.setKeyParity(hmacKey, Cipher.ENCRYPT_MODE);
        }
        // Only the raw key bytes and the algorithm name are kept; recipient infos added later wrap
        // these same bytes.
        contentAuthenticationKeyBytes = hmacKey.getEncoded();
        contentAuthenticationAlgoName = hmacKeyAlgo;

        byte[] dig;

        // The attributes passed in are modified here: id-contentType and id-messageDigest are
        // added to the caller's AttributeSet, so the same set should not be reused for another
        // object.
        if (authenticatedAttributes != null) {
            MessageDigest md = MessageDigest.getInstance(CMSUtils
                    .getAlgoName(this.digestAlgID));
            dig = contentInfo.computeDigest(md);

            authenticatedAttributes.addAttribute(CMS.id_contentType,
                    contentInfo.getContentType());

            authenticatedAttributes.addAttribute(CMS.id_messageDigest,
                    new ASN1OctetString(dig));
        }

        // Recipients start empty; the MAC does not depend on them, so they can be added after
        // construction.
        recipTable = new Hashtable();
        try {
            // The MAC is computed once here; later changes to the enclosed content or to the
            // authenticated attributes through the setters do not recompute it, so the encoded MAC
            // keeps covering the original inputs.
            mac = calculateMAC();
        } catch (AuthenticationException ex) {
            throw new InvalidInputException(ex.toString());
        }
    }

    /**
     * Instantiates a new authenticatedData Object from InputStream.
     * 
     * @param is
     *            The InputStream that contains the encoded authenticatedData.
     * 
     * @exception IOException
     *                if the stream does not hold a valid authenticatedData
     *                object.
     */

    public CMSAuthenticatedDataContentInfo(InputStream is) throws IOException {
        super(CMS.id_ct_authData);
        input(is);
    }

    // Calculate the MAC for the input authenticatedData object
    private byte[] calculateMAC() throws AuthenticationException,
            NoSuchAlgorithmException, InvalidKeyException,
            InvalidKeySpecException {

        // Shared by construction and verification: with a digest algorithm the MAC input is the
        // digest of the encoded attributes, otherwise it is the encoded enclosed content itself.
        byte[] dig;
        if (digestAlgID != null) {
            MessageDigest md = MessageDigest.getInstance(CMSUtils
                    .getAlgoName(digestAlgID));
            dig = contentInfo.computeDigest(md);

            // On verification this checks the received attributes against the content before
            // trusting them, so a message whose attributes describe other content fails here
            // rather than at the MAC comparison.
            AttributeSet authAttrs = authenticatedAttributes;
            if (authAttrs != null) {
                // The 'contentType' attribute must match the enclosed content
                ASN1ObjectID announcedContentType;
                try {
                    Vector vals = authenticatedAttributes
                            .getAttributeValues(CMS.id_contentType);
                    if (vals == null) {
                        throw new AuthenticationException(
                                "The 'contentType' attribute is missing");
                    }
                    if (vals.size() != 1) {
                        throw new AuthenticationException(
                                "The 'contentType' attribute is not single valued");
                    }
                    // A value of any other type makes the cast throw, which is reported as an
                    // AuthenticationException.
                    announcedContentType = (ASN1ObjectID) vals.elementAt(0);
                } catch (ClassCastException ex) {
                    throw new AuthenticationException(
                            "The value of the 'contentType' attribute has the wrong type");
                }
                if (!announcedContentType.equals(contentInfo.getContentType())) {
                    throw new AuthenticationException(
                            "The value of the 'contentType' attribute is incorrect");
                }

                // The 'messageDigest' attribute must match the content digest
                byte[] announcedDigest;
                try {
                    Vector vals = authenticatedAttributes
                            .getAttributeValues(CMS.id_messageDigest);
                    if (vals == null) {
                        throw new AuthenticationException(
                                "The 'messageDigest' attribute is missing");
                    }
                    if (vals.size() != 1) {
                        throw new AuthenticationException(
                                "The 'messageDigest' attribute is not single valued");
                    }
                    announcedDigest = ((ASN1OctetString) vals.elementAt(0))
                            .getValue();
                } catch (ClassCastException ex) {
                    throw new AuthenticationException(
                            "The value of the 'messageDigest' attribute has the wrong type");
                }
                // Compared against the digest of the enclosed content just computed; for detached
                // content that digest depends on what computeDigest sees for the content.
                if (!Utils.areEqual(dig, announcedDigest)) {
                    throw new AuthenticationException(
                            "The value of the 'messageDigest' attribute is incorrect");
                }

                // The MAC covers the digest of the encoded attributes
                dig = MessageDigest.getInstance(
                        CMSUtils.getAlgoName(digestAlgID)).digest(
                        Utils.toBytes(authAttrs));
            }
        } else {
            // Without authenticated attributes the MAC input is the enclosed content's encoding as
            // returned by getExposedContent().
            dig = contentInfo.getExposedContent();
            if (dig == null)
                dig = new byte[0]; // Detached content: MAC over empty input
        }

        // Only the HMAC-SHA1 identifier is accepted; any other MAC algorithm fails here with
        // NoSuchAlgorithmException before any key is used.
        AlgorithmIdentifier hmacDigestAlgID = null;
        if (macAlgID.equals(CMS.hmac_SHA_1)) {
            hmacDigestAlgID = AlgID.sha_1;

        } else {
            throw new NoSuchAlgorithmException(
                    "unsupported HMAC Algorithm: " + macAlgID);
        }

        // The key spec takes the MAC algorithm's name, while the Mac instance name is "Hmac" plus
        // the digest name, for example "Hmac" + "SHA1"-style names from CMSUtils.getAlgoName.
        SecretKeySpec secretKey = new SecretKeySpec(
                contentAuthenticationKeyBytes, CMSUtils
                        .getAlgoName(macAlgID));
        Mac mac = Mac.getInstance("Hmac"
                + CMSUtils.getAlgoName(hmacDigestAlgID));
        mac.init(secretKey);

        return mac.doFinal(dig);
    }

    /**
     * Tests whether this authenticatedData object is detached.
     * 
     * @return true if there is no enclosed content or the enclosed data
     *         content is detached.
     */

    public boolean isDetached() {
        // No enclosed content counts as detached.
        if (contentInfo == null)
            return true;

        ASN1ObjectID cType = contentInfo.getContentType();
        // Enclosed CMS structures of these types are always treated as embedded; only other types
        // defer to the enclosed object's own detached flag.
        if (cType.equals(CMS.id_digestedData)
                || cType.equals(CMS.id_signedData)
                || cType.equals(CMS.id_ct_authData)
                || cType.equals(CMS.id_encryptedData)
                || cType.equals(CMS.id_envelopedData))
            return false;

        return contentInfo.isDetached();
    }

    /**
     * Indicates whether the enclosed content is to be left out of this
     * authenticatedData object upon subsequent output/getEncoded. Used to
     * toggle between detached and non-detached objects.
     * 
     * @param writeDetachedObject
     *            If true the enclosed content is excluded from the encoding;
     *            if false the enclosed content is included.
     */

    public void writeDetached(boolean writeDetachedObject) {
        // Changes only the encoding; the MAC is not recomputed, since it does not depend on
        // whether the content is written.
        this.writeDetachedObject = writeDetachedObject;
        update();
    }

    protected void setExposedContent(byte[] expContent) {
        exposedContent = expContent;
    }

    // Return the encoded authenticatedData
    protected byte[] getExposedContent() {

        if (exposedContent == null) {
            if (contentInfo == null) {
                return null;
            }

            try {
                // Built lazily and cached until update() clears it; every mutator must call
                // update(), or the stale encoding is returned by later output.
                UnsyncByteArrayOutputStream adStore = new UnsyncByteArrayOutputStream();
                version.output(adStore);

                if (originatorInfo != null) {
                    ASN1Utils.addImplicitTag(originatorInfo, 0).output(adStore);
                }

                ASN1Set recipInfoSet = new ASN1Set();

                Enumeration enr = recipTable.elements();

                // Recipient infos are written in Hashtable iteration order, which is not insertion
                // order; a SET encoding does not depend on it.
                while (enr != null && enr.hasMoreElements()) {

                    CMSRecipientInfo rcp = (CMSRecipientInfo) enr.nextElement();

                    if (rcp instanceof CMSKeyTransRecipientInfo) {

                        ASN1Integer ver = new ASN1Integer(
                                ((CMSKeyTransRecipientInfo) rcp)
                                        .getVersionNumber());

                        // Key transport recipient infos may carry version 0 or 2; any other
                        // version aborts the encoding.
                        if (!ver.equals(0) && !ver.equals(2)) { // Note 0/2
                            // for ktri
                            throw new IOException(
                                    "Version 0/2 but Not KeyTransportRecipientInfo");
                        }
                        recipInfoSet.addElement(rcp);
                    } else if (rcp instanceof CMSKEKRecipientInfo) {

                        ASN1Integer ver = new ASN1Integer(
                                ((CMSKEKRecipientInfo) rcp).getVersionNumber());
                        // KEK recipient infos must carry version 4.
                        if (!ver.equals(4)) {
                            throw new IOException(
                                    "Version 4 but Not KEKRecipientInfo");
                        }
                        // KEK recipient infos are written with implicit tag [2], while key
                        // transport ones are written untagged.
                        recipInfoSet.addElement(ASN1Utils.addImplicitTag(rcp, 2));
                    } else
                        throw new IOException(
                                "Unknown/Invalid RecipientInfo ");
                }

                recipInfoSet.output(adStore);

                macAlgID.output(adStore);

                // The digest algorithm is written as implicit [1] and only when authenticated
                // attributes are present, as the constructors and setter enforce.
                if (digestAlgID != null) {
                    ASN1Utils.addImplicitTag(digestAlgID, 1).output(adStore);
                }

                // The second argument says whether the enclosed content bytes are written;
                // writeDetached(true) leaves them out.
                EncapsulatedContentInfo encap_info = new EncapsulatedContentInfo(
                        contentInfo, !writeDetachedObject);
                encap_info.output(adStore);

                if (authenticatedAttributes != null) {
                    ASN1Utils.addImplicitTag(authenticatedAttributes, 2).output(adStore);

                }

                new ASN1OctetString(mac).output(adStore);

                if (unauthenticatedAttributes != null) {
                    ASN1Utils.addImplicitTag(unauthenticatedAttributes, 3).output(adStore);

                }

                byte[] buf = adStore.toByteArray();
                byte[] hdrbuf;

                // Wraps the fields in an outer SEQUENCE header computed from the field length, for
                // example a 200 byte body gets a header encoding length 200.
                hdrbuf = Utils.toBytes(ASN1Sequence.makeHeader(buf.length));
                FixedByteArrayOutputStream bos = new FixedByteArrayOutputStream(
                        hdrbuf.length + buf.length);
                bos.write(hdrbuf, 0, hdrbuf.length);
                bos.write(buf, 0, buf.length);
                exposedContent = bos.toByteArray();
            } catch (IOException ex) {
                // IOException from the encoders is rethrown as the unchecked
                // StreamableOutputException, so callers of this accessor need not declare it.
                throw new StreamableOutputException(ex.toString());
            }
        }

        return exposedContent;
    }

    // /////////////////////////////////////////////////////////////////////
    // / Accessors
    // ////////////////////////////////////////////////////////////////////

    /**
     * Gets the authenticatedData version number.
     * 
     * @return The VersionNumber of the authenticatedData object.
     */

    public BigInteger getVersionNumber() {
        return version.getValue();
    }

    /**
     * Gets the authenticatedData version number, as an ASN1Integer object.
     * 
     * @return The version as an ASN1Integer.
     */

    public ASN1Integer getVersion() {
        return version;
    }

    /**
     * Gets the OriginatorInfo object in this authenticatedData object.
     * 
     * @return The originatorInfo object in the object.
     */

    public OriginatorInfo getOriginatorInfo() {
        return originatorInfo;
    }

    /**
     * Gets the MAC Algorithm to use with the authenticated Data object.
     * 
     * @return The macAlgID that identifies the MAC algorithm to use.
     */

    public AlgorithmIdentifier getMACAlgID() {
        return macAlgID;
    }

    /**
     * Gets the Digest Algorithm used to compute the Digest of the enclosed
     * content.
     * 
     * @return The digest algorithm that was used to compute the digest of the
     *         enclosed content; null if there are no authenticated attributes.
     */

    public AlgorithmIdentifier getDigestAlgID() {
        return digestAlgID;
    }

    /**
     * Retrieves the content type of the enclosed content.
     * 
     * @return The enclosed content type.
     */

    public ASN1ObjectID getEnclosedContentType() {
        // Throws NullPointerException when there is no enclosed content.
        return contentInfo.getContentType();
    }

    /**
     * Retrieves the enclosed content.
     * 
     * @return The enclosed content as a CMSContentInfo; null if no content.
     */

    public CMSContentInfo getEnclosed() {
        return contentInfo;
    }

    /**
     * Sets the enclosed content in the authenticatedData with the enclosed
     * Content ContentInfo in argument content.
     * 
     * @param content
     *            the enclosed Content instance of type CMSContentInfo to be
     *            encapsulated.
     */
    public void setEnclosed(CMSContentInfo content) {
        contentInfo = content;
        update();
    }

    /**
     * Get the MAC of the authenticatedData object.
     * 
     * @return The MAC as a byte array
     */

    public byte[] getMAC() {
        return mac;
    }

    /**
     * Gets the authenticatedAttributes object from this authenticatedData
     * object.
     * 
     * @return The authenticatedAttributes object from the authenticatedData.
     */

    public AttributeSet getAuthenticatedAttributes() {
        return authenticatedAttributes;
    }

    /**
     * Gets the unauthenticatedAttributes object from this authenticatedData
     * object.
     * 
     * @return The unauthenticatedAttributes object from the authenticatedData.
     */

    public AttributeSet getUnauthenticatedAttributes() {
        return unauthenticatedAttributes;
    }

    /**
     * Retrieve a character string representation of the parsed CMS
     * CMSAuthenticatedDataContentInfo object.
     * 
     * @return A character string representation of the CMS
     *         CMSAuthenticatedDataContentInfo object.
     * 
     */

    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("Version: " + version.intValue() + "\n");

        sb.append("OriginatorInfo: "
                + (originatorInfo == null ? "Missing\n" : "Present\n"));

        if (isDetached()) {
            sb.append("degenerate CMS 'authenticatedData' object\n");
        } else {
            sb
                    .append("CMS 'authenticatededData' object, encloses "
                            + contentInfo
                            + ", "
                            + Utils.plural(recipTable.size(), "recipient")
                            + "\n");
        }

        CMSRecipientInfo r;

        // Lists every recipient regardless of which key form it was stored under.
        for (Enumeration e = recipTable.elements(); e.hasMoreElements();) {
            r = (CMSRecipientInfo) e.nextElement();
            sb.append("RecipientInfo: " + r.toString() + "\n");
        }

        sb.append("MAC Algorithm:" + macAlgID + "\n");

        sb
                .append("Digest Algorithm: "
                        + (digestAlgID == null ? "Missing\n"
                                : (digestAlgID + "\n")));

        sb.append("AuthenticatedAttributes: "
                + (authenticatedAttributes == null ? "Missing\n"
                        : (authenticatedAttributes + "\n")));

        sb.append("MAC:" + Utils.toHexString(mac) + "\n");

        sb.append("UnauthenticatedAttributes: "
                + (unauthenticatedAttributes == null ? "Missing\n"
                        : (unauthenticatedAttributes + "\n")));

        return sb.toString();
    }

    /**
     * Retrieve the recipients added to this authenticatedData object as an
     * enumeration of type Enumeration.
     * 
     * @return An enumeration of the recipient objects in this authenticatedData
     *         object; each element of type CMSRecipientInfo.
     * 
     */

    public Enumeration recipients() {
        return recipTable.elements();
    }

    /**
     * Add a recipient for this CMS authenticatedData object, identified by the
     * issuer and serial number of its certificate.<br>
     * 
     * @param recipientCert
     *            The certificate containing the recipient's public key, which
     *            is used to encrypt the content authentication key.
     * @param keyEncryptionAlgID
     *            Algorithm ID of the algorithm to be used for encrypting the
     *            Key.
     * 
     * @exception InvalidKeyException
     *                Thrown when the recipient key is invalid or uninitialized.
     * @exception BadPaddingException
     * @exception NoSuchPaddingException
     * @exception IllegalBlockSizeException
     * @exception CertificateEncodingException
     *                Thrown if a recipient's certificate argument
     *                recipientCert could not be encoded.
     * @exception IOException
     * 
     */

    public void addRecipient(X509Certificate recipientCert,
            AlgorithmIdentifier keyEncryptionAlgID) throws InvalidKeyException,
            NoSuchPaddingException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            CertificateEncodingException, IOException {

        // Rejected before any encoding so a null certificate gives a clear error rather than a
        // NullPointerException.
        if (recipientCert == null) {
            throw new IllegalArgumentException("Null Recipient Certificate");
        }

        // The issuer and serial number key the table, so adding the same certificate again
        // replaces its earlier recipient info.
        IssuerAndSerialNo iasn = new IssuerAndSerialNo(new X509(recipientCert
                .getEncoded()));
        // Wraps the content authentication key currently held; after verifyMAC this is the key
        // recovered from the message.
        recipTable
                .put(
                        iasn,
                        new CMSKeyTransRecipientInfo(
                                contentAuthenticationKeyBytes,
                                contentAuthenticationAlgoName,
                                recipientCert.getPublicKey(), iasn,
                                keyEncryptionAlgID));
        update();
    }

    /**
     * Add a recipient for this authenticatedData, identified by a fingerprint
     * of the Subject Public Key Info (SPKI) of its certificate. Two forms of
     * the fingerprint can be generated, a 64 bit one and a 160 bit one; the
     * form is chosen by parameter useSPKI64.
     * 
     * @param recipientCert
     *            the certificate of the recipient to add
     * @param keyEncryptionAlgID
     *            the encryption algorithm for the content authentication key
     * @param useSPKI64
     *            determines whether the 64 bit fingerprint should be used
     * @exception InvalidKeyException
     *                Thrown if the recipient key is invalid or uninitialized.
     * @exception IllegalBlockSizeException
     * @exception BadPaddingException
     * @exception NoSuchPaddingException
     * 
     */

    public void addRecipient(X509Certificate recipientCert,
            AlgorithmIdentifier keyEncryptionAlgID, boolean useSPKI64)
            throws NoSuchAlgorithmException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {

        if (recipientCert == null) {
            throw new IllegalArgumentException("Null Recipient Certificate");
        }

        // The hex fingerprint is the table key, so the 64 bit and 160 bit forms of the same
        // certificate give two separate entries.
        byte[] spki = null;
        if (useSPKI64) {
            spki = CMSUtils.generateSPKI64(recipientCert);
        } else {
            spki = CMSUtils.generateSPKI160(recipientCert);
        }

        recipTable.put(Utils.toHexString(spki),
                new CMSKeyTransRecipientInfo(contentAuthenticationKeyBytes,
                        contentAuthenticationAlgoName,
                        recipientCert.getPublicKey(), spki,
                        keyEncryptionAlgID));
        update();
    }

    /**
     * Add a recipient for this CMS authenticatedData object.
     * 
     * @param ris
     *            The relevant recipient specification is provided as a
     *            CMSRecipientInfoSpec object, either a key transport or a KEK
     *            specification.
     * 
     * @exception InvalidKeyException
     *                Thrown if the recipient key is invalid or uninitialized.
     * @exception IllegalBlockSizeException
     * @exception BadPaddingException
     * @exception NoSuchPaddingException
     * @exception InvalidInputException
     *                Thrown if the specification is of an unrecognized type.
     * @exception InvalidAlgorithmParameterException
     * @exception NoSuchAlgorithmException
     * @exception InvalidKeySpecException
     */

    public void addRecipient(CMSRecipientInfoSpec ris) throws
            InvalidInputException, InvalidKeyException, NoSuchPaddingException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, InvalidAlgorithmParameterException,
            InvalidKeySpecException {

        if (ris instanceof CMSKeyTransRecipientInfoSpec) {
            CMSKeyTransRecipientInfoSpec kt = (CMSKeyTransRecipientInfoSpec) ris;

            // Without an SPKI fingerprint the recipient is keyed by issuer and serial number,
            // matching the lookup order in verifyMAC.
            if (kt.getSPKI() == null) {
                recipTable
                        .put(
                                kt.getIASN(),
                                new CMSKeyTransRecipientInfo(
                                        contentAuthenticationKeyBytes,
                                        contentAuthenticationAlgoName,
                                        kt.getRecipientKey(), kt.getIASN(),
                                        kt.getKeyEncryptionAlgID()));
            } else {
                recipTable
                        .put(
                                Utils.toHexString(kt.getSPKI()),
                                new CMSKeyTransRecipientInfo(
                                        contentAuthenticationKeyBytes,
                                        contentAuthenticationAlgoName,
                                        kt.getRecipientKey(), kt.getSPKI(), kt
                                                .getKeyEncryptionAlgID()));
            }
        } else if (ris instanceof CMSKEKRecipientInfoSpec) {
            CMSKEKRecipientInfoSpec kek = (CMSKEKRecipientInfoSpec) ris;

            // The KEK spec itself is the key, so lookups in verifyMAC rely on its equals and
            // hashCode.
            recipTable
                    .put(
                            kek,
                            new CMSKEKRecipientInfo(
                                    contentAuthenticationKeyBytes, CMSUtils
                                            .getAlgoID(contentAuthenticationAlgoName),
                                    kek));
        } else {
            throw new InvalidInputException(
                    "Unrecognized CMSRecipientInfo Type");
        }

        update();
    }

    /**
     * Add a recipient for this authenticatedData that shares a key
     * encryption key (KEK) with the sender. The content authentication key is
     * encrypted with this key, and the recipient is identified by:
     * <li>The key encryption algorithm
     * <li>the keyIdentifier which is an octet string identifying the KEK in a
     * particular context.
     * <li>keyDate (optional)
     * <li>An other key attribute that may be needed to specify the key
     * 
     * @param keyEncryptionAlgID
     *            the key encryption algorithm
     * @param keyEncryptionKey
     *            the key used for encrypting the key
     * @param keyIdentifier
     *            the octet string that identifies the key encryption key
     * @param keyDate
     *            if not null specifies the date that forms part of the key
     *            identifier
     * @param otherKeyAttribute
     *            the other key attributes if any needed to specify the key; an
     *            ASN1Sequence. Can be null.
     * @exception InvalidInputException
     * @exception NoSuchAlgorithmException
     * @exception BadPaddingException
     * @exception IllegalBlockSizeException
     * @exception NoSuchPaddingException
     * @exception InvalidAlgorithmParameterException
     * @exception InvalidKeyException
     *                Thrown if the key encryption key is invalid or
     *                uninitialized.
     * @exception InvalidKeySpecException
     */

    public void addRecipient(AlgorithmIdentifier keyEncryptionAlgID,
            SecretKey keyEncryptionKey, byte[] keyIdentifier, Date keyDate,
            ASN1Sequence otherKeyAttribute) throws
            InvalidKeyException, InvalidInputException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, InvalidKeySpecException {

        CMSKEKRecipientInfoSpec spec = new CMSKEKRecipientInfoSpec(
                keyEncryptionAlgID, keyEncryptionKey, keyIdentifier, keyDate,
                otherKeyAttribute);

        // Create a new CMSKEKRecipientInfo
        AlgorithmIdentifier contentAuthenticationAlgID = CMSUtils
                .getAlgoID(contentAuthenticationAlgoName);
        recipTable
                .put(
                        spec,
                        new CMSKEKRecipientInfo(contentAuthenticationKeyBytes,
                                contentAuthenticationAlgID, spec));
        update();
    }

    /**
     * Verifies the MAC in the existing authenticatedData object matches the
     * calculated one, recovering the content authentication key through the
     * key transport RecipientInfo of the given recipient.
     * 
     * @param privateKey
     *            The private key of the recipient whose RecipientInfo is to be
     *            used to decrypt the authentication key.
     * @param recipientCert
     *            The certificate used to find the recipient's entry.
     * 
     * @exception InvalidKeyException
     * @exception BadPaddingException
     * @exception IllegalBlockSizeException
     * @exception NoSuchPaddingException
     * @exception UnknownRecipientException
     *                No RecipientInfo matches recipientCert.
     * @exception AuthenticationException
     *                The calculated MAC does not match the one received, or
     *                the contentType or messageDigest attribute is missing,
     *                multi valued or incorrect.
     * @exception InvalidInputException
     * @exception NoSuchAlgorithmException
     *                Thrown if requested cryptographic algorithm is not
     *                available.
     * @exception CertificateEncodingException
     *                Recipient certificate cannot be encoded.
     * @exception IOException
     * @exception InvalidKeySpecException
     * 
     * 
     */

    public void verifyMAC(PrivateKey privateKey,
            X509Certificate recipientCert) throws InvalidKeyException,
            UnknownRecipientException, InvalidInputException,
            AuthenticationException, NoSuchAlgorithmException,
            NoSuchPaddingException, BadPaddingException,
            IllegalBlockSizeException, CertificateEncodingException,
            IOException, InvalidKeySpecException {

        // Lookup tries issuer and serial number first, then the 64 bit and then the 160 bit SPKI
        // fingerprint, matching the three keys addRecipient can use.
        CMSKeyTransRecipientInfo recip = (CMSKeyTransRecipientInfo) recipTable
                .get(new IssuerAndSerialNo(new X509(recipientCert
                        .getEncoded())));

        // If the IASN lookup fails, try the SPKI fingerprints instead
        if (recip == null)
            recip = (CMSKeyTransRecipientInfo) recipTable
                    .get(Utils.toHexString(CMSUtils
                            .generateSPKI64(recipientCert)));

        if (recip == null)
            recip = (CMSKeyTransRecipientInfo) recipTable
                    .get(Utils.toHexString(CMSUtils
                            .generateSPKI160(recipientCert)));

        if (recip == null) {
            throw new UnknownRecipientException(
                    "No matching RecipientInfo found");
        }

        // Replaces the key held by this object with the recovered one, so calculateMAC below uses
        // it and later addRecipient calls wrap it.
        contentAuthenticationKeyBytes = recip
                .getContentEncryptionKey(privateKey, CMSUtils
                        .getAlgoName(getMACAlgID(), true));

        contentAuthenticationAlgoName = recip.getKeyAlgo();

        // Recomputed from the received content and attributes; any attribute check failure is
        // thrown before the comparison.
        byte[] cmac = calculateMAC();
        if (!Utils.areEqual(mac, cmac)) {
            throw new AuthenticationException("MAC Verification Failed");
        }
    }

    /**
     * Verifies the MAC of an authenticated data object, finding the KEK
     * recipient by keyIdentifier.<br>
     * <br>
     * 
     * @param symmetricKey
     *            The key encryption key used to unwrap the content
     *            authentication key.
     * @param keyIdentifier
     *            The identifier that helps the recipient determine which key it
     *            should use to unwrap the content authentication key.
     * @exception AuthenticationException
     *                The calculated MAC does not match the one received.
     * @exception NoSuchAlgorithmException
     * @exception InvalidKeyException
     *                The symmetric key is invalid or in an unexpected format.
     * @exception BadPaddingException
     * @exception IllegalBlockSizeException
     * @exception NoSuchPaddingException
     * @exception InvalidAlgorithmParameterException
     * @exception InvalidKeySpecException
     * @exception InvalidInputException
     * @exception UnknownRecipientException
     * 
     */

    public void verifyMAC(SecretKey symmetricKey, byte[] keyIdentifier)
            throws InvalidKeyException, UnknownRecipientException,
            InvalidInputException, AuthenticationException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, InvalidKeySpecException {

        verifyMAC(symmetricKey, keyIdentifier, null);
    }

    /**
     * Verifies the MAC of an authenticated data object, finding the KEK
     * recipient by keyIdentifier and keyDate.<br>
     * <br>
     * 
     * @param symmetricKey
     *            The key encryption key used to unwrap the content
     *            authentication key.
     * @param keyIdentifier
     *            The identifier that helps the recipient determine which key it
     *            should use to unwrap the content authentication key.
     * @param keyDate
     *            The date of the key, used along with the keyIdentifier to
     *            select the recipient info; can be null.
     * @exception AuthenticationException
     *                The calculated MAC does not match the one received.
     * @exception NoSuchAlgorithmException
     * @exception InvalidKeyException
     *                The symmetric key is invalid or in an unexpected format.
     * @exception BadPaddingException
     * @exception IllegalBlockSizeException
     * @exception NoSuchPaddingException
     * @exception InvalidAlgorithmParameterException
     * @exception InvalidKeySpecException
     * @exception InvalidInputException
     * @exception UnknownRecipientException
     * 
     */

    public void verifyMAC(SecretKey symmetricKey, byte[] keyIdentifier, Date keyDate)
            throws InvalidKeyException, UnknownRecipientException,
            InvalidInputException, AuthenticationException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, InvalidKeySpecException {

        verifyMAC(symmetricKey, keyIdentifier, keyDate, null);
    }

    /**
     * Verifies the MAC of an authenticated data object, finding the KEK
     * recipient by keyIdentifier, keyDate and other key attribute.<br>
     * <br>
     * 
     * @param symmetricKey
     *            The key encryption key used to unwrap the content
     *            authentication key.
     * @param keyIdentifier
     *            The identifier that helps the recipient determine which key it
     *            should use to unwrap the content authentication key.
     * @param keyDate
     *            The date of the key, can be null.
     * @param otherKeyAttribute
     *            The other key attribute, used along with the previous ones to
     *            select the recipient info; can be null.
     * @exception AuthenticationException
     *                The calculated MAC does not match the one received.
     * @exception NoSuchAlgorithmException
     * @exception InvalidKeyException
     *                The symmetric key is invalid or in an unexpected format.
     * @exception BadPaddingException
     * @exception IllegalBlockSizeException
     * @exception NoSuchPaddingException
     * @exception InvalidAlgorithmParameterException
     * @exception InvalidKeySpecException
     * @exception InvalidInputException
     * @exception UnknownRecipientException
     *                No matching RecipientInfo, or it is not a KEK one.
     * 
     */

    public void verifyMAC(SecretKey symmetricKey, byte[] keyIdentifier, Date keyDate,
            ASN1Sequence otherKeyAttribute) throws InvalidKeyException,
            UnknownRecipientException, InvalidInputException,
            AuthenticationException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, InvalidAlgorithmParameterException,
            InvalidKeySpecException {

        // Spec used only as lookup key into the recipient table
        CMSKEKRecipientInfoSpec spec = new CMSKEKRecipientInfoSpec(
                CMS.id_alg_CMS3DESwrap, symmetricKey, keyIdentifier);

        if (keyDate != null)
            spec.setKeyDate(keyDate);

        if (otherKeyAttribute != null) {
            spec.setOtherKeyAttribute(otherKeyAttribute);
        }

        CMSRecipientInfo recip = (CMSRecipientInfo) recipTable.get(spec);
        if (recip == null) {
            throw new UnknownRecipientException(
                    "No matching RecipientInfo Found");
        }

        CMSKEKRecipientInfo recipient = null;
        // A non-KEK entry under this key is reported as an unknown recipient rather than a cast
        // failure.
        if (recip instanceof CMSKEKRecipientInfo)
            recipient = (CMSKEKRecipientInfo) recip;
        else
            throw new UnknownRecipientException(
                    "RecipientInfo is not of type Key Encipherment");

        // The key is unwrapped twice, once for its bytes and once for its algorithm name.
        contentAuthenticationKeyBytes = recipient
                .getContentEncryptionKey(symmetricKey).getEncoded();
        contentAuthenticationAlgoName = recipient
                .getContentEncryptionKey(symmetricKey).getAlgorithm();

        byte[] cmac = calculateMAC();
        if (!Utils.areEqual(mac, cmac)) {
            throw new AuthenticationException("MAC Verification Failed");
        }
    }

    /**
     * Reads the content of an encoded authenticatedData object, without the
     * outer sequence header.
     */

    protected void inputContent(InputStream is) throws IOException {
        CMSRecipientInfo ri;
        ASN1SequenceInputStream ad = new ASN1SequenceInputStream(is);
        version = new ASN1Integer(ad);

        // Only version 0 is accepted; any other value throws VersionException.
        if (!version.equals(0)) {
            throw new VersionException("Expected Version 0 But Got "
                    + version.getValue());
        }

        // Optional fields are recognised by their context tag; retagging to SEQUENCE (16) or SET
        // (17) lets the normal readers parse the implicitly tagged content.
        if (ad.getCurrentTag() == 0) {
            ad.setCurrentTag(16); // SEQUENCE
            originatorInfo = new OriginatorInfo(ad); // Will pull in header
        } else {
            originatorInfo = null;
        }

        // Recipients are keyed the same way addRecipient keys them, so verifyMAC can find entries
        // read from a stream.
        recipTable = new Hashtable();
        ASN1SetInputStream ris = new ASN1SetInputStream(ad);

        while (ris.hasMoreData()) {
            ri = CMSRecipientInfo.inputInstance(ris);

            if (ri instanceof CMSKeyTransRecipientInfo) {
                CMSKeyTransRecipientInfo ktri = (CMSKeyTransRecipientInfo) ri;

                if (ktri.getSPKI() == null) {
                    recipTable.put(ktri.getIASN(), ktri); // RecipientID
                } else {
                    recipTable.put(Utils.toHexString(ktri.getSPKI()), ktri); // RecipientID
                }
            } else if (ri instanceof CMSKEKRecipientInfo) {
                CMSKEKRecipientInfo kekri = (CMSKEKRecipientInfo) ri;
                recipTable.put(kekri.getRecipientInfoSpec(), kekri); // RecpID
            } else {
                throw new IOException("Unknown CMSRecipientInfo Type");
            }
        }
        ris.terminate();

        macAlgID = new AlgorithmIdentifier(ad);

        if (ad.getCurrentTag() == 1) {
            ad.setCurrentTag(16); // SEQUENCE
            digestAlgID = new AlgorithmIdentifier(ad);
        } else
            digestAlgID = null;

        EncapsulatedContentInfo encap_info = new EncapsulatedContentInfo(ad);

        contentInfo = encap_info.getCMSContentInfo();

        if (ad.getCurrentTag() == 2) { // authenticatedAttributes
            ad.setCurrentTag(17); // SET
            authenticatedAttributes = new AttributeSet(ad);
        } else
            authenticatedAttributes = null;

        // The MAC is taken as received; it is checked only by verifyMAC.
        mac = new ASN1OctetString(ad).getValue();

        if (ad.hasMoreData()) { // unauthenticatedAttributes
            // Anything after the MAC other than [3] unauthenticated attributes is rejected.
            if (ad.getCurrentTag() != 3) {
                throw new IOException("Expected Unauthenticated Attributes");
            }

            ad.setCurrentTag(17); // SET
            unauthenticatedAttributes = new AttributeSet(ad);
        } else
            unauthenticatedAttributes = null;

        ad.terminate();

        // Same content type rule as the constructor, enforced on read.
        if (!contentInfo.getContentType().equals(CMS.id_data)
                && authenticatedAttributes == null) {
            throw new IOException(
                    "Content-Type is not CMS.id_data: AuthenticatedAttributes MUST be present");
        }

        // The both-or-neither rule for digest algorithm and authenticated attributes is checked
        // after parsing.
        if ((digestAlgID == null && authenticatedAttributes != null)
                || (digestAlgID != null && authenticatedAttributes == null)) {
            throw new InvalidInputException(
                    "Digest Algorithm and AuthenticatedAttributes  MUST Both be present or Not at all");
        }

        // A message read without its content is re-encoded detached unless writeDetached(false) is
        // called.
        if ((contentInfo.isDetached())) {
            writeDetachedObject = true;
        }
    }

    // ////////////////////////////////////////////////////////////////////
    // / Mutators
    // /////////////////////////////////////////////////////////////////

    /**
     * Sets the originatorInfo object in this authenticatedData object.
     * 
     * @param originatorInfo
     *            the originatorInfo object sent by the originator
     */

    public void setOriginatorInfo(OriginatorInfo originatorInfo) {
        this.originatorInfo = originatorInfo;
        update();
    }

    /**
     * Sets the unauthenticatedAttributes object from this authenticatedData
     * object.
     * 
     * @param unauthenticatedAttributes
     *            The unauthenticatedAttributes object to be set in the enclosed
     *            authenticatedData object.
     */

    public void setUnauthenticatedAttributes(
            AttributeSet unauthenticatedAttributes) {
        this.unauthenticatedAttributes = unauthenticatedAttributes;
        update();
    }

    /**
     * Sets the authenticatedAttributes attribute set and the associated
     * digest Algorithm. Both must be present or both must be null; for
     * enclosed content not of type id-data they must be present.
     * 
     * @param authenticatedAttributes
     *            Attributes authenticated by the MAC; can be null if the
     *            enclosed content is of type id-data
     * @param digestAlgorithm
     *            The algorithm to be used to compute the digest of the enclosed
     *            content; null exactly when authenticatedAttributes is null.
     * 
     * @exception InvalidInputException
     *                the arguments would result in a non-compliant object.
     */

    public void setAuthenticatedAttributes(
            AttributeSet authenticatedAttributes,
            AlgorithmIdentifier digestAlgorithm) throws InvalidInputException {
        // The fields are assigned only after validation, so on failure this object keeps its
        // earlier values.
        if ((digestAlgorithm != null && authenticatedAttributes == null)
                || (authenticatedAttributes != null && digestAlgorithm == null)) {
            throw new InvalidInputException(
                    "Expected both Digest Algorithm and AuthenticatedAttributes");
        }

        // Throws NullPointerException when no content is enclosed.
        if (!contentInfo.getContentType().equals(CMS.id_data)
                && authenticatedAttributes == null) {
            throw new InvalidInputException(
                    "Authenticated Content is not id-data: AuthenticatedAttributes MUST be present");
        }
        this.authenticatedAttributes = authenticatedAttributes;
        this.digestAlgID = digestAlgorithm;
        // Does not recompute the MAC; the encoded MAC still covers the earlier attributes.
        update();
    }

    /**
     * Method called in any of the mutators to indicate that the encapsulated
     * object value has changed, so that the encoding is regenerated.
     */
    protected void update() {
        super.update();
        // Drops the cached encoding so the next getExposedContent() re-encodes from the current
        // fields.
        exposedContent = null;
    }
}
