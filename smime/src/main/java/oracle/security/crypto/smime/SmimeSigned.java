package oracle.security.crypto.smime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import oracle.security.crypto.asn1.ASN1Date;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.cert.CertificateTrustPolicy;
import oracle.security.crypto.cms.CMS;
import oracle.security.crypto.cms.CMSContentInfo;
import oracle.security.crypto.cms.CMSDataContentInfo;
import oracle.security.crypto.cms.CMSSignedDataContentInfo;
import oracle.security.crypto.cms.CMSSignerInfo;
import oracle.security.crypto.cms.CMSUtils;
import oracle.security.crypto.cms.ESSReceipt;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.smime.ess.ESSSecurityLabel;
import oracle.security.crypto.smime.ess.EquivalentLabels;
import oracle.security.crypto.smime.ess.MLExpansionHistory;
import oracle.security.crypto.smime.ess.ReceiptRequest;
import oracle.security.crypto.smime.ess.SigningCertificate;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;

/**
 * Represents an S/MIME cryptographically signed object, backed by a
 * CMS SignedData content info.
 *
 * <P>Example usage to sign a MimeBodyPart.
 *
 * <pre>
 *   // Step 1: create MimeBodyPart.
 *      MimeBodyPart bodyPart = new MimeBodyPart(is);
 *
 *   // Step 2: Sign MimeBodyPart.
 *      SmimeSigned sm = new SmimeSigned(bodyPart);
 *      sm.addSignature(signerPrivateKey,
 *                      signerCert,
 *                      new AlgorithmIdentifier("SHA1"));
 *
 *   // Step 3: add signer's certificate.
 *      sm.addCertificate(signerCert);
 *
 *   // Step 4: Write to a file as a SignedData object.
 *      FileOutputStream fos = new FileOutputStream("Document");
 *      sm.writeTo(fos, null);
 * </pre>
 *
 * <P>Example usage to verify a signed object.
 *
 * <pre>
 *       FileInputStream fin = new FileInputStream(filename);
 *       SmimeSigned sm = new SmimeSigned(fin);
 *
 *       sm.verify(trustPolicy);
 * </pre>
 */
public class SmimeSigned implements SmimeSignedObject
{
    private CMSSignedDataContentInfo sd;

    //wraps an existing CMSSignedDataContentInfo
    SmimeSigned(CMSSignedDataContentInfo sd)
    {
        this.sd = sd;
    }

    /**
     * SmimeSigned - create an empty <code>SmimeSigned</code> object.
     */
    public SmimeSigned()
    {
        this.sd = new CMSSignedDataContentInfo(new CMSDataContentInfo());
    }


    /**
     * SmimeSigned - create a <code>SmimeSigned</code> from an
     * <code>MimeBodyPart</code> object. If the <code>MimeBodyPart</code>
     * is null an empty object is created.
     * <br><b>Note: </b>
     * If your body part is from a <code>javax.mail.internet.MimeMessage</code>
     * it is advisable to call <code>updateHeaders(yourBodyPart)</code>
     * before constructing the BodyPart here to ensure all the headers are
     * consistent.
     *
     * @param content The MimeBodyPart to sign
     * @exception oracle.security.crypto.util.InvalidInputException Thrown if
     *    the MimeBodyPart content is empty
     * @exception MessagingException Occurs while manipulating MimeBodyPart
     * @exception IOException Occurs while manipulating BodyPart
     * @see SmimeUtils
     */
    public SmimeSigned(MimeBodyPart content) throws MessagingException,
        IOException
    {
        this(content, false);
    }


