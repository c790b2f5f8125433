package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Set;
import oracle.security.crypto.asn1.ASN1SetInputStream;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.cert.CertificateTrustPolicy;
import oracle.security.crypto.cert.CertificateVerifier;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.util.FixedByteArrayOutputStream;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * class representing the CMS <i>signedData</i> object initialized from
 * an input stream, and to which Signer
 * and Certificate/CRL information may optionally be added.
 */
public class CMSSignedDataContentInfo extends CMSContentInfo
{
  /**
   * Only 1 or 3 are written or accepted. The value is set only when the encoding is built or input
   * is parsed.
   */
  private ASN1Integer     version;
  private CMSContentInfo contentInfo;
  private Vector          certificates;
  private Vector          crls;
  /**
   * Keys are IssuerAndSerialNo for issuer-named signers and the hex string of the SPKI for
   * key-identifier signers. getSignerInfo, addSignerInfo and inputContent must all use this same
   * scheme. A signer added twice under the same key replaces the earlier entry.
   */
  private Hashtable       sigTable;
  /**
   * Passed negated to EncapsulatedContentInfo when encoding, so true writes the content as
   * detached.
   */
  private boolean createExternalSignature = false;
  /**
   * encoded content, created on demand and kept until a property changes.
   */
  private byte [] exposedContent = null;

  /**
   * Create a CMS <i>signedData</i> object that is progressively
   * constructable.
   *
   * @see #setEnclosed
   */
  public CMSSignedDataContentInfo()
  {
    // contentInfo and sigTable stay null here. getExposedContent then returns null and
    // isDegenerate reports false.
    super(CMS.id_signedData);
  }

  /**
   * Create a CMS <i>signedData</i> object that encloses
   * some existing CMS object.
   * The embodied content may be modified through a call to setEnclosed.
   * The 'detached' status of the resulting CMS 'signed-data' object
   * depends on the corresponding status of the enclosed CMS object data.
   * In other words, 'detachedness' is propagated from the enclosed CMS
   * object into the current object.
   * @param  contentInfo The inner CMS object representing the content of
   * this CMS 'signed-data' object.
   */
  public CMSSignedDataContentInfo(CMSContentInfo contentInfo)
  {
    super(CMS.id_signedData);
    if (contentInfo == null)
      throw new IllegalArgumentException("Null Content Info");
    this.contentInfo = contentInfo;
    // Created here so signers can be added right away.
    sigTable = new Hashtable();
  }

  /**
   * Create a CMS <i>signedData</i> object from
   * its ASN.1 encoded representation contained in an input stream.
   * The signed-data object,
   * in turn, may contain one or more inner content objects.
   * @param  is      input stream containing encoded CMS 'signed-data' object.
   * @exception IOException If an I/O error occurs while reading incoming
   *                          stream.
   */
  public CMSSignedDataContentInfo(InputStream is)
    throws IOException
  {
    super(CMS.id_signedData);
    input(is);
  }

  /**
   * The supplied bytes are returned as the encoding until the next update() clears them.
   */
  protected void setExposedContent(byte [] expContent)
  {
    this.exposedContent = expContent;
  }

