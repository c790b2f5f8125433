/*
 * Builds, signs, parses and checks ESS signed receipts carried as CMS SignedData whose enclosed
 * content is an ESSReceipt. The creating constructors take a received signed message and pick the
 * signer whose ReceiptRequest verifies with a given certificate. From that request and any
 * mailing-list receipt policy they work out who gets the receipt, and they digest that signer's
 * signed attributes into msgSigDigest. addSignature then signs the receipt and adds msgSigDigest
 * as a signed attribute. The other constructors wrap a received receipt, which verifyReceipt
 * matches against the original message; the createReceipt flag keeps the two modes apart.
 */
package oracle.security.crypto.smime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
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
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;

import oracle.security.crypto.asn1.ASN1Date;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.cert.Attribute;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.cert.CertificateTrustPolicy;
import oracle.security.crypto.cert.GeneralNames;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.cms.CMS;
import oracle.security.crypto.cms.CMSDataContentInfo;
import oracle.security.crypto.cms.CMSSignedDataContentInfo;
import oracle.security.crypto.cms.CMSSignerInfo;
import oracle.security.crypto.cms.CMSUtils;
import oracle.security.crypto.cms.ESSReceipt;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.smime.ess.ESSException;
import oracle.security.crypto.smime.ess.ESSSecurityLabel;
import oracle.security.crypto.smime.ess.EquivalentLabels;
import oracle.security.crypto.smime.ess.MLData;
import oracle.security.crypto.smime.ess.MLExpansionHistory;
import oracle.security.crypto.smime.ess.MLReceiptPolicy;
import oracle.security.crypto.smime.ess.ReceiptRequest;
import oracle.security.crypto.smime.ess.SigningCertificate;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;
import oracle.security.crypto.util.Utils;

/**
 * This object represents an S/MIME signed receipt.
 */

public class SmimeSignedReceipt implements SmimeSignedObject  {
  /**
   * The receipt enclosed in sd; built from the chosen ReceiptRequest when creating, read back from
   * the SignedData when parsing.
   */
  private ESSReceipt receipt;
  /**
   * True for receipts being built for sending and false for received ones; verifyReceipt refuses
   * to run while it is true.
   */
  private boolean createReceipt;
  /**
   * Signer of the original message chosen by the creating constructor; its encrypted digest
   * becomes the receipt's originator signature value, and its signed attributes feed msgSigDigest.
   */
  private CMSSignerInfo signerInfo;  
  /**
   * ReceiptRequest taken from signerInfo; it supplies the signed content identifier, receiptsTo
   * and the receiptsFrom rule.
   */
  private ReceiptRequest receiptRequest;
  /**
   * Stays null for receipts built from a received SignedData, since only the creating constructors
   * fill it.
   */
  private Address[] receiptsToAddresses = null;
  private Vector signerSpecs;
  /**
   * SignedData that holds the receipt; certificates, CRLs and signatures are added to it, and
   * writeTo outputs it.
   */
  private CMSSignedDataContentInfo sd;
  private Vector certs;
  private Vector crls;
  /**
   * Digest of the original signer's encoded signed attributes, computed with that signer's digest
   * algorithm; addSignature stores it in every receipt signature. The parsing constructors leave
   * it unset.
   */
  private byte[] msgSigDigest;


  /**
   * Constructor used to create an ESSReceipt from a received
   * signed object. Here smimeSigned is the received SignedData
   * object. The signerCert object is the certificate for one of
   * the signers of the received SignedData object; the first signer
   * carrying a ReceiptRequest whose signature verifies with it is used
   * to obtain the receipt recipients and the Signed Content Identifier.
   * The messageRecipientAddresses parameter is the list of addresses of
   * the recipient generating the receipt and must not be null or empty.
   * Note, no SmimeSignedReceipt is created if smimeSigned already
   * contains a signed receipt.
   *
   * @param smimeSigned A received SignedData object
   * @param signerCert A X509Certificate corresponding to one of the
   *                   signers listed in the SignedData object
   * @param messageRecipientAddresses A Address[] of recipient addresses
   * @exception InvalidInputException thrown because of malformed input
   * @exception ESSException thrown when no signed receipt shall be
   *            generated, e.g. when the message is itself a signed
   *            receipt or contains no valid ReceiptRequest.
   */

  public SmimeSignedReceipt(SmimeSignedObject smimeSigned, X509Certificate signerCert,
                            Address[] messageRecipientAddresses)
  throws InvalidInputException, ESSException {
    // Passing no expansion history means no mailing-list receipt policy applies, and first-tier
    // requests are accepted.
    this(smimeSigned, signerCert, messageRecipientAddresses, null);
  }