    /**
    * SmimeSigned - create a <code>SmimeSigned</code> from an
    * <code>MimeBodyPart</code> object. If the <code>MimeBodyPart</code>
    * is null an empty object is created.
    * <br><b>Note: </b>
    * If your body part is from a <code>javax.mail.internet.MimeMessage</code>
    * it is advisable to call <code>updateHeaders(yourBodyPart)</code>
    * before constructing the BodyPart here to ensure all the headers are
    * consistent.
    * <br>
    * <b>Note</b> Content compression is not currently supported; the
    * compress flag is ignored.
    * @param content The MimeBodyPart to sign
    * @param useCompression Flag to indicate whether to compress the content.
    *  Currently ignored.
    * @exception oracle.security.crypto.util.InvalidInputException Thrown if
    *    the MimeBodyPart content is empty
    * @exception MessagingException Occurs while manipulating MimeBodyPart
    * @exception IOException Occurs while manipulating BodyPart
    * @see SmimeUtils
    */
    public SmimeSigned(MimeBodyPart content, boolean useCompression) throws MessagingException,
        IOException
    {
        if (content == null)
        {
            this.sd = new CMSSignedDataContentInfo(new CMSDataContentInfo());
        }
        else
        {
            // Run for its side effect of updating the part's headers before the bytes are taken,
            // so the signed bytes match what will be sent.
            new BodyPartUpdater(content);

            // toBytes canonicalizes the part in place first, so text content is rewritten with
            // CRLF line ends as a side effect on the caller's body part.
            byte[] dc = SmimeUtils.toBytes(content);

            // Only a non-null part with no bytes is rejected; a null part was turned into an empty
            // object above.
            if( dc == null || dc.length < 1 )
            {
                throw new InvalidInputException("Message content is empty");
            }

            this.sd = new CMSSignedDataContentInfo(new CMSDataContentInfo(dc));
        }
    }

    /**
     * @param is The InputStream from which the SignedData is read.
     * @exception IOException Occurs while manipulating InputStream
     */
    public SmimeSigned(InputStream is)  throws IOException
    {
        this(new CMSSignedDataContentInfo(is));
    }


    /**
    * Adds a certificate to this SmimeSigned object.
    *
    * @param cert The certificate to add.  This must not be <code>null</code>.
    */
    public void addCertificate(X509Certificate cert)
    {
        sd.addCertificate(cert);
    }


    /**
    * Adds a certificate revocation list (CRL) to this SmimeSigned object.
    *
    * @param crl The CRL to add.  This must not be <code>null</code>.
    */
    public void addCRL(CRL crl)
    {
        sd.addCRL(crl);
    }

    /**
    * Adds a SignerInfo to this SmimeSigned object.
    *
    * @param signerKey The subscriber's private key.
    * @param signerCert The subscriber's certificate, whose public key corresponds to the private key.
    * @param digestAlgID The hash algorithm that specifies how to create a digest of the data to be be signed.
    */
    public void addSignature(PrivateKey signerKey,
                          X509Certificate signerCert,
                          AlgorithmIdentifier digestAlgID)
        throws InvalidKeyException, SignatureException, NoSuchAlgorithmException,
        CertificateEncodingException, IOException
    {
        addSignature(signerKey, signerCert, digestAlgID, (AttributeSet) null);
    }

    /**
    * Adds a SignerInfo to this SmimeSigned object.
    *
    * @param signerKey The subscriber's private key.
    * @param signerCert The subscriber's certificate, whose public key corresponds to the private key.
    * @param digestAlgID The hash algorithm that specifies how to create a digest of the data to be be signed.
    * @param timeStamp a signing time stamp attribute to be included in the SignerInfo.
    */
    public void addSignature(PrivateKey signerKey,
                          X509Certificate signerCert,
                          AlgorithmIdentifier digestAlgID,
                          Date timeStamp)
        throws InvalidKeyException, SignatureException, NoSuchAlgorithmException,
        CertificateEncodingException, IOException
    {
        addSignature(signerKey, signerCert, digestAlgID, timeStamp, null);
    }

