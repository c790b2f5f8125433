package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * Reads an EnvelopedData object and exposes its decrypted content as a stream, for key-transport
 * recipients holding a private key and certificate.
 */
public class CMSEnvelopedDataInputConnector implements CMSInputConnector
{

  private CMSEnvelopedDataInputStream edIn;

  /**
   * Creates a CMS Enveloped Data Input Connector that decrypts an enclosed
   * enveloped data object using the specified recipient private key.
   *
   * @param in
   *          Input stream from which the enveloped data object is to be read
   * @param recipientPrivateKey
   *          PrivateKey to decrypt the enclosed CMS Enveloped Data object
   * @param recipientCert
   *          X509Certificate is the recipient's Certificate
   * @exception IOException
   * @exception java.security.cert.CertificateEncodingException
   * @exception java.security.NoSuchAlgorithmException
   */
  public CMSEnvelopedDataInputConnector(InputStream in,
      PrivateKey recipientPrivateKey,
      java.security.cert.X509Certificate recipientCert) throws IOException,
      java.security.cert.CertificateEncodingException,
      java.security.NoSuchAlgorithmException
  {
    edIn = new CMSEnvelopedDataInputStream(in, recipientPrivateKey, recipientCert);
  }
  /**
   * Chains onto another connector. Checked exceptions from building the stream become IOException
   * carrying only their message text.
   */
  public CMSEnvelopedDataInputConnector(CMSInputConnector conn,
      PrivateKey recipientPrivateKey,
      java.security.cert.X509Certificate recipientCert) throws IOException
  {
    try
    {
      edIn = new CMSEnvelopedDataInputStream(conn, recipientPrivateKey, recipientCert);
    }
    catch (java.security.NoSuchAlgorithmException ex)
    {
      throw new IOException(ex.toString());
    }
    catch (java.security.cert.CertificateEncodingException ex1)
    {
      throw new IOException(ex1.toString());
    }

  }

  /**
   * Obtain OID of the Content
   * @return Object ID
   * @throws IOException
   */
  public ASN1ObjectID getEnclosedContentType() throws IOException
  {
    return edIn.getEnclosedContentType();
  }

  /**
   * Obtain Decrypted Enveloping Content
   * @return Content of the enclosed data
   */
  public InputStream getInputStream()
  {
    // Returns the same stream on every call; reading it yields the decrypted enclosed content.
    return this.edIn;
  }

}
