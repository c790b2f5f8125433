package oracle.security.crypto.cms;

import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * Class for writing a signedData object to a new CMS stream.
 */
public class CMSSignedDataOutputConnector implements CMSOutputConnector {
    /**
     * getOutputStream() hands this object out directly, so writes go straight into the signedData
     * encoder.
     */
    private CMSSignedDataOutputStream sigOut;

    /**
     * {@link CMSSignedDataOutputStream} constructor that creates a
     * CMS stream.
     *
     * @param out
     *	Stream to write the content to.
     * @param signers
     *	Vector of {@link CMSSignerInfoSpec}
     * 	specifications which will be used to apply signatures. May be
     * 	null.
     * @param certificates
     *	Vector of X509Certificate's to
     *	add to the certificate list.  May be null.
     * @param crls
     *	Vector of CRL's
     *	to add to the CRL list.  May be null.
     * @param contentType
     *	Body content-type.
     * @param createExternalSignatures
     * 	Write externalized signatures when the body is also written.
     *
     * @throws NoSuchAlgorithmException
     *	Message digest algorithm not found
     */
    public CMSSignedDataOutputConnector(OutputStream out, Vector signers,
				    Vector certificates, Vector crls,
				    ASN1ObjectID contentType,
				    boolean createExternalSignatures)
	throws NoSuchAlgorithmException {
	// Given a plain OutputStream, the encoder writes the full ContentInfo wrapper itself.
	sigOut = new CMSSignedDataOutputStream(out, signers, certificates, crls,
					   contentType,
					   createExternalSignatures);
    }

    /**
     * {@link CMSSignedDataOutputStream} constructor that creates a
     * CMS stream.
     *
     * @param conn
     *	Connector that the output stream wraps.
     * @param signers
     *	Vector of {@link CMSSignerInfoSpec}
     * 	specifications which will be used to apply signatures. May be
     * 	null.
     * @param certificates
     *	Vector of X509Certificate's to
     *	add to the certificate list.  May be null.
     * @param crls
     *	Vector of CRL's
     *	to add to the CRL list.  May be null.
     * @param contentType
     *	Body content-type.
     * @param createExternalSignatures
     * 	Write externalized signatures when the body is also written.
     *
     * @throws NoSuchAlgorithmException
     *	Message digest algorithm not found
     */
    public CMSSignedDataOutputConnector(CMSOutputConnector conn, Vector signers,
				    Vector certificates, Vector crls,
				    ASN1ObjectID contentType,
				    boolean createExternalSignatures)
	throws NoSuchAlgorithmException {
	// Given a connector, the encoder omits the ContentInfo wrapper and calls terminate() on the
	// connector's stream at the end. That stream must therefore be a CMSOutputStream.
	sigOut = new CMSSignedDataOutputStream(conn, signers, certificates, crls,
					   contentType,
					   createExternalSignatures);
    }

    /**
     * Returns the externally visible content-type.
     */
    public ASN1ObjectID getExposedContentType() {
	// The exposed type is always id-signedData, whatever the body content type is.
	return CMS.id_signedData;
    }

    /**
     * Returns the connector's output stream.
     */
    public OutputStream getOutputStream() {
	return sigOut;
    }
}