    /**
    * Adds a SignerInfo to this SmimeSigned object.
    *
    * @param signerKey The subscriber's private key.
    * @param signerCert The subscriber's certificate, whose public key corresponds to the private key.
    * @param digestAlgID The hash algorithm that specifies how to create a digest of the data to be be signed.
    * @param smimeCaps Capabilities to be included in the SignerInfo
    */
    public void addSignature(PrivateKey signerKey,
                          X509Certificate signerCert,
                          AlgorithmIdentifier digestAlgID,
                          SmimeCapabilities smimeCaps)
        throws InvalidKeyException, SignatureException, NoSuchAlgorithmException,
        CertificateEncodingException, IOException
    {
        addSignature(signerKey, signerCert, digestAlgID, null, smimeCaps);
    }

    /**
    * Adds a SignerInfo to this SmimeSigned object.
    *
    * @param signerKey The subscriber's private key.
    * @param signerCert The subscriber's certificate, whose public key corresponds to the private key.
    * @param digestAlgID The hash algorithm that specifies how to create a digest of the data to be be signed.
    * @param timeStamp a signing time stamp attribute to be included in the SignerInfo.
    * @param smimeCaps Capabilities to be included in the SignerInfo
    */
    public void addSignature(PrivateKey signerKey,
                          X509Certificate signerCert,
                          AlgorithmIdentifier digestAlgID,
                          Date timeStamp,
                          SmimeCapabilities smimeCaps)
        throws InvalidKeyException, SignatureException, NoSuchAlgorithmException,
        CertificateEncodingException, IOException
    {
        // Attributes are only created when at least one is given, so with neither a time nor
        // capabilities the SignerInfo carries no signed attributes at all.
        AttributeSet authAttribs = null;
        if (timeStamp != null || smimeCaps != null) {
            authAttribs = new AttributeSet();
            if (timeStamp != null)
                authAttribs.addAttribute(CMS.id_signingTime, new ASN1Date(timeStamp));
            if (smimeCaps != null)
                authAttribs.addAttribute(Smime.smimeCapabilities, smimeCaps);
        }
        addSignature(signerKey, signerCert, digestAlgID, authAttribs);
    }

    /**
     * Adds a <code>SignerInfo</code> to this S/MIME <code>ContentInfo</code> object.
     * The digest encryption algorithm is derived from the algorithm of the signer's key.
     *
     * @param signerKey          The subscriber's private key.
     * @param signerCert         The subscriber's certificate, which corresponds to the private key.
     * @param digestAlgID        The hash algorithm that specifies how to create a digest of the data to signed.
     * @param signedAttributes   A set of authenticated attributes to add to the signer
     *                           information object, or <code>null</code>.
     */
    public void addSignature(PrivateKey signerKey,
                          X509Certificate signerCert,
                          AlgorithmIdentifier digestAlgID,
                          AttributeSet signedAttributes)
        throws InvalidKeyException, SignatureException, NoSuchAlgorithmException,
        IOException, CertificateEncodingException
    {
        AlgorithmIdentifier digestEncryptionAlgID = null;
        // The Signature is built and initialised only so that an unknown key/digest pairing or a
        // key unfit for signing fails here. Either case throws NoSuchAlgorithmException or
        // InvalidKeyException before anything is added. The object itself is never used
        // afterwards.
        Signature signature =
            Signature.getInstance(CMSUtils.getSigAlgName(signerKey.getAlgorithm(), CMSUtils.getAlgoName(digestAlgID)));
        signature.initSign(signerKey);
        // The signature algorithm recorded in the SignerInfo comes from the key's algorithm name,
        // not from the certificate.
        digestEncryptionAlgID = CMSUtils.getAlgoID(signerKey.getAlgorithm());
        sd.addSignature( signedAttributes, signerKey, signerCert, digestAlgID,
                         digestEncryptionAlgID, null);
    }

    CMSSignedDataContentInfo getSD()
    {
        return sd;
    }