  protected byte [] getExposedContent()
  {
    // Built once and reused; every mutator calls update(), which clears the cache so the next call
    // rebuilds it.
    if(this.exposedContent == null)
    {
      if( this.contentInfo == null )
        return null;

      try
      {
        UnsyncByteArrayOutputStream sdStore =
          new UnsyncByteArrayOutputStream();
        // The version is 1 unless a signer uses SPKI, a certificate is not X.509, or the content
        // type is not id_data. Any one of these forces version 3.
        boolean version1 = true;
        // if we have any thing in signerInfo that is having SPKI, there we
        //  have to use version 3
        Enumeration e;
        if(sigTable != null)
        {
          e = sigTable.elements();
          // Stops at the first SPKI signer, since one is enough to force version 3.
          while (e.hasMoreElements() && version1)
          {
            CMSSignerInfo si = (CMSSignerInfo)e.nextElement();
            if(si.isSPKI())
              version1 = false;
          }
        }
        if(certificates != null && version1)
        {
          // check if we have other then X.509 certificate, if present used
          //  version 3
          Enumeration k = certificates.elements();
          while (k.hasMoreElements() && version1)
          {
            Certificate cert = (Certificate)k.nextElement();
            // addCertificates accepts elements of any type, so non-X.509 entries can reach this
            // check.
            if( !( cert instanceof X509Certificate) )
            version1 = false;
          }
        }

        // content of any type other than plain data also requires
        //  version 3
        if (version1 && !(contentInfo.getContentType()).equals(CMS.id_data))
          version1 = false;

        if (version1)
          version = new ASN1Integer(1L);
        else
          version = new ASN1Integer(3L);

        // Fields follow the signedData order: version, digestAlgorithms, encapContentInfo, [0]
        // certificates, [1] crls, signerInfos.
        version.output(sdStore);
        // The table's keys remove duplicates, so signers sharing a digest algorithm contribute one
        // entry. The value is only a placeholder. The set's order is the table's order, not the
        // signers' order.
        Hashtable digestAlgIDs = new Hashtable();
        // A null sigTable throws NullPointerException here, which is reported below as an
        // uninitialized object.
        e = sigTable.elements();
        while (e.hasMoreElements())
        {
          CMSSignerInfo si = (CMSSignerInfo)e.nextElement();
          digestAlgIDs.put(si.getDigestAlgID(), "NOTHING");
        }
        new ASN1Set(digestAlgIDs.keys()).output(sdStore);
        new EncapsulatedContentInfo(contentInfo,
            !createExternalSignature).output(sdStore);

        Vector certificatesX509 = null;
        if (certificates != null)
          certificatesX509 = CMSUtils.toX509Vector(certificates);

        // The certificates go under implicit tag [0] and are written only when a certificate
        // vector exists.
        if (certificatesX509 != null)
          ASN1GenericConstructed.outputValue(sdStore,
              new ASN1Set(certificatesX509).elements(), 0);

        // The CRLs go under implicit tag [1] and are omitted when no CRL was added.
        if (crls != null)
          ASN1GenericConstructed.outputValue(sdStore,
              new ASN1Set(crls).elements(), 1);
        new ASN1Set(sigTable.elements()).output(sdStore);

        // add outer sequence tag
        byte [] buf=sdStore.toByteArray();
        // The body is written first so its length is known for the SEQUENCE header. Header and
        // body are then copied into one buffer of exactly the combined size.
        byte [] hdrbuf=Utils.toBytes(ASN1Sequence.makeHeader(buf.length));
        FixedByteArrayOutputStream bos =
          new FixedByteArrayOutputStream(hdrbuf.length+buf.length);
        bos.write(hdrbuf, 0, hdrbuf.length);
        bos.write(buf, 0, buf.length);
        this.exposedContent = bos.toByteArray();
      }
      catch (IOException ex)
      {
        throw new StreamableOutputException(ex.toString());
      }
      catch (NullPointerException ex)
      {
        throw new StreamableOutputException("CMS Object is " +
            "not initialized: " + ex.toString());
      }
      catch (CertificateEncodingException ex)
      {
        throw new StreamableOutputException("Error while encoding the " +
            "Certificate");
      }
    }

    return this.exposedContent;
  }



  /**
   * Determine whether the CMS <i>signedData</i> object is <i>degenerate</i>.
   * A signed-data object is degenerate if no signer-info objects
   * are associated with the it. Such objects are used for the dissemination
   * of certificates and CRLs.
   * @return  true if there are no signer objects associated
   *			with this CMS 'signed-data' object;
   *		false otherwise
   */
  public boolean isDegenerate()
  {
    // With no content, the object is reported as not degenerate, even when it has no signers.
    if (contentInfo == null)
      return false;

    if (sigTable.size() == 0)
      return true;
    else
      return false;
  }