  /**
   * Works like the three-argument form but also applies the receipt policy of the last MLData in
   * mlExpansionHistory. NONE aborts. INSTEAD_OF and IN_ADDITION_TO change the recipients only when
   * the request uses an explicit receipt list. Any history at all rules out first-tier requests.
   */
  public SmimeSignedReceipt (SmimeSignedObject smimeSigned, X509Certificate signerCert,
                             Address[] messageRecipientAddresses, MLExpansionHistory mlExpansionHistory)
    throws InvalidInputException, ESSException {

    // No receipt is ever issued for a receipt; both the wrapper class and a SmimeSigned flagged as
    // a signed receipt are rejected.
    if (smimeSigned instanceof SmimeSignedReceipt) {
      throw new ESSException("smime message is a signed receipt");
    }

    if (smimeSigned instanceof SmimeSigned && ((SmimeSigned)smimeSigned).isSignedReceipt()) {
      throw new ESSException("smime message is a signed receipt");
    }

    // Checked before any parsing because the receipt-list branch matches these addresses against
    // the request's list.
    if (messageRecipientAddresses == null || messageRecipientAddresses.length < 1) {
      throw new InvalidInputException("Recipient Address List can not be NULL or EMPTY");
    }

    this.createReceipt = true;
    CMSSignedDataContentInfo sdc = null;
    CMSDataContentInfo contentInfo = null;

    // Only the two SignedData carriers can supply a SignedData and its content; any other
    // SmimeSignedObject is rejected.
    if (smimeSigned instanceof SmimeSigned) {
      sdc = ((SmimeSigned)smimeSigned).getSD(); 
      contentInfo = (CMSDataContentInfo) ((SmimeSigned)smimeSigned).getCMSContentObject();
    } else if (smimeSigned instanceof SmimeMultipartSigned) {
      sdc = ((SmimeMultipartSigned)smimeSigned).getSD(); 
      contentInfo = (CMSDataContentInfo) ((SmimeMultipartSigned)smimeSigned).getCMSContentObject();
    } else
      throw new InvalidInputException("Unknown Signed Message Type");

    // The signed content must be plain id-data, because the signer signatures are verified over it
    // and the receipt records CMS.id_data as the original content type.
    if (!contentInfo.getContentType().equals(CMS.id_data))
      throw new InvalidInputException("Invalid Signed Message Content Type: " +
	       contentInfo.getContentType());

    // loop through the signers, collect their ReceiptRequests and select
    // the signer whose signature verifies with signerCert
    Enumeration signers = sdc.signers();
    // Requests from every signer are gathered, not just the chosen one's, so the check further
    // down can demand that all of them agree.
    Vector receiptRequests = new Vector();
    while (signers.hasMoreElements()) {
      CMSSignerInfo sigInfo = (CMSSignerInfo)signers.nextElement();
      ReceiptRequest rcptReq = null;

      // A signer whose ReceiptRequest cannot be built is skipped without error and adds nothing to
      // the list.
      try {
        rcptReq = new ReceiptRequest(sigInfo);
      } catch(InvalidInputException ex) {}

      if (rcptReq != null)
        receiptRequests.addElement(rcptReq);

      // Select the first verifiable signer
      if (signerInfo == null && rcptReq != null) {
        try {
          sigInfo.verifySignature(contentInfo, signerCert.getPublicKey());
          signerInfo = sigInfo;
          receiptRequest = rcptReq;
        } catch (AuthenticationException ex) {
          // Just skip this signer info
        } catch (SignatureException ex) {
          // Just skip this signer info
        }
      }
    }

    // The second condition covers messages that do carry requests, none of which verifies with
    // signerCert.
    if (receiptRequests.size () < 1 || receiptRequest == null)
      throw new ESSException("No valid ReceiptRequests Found in Message");

    // Each request is compared with the first using equals. Three identical requests pass, while
    // one differing request aborts the whole receipt.
    for (int i=1; i<receiptRequests.size(); i++) {
      if (!receiptRequests.elementAt(0).equals(receiptRequests.elementAt(i)))
        throw new ESSException("ReceiptRequests Found in Message MUST be Identical");
    }

    // receiptsTo holds GeneralNames. Only their RFC 822 names become InternetAddress objects, and
    // other name forms add nothing. A malformed address aborts with InvalidInputException.
    Vector receiptsTo = receiptRequest.getReceiptsTo();
    Vector rcptAddr = new Vector();
    GeneralNames gns = null;
    Vector em = null;
    for (int i=0; i<receiptsTo.size(); i++) {
      gns = (GeneralNames)receiptsTo.elementAt(i);
      try {
        em = gns.getRFC822Names();
        for (int j=0; em != null && j<em.size(); j++)
          rcptAddr.addElement(new InternetAddress((String)em.elementAt(j)));
      }
      catch(AddressException ex) {
        throw new InvalidInputException(ex.toString());
      }
    }

    // Stays -1 when there is no history, or when the last MLData carries no receipt policy; in
    // that case the recipient list is left as receiptsTo gave it.
    int mlReceiptPolicyType = -1;
    Vector mlReceiptNames = null;
    if (mlExpansionHistory != null) {
      // Only the last MLData entry's policy is consulted.
      MLData mlData = (MLData) mlExpansionHistory.getMLDatas().lastElement();
      MLReceiptPolicy rcptPolicy = mlData.getMLReceiptPolicy();
      if (rcptPolicy != null) {
        mlReceiptPolicyType = rcptPolicy.getMLReceiptPolicyType().getType();
        // NONE stops receipt generation. The two policies that name receivers keep their names for
        // the receipt-list branch, and any other tag is rejected as malformed input.
        if (mlReceiptPolicyType == MLReceiptPolicy.PolicyType.NONE.getType())
          throw new ESSException("No Receipts will be sent as Mail List Receipt Policy is NONE");
        else if ((mlReceiptPolicyType == MLReceiptPolicy.PolicyType.INSTEAD_OF.getType()) ||
                 (mlReceiptPolicyType == MLReceiptPolicy.PolicyType.IN_ADDITION_TO.getType()))
          mlReceiptNames = rcptPolicy.getReceiptNames();
        else
          throw new InvalidInputException("Unrecognized Mail Receipt Policy Tag: " + mlReceiptPolicyType);
      }
    }

    // A non-null AllOrFirstTier means receiptsFrom is chosen by tier; null means the request names
    // an explicit receipt list, handled in the final branch.
    if (receiptRequest.getAllOrFirstTier() != null) {
      // With ALL_RECIPIENTS the recipients come only from receiptsTo; a mailing-list policy read
      // above is not applied here.
      if (receiptRequest.getAllOrFirstTier().equals(ReceiptRequest.AllOrFirstTier.ALL_RECIPIENTS)) { 
        // The receipt ties together the signed content identifier and the original signer's
        // signature value; verifyReceipt later compares both against the original message.
        receipt = new ESSReceipt(CMS.id_data, receiptRequest.getSignedContentIdentifier(),
                                 signerInfo.getEncryptedDigest());
        sd = new CMSSignedDataContentInfo(receipt);
        this.receiptsToAddresses = new Address [rcptAddr.size()];
        for (int z=0; z<rcptAddr.size(); z++)
          receiptsToAddresses[z] = (InternetAddress)rcptAddr.elementAt(z);
        try {
          // Digest name comes from the original signer's digest algorithm, so for a SHA-256 signer
          // msgSigDigest is 32 bytes. verifyReceipt recomputes it the same way to compare.
          MessageDigest md = MessageDigest.getInstance(CMSUtils.getAlgoName(signerInfo.getDigestAlgID()));
          msgSigDigest = md.digest(Utils.toBytes(signerInfo.getSignedAttributes()));
        }
        catch(NoSuchAlgorithmException ex) {
          throw new InvalidInputException(ex.toString());
        }
      } else if (receiptRequest.getAllOrFirstTier().equals(ReceiptRequest.AllOrFirstTier.FIRST_TIER_RECIPIENTS)) { 
        // An expansion history shows the message passed through a mailing list, so this recipient
        // is not first tier and returns no receipt.
        if (mlExpansionHistory != null)
          throw new ESSException("Not a First Tier Recipient - MLExpansionHistory Present ");
        // Same receipt, recipient list and msgSigDigest as the ALL_RECIPIENTS case.
        receipt = new ESSReceipt(CMS.id_data, receiptRequest.getSignedContentIdentifier(),
                                 signerInfo.getEncryptedDigest());
        sd = new CMSSignedDataContentInfo(receipt);
        this.receiptsToAddresses = new Address [rcptAddr.size()];
        for (int z=0; z<rcptAddr.size(); z++)
          receiptsToAddresses[z] = (InternetAddress)rcptAddr.elementAt(z);
        try {
          MessageDigest md = MessageDigest.getInstance(CMSUtils.getAlgoName(signerInfo.getDigestAlgID()));
          msgSigDigest = md.digest(Utils.toBytes(signerInfo.getSignedAttributes()));
        }
        catch(NoSuchAlgorithmException ex) {
          throw new InvalidInputException(ex.toString());
        }
      } else {
        // Any other AllOrFirstTier value is refused rather than guessed at.
        throw new ESSException("Unrecognized AllOrFirstTier in ReceiptsFrom field of ReceiptRequest: "+
               receiptRequest.getAllOrFirstTier().getValue());
      }
    } else {
      // Explicit receiptsFrom list: a receipt is made only if this recipient appears in it.
      Vector rl = receiptRequest.getReceiptList();
      if (rl == null || rl.size() < 1)
        throw new ESSException("Missing/Empty ReceiptList in ReceiptsFrom field of ReceiptRequest: ");
      else {
  boolean inRecipientList = false;

  // The nested loops stop as soon as any of the recipient's addresses equals any RFC 822 name in
  // the list; names that differ only in letter case still count as a match.
  for (int i=0; !inRecipientList && i<rl.size(); i++) {
          gns = (GeneralNames)rl.elementAt(i);
          em = gns.getRFC822Names();

    for (int j=0; em!=null && !inRecipientList && j<em.size(); j++)
            for (int k=0; !inRecipientList && k<messageRecipientAddresses.length; k++)
              if (((InternetAddress)messageRecipientAddresses[k]).getAddress().equalsIgnoreCase((String) em.elementAt(j)))
                inRecipientList = true;
  }

        if (!inRecipientList)
          throw
            new ESSException("Recipient not present in ReceiptList in ReceiptsFrom field of ReceiptRequest: ");
        // Built only once the recipient is known to be on the list, so nothing is assigned when
        // the check fails.
        receipt = new ESSReceipt(CMS.id_data, receiptRequest.getSignedContentIdentifier(),
                                 signerInfo.getEncryptedDigest());
        sd = new CMSSignedDataContentInfo(receipt);

        // Mailing-list policy is applied only in this branch. With no policy, mlReceiptNames is
        // null and addr stays empty.
        if (mlExpansionHistory != null) {
          Vector addr = new Vector(); 
          for (int i=0; (mlReceiptNames != null) && i<mlReceiptNames.size(); i++) {
            gns = (GeneralNames)mlReceiptNames.elementAt(i);
            em = gns.getRFC822Names();

      // Policy receiver names go through the same RFC 822 conversion as receiptsTo, and a bad
      // address aborts the same way.
      for (int j=0; (em != null) && (j<em.size()); j++) {
              try {
                addr.addElement(new InternetAddress((String) em.elementAt(j)));
              }
              catch(AddressException ex) {
                throw new InvalidInputException(ex.toString());
              }
            }
          }

    // If receiptsTo gave 2 addresses and the policy names 1, INSTEAD_OF leaves 1 and
    // IN_ADDITION_TO leaves 3. A history without a policy keeps the 2.
    if (mlReceiptPolicyType == MLReceiptPolicy.PolicyType.INSTEAD_OF.getType()) {
            rcptAddr = addr;
          }
          else if (mlReceiptPolicyType == MLReceiptPolicy.PolicyType.IN_ADDITION_TO.getType()) {
              int vecSize = addr.size();
              for (int index=0; index < vecSize; index++) {
                rcptAddr.addElement(addr.elementAt(index));
              }
          }
  }

        // Copies the final list into the array that getReceiptsToAddresses returns.
        this.receiptsToAddresses = new Address [rcptAddr.size()];
  for (int z=0; z<rcptAddr.size(); z++)
          receiptsToAddresses[z] = (InternetAddress)rcptAddr.elementAt(z);

        try {
          // Same msgSigDigest computation as in the tier branches.
          MessageDigest md = MessageDigest.getInstance(CMSUtils.getAlgoName(signerInfo.getDigestAlgID()));
          msgSigDigest = md.digest(Utils.toBytes(signerInfo.getSignedAttributes()));
        }
        catch(NoSuchAlgorithmException ex) {
          throw new InvalidInputException(ex.toString());
        }
      }
    }
  }

