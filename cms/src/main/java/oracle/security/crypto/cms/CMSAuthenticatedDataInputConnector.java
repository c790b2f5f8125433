/*
 * Adapts CMSAuthenticatedDataInputStream to CMSInputConnector so AuthenticatedData can be read
 * alone or nested in another CMS layer. Constructors pick a private key with certificate or a
 * key-encryption key, and a raw stream or an enclosing connector. With a connector, the stream
 * starts at the AuthenticatedData SEQUENCE itself and skips the ContentInfo wrapper.
 * getInputStream hands out the parsing stream, and getEnclosedContentType forces its header parse.
 */
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;

import oracle.security.crypto.asn1.ASN1ObjectID;

public class CMSAuthenticatedDataInputConnector implements CMSInputConnector {

	private CMSAuthenticatedDataInputStream authIn;

	public CMSAuthenticatedDataInputConnector(InputStream in,
			PrivateKey recipientPrivateKey, X509Certificate recipientCert)
			throws CertificateEncodingException, NoSuchAlgorithmException,
			IOException {
		authIn = new CMSAuthenticatedDataInputStream(in, recipientPrivateKey,
				recipientCert);
	}

	public CMSAuthenticatedDataInputConnector(InputStream in,
			SecretKey keyEncryptionKey) {
		authIn = new CMSAuthenticatedDataInputStream(in, keyEncryptionKey);
	}

	public CMSAuthenticatedDataInputConnector(CMSInputConnector conn,
			PrivateKey recipientPrivateKey, X509Certificate recipientCert)
			throws IOException, NoSuchAlgorithmException,
			CertificateEncodingException {
		authIn = new CMSAuthenticatedDataInputStream(conn, recipientPrivateKey,
				recipientCert);
	}

	public CMSAuthenticatedDataInputConnector(CMSInputConnector conn,
			SecretKey keyEncryptionKey) {
		authIn = new CMSAuthenticatedDataInputStream(conn, keyEncryptionKey);
	}

	public ASN1ObjectID getEnclosedContentType() throws IOException {
		return authIn.getEnclosedContentType();
	}

	public InputStream getInputStream() {
		return authIn;
	}

}
