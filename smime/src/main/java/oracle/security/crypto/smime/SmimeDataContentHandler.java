package oracle.security.crypto.smime;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.mail.MessagingException;

import oracle.security.crypto.cert.CertificateRequest;
import oracle.security.crypto.cms.CMSCompressedDataContentInfo;
import oracle.security.crypto.cms.CMSContentInfo;
import oracle.security.crypto.cms.CMSEnvelopedDataContentInfo;
import oracle.security.crypto.cms.CMSSignedDataContentInfo;
import oracle.security.crypto.util.InvalidInputException;

/**
 * Data content handler for S/MIME content types, PKCS #10 certificate
 * requests and multipart/signed messages.
 *
 * @see SmimeObject
 */
public class SmimeDataContentHandler implements DataContentHandler {

  /**
   * Return an array of the data flavors in order of preference. Returns an 
   * empty array if there are no supported data flavors.
   */
  public DataFlavor[] getTransferDataFlavors() {
    // No flavors are offered, so getTransferData always throws; content is reached through
    // getContent instead.
    return new DataFlavor[0];
  }

  /**
   * No data flavors are supported; always throws.
   *
   * @param flavor The requested data flavor.
   * @param source The data source.
   *
   * @throws UnsupportedFlavorException Always thrown.
   *
   * @see #getTransferDataFlavors
   */
  public Object getTransferData(DataFlavor flavor, DataSource source)
    throws UnsupportedFlavorException {
    throw new UnsupportedFlavorException(flavor);
  }

  /**
   * Return the Java content of this CMS structure.
   */
  public Object getContent(DataSource ds) throws IOException {
    try {
      MimeType contentType = new MimeType(ds.getContentType());

      // The standard and "x-" types are handled alike. The CMS type read from the stream picks the
      // class; smime-type only separates signed receipts from other signed data.
      if (contentType.match("application/pkcs7-mime") ||
          contentType.match("application/x-pkcs7-mime")) {
        String smimeTypeParam = contentType.getParameter("smime-type");

        CMSContentInfo ci = CMSContentInfo.inputInstance(ds.getInputStream());

        if (ci instanceof CMSSignedDataContentInfo) {
          // Only an exact "signed-receipt" gives a receipt; a missing or different value yields
          // SmimeSigned.
          if (smimeTypeParam != null && smimeTypeParam.equals("signed-receipt")) {
            return new SmimeSignedReceipt((CMSSignedDataContentInfo) ci);
          } else {
            return new SmimeSigned((CMSSignedDataContentInfo) ci);
          }
        } else {
          if (ci instanceof CMSEnvelopedDataContentInfo) {
            return new SmimeEnveloped((CMSEnvelopedDataContentInfo) ci);
          } else {
            if (ci instanceof CMSCompressedDataContentInfo){
              return new SmimeCompressed((CMSCompressedDataContentInfo) ci);
            } else {
              throw new InvalidInputException("Illegal CMS content type in S/MIME.");
            }
          }
        }
      } else if (contentType.match("application/pkcs7-signature") ||
                 contentType.match("application/x-pkcs7-signature")) {
        // A detached signature is parsed directly as signed data, without the smime-type check.
        return new SmimeSigned(new CMSSignedDataContentInfo(ds.getInputStream()));
      } else if (contentType.match("application/pkcs10") ||
                 contentType.match("application/x-pkcs10")) {
        return new CertificateRequest(ds.getInputStream());
      } else if (contentType.match("multipart/signed")) {
        // This type gets the whole data source rather than its stream.
        return new SmimeMultipartSigned(ds);
      } else {
        throw new InvalidInputException("Unrecognized MIME content type ("+contentType+").");
      }
    } catch (MimeTypeParseException ex) {
      // Parse and messaging failures both come out as InvalidInputException.
      throw new InvalidInputException(ex);
    } catch (MessagingException ex) {
      throw new InvalidInputException(ex);
    }
  }

  /**
   * Convert the object to a byte stream of the specified MIME type and
   * write it to the output stream.
   */
  public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException {
    if (obj instanceof SmimeObject) {
      try {
        ((SmimeObject) obj).writeTo(os, mimeType);
      } catch (MessagingException ex) {
        // Only the message string is kept when the MessagingException becomes an IOException.
        throw new IOException(ex.toString());
      }
    } else if (obj instanceof CertificateRequest) {
      ((CertificateRequest) obj).output(os);
    } else {
      throw new IOException("Object not supported by data content handler.");
    }
  }
}