  /**
   * Constructor used to create an ESSReceipt from a received
   * SmimeSigned object containing a SignedReceipt, or from another
   * SmimeSignedReceipt.
   *
   * @param smimeObj A SignedData receiving SmimeSigned object
   * @exception InvalidInputException thrown because of malformed input
   */

  public SmimeSignedReceipt(SmimeSignedObject smimeObj) throws InvalidInputException {
    // Accepts only objects that already hold a signed receipt, so getSD below is reached only for
    // the two receipt-carrying types.
    if (!(smimeObj instanceof SmimeSigned && ((SmimeSigned)smimeObj).isSignedReceipt()) &&
        !(smimeObj instanceof SmimeSignedReceipt))
      throw new InvalidInputException("Expected signed receipt");
    // Parsing mode: verifyReceipt may run, and msgSigDigest and receiptsToAddresses stay unset.
    createReceipt = false;
    if (smimeObj instanceof SmimeSigned)
      sd = ((SmimeSigned)smimeObj).getSD();
    else
      sd = ((SmimeSignedReceipt)smimeObj).getSD();
    // The SignedData's enclosed content is taken as the receipt.
    receipt = (ESSReceipt)sd.getEnclosed();
  }

  /**
   * Constructor used to create a new signed receipt from an unsigned
   * ESSReceipt.
   *
   * @param receipt the unsigned receipt (without any signers)
   * @param msgSigDigest the message signature digest (msgSigDigest) computed for
   *                the SignedData object of the original message
   * @param receiptsToAddresses the 'to' or 'cc' header addresses to use for the
   *                receipt
   */

