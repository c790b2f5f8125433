package oracle.security.crypto.smime.ess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1String;
import oracle.security.crypto.util.Utils;

/**
   ESS Content Hints.
   <PRE>
   <i>From the ESS Specifications:</i>
   
   ContentHints ::= SEQUENCE {
      contentDescription UTF8String (SIZE (1..MAX)) OPTIONAL,
      contentType ContentType }
   </PRE>

   The optional contentDescription is a text description of the inner content, and the
   contentType identifies the type of the inner content.
*/
public class ContentHints implements ASN1Object
{
  /**
     The Content Type Object Identifier
   */
  private ASN1ObjectID contentType;
  
  /**
     The Content Description or null if not present
   */
  private String contentDescription;

  /**
   * Cached encoding built by toASN1Sequence. Each setter and input clears it, so output and length
   * reflect the current fields.
   */
  private ASN1Sequence contents;

  /**
     Create a ContentHints Object from an input stream
   */
  public ContentHints(InputStream is) throws IOException
  {
    input(is);
    contents = null;
  }

  /**
     Create a ContentHints Object with the specified content type
   */
  public ContentHints(ASN1ObjectID contentType)
  {
    this.contentType = contentType;
    this.contentDescription = null;
    this.contents = null;
  }
  
  /**
     Create a ContentHints Object with the specified content type and description
   */
  public ContentHints(ASN1ObjectID contentType,
			 String contentDescription)
  {
    this.contentType = contentType;
    this.contentDescription = contentDescription;
    this.contents = null;
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof ContentHints))
      return false;
    // Equality compares the encoded bytes. A null description and an empty one therefore compare
    // equal, since neither is written.
    return Utils.areEqual(Utils.toBytes(this), Utils.toBytes((ContentHints)o));
  }

  public int hashCode()
  {
    // Uses the same bytes as equals, so equal objects hash alike.
    return new String(Utils.toBytes(this)).hashCode();
  }

  public ASN1ObjectID getContentType()
  {
    return contentType;
  }
 
  public void setContentType(ASN1ObjectID contentType)
  {
    if (contentType == null) {
      throw new IllegalArgumentException("Null Content Type Specified");
    }
    this.contentType = contentType;
    this.contents = null;
  }
 
  public String getContentDescription()
  {
    return contentDescription;
  }
 
  public void setContentDescription(String contentDescription)
  {
    this.contentDescription = contentDescription;
    this.contents = null;
  }

  public void input(InputStream is) throws IOException
  {
    ASN1SequenceInputStream seq = new ASN1SequenceInputStream(is);
    // tag 12 is UTF8String
    if (seq.getCurrentTag() == 12) {
      contentDescription = ASN1String.inputValue(seq);
    }
    else {
      contentDescription = null;
    }
    contentType = new ASN1ObjectID(seq);
    seq.terminate();
    contents = null;
  }

  public void output(OutputStream os) throws IOException
  {
    toASN1Sequence().output(os);
  }

  public int length()
  {
    return toASN1Sequence().length();
  }

  private ASN1Sequence toASN1Sequence()
  {
    if (contents == null) {
      ASN1Sequence seq = new ASN1Sequence();
      // An empty description is left out because the type requires at least one character, so
      // after encoding and parsing it comes back as null.
      if (contentDescription != null && contentDescription.length() > 0) {
	seq.addElement(new ASN1String(contentDescription, 12));
      }
      seq.addElement(contentType);
      contents = seq;
    }
    return contents;
  }
}