  /**
   * Determine whether the 'signed-data' object is <i>detached-signature</i>
   * (external signature). A 'signed-data' object contains an external
   * signature if it contains a signature but no content (for example, a
   * separate signature file).
   * @return  true if the CMS 'signed-data' object is external signaure
   *		( one or more signer-info objects are associated with
   *      the CMS 'signed-data' object), and the this object does not
   *      encapsulate the signed content;
   *		false otherwise
   */
  public boolean isExternalSignature()
  {
    // Requires at least one signer as well as detached content.
    if (contentInfo == null)
      return false;

    if (sigTable.size() == 0)
      return false;
    else
      return contentInfo.isDetached();
  }

  /**
   * Set whether this CMS 'signed-data' object is written as an external
   * signature, with the content detached.
   * @param createExternalSignature true for create CMS 'signed-data' object as
   *                                  external signature by setting content
   *                                  to detached, false for enclose
   *                                  the CMS object under this
   *                                  'signed-data' object
   */
  public void writeExternalSignature(boolean createExternalSignature)
  {
    // update() drops the cached encoding so the new flag takes effect on the next output.
    this.createExternalSignature = createExternalSignature;
    update();
  }

  /**
   * Determine whether the enclosed content is <i>detached</i>.
   * The enclosed content of a signed-data object which has been
   * initialized using an input stream maintains the same
   * detached state as the input content object itself.
   * @return true if the enclosed content is detached;
   *		false otherwise
   */
  public boolean isDetached()
  {
    // With no content set, the object counts as detached.
    if (contentInfo == null)
      return true;

    ASN1ObjectID cType = contentInfo.getContentType();
    // nested CMS objects are never reported as detached; only the
    //  immediate enclosed content is examined
    if(cType.equals(CMS.id_digestedData) ||
        cType.equals(CMS.id_signedData) ||
        cType.equals(CMS.id_ct_authData) ||
        cType.equals(CMS.id_encryptedData) ||
        cType.equals(CMS.id_envelopedData))
      return false;
    return contentInfo.isDetached();
  }

  /**
   * Replace wrapped data in this CMS 'signed-data' object with a specified
   * CMS object.
   * @param  content     the specified CMS object.
   */
  public void setEnclosed(CMSContentInfo content)
  {
    if (content == null)
      throw new IllegalArgumentException("Null Content Info");

    // Existing signer infos are kept as they are; they are not recomputed over the new content.
    // An object made with the no-argument constructor gets its signer table here.
    if (sigTable == null)
      sigTable = new Hashtable();
    this.contentInfo = content;
    update();
  }

  /**
   * Return the CMS object nested inside this 'signed-data' object.
   * @return the CMS object encapsulated by this 'signed-data' object.
   *             null is no content has be set
   */
  public CMSContentInfo getEnclosed()
  {
    return contentInfo;
  }

  /**
   * Return Enclosed content type.
   * @return Enclosed content type.
   */
  public ASN1ObjectID getEnclosedContentType()
  {
    return contentInfo.getContentType();
  }

  /**
   * version is null until the encoding has been built or parsed.
   */
  public BigInteger getVersionNumber()
  {
    return version.getValue();
  }

  public ASN1Integer getVersion()
  {
    return version;
  }

  /**
   * return an enumeration of the 'signerInfo' objects contained
   * in the signed data object. The resulting elements are all of type
   * <b>CMSSignerInfo</b>.
   * @see #getSignerInfo(X509Certificate)
   */
  public Enumeration signers()
  {
    return sigTable.elements();
  }

