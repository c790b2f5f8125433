package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Set;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.OutputGenerationException;
import oracle.security.crypto.util.Utils;

/**
 * Class for writing a signedData object to a new CMS stream.
 */
public class CMSSignedDataOutputStream extends CMSOutputStream {
    private Hashtable digestTable;
    private Vector certificates;
    private Vector crls;
    private Vector signers;
    private ASN1ObjectID contentType;
    private boolean createExternalSignatures = false;
    private boolean writingToConnector;
    private boolean terminated = false;

    /**
     * {@link CMSSignedDataOutputStream} constructor that creates a CMS 
     * stream with the default content-type of <code>id-data</code>.
     *
     * @param out		Stream to write the content to.
     * @param signers		Vector of {@link CMSSignerInfoSpec}
     *				specifications
     *				which will be used to apply signatures.  May be
     *				null.
     * @param certificates	Vector of {@link X509Certificate}'s to
     *				add to the certificate list.  May be null.
     * @param crls		Vector of {@link CRL}'s
     *				to add to the CRL list.  May be null.
     *
     * @throws NoSuchAlgorithmException
     *	Message digest algorithm not found
     */
    public CMSSignedDataOutputStream(OutputStream out, Vector signers,
				     Vector certificates, Vector crls)
	throws NoSuchAlgorithmException {
	// Defaults to id-data content and createExternalSignatures false.
	this(out, signers, certificates, crls, CMS.id_data, false);
    }

    /**
     * {@link CMSSignedDataOutputStream} constructor that creates a CMS 
     * stream.
     *
     * @param out		Stream to write the content to.
     * @param signers		Vector of {@link CMSSignerInfoSpec} 
     *				specifications
     *				which will be used to apply signatures.  May be 
     *				null.
     * @param certificates	Vector of {@link X509Certificate}'s to
     *				add to the certificate list.  May be null.
     * @param crls		Vector of {@link CRL}'s
     *				to add to the CRL list.  May be null.
     * @param contentType	Body content-type.
     *
     * @throws NoSuchAlgorithmException
     *	Message digest algorithm not found
     */
    public CMSSignedDataOutputStream(OutputStream out, Vector signers,
				     Vector certificates, Vector crls,
				     ASN1ObjectID contentType)
	throws NoSuchAlgorithmException {
	this(out, signers, certificates, crls, contentType, false);
    }
	
    /**
     * {@link CMSSignedDataOutputStream} constructor that creates a CMS 
     * stream.
     *
     * @param out		Stream to write the content to.
     * @param signers		Vector of {@link CMSSignerInfoSpec} 
     *				specifications
     *				which will be used to apply signatures.  May 
     *				be null.
     * @param certificates	Vector of {@link X509Certificate}'s to
     *				add to the certificate list.  May be null.
     * @param crls		Vector of {@link CRL}'s
     *				to add to the CRL list.  May be null.
     * @param contentType	Body content-type.
     * @param createExternalSignatures
     * 				Write externalized signatures when the 
     *				body is also written.
     *
     * @throws NoSuchAlgorithmException
     *	Message digest algorithm not found
     */
    public CMSSignedDataOutputStream(OutputStream out, Vector signers,
				     Vector certificates, Vector crls,
				     ASN1ObjectID contentType,
				     boolean createExternalSignatures)
	throws NoSuchAlgorithmException {
	super(out);

	this.signers = signers;
	this.certificates = certificates;
	this.crls = crls;
	this.contentType = contentType;
	originalData = new Datacontent();
	this.createExternalSignatures = createExternalSignatures;
	writingToConnector = false;
	initializeDigestTable();
    }

    /**
     * {@link CMSSignedDataOutputStream} constructor that creates a CMS
     * stream which writes externalized signatures.
     *
     * @param conn
     *	Connector that the output stream wraps.
     * @param signers
     *	Vector of {@link CMSSignerInfoSpec} specifications which
     *	will be used to apply signatures. May be null.
     * @param certificates
     *	Vector of {@link X509Certificate}'s to add to the
     *	certificate list. May be null.
     * @param crls
     *	Vector of {@link CRL}'s to add to the CRL list.  May
     *	be null.
     * @param contentType
     *	Body content-type.
     *
     * @throws NoSuchAlgorithmException
     *	Message digest algorithm not found
     */
    public CMSSignedDataOutputStream(CMSOutputConnector conn, Vector signers,
				     Vector certificates, Vector crls,
				     ASN1ObjectID contentType)
	throws NoSuchAlgorithmException {
	// The connector forms default createExternalSignatures to true, unlike the OutputStream forms.
	this(conn, signers, certificates, crls, contentType, true);
    }
	
