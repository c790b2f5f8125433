package oracle.security.crypto.smime;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

import oracle.security.crypto.cert.X509;
import oracle.security.crypto.cms.CMSUtils;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;

public class SmimeUtils
{
    public final static String DEFAULT_Cert_HASH_ALG = "SHA1";

    /**
      * Updates the headers of the given body part.
      */
    public static void updateHeaders(MimeBodyPart bodyPart) throws MessagingException
    {
        new BodyPartUpdater(bodyPart);
    }

    /**
     * Canonicalizes a MimeBodyPart and converts it to its byte representation;
     * <br><b>Note: </b>
     * If your body part is from a <code>javax.mail.internet.MimeMessage</code>
     * it is advisable to call <code>updateHeaders(yourBodyPart)</code>
     * before converting the BodyPart here to ensure all the headers are
     * consistent.
     *
     * @param bodyPart   bodypart to be converted.
     * @return byte[]    bytes representing the body part.
     */
    public static byte[] toBytes(MimeBodyPart bodyPart) throws MessagingException,IOException
    {
      // The part is modified in place before serialising, so the caller's body part keeps the
      // canonical line ends afterwards.
      canonicalize(bodyPart);
      UnsyncByteArrayOutputStream buff = new UnsyncByteArrayOutputStream();
      bodyPart.writeTo(buff);
      return buff.toByteArray();
    }

    /**
     * Canonicalizes a MimeBodyPart and converts it to its byte representation;
     * <br><b>Note: </b>
     * If your body part is from a <code>javax.mail.internet.MimeMessage</code>
     * it is advisable to call <code>updateHeaders(yourBodyPart)</code>
     * before converting the BodyPart here to ensure all the headers are
     * consistent.
     *
     *
     * @param bodyPart bodypart to be converted.
     * @param length initial size of the output buffer.  The buffer grows
     *        automatically, but a good hint avoids unnecessary reallocations.
     * @return bytes representing the body part.
     */
    public static byte[] toBytes(MimeBodyPart bodyPart, int length) throws MessagingException,IOException
    {

      canonicalize(bodyPart);
      // length only sizes the initial buffer; the output is not truncated or padded to it.
      UnsyncByteArrayOutputStream buff = new UnsyncByteArrayOutputStream(length);
      bodyPart.writeTo(buff);
      return buff.toByteArray();
    }

    /**
     * Create a <code>FileDataSource</code> for the given file, using the given
     * content type header if it is not <code>null</code>.
     *
     * @param file file to be read
     * @param contentTypeHeader the data type, or <code>null</code>
     */
    public static FileDataSource createFileDataSource(File file, String contentTypeHeader)
    {
    	if(contentTypeHeader==null){
    		return new MultipartFileDataSource(file);
    	}
    	else{
    		return new MultipartFileDataSource(file, contentTypeHeader);
    	}
    }

    /**
     * Create a <code>FileDataSource</code> for the named file, using the given
     * content type header if it is not <code>null</code>.
     *
     * @param name name of file to be read.
     * @param contentTypeHeader the data type, or <code>null</code>.
     */
    public static FileDataSource createFileDataSource(String name, String contentTypeHeader)
    {
	    	if(contentTypeHeader==null){
	    		return new MultipartFileDataSource(name);
	    	}
	    	else{
	    		return new MultipartFileDataSource(name, contentTypeHeader);
	    	}
    }

    //canonicalize the text content of a mime part:
    //change single <CR> to <CR><NL>
    //change single <NL> to <CR><NL>
    public static void canonicalize(MimePart mp) throws MessagingException
    {

      String cType = mp.getContentType();
      // Parts without a content type are left untouched.
      if(cType == null) return;
      // Lowercased so that the prefix tests match any casing. The lowercased string is also the
      // type written back for text parts.
      cType = cType.toLowerCase();
      try
      {
        if(cType.startsWith("text/"))
        {
          // Assumes text content comes back as a String; any other object throws
          // ClassCastException.
          // setContent drops the Content-Type and Content-Transfer-Encoding headers, so both are
          // put back afterwards.
          String cte = mp.getEncoding();
          mp.setContent(canonicalizeText((String)mp.getContent()),cType);
          mp.setHeader("Content-Type", cType);
          if(cte != null) mp.setHeader("Content-Transfer-Encoding", cte);
        }
        else if(cType.startsWith("multipart/"))
        {
          MimeMultipart mmp = (MimeMultipart)mp.getContent();
          int nParts = mmp.getCount();
          for(int i = 0; i <nParts; i++)
          {
            Object obj = mmp.getBodyPart(i);
            // Recurses into every nested part, so text anywhere in a multipart tree is
            // canonicalized.
            if(obj instanceof MimePart) canonicalize((MimePart)obj);
          }
        }
        else if (cType.startsWith("message/"))
        {
            Object obj = mp.getContent();
            if(obj instanceof MimePart) canonicalize((MimePart)obj);
        }
      }
      catch(IOException ex)
      {
        throw new MessagingException(ex.toString());
      }
    }

    //converts each <CR><NL>, lone <CR> and lone <NL> to <CR><NL>
    private static String canonicalizeText(String s)
    {
	    // Every CR is written as CRLF at once, and a LF directly after it is dropped. A LF after
	    // anything else becomes CRLF. For example, "a\rb\r\nc\nd" becomes "a\r\nb\r\nc\r\nd".
	    StringBuffer sb = new StringBuffer();
	    boolean gotCR = false;
	    boolean thisLoop = false;

	    for(int i=0; i<s.length(); i++){
		    char c	=	s.charAt(i);
		    if(c == '\r') {
			gotCR=true;
			thisLoop=true;
			sb.append("\r\n");
		    } else if (c == '\n') {
			if(gotCR) {
			    gotCR = false;
			} else {
			    sb.append("\r\n");
			}
		    } else {
			sb.append(c);
		    }
		    // gotCR stays set only during the iteration right after the CR. Any character other
		    // than LF that follows clears it, so a later LF is not swallowed.
		    if(gotCR) if(thisLoop) thisLoop=false; else gotCR = false;
	    }
	    return sb.toString();
    }


    static void checkEmailAddress(X509Certificate cert,Address[] addresses)
    throws AuthenticationException
    {
        try {
		X509 certX509 = CMSUtils.convertX509(cert);
		// Only the subject's email is compared; other names in the certificate are not consulted.
		String email   = certX509.getSubject().getEmail();

		if(email == null)
		   throw new AuthenticationException("Certificate does not contain an email address.");

		//check if the email addr from the 'from' header matches the one in the certificate
		boolean found = false;
		for(int i=0; i< addresses.length;i++){
		  String addr;
		  // For an InternetAddress the bare address is compared, without any personal name.
		  // Matching is exact and case-sensitive.
		  if(addresses[i] instanceof InternetAddress)
		     addr = ((InternetAddress)addresses[i]).getAddress();
		  else
		     addr = addresses[i].toString();

		  if(email.equals(addr)){
		     found=true;
		     break;
		  }
		}
		if(!found)
		   throw new AuthenticationException("E-mail address on certificate is not correct");
	} catch (CertificateEncodingException e){
		throw new AuthenticationException("Error while encoding the certificate");
	}
    }
}