  /**
   * return a description of the signed data object.
   * @return string describing the object.
   */
  public String toString()
  {
    if (isDegenerate())
      return "degenerate CMS 'signed-data' object";

    String detachedLabel = isDetached() ? " Detached " : "";
    String degenerateLabel = isDegenerate() ? " Degenerate " : "";
    String externalLabel = isExternalSignature() ? " ExternalSignature " : "" ;

    StringBuffer sb = new StringBuffer(detachedLabel + degenerateLabel + externalLabel +
        "CMS 'signedData' object, " + "encloses \n");
    // A built object gets its version when the encoding is first made.
    if (version == null)
      getExposedContent();

    sb.append(contentInfo.toString());
    sb.append("Version: " +version.intValue()+"\n");
    sb.append(", " + Utils.plural(sigTable.size(), "signature"));
    if (certificates != null)
      sb.append(", " + Utils.plural(certificates.size(), "certificate"));
    if (crls != null)

      sb.append(", " + Utils.plural(crls.size(), "CRL"));

    return sb.toString();
  }

  /**
   * return any certificates associated with the CMS object.
   * @return a vector of certificates; <b>null</b>, if there are none.
   */
  public Vector getCertificates()
  {
    // Returns the stored vector itself; changes made through it do not clear the cached encoding.
    return certificates;
  }

  /**
   * return any CRLs associated with the CMS object.
   * @return a vector of CRLs; <b>null</b>, if there are none.
   */
  public Vector getCRLs()
  {
    return crls;
  }

  /**
   * return the signer info object for the signer represented
   * by the specified certificate.
   * @param signerCert a certificate of the signer whose 'signed-info' object is to be retrieved.
   * @return the signer info object whose identifier corresponds to
   *         a key certified by the specified certificate.
   * @exception SignatureException If no such signer is present
   */
  public CMSSignerInfo getSignerInfo(X509Certificate signerCert)
    throws NoSuchAlgorithmException, SignatureException, IOException,
           CertificateEncodingException
  {
    // The lookup order follows the sigTable key scheme: issuer and serial number first, then the
    // hex SPKI-160, then the hex SPKI-64.
    CMSSignerInfo si = (CMSSignerInfo)sigTable.get(
        new IssuerAndSerialNo(new X509(signerCert.getEncoded())));
    if (si == null)
      si = ((CMSSignerInfo)sigTable.get(Utils.toHexString(
              CMSUtils.generateSPKI160(signerCert))));
    if (si == null)
      si = ((CMSSignerInfo)sigTable.get(Utils.toHexString(
              CMSUtils.generateSPKI64(signerCert))));

    if (si == null)
      throw new SignatureException("Signer is not present");

    return si;
  }

  /**
   * The full encoding is produced on every call, so equal hash codes mean byte-identical
   * encodings, apart from string collisions.
   */
  public int hashCode()
  {
    try
    {
      UnsyncByteArrayOutputStream bos =
        new UnsyncByteArrayOutputStream();
      output(bos);
      return (new String(bos.toByteArray())).hashCode();
    }
    catch (IOException ex)
    {
      throw new StreamableOutputException(ex.toString());
    }
  }

  public boolean equals(Object obj)
  {
    if( !(obj instanceof CMSSignedDataContentInfo) )
      return false;

    // Equality rests on the encoded bytes.
    return Utils.areEqual(Utils.toBytes(this), Utils.toBytes((CMSSignedDataContentInfo) obj));
  }


  /**
   * add a certificate to the collection of certificates kept in the CMS object.
   * @param cert the certificate to be added (generally corresponding to a signer)
   */
  public void addCertificate(X509Certificate cert)
  {
    if (certificates == null)
      certificates = new Vector();

    // Duplicates are not filtered; the same certificate added twice is encoded twice.
    certificates.addElement(cert);
    update();
  }

  /**
   * add a CRL to the collection of CRLs kept in the CMS object.
   * @param crl the CRL to be added
   */
  public void addCRL(CRL crl)
  {
    if (crls == null)
      crls = new Vector();
    crls.addElement(crl);
    update();
  }

  /**
   * add a vector of certificates to those in the CMS object.
   * @param certs the certificates to be added (generally corresponding to a signer)
   */
  public void addCertificates(Vector certs)
  {
    if (certs != null)
    {
      if (certificates == null)
        certificates = new Vector();
      // Elements are copied one by one without a type check, and update() runs only when certs is
      // non-null.
      int j = certs.size();
      for (int i = 0;i < j;i++)
        certificates.addElement(certs.elementAt(i));
      update();
    }
  }