    /**
     * {@link CMSSignedDataOutputStream} constructor that creates a CMS
     * stream.
     *
     * @param conn
     *	Connector that the output stream wraps.
     * @param signers
     *	Vector of {@link CMSSignerInfoSpec} specifications which
     *	will be used to apply signatures. May be null.
     * @param certificates
     *	Vector of {@link X509Certificate}'s to add to the
     *	certificate list. May be null.
     * @param crls
     *	Vector of {@link CRL}'s to add to the CRL list. May be null.
     * @param contentType
     *	Body content-type.
     * @param createExternalSignatures
     * 	Write externalized signatures when the body is also written.
     *
     * @throws NoSuchAlgorithmException
     *	Message digest algorithm not found
     */
    public CMSSignedDataOutputStream(CMSOutputConnector conn, Vector signers,
				     Vector certificates, Vector crls,
				     ASN1ObjectID contentType,
				     boolean createExternalSignatures)
	throws NoSuchAlgorithmException {
	super(conn.getOutputStream());

	this.signers = signers;
	this.certificates = certificates;
	this.crls = crls;
	this.contentType = contentType;
	originalData = new Datacontent();
	this.createExternalSignatures = createExternalSignatures;
	writingToConnector = true;
	initializeDigestTable();
    }

    /**
     * Creates one MessageDigest per distinct digest algorithm among the signers. Doing this in the
     * constructor makes an unknown algorithm fail before anything is written.
     */
    private void initializeDigestTable()
	throws NoSuchAlgorithmException {
	digestTable = new Hashtable();

	Enumeration e = (signers == null) ? new Vector().elements() : signers.elements();
	while (e.hasMoreElements()) {
	    AlgorithmIdentifier digestAlgID =
		((CMSSignerInfoSpec)e.nextElement()).getDigestAlgID();
	    if (digestTable.get(digestAlgID) == null) {
		digestTable.put(digestAlgID, MessageDigest.getInstance(CMSUtils.getAlgoName(digestAlgID)));
	    }
	}
    }

    private boolean prefaceOutput = false;
    private CIOutputStream content_out;

    /**
     * Written lazily on the first write or in terminate(), so an empty body still yields a
     * complete structure. The outer SEQUENCE, OID and [0] header are written only without a
     * connector.
     */
    private void ensurePrefaceOutput() throws IOException {
	if (!prefaceOutput) {
	    if (!writingToConnector) {
		ASN1Utils.outputHeader(out, 16, 0);  // SEQUENCE
		CMS.id_signedData.output(out);
		ASN1Utils.outputHeader(out, 0, 128); // [0]
	    }
	    ASN1Utils.outputHeader(out, 16, 0);
	    // Version 1 unless an SPKI signer, a non-X.509 certificate or a non-data content type is present
	    boolean version1 = true;
	    if (signers != null) {
		Enumeration e = signers.elements();
		// One SPKI signer is enough for version 3, so the scan stops early.
		while (e.hasMoreElements() && version1) {
		    if(((CMSSignerInfoSpec)e.nextElement()).isSPKI())
			version1 = false;
		}
	    }
	    if(certificates != null) {
		Enumeration k = certificates.elements();
		while (k.hasMoreElements() && version1) {
		    Certificate cert = (Certificate)k.nextElement();
		    if (!(cert instanceof X509Certificate))
			version1 = false;
		}
	    }
	    if(!contentType.equals(CMS.id_data))
		version1 = false;
	    if (version1) 
		// Output the version, as version 1
		ASN1Integer.outputValue(out,1);
	    else 
		// Output the version, as version 3
		ASN1Integer.outputValue(out,3);

	    // Each distinct algorithm appears once. Their order follows the Hashtable keys, not the
	    // signer order.
	    ASN1Set digestAlgIDs = new ASN1Set(digestTable.keys());
	    digestAlgIDs.setEncodingType(0);
	    digestAlgIDs.output(out);

	    content_out = new CIOutputStream(out,contentType,createExternalSignatures);
	    // Tells the content writer whether any signer will follow or content is being written; a
	    // signer-less stream with nothing written is a certificates-only message without content.
	    content_out.writeInitial((signers != null && signers.size() > 0) || originalData.len > 0);
	    prefaceOutput = true;
	}
    }