  public SmimeSignedReceipt (ESSReceipt receipt, byte[] msgSigDigest, Address[]
                              receiptsToAddresses) {
    // The caller supplies the digest and addresses already computed, so no original message is
    // needed; the object is in creating mode.
    this.createReceipt = true;
    this.receipt = receipt;
    this.msgSigDigest = msgSigDigest;
    this.receiptsToAddresses = receiptsToAddresses;
    this.sd = new CMSSignedDataContentInfo(receipt);
  }

  /**
   * Rejects any SignedData whose enclosed content type is not id_ct_receipt, before the enclosed
   * content is cast to a receipt.
   */
  SmimeSignedReceipt(CMSSignedDataContentInfo sd) throws InvalidInputException {
    this.sd = sd;
    if (!sd.getEnclosedContentType().equals(CMS.id_ct_receipt))
      throw new InvalidInputException("expected signed receipt");
    this.receipt = (ESSReceipt)sd.getEnclosed();
    this.createReceipt = false;
  }

  /**
   * Parses a SignedData from the stream and then applies the receipt content-type check of the
   * constructor above.
   */
  public SmimeSignedReceipt (InputStream is) throws IOException {
    this(new CMSSignedDataContentInfo(is));
  }

  /**
   * Adds to the SignedData, so the certificate goes out with the receipt.
   */
  public void addCertificate(X509Certificate cert) {
    sd.addCertificate(cert);
  }