  /**
   * add a vector of CRL to the collection of CRLs kept in the CMS object.
   * @param crls the CRLs to be added
   */
  public void addCRLs(Vector crls)
  {
    if (crls != null)
    {
      if (this.crls == null)
        this.crls = new Vector();
      int j = crls.size();
      for (int i = 0;i < j;i++)
        this.crls.addElement(crls.elementAt(i));
      update();
    }
  }

  /**
   * add a signature to the CMS object.
   *
   * @param  authenticatedAttributes  signed attribute for signature
   * @param  signerKey  the signer's private key
   * @param  signerCert certificate corresponding to the private key provided above
   *
   * @param digestAlgID the message-digest algorithm used to hash the signer
   *                       information
   * @param digestEncryptionAlgID the digest encryption algorithm
   * @param  unauthenticatedAttributes
   *                unsigned attributes for signature
   * @exception InvalidKeyException If invalid key is specified
   * @exception SignatureException If an error ocurs while generating signature
   * @exception NoSuchAlgorithmException If unknow algoID is specified
   * @exception IOException If information of signer or certificate is not valid
   * @exception CertificateEncodingException If the certificate is invalid
   */
  public void addSignature(AttributeSet authenticatedAttributes,
      PrivateKey signerKey, X509Certificate signerCert,
      AlgorithmIdentifier digestAlgID,
      AlgorithmIdentifier digestEncryptionAlgID,
      AttributeSet unauthenticatedAttributes)
    throws InvalidKeyException,
           SignatureException,
           NoSuchAlgorithmException,
           IOException,
           CertificateEncodingException
  {
    // The signature is computed over contentInfo as it is at this moment.
    CMSSignerInfo si =new CMSSignerInfo(contentInfo,
        authenticatedAttributes, signerKey, signerCert, digestAlgID,
        digestEncryptionAlgID, unauthenticatedAttributes);
    addSignerInfo(signerCert, si);
  }

  /**
   * add a signature to the CMS 'signed-data' object.
   *
   * @param  authenticatedAttributes  signed attribute for signature
   * @param  signerKey  the signer's private key
   * @param  signerCert certificate corresponding to the private key provided above
   *
   * @param digestAlgID the message-digest algorithm used to hash the signer
   *                       information
   * @param digestEncryptionAlgID the digest encryption algorithm
   * @param  unauthenticatedAttributes
   *                unsigned attributes for signature
   * @param useSPKI64 true for use SubjectKeyIdentifier-64 to identify signer
   * /recipient; false for use SubjectKeyIdentifier-160.
   * @exception InvalidKeyException If invalid key is specified
   * @exception SignatureException If an error ocurs while generating signature
   * @exception NoSuchAlgorithmException If unknow algoID is specified
   */
  public void addSignature(AttributeSet authenticatedAttributes,
      PrivateKey signerKey, X509Certificate signerCert,
      AlgorithmIdentifier digestAlgID,
      AlgorithmIdentifier digestEncryptionAlgID,
      AttributeSet unauthenticatedAttributes, boolean useSPKI64)
    throws InvalidKeyException,
           SignatureException,
           NoSuchAlgorithmException
  {
    CMSSignerInfo si =new CMSSignerInfo(contentInfo,
        authenticatedAttributes, signerKey, signerCert, digestAlgID,
        digestEncryptionAlgID, unauthenticatedAttributes, useSPKI64);
    addSignerInfo(signerCert, si);
  }

  public void addSignerInfo(X509Certificate signerCert, CMSSignerInfo
      signerInfo )
    throws NoSuchAlgorithmException
  {
    // The key must match the scheme getSignerInfo searches, so an SPKI signer is stored under the
    // hex form of its identifier.
    if( signerInfo.isSPKI() )
    {
      sigTable.put(Utils.toHexString(signerInfo.getSPKI()), signerInfo);
    }
    else
    {
      sigTable.put(signerInfo.getIASN(), signerInfo);
    }
    update();
  }

