/*
 * Holds the three fields of an ESS ContentReference (a content type object identifier and two byte
 * arrays) and reads or writes them as an ASN.1 SEQUENCE of that OID and two OCTET STRINGs.
 * Encoding goes through toASN1Sequence, which builds the sequence once and keeps it in contents.
 * Every setter and input clear that cache, so the next output or length call re-encodes the
 * current fields. equals and hashCode both work on the encoded bytes.
 */
package oracle.security.crypto.smime.ess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.util.Utils;

/**
   The ESS ContentReference attribute.
   <PRE>
   <i>From the ESS Specification:</i>
  
   ContentReference ::= SEQUENCE { 
      contentType 		    ContentType, 
      signedContentIdentifier   ContentIdentifier, 
      originatorSignatureValue  OCTET STRING }
   </PRE> 
*/
public class ContentReference implements ASN1Object
{
  private ASN1ObjectID contentType;
  private byte[] signedContentIdentifier;
  private byte[] originatorSignatureValue;

  /**
   * Cached encoding; null means it must be rebuilt from the fields on the next output or length
   * call.
   */
  private ASN1Sequence contents;
  
  /**
     Create a new Content Reference Value from input stream.
   */
  public ContentReference(InputStream is) throws IOException
  {
    input(is);
    contents = null;
  }

  /**
     Create a new Content Reference Value with the specified values.
   */
  public ContentReference(ASN1ObjectID contentType,
			  byte[] signedContentIdentifier,
			  byte[] originatorSignatureValue)
  {
    this.contentType = contentType;
    this.signedContentIdentifier = signedContentIdentifier;
    this.originatorSignatureValue = originatorSignatureValue;
    this.contents = null;
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof ContentReference))
      return false;
    // Two instances are equal when their encodings match byte for byte, so distinct arrays with
    // the same contents compare equal.
    return Utils.areEqual(Utils.toBytes(this), Utils.toBytes((ContentReference)o));
  }

  public int hashCode()
  {
    // Derived from the same encoded bytes that equals compares, so equal objects give equal hash
    // codes.
    return new String(Utils.toBytes(this)).hashCode();
  }

  /**
     Get the Reference Content Type
   */
  public ASN1ObjectID getContentType()
  {
    return contentType;
  }

  public void setContentType(ASN1ObjectID contentType)
  {
    if (contentType == null) {
      throw new IllegalArgumentException("Null Content Type");
    }
    this.contentType = contentType;
    this.contents = null;
  }

  /**
     Get the Reference Signed Content Identifier
   */
  public byte[] getSignedContentIdentifier()
  {
    return signedContentIdentifier;
  }

  public void setSignedContentIdentifier(byte[] signedContentIdentifier)
  {
    if (signedContentIdentifier == null) {
      throw new IllegalArgumentException("Null Signed Content Identifier");
    }
    this.signedContentIdentifier = signedContentIdentifier;
    // Clearing the cache makes the next output use the new identifier instead of a stale encoding.
    this.contents = null;
  }
  
  /**
     Get the Reference Originator Signature Value
   */
  public byte[] getOriginatorSignatureValue()
  {
    return originatorSignatureValue;
  }

  public void setOriginatorSignatureValue(byte[] originatorSignatureValue)
  {
    if (originatorSignatureValue == null) {
      throw new IllegalArgumentException("Null Originator Signature Value");
    }
    this.originatorSignatureValue = originatorSignatureValue;
    this.contents = null;
  }

  public void input(InputStream is) throws IOException
  {
    ASN1SequenceInputStream seq = new ASN1SequenceInputStream(is); 
    // Reads must follow the SEQUENCE order: the OID first, then the identifier, then the signature
    // value.
    contentType = new ASN1ObjectID(seq);
    signedContentIdentifier = ASN1OctetString.inputValue(seq);
    originatorSignatureValue = ASN1OctetString.inputValue(seq);
    seq.terminate();
    // Any encoding cached before this read no longer matches the parsed fields, so it is dropped.
    contents = null;
  }

  public void output(OutputStream os) throws IOException
  {
    // Both arrays are checked here, so a missing value raises IOException before anything is
    // written to the stream.
    if (signedContentIdentifier == null) {
      throw new IOException("Signed Content Identifier is Null");
    }
    if (originatorSignatureValue == null) {
      throw new IOException("Originator Signature Value is Null");
    }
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
      // Elements are added in the order that input reads them, so output can be read back by
      // input.
      seq.addElement(contentType);
      seq.addElement(new ASN1OctetString(signedContentIdentifier));
      seq.addElement(new ASN1OctetString(originatorSignatureValue));
      contents = seq;
    }
    return contents;
  }
}