  public void addCRL(CRL crl) {
    sd.addCRL(crl);
  }

  /**
   * Signs with msgSigDigest as the only signed attribute.
   */
  public void addSignature(PrivateKey signerKey, X509Certificate signerCert,
                           AlgorithmIdentifier digestAlgID)
    throws NoSuchAlgorithmException, SignatureException, InvalidKeyException,
           IOException, CertificateEncodingException {
    addSignature(signerKey, signerCert, digestAlgID, (AttributeSet) null);
  }

  public void addSignature(PrivateKey signerKey, X509Certificate signerCert,
                           AlgorithmIdentifier digestAlgID, Date timeStamp)
    throws NoSuchAlgorithmException, SignatureException, InvalidKeyException,
           IOException, CertificateEncodingException {
    // No capabilities attribute.
    addSignature(signerKey, signerCert, digestAlgID, timeStamp, null);
  }

  public void addSignature(PrivateKey signerKey, X509Certificate signerCert,
                           AlgorithmIdentifier digestAlgID, SmimeCapabilities
                           smimeCaps)
    throws NoSuchAlgorithmException, SignatureException, InvalidKeyException,
           IOException, CertificateEncodingException {
    addSignature(signerKey, signerCert, digestAlgID, null, smimeCaps);
  }

  public void addSignature(PrivateKey signerKey, X509Certificate signerCert,
                           AlgorithmIdentifier digestAlgID, Date timeStamp,
                           SmimeCapabilities smimeCaps)
    throws NoSuchAlgorithmException, SignatureException, InvalidKeyException,
           IOException, CertificateEncodingException {
    AttributeSet authAttribs = null;
    // A set is created only if there is something to put in it; otherwise null is passed on and
    // becomes an empty set in the final overload.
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
   * All signing overloads end here. The signing algorithm name is built from the key algorithm and
   * the digest name, and initSign fails early if the key is unusable.
   */
  public void addSignature(PrivateKey signerKey, X509Certificate signerCert,
                           AlgorithmIdentifier digestAlgID, AttributeSet signedAttributes)
    throws NoSuchAlgorithmException, SignatureException, InvalidKeyException,
           IOException, CertificateEncodingException {
    Signature signature =
      Signature.getInstance(CMSUtils.getSigAlgName(signerKey.getAlgorithm(),
                                                   CMSUtils.getAlgoName(digestAlgID)));

    signature.initSign(signerKey);

    // Signature algorithm identifier recorded in the SignerInfo, derived from the private key's
    // algorithm.
    AlgorithmIdentifier digestEncryptionAlgID =
      CMSUtils.getAlgoID(signerKey.getAlgorithm());

    // need to clone the signed attributes
    AttributeSet authAttribs = (signedAttributes == null) ? new AttributeSet()
      : (AttributeSet)signedAttributes.clone();
    // Every receipt signature carries msgSigDigest; verifyReceipt demands exactly one value and
    // compares it with the digest recomputed from the original message.
    authAttribs.addAttribute(Smime.id_aa_msgSigDigest,
                             new ASN1OctetString(msgSigDigest)); 

    sd.addSignature(authAttribs, signerKey, signerCert, digestAlgID,
                    digestEncryptionAlgID, null);
  }

  /**
   * Package-level access so other SMIME classes and the copying constructor can reach the
   * SignedData.
   */
  CMSSignedDataContentInfo getSD () {
    return sd;
  }

  /**
   * Null for receipts built from a received SignedData.
   */
  public Address[] getReceiptsToAddresses() {
    return receiptsToAddresses;
  }

  public ESSReceipt getEnclosedReceipt () {
    return receipt;
  }

  /**
   * Wraps the encoded receipt in a MIME body part.
   */
  public MimeBodyPart getEnclosedBodyPart ()
    throws InvalidInputException, MessagingException {
    return new MimeBodyPart(new UnsyncByteArrayInputStream(Utils.toBytes(receipt)));
  }

  /**
   * Certificate, CRL and signer accessors return null if no SignedData is set.
   */
  public Vector getCertificates() {
    if (sd == null)
      return null;

    return sd.getCertificates();
  }

  public Vector getCRLs() {
    if (sd == null)
      return null;

    return sd.getCRLs();
  }

  public Enumeration signers() {
    if (sd == null)
      return null;

    return sd.signers();
  }

  /**
   * Checks only the signature. Checked CMS and encoding failures are turned into
   * AuthenticationException, so callers handle just two exception types.
   */
  public void verifySignature(X509Certificate signerCert)
    throws AuthenticationException, SignatureException {
    try {
      sd.verifySignature(signerCert);
    }
    catch (NoSuchAlgorithmException ex) {
      throw new AuthenticationException(ex.toString());
    }
    catch (IOException ex) {
      throw new AuthenticationException(ex.toString());
    }
    catch (CertificateEncodingException ex) {
      throw new AuthenticationException(ex.toString());
    }
  }

  /**
   * Before the signature is checked, the signer certificate's email must match one of the sender
   * addresses; a null list fails outright.
   */
  public void verifySignature (X509Certificate signerCert, Address[] senderAddresses)
    throws AuthenticationException, SignatureException {

    if (senderAddresses == null)
      throw new AuthenticationException("No 'sender' or 'from' addresses found.");

    SmimeUtils.checkEmailAddress(signerCert, senderAddresses);

    try {
      sd.verifySignature(signerCert);
    }
    catch (NoSuchAlgorithmException ex) {
      throw new AuthenticationException(ex.toString());
    }
    catch (IOException ex) {
      throw new AuthenticationException(ex.toString());
    }
    catch (CertificateEncodingException ex) {
      throw new AuthenticationException(ex.toString());
    }
  }

  /**
   * Validates the signer chain against the given trust policy.
   */
  public void verify(CertificateTrustPolicy trustPolicy)
    throws AuthenticationException {
    sd.verify(trustPolicy);
  }

  public void verify(CertificateTrustPolicy trustPolicy, Address[]
                      senderAddresses)
    throws AuthenticationException {
    // Wraps the policy in MailTrustPolicy so the sender addresses are checked together with trust.
    sd.verify(new MailTrustPolicy(trustPolicy, senderAddresses));
  }

  /**
   * Only for received receipts. Finds the original signer whose request carries the receipt's
   * signed content identifier, verifies the receipt signer, then compares content type, originator
   * signature value and msgSigDigest with the original message.
   */
  public void verifyReceipt
    (SmimeSignedObject originalSmimeSignedObject, X509Certificate signerCert)
    throws AuthenticationException {

    if (createReceipt)
      throw new AuthenticationException("not allowed: receipt is being created");

    ReceiptRequest origReceiptRequest = null;
    byte [] osv = null;
    byte [] origMsgSigDigest = null;

    // Stops at the first original signer whose request matches. A signer without a request is
    // skipped, and one whose identifier differs is reset to null so the search goes on.
    for (Enumeration e = originalSmimeSignedObject.signers (); origReceiptRequest == null && e.hasMoreElements (); ) {
      CMSSignerInfo origSignerInfo = (CMSSignerInfo)e.nextElement ();
      try {
        origReceiptRequest = new ReceiptRequest(origSignerInfo);
        osv = origSignerInfo.getEncryptedDigest();
  try {
       MessageDigest md =
          MessageDigest.getInstance(CMSUtils.getAlgoName(origSignerInfo.getDigestAlgID()));
       // Same computation as the creating constructor, so a genuine receipt's msgSigDigest equals
       // this value.
       origMsgSigDigest = md.digest(Utils.toBytes(origSignerInfo.getSignedAttributes()));
        }
        catch(NoSuchAlgorithmException ex) {
        }
        if (!Utils.areEqual (origReceiptRequest.getSignedContentIdentifier (), receipt.getSignedContentIdentifier ())) {
          origReceiptRequest = null;
          osv = null;
          origMsgSigDigest = null;
        }
      } catch (InvalidInputException ex) {
        // Just skip this signer info
      }
    }

    // None of the original signers asked for a receipt with this identifier.
    if (origReceiptRequest == null)
      throw new AuthenticationException
       ("The receipt received and the receipt request " +
        "contained in the original SmimeSignedObject do not " +
        "correspond i.e. signed content identifier do not match");

    try {
      // Finds the receipt signer by the issuer and serial number of signerCert; if several match,
      // the last one is used.
      IssuerAndSerialNo iasn = new IssuerAndSerialNo (new X509 (signerCert.getEncoded ()));
      CMSSignerInfo si = null;
      for (Enumeration e = sd.signers () ; e.hasMoreElements () ; ) {
        CMSSignerInfo tmp = (CMSSignerInfo)e.nextElement ();
        if (tmp.getIssuer ().equals (iasn.getIssuer ()) &&
            tmp.getSerialNo ().equals (iasn.getSerialNo ()))
          si = tmp;
      }
      if (si == null)
        throw new AuthenticationException ("signer is unknown");
      try {
       // Any failure while verifying the receipt signature becomes AuthenticationException.
       si.verifySignature (sd.getEnclosed (), signerCert.getPublicKey ());
      } catch (Exception ex) {
       throw new AuthenticationException("Unable to verify Receipt Signature:  "+ex.toString());
      }

      // The content type in the receipt must equal the original SignedData's enclosed content
      // type. Any original that is not multipart is treated as SmimeSigned.
      if (!(originalSmimeSignedObject instanceof SmimeMultipartSigned
            ? ((SmimeMultipartSigned) originalSmimeSignedObject).getSD()
            : ((SmimeSigned) originalSmimeSignedObject).getSD()
         ).getEnclosedContentType(
        ).equals (receipt.getReceiptContentType ()))
        throw new AuthenticationException
          ("The receipt received and the receipt request " +
           "contained in the original SmimeSignedObject do not " +
           "have matching Content Type Values");
      // The receipt must carry the exact signature value of the original signer whose request
      // matched.
      if (!Utils.areEqual (osv, receipt.getOriginatorSignatureValue ()))
        throw new AuthenticationException
          ("The receipt received and the receipt request " +
           "contained in the original SmimeSignedObject do not " +
           "have matching Originator Signature Values");

   // msgSigDigest is read from the signer found above, who has just verified, not from any other
   // signer.
   Attribute vals = si.getSignedAttributes().getAttribute(Smime.id_aa_msgSigDigest);
   if (vals == null)
       throw new AuthenticationException
        ("SignedAttribute msgSigDigest Values is NULL");
   // Must have exactly one value; zero or several are rejected before the value is read.
   if (vals.getValues().size() != 1)
       throw new AuthenticationException
        ("SignedAttribute msgSigDigest Must Be Single Valued");
   byte[] receiptMsgSigDigest = ((ASN1OctetString)vals.getValues().elementAt(0)).getValue();
   // Ties the receipt to the original signer's signed attributes, not only to its signature value.
   if (!Utils.areEqual(receiptMsgSigDigest, origMsgSigDigest))
        throw new AuthenticationException
          ("The receipt received and the receipt request " +
           "contained in the original SmimeSignedObject do not " +
           "have matching msgSigDigest Values");
      
    }
    catch (CertificateEncodingException ex) {
        throw new AuthenticationException(ex.toString());
    }
    catch (IOException ex) {
        throw new AuthenticationException(ex.toString());
    }
  }

  /**
   * Verifies the signature first, then reads the label of signerCert's signer. A missing label is
   * reported as SignatureException.
   */
  public ESSSecurityLabel getESSSecurityLabel (X509Certificate signerCert)
    throws AuthenticationException, SignatureException {
    ESSSecurityLabel vsl = null;

    try {
      sd.verifySignature(signerCert);
      CMSSignerInfo sigInfo = sd.getSignerInfo(signerCert);
      vsl = new ESSSecurityLabel(sigInfo);
    }
    catch (NoSuchAlgorithmException ex) {
      throw new AuthenticationException(ex.toString());
    }
    catch(InvalidInputException ex) {
      throw new SignatureException
       ("Could not find ESSSecurityLabel's with Verifiable Signature");
    }
    catch (IOException ex) {
      throw new AuthenticationException(ex.toString());
    }
    catch (CertificateEncodingException ex) {
      throw new AuthenticationException(ex.toString());
    }

    // Every other signer carrying a label must have an equal one; signers without a label are
    // skipped.
    for (Enumeration e = sd.signers(); e.hasMoreElements(); ) {
      CMSSignerInfo sigInfo = (CMSSignerInfo)e.nextElement();
      try {
        ESSSecurityLabel sl = new ESSSecurityLabel(sigInfo);
        if (!vsl.equals(sl))
          throw new AuthenticationException("ESSSecurityLabels MUST be identical");
      }
      catch(InvalidInputException ex) {
      }
    }

    return vsl;
  }

  /**
   * Same pattern as getESSSecurityLabel: verify, read from signerCert's signer, then require every
   * signer with labels to agree.
   */
  public EquivalentLabels getEquivalentLabels (X509Certificate signerCert)
    throws AuthenticationException, SignatureException {
    EquivalentLabels labels = null;

    try {
      sd.verifySignature(signerCert);
      CMSSignerInfo sigInfo = sd.getSignerInfo(signerCert);
      labels = new EquivalentLabels(sigInfo);
    }
    catch (NoSuchAlgorithmException ex) {
      throw new AuthenticationException(ex.toString());
    }
    catch(InvalidInputException ex) {
      throw new SignatureException
       ("Could not find EquivalentLabels with Verifiable Signature");
    }
    catch (IOException ex) {
      throw new AuthenticationException(ex.toString());
    }
    catch (CertificateEncodingException ex) {
      throw new AuthenticationException(ex.toString());
    }

    for (Enumeration e = sd.signers(); e.hasMoreElements(); ) {
      CMSSignerInfo sigInfo = (CMSSignerInfo)e.nextElement();
      try {
        EquivalentLabels otherLabels = new EquivalentLabels(sigInfo);
        if (!labels.equals(otherLabels))
          throw new AuthenticationException("EquivalentLabels MUST be identical");
      }
      catch(InvalidInputException ex) {
      }
    }

    return labels;

  }

  /**
   * Verifies and then returns signerCert's signer's attribute; unlike the neighbouring getters,
   * other signers are not cross-checked.
   */
  public SigningCertificate getSigningCertificate(X509Certificate signerCert) 
    throws AuthenticationException, SignatureException { 

    SigningCertificate signingCertificate = null;
    try {
      sd.verifySignature(signerCert);
      CMSSignerInfo sigInfo = sd.getSignerInfo(signerCert);
      signingCertificate = new SigningCertificate(sigInfo);
    }
    catch (NoSuchAlgorithmException ex) {
      throw new AuthenticationException(ex.toString());
    } catch(InvalidInputException ex) {
      throw new SignatureException
       ("Could not find SigningCertificate with Verifiable Signature");
    } catch (IOException ex) {
      throw new AuthenticationException(ex.toString());
    } catch (CertificateEncodingException ex) {
      throw new AuthenticationException(ex.toString());
    }
    return signingCertificate;
  }

  /**
   * Verifies, reads the history from signerCert's signer, and rejects it if any other signer
   * carries a different history.
   */
  public MLExpansionHistory getMLExpansionHistory
    (X509Certificate signerCert)
    throws AuthenticationException, SignatureException {

    MLExpansionHistory history = null;

    try {
      sd.verifySignature(signerCert);
      CMSSignerInfo sigInfo = sd.getSignerInfo(signerCert);
      history = new MLExpansionHistory(sigInfo);
    }
    catch (NoSuchAlgorithmException ex) {
      throw new AuthenticationException(ex.toString());
    }
    catch(InvalidInputException ex) {
      throw new SignatureException
       ("Could not find MLExpansionHistory's with Verifiable Signature");
    }
    catch (IOException ex) {
      throw new AuthenticationException(ex.toString());
    }
    catch (CertificateEncodingException ex) {
      throw new AuthenticationException(ex.toString());
    }

    for (Enumeration e = sd.signers(); e.hasMoreElements(); ) {
      CMSSignerInfo sigInfo = (CMSSignerInfo)e.nextElement();
      try {
        MLExpansionHistory otherHistory = new MLExpansionHistory(sigInfo);
        if (!history.equals(otherHistory))
          throw new AuthenticationException("MLExpansionHistory MUST be identical");
      }
      catch(InvalidInputException ex) {
      }
    }

    return history;
  }

  /**
   * Verifies, reads the request from signerCert's signer, and requires every signer that has a
   * request to carry an equal one.
   */
  public ReceiptRequest getReceiptRequest(X509Certificate signerCert)
    throws AuthenticationException, SignatureException {

    ReceiptRequest request = null;

    try {
      sd.verifySignature(signerCert);
      CMSSignerInfo sigInfo = sd.getSignerInfo(signerCert);
      request = new ReceiptRequest(sigInfo);
    }
    catch (NoSuchAlgorithmException ex) {
      throw new AuthenticationException(ex.toString());
    }
    catch(InvalidInputException ex) {
      throw new SignatureException
       ("Could not find ReceiptRequest's with Verifiable Signature" + ex.toString());
    }
    catch (CertificateEncodingException ex) {
      throw new AuthenticationException(ex.toString());
    }
    catch (IOException ex) {
      throw new AuthenticationException(ex.toString());
    }

    for (Enumeration e = sd.signers(); e.hasMoreElements(); ) {
      CMSSignerInfo sigInfo = (CMSSignerInfo)e.nextElement();
      try {
        ReceiptRequest otherRequest = new ReceiptRequest(sigInfo);
        if (!request.equals(otherRequest))
          throw new AuthenticationException("ReceiptRequest MUST be identical");
      }
      catch(InvalidInputException ex) {
      }
    }

    return request;
  }

  /**
   * Chooses between the standard media type and the older x- prefixed form, both tagged
   * signed-receipt.
   */
  public String generateContentType (boolean useStandardContentTypes) {
    if (useStandardContentTypes)
      return "application/pkcs7-mime; smime-type=signed-receipt";
    else
      return "application/x-pkcs7-mime; smime-type=signed-receipt";
  }

  /**
   * Defaults to the standard media type.
   */
  public String generateContentType () {
    return generateContentType (true);
  }

  /**
   * Writes the encoded SignedData holding the receipt to the stream.
   */
  public void writeTo (OutputStream os, String mimeType) throws java.io.IOException, MessagingException {
     sd.output (os);
  }

}
