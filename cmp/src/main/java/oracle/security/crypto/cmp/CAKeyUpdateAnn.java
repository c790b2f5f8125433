package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.util.Utils;

/**
 * A class that represents the <i>CAKeyUpdateAnnContent</i> field of a <i>PKIMessage</i>.
 *
 */

public class CAKeyUpdateAnn extends PKIMessageBody
{
  private static final Type TYPE = Type.CA_KEY_UPDATE_ANNOUNCEMENT;

  /**
   * Two parallel representations are kept for each certificate: the JCE form returned by the
   * getters and the library X509 form used for encoding. Both constructors fill both sets so they
   * stay in step.
   */
  private X509Certificate   oldWithNew;
  private X509Certificate   newWithOld;
  private X509Certificate   newWithNew;

  private X509              X509OldWithNew;
  private X509              X509NewWithOld;
  private X509              X509NewWithNew;

  private transient ASN1Object   contents;

  public CAKeyUpdateAnn()
  {
  }

  /**
   * Makes a new instance from values.
   */

  public CAKeyUpdateAnn(X509Certificate oldWithNew, X509Certificate newWithOld,
                        X509Certificate newWithNew) throws CertificateEncodingException
  {
    this.oldWithNew = oldWithNew;
    this.newWithOld = newWithOld;
    this.newWithNew = newWithNew;
    
    // Conversion runs after the JCE fields are assigned, so a CertificateEncodingException here
    // leaves those fields set on an object that is never returned.
    X509OldWithNew = CMPUtils.convertX509(oldWithNew);
    X509NewWithOld = CMPUtils.convertX509(newWithOld);
    X509NewWithNew = CMPUtils.convertX509(newWithNew);

  }

  /**
   * Makes a new instance from a DER encoding.
   */

  public CAKeyUpdateAnn(java.io.InputStream is) throws IOException
  {
    this.input(is);
  }

  /**
   * Gets the <i>OldWithNew</i> field.
   */

  public X509Certificate getOldWithNew()
  {
    return oldWithNew;
  }

  /**
   * Gets the <i>NewWithOld</i> field.
   */

  public X509Certificate getNewWithOld()
  {
    return newWithOld;
  }

  /**
   * Gets the <i>NewWithNew</i> field.
   */

  public X509Certificate getNewWithNew()
  {
    return newWithNew;
  }

  /**
   * Gets the message body type.
   */

  public Type getType()
  {
    return TYPE;
  }

  /**
   * Prints out the object for debugging.
   */

  public String toString()
  {
    StringBuffer s = new StringBuffer();
    s.append(TYPE);
    s.append(" { oldWithNew = ");
    // An unset certificate, as on an instance made with the no-argument constructor, prints null.
    s.append(oldWithNew);
    s.append(", newWithOld = ");
    s.append(newWithOld);
    s.append(", newWithNew = ");
    s.append(newWithNew);
    s.append(" }");

    return s.toString();
  }

  /**
   * Inputs the object.
   * @param is The input stream from which to read the object.
   * @throws IOException if an I/O or format error occurs.
   */

  public void input(InputStream is) throws IOException
  {
    // Called before parsing so any state cached from an earlier value is reset before the fields
    // are overwritten.
    update();
    // The parsed sequence is kept as the cached encoding, so toASN1Object returns exactly what was
    // read.
    contents = new ASN1Sequence(is);

    ASN1SequenceInputStream sis
      = new ASN1SequenceInputStream(Utils.toStream(contents));
    try
    {
      // The three certificates must be read in this order, old-with-new, new-with-old,
      // new-with-new, matching the order toASN1Object writes them.
      X509OldWithNew = new X509(sis);
      X509NewWithOld = new X509(sis);
      X509NewWithNew = new X509(sis);

      oldWithNew = CMPUtils.toJCECertificate(X509OldWithNew);
      newWithOld = CMPUtils.toJCECertificate(X509NewWithOld);
      newWithNew = CMPUtils.toJCECertificate(X509NewWithNew);
    }
    catch (CertificateException ex)
    {
      // Certificate conversion failures are reported as IOException so callers see one exception
      // type for any bad input.
      throw new IOException(ex.toString());
    }

    // Ends the sequence stream after the third certificate has been read.
    sis.terminate();
  }

  ASN1Object toASN1Object()
  {
    // Builds the encoding only once; clearCache must be called after any change to the X509 fields
    // or the stale sequence is returned.
    if (contents == null)
    {
      ASN1Sequence s = new ASN1Sequence();

      s.addElement(X509OldWithNew);
      s.addElement(X509NewWithOld);
      s.addElement(X509NewWithNew);

      contents = s;
    }

    return contents;
  }

  void clearCache()
  {
    contents = null;
  }

}