    CMSContentInfo getCMSContentObject()
    {
        return sd.getEnclosed();
    }
    /**
     * Obtain the enclosed data as an ESSReceipt.
     *
     * @return ESSReceipt contained as eContent, or null if this is not
     * a signed receipt.
    */
    public ESSReceipt getReceipt()
    {
      // The cast relies on the enclosed content type being the receipt type; any other type
      // returns null instead.
      if(this.isSignedReceipt()) return (ESSReceipt) sd.getEnclosed();
      return null;
    }

    /**
    * Obtain the enclosed MimeBodyPart
    *
    * @return MimeBodyPart a body part contained in the payload, or null
    * if the content is detached.
    * @exception InvalidInputException Thrown if the enclosed content type is
    * not data
    * @exception MessagingException Occurs while manipulating MimeBodyPart
    */
    public MimeBodyPart getEnclosedBodyPart() throws InvalidInputException,MessagingException
    {
      CMSDataContentInfo data;
      try {
        // A receipt or other non-data payload fails the cast, and that is reported as invalid
        // input rather than a ClassCastException.
        data = (CMSDataContentInfo) sd.getEnclosed();
      } catch(ClassCastException ex) {
          throw new InvalidInputException("Content-type 'data' expected");
      }

      // Detached content yields null rather than an empty body part.
      if(data.isDetached()) return null;
      return new MimeBodyPart(new UnsyncByteArrayInputStream(data.getData()));
    }

    /**
     * Determine if the instance is a signed receipt
     * Convenience method for checking if the eContentType is receipt
     *
     * @return true if type is a signed receipt, false otherwise
     */
    public boolean isSignedReceipt() {
       // This assumes the enclosed content type is never null; a missing type would throw here.
       ASN1ObjectID oid = sd.getEnclosedContentType();
       if(oid.equals(CMS.id_ct_receipt)) return true;
       return false;
    }

    /**
     * @return Vector Vector of Certificate objects
     */
    public Vector getCertificates()
    {
        return sd.getCertificates();
    }


    /**
     * @return Vector of CRL objects
     */
    public Vector getCRLs()
    {
        return sd.getCRLs();
    }

    /**
     * @return Enumeration of CMSSignerInfo objects
     */
    public Enumeration signers()
    {
        return sd.signers();
    }

    /**
    * Verify the signature on this object.
    * <p>
    * The signer certificate that you provide is used as a hint for locating the
    * correct SignerInfo within this SmimeSigned object.  It also specifies the
    * certificate which will be used to verify the signature.
    *
    * @param signerCert The signer's certificate.
    * @exception AuthenticationException Thrown if the signature can't be verified or if the cert
    *           could not be found.
    * @exception SignatureException         Thrown if signature cannot be properly processed.
    */
    public void verifySignature(X509Certificate signerCert)
        throws AuthenticationException, SignatureException
    {
        try
       {
            sd.verifySignature(signerCert);
        } catch (NoSuchAlgorithmException ex) {
            throw new AuthenticationException(ex.toString());
        } catch (CertificateEncodingException ex) {
            throw new AuthenticationException(ex.toString());
        } catch (IOException ex) {
            throw new AuthenticationException(ex.toString());
        }
    }

    /**
    * Verify the signature on this object and verify that the email address
    * on the cert is equal to sender or from.
    *
    * @param signerCert  The certificate to search for
    * @param senderAddresses Used to validate the from or sender address
    * @exception AuthenticationException  Thrown if the signature can't be verified or the cert could not be found.
    * @exception SignatureException       Thrown if signature cannot be properly processed.
    */
    public void verifySignature(X509Certificate signerCert,
                                Address[]       senderAddresses)
        throws AuthenticationException, SignatureException
    {
        // A null array is refused outright, while an empty array reaches the address check and
        // fails there with no match.
        if(senderAddresses == null)
             throw new AuthenticationException("No 'sender' or 'from' addresses found.");
        // The address is checked before the signature, so a certificate with the wrong address
        // fails even when the signature would verify.
        SmimeUtils.checkEmailAddress(signerCert,senderAddresses);

        try
       {
            sd.verifySignature(signerCert);
        } catch (NoSuchAlgorithmException ex) {
            throw new AuthenticationException(ex.toString());
        } catch (CertificateEncodingException ex) {
            throw new AuthenticationException(ex.toString());
        } catch (IOException ex) {
            throw new AuthenticationException(ex.toString());
        }
    }