    // Accumulates the content written so far, for signing
    final class Datacontent {
	int len = 0;
 	byte[] buffer = null;

	public Datacontent() {
	}
	
	public void update(byte ch) {	
		int length = len + 1;
		ensureCapacity(length);
		buffer[len] = ch;
		len = length;
	}

	public void update(byte[] buff, int offset, int count) {
		int length = len + count;
		ensureCapacity(length);
		System.arraycopy(buff,offset,buffer,len,count);
		len = length;
	}

	private void ensureCapacity(int needed) {
		if (buffer == null) {
			buffer = new byte[needed];
		} else if (needed > buffer.length) {
			int capacity = buffer.length << 1;
			if (capacity < needed)
				capacity = needed;
			buffer = Arrays.copyOf(buffer, capacity);
		}
	}

	private byte[] getContent() {
		if (buffer == null || buffer.length == len)
			return buffer;
		return Arrays.copyOf(buffer, len);
	}
    }
    private Datacontent originalData;
    
    /**
     * Certificates [0], CRLs [1] and SignerInfos are written in the order the reader consumes
     * them. Each certificate is re-encoded through X509 from its DER form.
     */
    private void writeSDBodyFinal() throws IOException {
	// Write Certificates
	if (certificates != null) {
	    // output the optional Certificate SET
	    ASN1Utils.outputHeader(out,0,128);
	    try {
		Enumeration e = certificates.elements();
		while (e.hasMoreElements())
		    (new X509((((X509Certificate)e.nextElement())).getEncoded())).output(out);
		ASN1Utils.outputEndOfContents(out);
	    } catch (CertificateEncodingException ex) {
		throw new IOException(ex.toString());
	    }
	}
	// Write CRL's
	if(crls != null) {
	    // output the optional CRL Set
	    ASN1Utils.outputHeader(out,1,128);
	    Enumeration e = crls.elements();
	    while (e.hasMoreElements())
		((CRL)e.nextElement()).output(out);
	    ASN1Utils.outputEndOfContents(out);
	}

	ASN1Utils.outputHeader(out,17,0); // Set
	Enumeration e = (signers == null) ? new Vector().elements() : signers.elements();
	while (e.hasMoreElements()) {
	    CMSSignerInfoSpec signer = (CMSSignerInfoSpec)e.nextElement();
	    byte[] digest;
	    byte[] datacontent;
	    MessageDigest md = (MessageDigest)digestTable.get(signer.getDigestAlgID());
	    AttributeSet authAttrs = signer.getAuthenticatedAttributes();

	    // Signed attributes are required for non-data content types, so an empty set is created
	    // when none is given. The content-type and message-digest attributes are then added to it.
	    if (! contentType.equals(CMS.id_data) || authAttrs != null) {
		if (authAttrs == null)
		    authAttrs = new AttributeSet();
		try {
		    authAttrs.addAttribute(CMS.id_contentType,contentType);
		    MessageDigest md1 = MessageDigest.getInstance(CMSUtils.getAlgoName(signer.getDigestAlgID()));
		    byte[] dig = null;
		    // An empty body hashes zero bytes.
		    if (originalData.buffer == null)
		      dig = md1.digest(new byte[0]);
		    else
		      dig = md1.digest(originalData.getContent());
    		    authAttrs.addAttribute(CMS.id_messageDigest,new ASN1OctetString(dig));
		    digest = MessageDigest.getInstance(CMSUtils.getAlgoName(signer.getDigestAlgID())).digest(Utils.toBytes(authAttrs));
		} catch (NoSuchAlgorithmException ex) {
		    throw new IOException(ex.toString());
		}
		// With attributes present, the signature covers the encoded attribute set rather than the
		// content.
		datacontent = Utils.toBytes(authAttrs);
	    } else {
	      try { 
		MessageDigest md1 = MessageDigest.getInstance(CMSUtils.getAlgoName(signer.getDigestAlgID()));
		// Without attributes, the signature covers the raw content bytes.
		datacontent = (originalData.buffer == null) ? new byte[0] : originalData.getContent();
		digest = md1.digest(datacontent);
	      } catch (NoSuchAlgorithmException ex) {
		throw new IOException(ex.toString());
	      }
	    }
	    
	    byte[] encryptedDigest;
	    PrivateKey signerKey = signer.getSignerKey();
	    try {
		// The algorithm name combines the key algorithm with the digest name. Signing failures
		// surface as OutputGenerationException.
		Signature sig = 
	    	    Signature.getInstance(CMSUtils.getSigAlgName(signerKey.getAlgorithm(),CMSUtils.getAlgoName(signer.getDigestAlgID())));
		sig.initSign(signerKey);
		sig.update(datacontent);
		encryptedDigest = sig.sign();
	    } catch (SignatureException ex) {
		throw new OutputGenerationException(ex);
	    } catch (NoSuchAlgorithmException ex) {
		throw new OutputGenerationException(ex);
	    } catch (InvalidKeyException ex) {
		throw new OutputGenerationException(ex);
	    }
	    
	    CMSSignerInfo si;
	    // SPKI signers are identified by the 160-bit SPKI, which the reader matches through its
	    // hex form.
	    if (! signer.isSPKI())
		si = new CMSSignerInfo(signer.getIASN(),
				       signer.getDigestAlgID(),
				       signer.getDigestEncryptionAlgID(),
				       authAttrs,
				       signer.getUnauthenticatedAttributes(),
				       encryptedDigest);
	    else
		si = new CMSSignerInfo(signer.generate160BitSPKI(),
				       signer.getDigestAlgID(),
				       signer.getDigestEncryptionAlgID(),
				       authAttrs,
				       signer.getUnauthenticatedAttributes(),
				       encryptedDigest);
	    si.output(out);
	}
	ASN1Utils.outputEndOfContents(out); // Set
    }