  /**
   * verify the signature generated by the specified certificate, against the
   * enclosed content.
   * @param  signerCert required certificate. It should be one
   * of the certificates passed in the call to addSignature.
   * @exception AuthenticationException verification failed 
   * @exception NoSuchAlgorithmException instead of 
   * AuthenticationException if algorithm is not known
   */
  public void verifySignature(X509Certificate signerCert)
    throws AuthenticationException, NoSuchAlgorithmException,
           CertificateEncodingException, IOException, SignatureException
  {
    verifySignature(signerCert, this.contentInfo);
  }

  /**
   * verify the signature generated by the specified certificate, against the
   * specified content.
   * @param  signerCert required certificate. It should be one
   * of the certificates passed in the call to addSignature.
   * @param contentInfo content to verify against sign data with signerCert
   * @exception AuthenticationException verification failed 
   * @exception NoSuchAlgorithmException instead of 
   * AuthenticationException if algorithm is not known
   */
  public void verifySignature(X509Certificate signerCert, CMSContentInfo
      contentInfo)
    throws AuthenticationException, NoSuchAlgorithmException,
           IOException, CertificateEncodingException, SignatureException
  {
    // could throw SignatureException if signer is not present
    CMSSignerInfo si = getSignerInfo(signerCert);
    // The key comes from the caller's certificate, not from the certificates stored in this
    // object.
    si.verifySignature(contentInfo, signerCert.getPublicKey());
  }

  /**
   * The certificates and CRLs of this object are passed to a
   * certificate verifier made by the trust policy. A
   * {@link oracle.security.crypto.cert.CertificateVerifier
   * CertificateVerifier} is then used to find a valid certificate for
   * the signers; the signature of the first signer with a valid
   * certificate is checked against the enclosed content.
   *
   * @param  trustPolicy A set of trust points used to establish the EE
   * certificate's validity
   * @exception AuthenticationException Verification failed. 
   */
  public void verify(CertificateTrustPolicy trustPolicy)
    throws AuthenticationException
  {
    verify(trustPolicy, contentInfo);
  }

  /**
   * The certificates and CRLs of this object are passed to a
   * certificate verifier made by the trust policy. A
   * {@link oracle.security.crypto.cert.CertificateVerifier
   * CertificateVerifier} is then used to find a valid certificate for
   * the signers; the signature of the first signer with a valid
   * certificate is checked against the given content.
   *
   * @param  trustPolicy A set of trust points used to establish the EE
   * certificate's validity
   * @param  contentInfo enclosed CMS object to verify against
   * @exception AuthenticationException Verification failed. 
   */
  public void verify(CertificateTrustPolicy trustPolicy,
      CMSContentInfo contentInfo)
    throws AuthenticationException
  {
    // Holds the most recent per-signer AuthenticationException, and is rethrown only if no signer
    // verifies.
    AuthenticationException finalException = null;
    CertificateVerifier cv = null;
    try
    {
      cv = trustPolicy.makeCertificateVerifier(CMSUtils.toX509Vector(
            this.certificates), this.crls);
    }
    catch (CertificateEncodingException ed)
    {
      throw new AuthenticationException(ed.toString());
    }

    // Signers are tried in table order, and the first one that verifies ends the method
    // successfully.
    Enumeration e = signers();
    while (e.hasMoreElements())
    {
      CMSSignerInfo si = (CMSSignerInfo)e.nextElement();

      try
      {
        X509 cert = cv.getValidCertificate(si.getIASN());
        // A signer without a valid certificate is skipped rather than failing the whole
        // verification.
        if (cert == null)
          continue;

        cert.getPublicKey();
        PublicKey key = CMSUtils.toJCEPublicKey(cert.getPublicKey());

        si.verifySignature(contentInfo, key);

        return;
      }
      catch (NoSuchAlgorithmException ex)
      {
        // Algorithm, signature and key-spec errors end verification at once, without trying the
        // remaining signers.
        throw ( new AuthenticationException( ex.toString() ) );
      }
      catch (SignatureException ex)
      {
        throw ( new AuthenticationException( ex.toString() ) );
      }
      catch (InvalidKeySpecException ex)
      {
        throw ( new AuthenticationException( ex.toString() ) );
      }
      catch (AuthenticationException ex)
      {
        finalException = ex;
      }
    }
    // Reached with no saved exception only when no signer had a valid certificate, or there were
    // no signers at all.
    if (finalException == null)
      throw new AuthenticationException("Contains no signatures for which a " +
          "certification path could be found.");
    else
      throw finalException;
  }