    /**
     *  <code>verify</code> Verifies all ContentInfo signatures and certificates.
     * @param trustPolicy instance to apply to signer certificates.
     *
     * @exception AuthenticationException If the <code>ContentInfo</code>
     * object cannot be verified.
     */
    public void verify(CertificateTrustPolicy trustPolicy)
        throws AuthenticationException
    {
        sd.verify(trustPolicy);
    }

    /**
     *  Verifies all ContentInfo signatures and certificates, using the
     *  given trust policy wrapped in a <code>MailTrustPolicy</code>
     *  together with the sender addresses.
     *  @param trustPolicy instance to apply to signer certificates.
     *  @see oracle.security.crypto.smime.MailTrustPolicy
     *
     * @param senderAddresses the array of addresses received in the SMTP header (sender or from) else
     * <code>null</code>.
     * @exception AuthenticationException If the <code>ContentInfo</code>
     * object cannot be verified.
     */
    public void verify(CertificateTrustPolicy trustPolicy, Address[] senderAddresses)
        throws AuthenticationException
    {
        sd.verify(new oracle.security.crypto.smime.MailTrustPolicy(trustPolicy,senderAddresses));
    }


    /**
     * Obtain the SignerInfo security label
     * @param signerCert the certificate to search for
     * @return ESSSecurityLabel
     * @exception AuthenticationException  Thrown if the signature can't be verified or cert could not be found
     * @exception SignatureException Thrown if signature cannot be properly processed
     */
    public ESSSecurityLabel getESSSecurityLabel(X509Certificate signerCert) throws AuthenticationException, SignatureException
    {
        CMSSignerInfo sigInfo;
        ESSSecurityLabel vsl=null;

        //Verify presence and validity of a signer info with the
        //correct signer cert and get the security label
        try
        {
            // The SignerInfo is looked up before verifying here. If no matching signer exists, the
            // lookup's exception is thrown before any signature work is done.
            sigInfo = sd.getSignerInfo(signerCert);
            sd.verifySignature(signerCert);
            // A SignerInfo with no label, or a malformed one, throws InvalidInputException, which
            // is reported below as a SignatureException.
            vsl = new ESSSecurityLabel(sigInfo);
        }
        catch (NoSuchAlgorithmException ex)
        {
          throw new AuthenticationException(ex.toString());
        }
        catch (InvalidInputException ex)
        {
          //No security label with valid signer cert and signature
          throw new SignatureException("Could not find ESSSecurityLabel with Verifiable Signature");
        }
        catch (CertificateEncodingException ex)
        {
          throw new AuthenticationException(ex.toString());
        }
        catch (IOException ex)
        {
          throw new AuthenticationException(ex.toString());
        }

        //Verify that there are no other signer infos that have different
        //security labels
        Enumeration e = sd.signers();
        while(e.hasMoreElements())
        {
            sigInfo = (CMSSignerInfo)e.nextElement();
            try
            {
                ESSSecurityLabel sl = new ESSSecurityLabel(sigInfo);
                // vsl cannot be null here, because any failure above has already thrown.
                if(!vsl.equals(sl)) throw new AuthenticationException("ESSSecurityLabel's MUST be identical");
            }
            catch(InvalidInputException ex){}//No security label in this signer info or not well formed
        }
        return vsl;
    }