    /**
     * Terminates the CMS.
     *
     * @throws IOException
     */
    public void terminate() throws IOException {
	// Finishes and resets the running digests. Signing recomputes from originalData.
	Enumeration e = digestTable.elements();
	while (e.hasMoreElements()) {
	    MessageDigest md = (MessageDigest)e.nextElement();
	    md.digest();
	}
	// Ensures the preface exists even if nothing was written.
	ensurePrefaceOutput();
	content_out.writeFinal();
	writeSDBodyFinal();
	// Closes the SignedData SEQUENCE. The next two end-of-contents close [0] and ContentInfo,
	// which were opened only in non-connector mode.
	ASN1Utils.outputEndOfContents(out);
	if (! writingToConnector) {
            ASN1Utils.outputEndOfContents(out);
            ASN1Utils.outputEndOfContents(out);
        } else {
	    ((CMSOutputStream)out).terminate();
        }
	terminated = true;
    }

    /**
     * Writes the specified byte to this output stream.
     *
     * @throws IOException
     */
    public void write(int ch) throws IOException {
	// Content is digested and buffered before the preface is emitted on the first write. The whole
	// body is kept in memory for signing.
	Enumeration e = digestTable.elements();
	while (e.hasMoreElements()) {
	    MessageDigest md = (MessageDigest)e.nextElement();
	    md.update((byte)ch);
	}
	originalData.update((byte)ch);
	ensurePrefaceOutput();
	content_out.write(ch);
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array starting
     * at offset <code>off</code> to the underlying output stream. 
     *
     * @param	b	data.
     * @param	off	start offset of the data.
     * @param	len	length of data.
     * @throws	IOException	error writing to CMS.
     */
    public void write(byte[] b, int off, int len) throws IOException {
	Enumeration e = digestTable.elements();
	while (e.hasMoreElements()) {
	    MessageDigest md = (MessageDigest)e.nextElement();
	    md.update(b, off,len);
	} 
	originalData.update(b, off, len);
	ensurePrefaceOutput();
	content_out.write(b, off,len);
    }

    /**
     * Closes this output stream and releases any system resources 
     * associated with the stream.  If the CMS has not already been
     * terminated, it is terminated.
     *
     * @throws	IOException	auto terminate error 
     */
    public void close() throws IOException {
	// Guarded here because terminate() itself writes the trailer unconditionally.
	if (!terminated)
	    terminate();
	super.close();
    }

    /**
     * Returns the externally visible content-type.
     */
    public ASN1ObjectID getExposedContentType() {
	return CMS.id_signedData;
    }
}