  /**
   * read a 'signed-data' object from a provided input stream
   * @exception IOException If an I/O error occurs
   */
  protected void inputContent(InputStream is)
    throws IOException
  {
    ASN1SequenceInputStream sd = new ASN1SequenceInputStream(is);

    version = new ASN1Integer(sd);
    // Any version other than 1 or 3 is rejected before anything else is read.
    if ( ! (version.equals(1) ||
        version.equals(3)) )
      throw new VersionException("Expected Version " +
          "1 or 3" +
          " But Got " + version.getValue());

    ASN1SetInputStream digestAlgIDs = new ASN1SetInputStream(sd);

    // The digestAlgorithms set is not kept; getExposedContent rebuilds it from the signers.
    digestAlgIDs.terminate(true);
    contentInfo = new EncapsulatedContentInfo(sd).getCMSContentInfo();

    // When [0] is absent, certificates stays null, matching the "none" result documented for
    // getCertificates.
    if (sd.getCurrentTag() == 0)
    {
      // read the implicitly tagged field as a universal SET
      sd.setCurrentTag(17);
      certificates = new Vector();
      ASN1SetInputStream certs = new ASN1SetInputStream(sd);
      try
      {
        // Each certificate is converted to a JCE certificate, and a CertificateException is
        // rethrown as IOException.
        while (certs.hasMoreData())
          certificates.addElement(
              CMSUtils.toX509JCECertificate(new X509(certs)));
        certs.terminate();
      }
      catch (CertificateException ex)
      {
        throw new IOException(ex.toString());
      }
    }
    else
      certificates = null;

    // Optional [1] CRLs, re-tagged as a SET in the same way as the certificates.
    if (sd.getCurrentTag() == 1)
    {
      sd.setCurrentTag(17);
      crls = new Vector();
      ASN1SetInputStream cs = new ASN1SetInputStream(sd);
      while (cs.hasMoreData())
        crls.addElement(new CRL(cs));
      cs.terminate();
    }
    else
      crls = null;

    sigTable = new Hashtable();
    ASN1SetInputStream sis = new ASN1SetInputStream(sd);
    while (sis.hasMoreData())
    {
      CMSSignerInfo si = new CMSSignerInfo(sis);
      // The choice depends on each signer's own version: version 1 needs issuer and serial number
      // as its key, and any other version needs an SPKI, stored in hex.
      if( new ASN1Integer(si.getVersionNumber()).equals(1) )
      {
        if( si.getIASN() == null )
          throw new InvalidInputException("signed-data Version "+
              "1 must contain IASN as signer " +
              "identifier");
        sigTable.put(si.getIASN(), si);
      }
      else
      {
        if( si.getSPKI() == null )
          throw new InvalidInputException("signed-data Version "+
              "3 must contain SPKI as signer " +
              "identifier");
        sigTable.put(Utils.toHexString(si.getSPKI()), si);
      }
    }
    // The inner set is closed before the outer sequence.
    sis.terminate();
    sd.terminate();
    // detached input content stays detached when written again
    if (contentInfo.isDetached())
      createExternalSignature = true;
  }

  /**
   * Every mutator calls this method, so the next encoding recomputes the version and all fields.
   */
  protected void update()
  {
    super.update();
    // recreate content on property change
    this.exposedContent = null;
  }

}