    /**
     * Obtain the SignerInfo Equivalent Labels
     * @param signerCert the certificate to search for
     * @return equivalent labels
     * @exception AuthenticationException If the signature can't be verified or the cert could not be found
     * @exception SignatureException      Thrown if signature cannot be properly processed
     */
    public EquivalentLabels getEquivalentLabels(X509Certificate signerCert) throws AuthenticationException, SignatureException
    {
        CMSSignerInfo sigInfo;
        EquivalentLabels labels=null;

        try
        {
            // Unlike getESSSecurityLabel, the signature is verified before the SignerInfo lookup,
            // so a missing signer surfaces from verification.
            sd.verifySignature(signerCert);
            sigInfo = sd.getSignerInfo(signerCert);
            labels = new EquivalentLabels(sigInfo);
        }
        catch (NoSuchAlgorithmException ex)
        {
          throw new AuthenticationException(ex.toString());
        }
        catch (InvalidInputException ex)
        {
          //No equivalent labels with valid signer cert and signature
          throw new SignatureException("Could not find EquivalentLabels with Verifiable Signature" + ex.toString());
        }
        catch (CertificateEncodingException ex)
        {
          throw new AuthenticationException(ex.toString());
        }
        catch (IOException ex)
        {
          throw new AuthenticationException(ex.toString());
        }

        // Same consistency rule as for security labels. Signers lacking equivalent labels are
        // ignored; any differing labels fail the whole call.
        Enumeration e = sd.signers();
        while(e.hasMoreElements())
        {
            sigInfo = (CMSSignerInfo)e.nextElement();
            try
            {
                EquivalentLabels otherLabels = new EquivalentLabels(sigInfo);
                if(!labels.equals(otherLabels)) throw new AuthenticationException("EquivalentLabels MUST be identical");
            }
            catch(InvalidInputException ex){}
        }
        return labels;
    }

    /**
     * Obtain the SignerInfo SigningCertificate
     * @param signerCert the certificate to search for
     * @return signingCertificate
     * @exception AuthenticationException If the signature can't be verified or the cert could not be found
     * @exception SignatureException      Thrown if signature cannot be properly processed
     */
    public SigningCertificate getSigningCertificate(X509Certificate signerCert) throws AuthenticationException, SignatureException
    {
        CMSSignerInfo sigInfo;
        SigningCertificate signingCertificate=null;

        try
        {
            sd.verifySignature(signerCert);
            sigInfo = sd.getSignerInfo(signerCert);
            // Only the verified signer's attribute is returned; other signers' SigningCertificate
            // values are not compared.
            signingCertificate = new SigningCertificate(sigInfo);
        }
        catch (NoSuchAlgorithmException ex)
        {
          throw new AuthenticationException(ex.toString());
        }
        catch (InvalidInputException ex)
        {
          throw new SignatureException("Could not find SigningCertificate with Verifiable Signature " + ex.toString());
        }
        catch (CertificateEncodingException ex)
        {
          throw new AuthenticationException(ex.toString());
        }
        catch (IOException ex)
        {
          throw new AuthenticationException(ex.toString());
        }
        return signingCertificate;
    }

    /**
     * Obtain the SignerInfo MLExpansionHistory
     * @param signerCert the certificate to search for
     * @return MLExpansionHistory
     * @exception AuthenticationException If the signature can't be verified or the cert could not be found
     * @exception SignatureException         Thrown if signature cannot be properly processed.
     */
    public MLExpansionHistory getMLExpansionHistory(X509Certificate signerCert) throws AuthenticationException, SignatureException
    {
        CMSSignerInfo sigInfo;
        MLExpansionHistory history=null;

        try
        {
            sd.verifySignature(signerCert);
            sigInfo = sd.getSignerInfo(signerCert);
            history = new MLExpansionHistory(sigInfo);
        }
        catch (NoSuchAlgorithmException ex)
        {
          throw new AuthenticationException(ex.toString());
        }
        catch (InvalidInputException ex)
        {
          throw new SignatureException("Could not find MLExpansionHistory with Verifiable Signature" + ex.toString());
        }
        catch (CertificateEncodingException ex)
        {
          throw new AuthenticationException(ex.toString());
        }
        catch (IOException ex)
        {
          throw new AuthenticationException(ex.toString());
        }

        // Every signer that has an expansion history must match the verified one. The failure text
        // reuses the security label message.
        Enumeration e = sd.signers();
        while(e.hasMoreElements())
        {
            sigInfo = (CMSSignerInfo)e.nextElement();
            try
            {
                MLExpansionHistory otherHistory = new MLExpansionHistory(sigInfo);
                if(!history.equals(otherHistory)) throw new AuthenticationException("ESSSecurityLabel's MUST be identical");
            }
            catch(InvalidInputException ex){}
        }
        return history;
    }

    /**
     * Obtain the SignerInfo ReceiptRequest
     * @param signerCert the certificate to search for
     * @return ReceiptRequest
     * @exception AuthenticationException If the signature can't be verified or the cert could not be found
     * @exception SignatureException Thrown if the signature cannot be properly processed.
     */
    public ReceiptRequest getReceiptRequest(X509Certificate signerCert)
      throws AuthenticationException, SignatureException
    {
        CMSSignerInfo sigInfo;
        ReceiptRequest request=null;

        try
        {
            sd.verifySignature(signerCert);
            sigInfo = sd.getSignerInfo(signerCert);
            request = new ReceiptRequest(sigInfo);
        }
        catch (NoSuchAlgorithmException ex)
        {
          throw new AuthenticationException(ex.toString());
        }
        catch (InvalidInputException ex)
        {
          throw new SignatureException("Could not find ReceiptRequest with Verifiable Signature " + ex.toString());
        }
        catch (CertificateEncodingException ex)
        {
          throw new AuthenticationException(ex.toString());
        }
        catch (IOException ex)
        {
          throw new AuthenticationException(ex.toString());
        }

        // Every signer that carries a receipt request must carry an identical one.
        Enumeration e = sd.signers();
        while(e.hasMoreElements())
        {
            sigInfo = (CMSSignerInfo)e.nextElement();
            try
            {
                ReceiptRequest otherRequest = new ReceiptRequest(sigInfo);
                if(!request.equals(otherRequest)) throw new AuthenticationException("ReceiptRequest's MUST be identical");
            }
            catch(InvalidInputException ex){}
        }
        return request;
    }

  /**
   * Generate a content type string appropriate for <code>SMTP</code>
   * @param useStandardContentTypes
   *  true  -> standard headers (i.e. "application/pkcs7-signature")
   *  false -> old headers (i.e. "application/x-pkcs7-signature")
   * @return content type
   */
  public String generateContentType( boolean useStandardContentTypes)
  {
    // The enclosed content must be data, or this cast throws. Non-null data means the content is
    // encapsulated, so the result is signed-data.
    if(((CMSDataContentInfo)sd.getEnclosed()).getData() != null)
      return (useStandardContentTypes ? "application/pkcs7-mime; smime-type=signed-data" : "application/x-pkcs7-mime; smime-type=signed-data");

    Enumeration signers = sd.signers();
    // With no data, a signer means a detached signature. With no signers either, the object can
    // only carry certificates or CRLs, which is a certs-only message.
    if(signers != null && signers.hasMoreElements())
    {
      //no enclosed data but signers present: detached signature
      return(useStandardContentTypes ? "application/pkcs7-signature" : "application/x-pkcs7-signature");
    }

    return(useStandardContentTypes ? "application/pkcs7-mime; smime-type=certs-only" : "application/x-pkcs7-mime; smime-type=certs-only");
  }

  /**
   * Generate a content type string appropriate for <code>SMTP</code>
   * using the standard content types.
   * @return content type
   */
  public String generateContentType(){ return generateContentType(true);}

  /**
   * Write the ASN.1 encoded SignedData to the receiving <code>OutputStream</code>.
   *
   * @param os   the receiving output stream.
   * @param mimeType not used.
   */
  public void writeTo(OutputStream os,String mimeType) throws IOException, MessagingException
  {
    // mimeType is ignored; the output is always the bare encoded SignedData with no MIME headers.
    sd.output(os);
  }

}
