/*
 * Holds one of three proof-of-possession forms for a private key: an encrypted value carried in
 * this message, an integer pointing to a later message, or a Diffie-Hellman MAC as bit-string
 * bytes. Each constructor sets exactly one field, and input clears all three before setting the
 * one picked by the context tag number in the first byte. toASN1 encodes the first non-null field,
 * checked in the same order as toString, under implicit context tag 0, 1 or 2, and caches the
 * result until input clears it through update.
 */
package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.math.BigInteger;

import oracle.security.crypto.asn1.ASN1BitString;
import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;
import oracle.security.crypto.util.Utils;

/**
 * POPOPrivKey class
 *                         
 * ASN.1 Definition
 * 
 * POPOPrivKey ::= CHOICE {
 *       thisMessage      [0] EncryptedValue,   
 *       subsequentMessage [1] SubsequentMessage,
 *       dhMAC              [2] BIT STRING}
 */
class POPOPrivKey implements ASN1Object {
    private EncryptedValue thisMessage;
    private BigInteger     subsequentMsg;
    private byte[]         dhMAC;

    public POPOPrivKey (EncryptedValue value) {
      this.thisMessage = value;
    }

    public POPOPrivKey (BigInteger value) {
      this.subsequentMsg = value;
    }   

    public POPOPrivKey (byte[] value) {
      this.dhMAC = value;
    }

    public POPOPrivKey (InputStream is)
      throws IOException {
      input (is);
    }

    public EncryptedValue getThisMessage ( ) {
      return thisMessage;
    }

    public BigInteger getSubsequentMsg ( ) {
      return subsequentMsg;
    }

    public byte[] getDHMac ( ) {
      return dhMAC;
    }

    public String toString ( ) {
      StringBuffer buf = new StringBuffer ( );
      buf.append ('{');
      if (thisMessage != null) {
        buf.append (" thisMessage = ");
        buf.append (thisMessage);
        buf.append (',');
      } else if (subsequentMsg != null) {
        buf.append (" subsequentMessage = ");
        buf.append (subsequentMsg);
        buf.append (',');
      } else if (dhMAC != null) {
        buf.append (" dhMAC = ");
        buf.append (Utils.toHexString (dhMAC));
        buf.append (',');
      } else {
        buf.append (" null");
      }
      if (buf.charAt (buf.length ( )-1) == ',') {
        buf.setLength (buf.length ( )-1);
      }
      buf.append (" }");
      return buf.toString ( );
    }

    public void input (InputStream is) 
	throws IOException {
      PushbackInputStream pis = new PushbackInputStream (is);
      thisMessage = null;
      subsequentMsg = null;
      dhMAC = null;
      int ch = pis.read ( );
      // Only the low five bits are kept, so class and constructed bits are ignored: 0xA1 and 0x81
      // both give tag 1, and end of stream (-1) gives 31, which falls to the default branch.
      int tag = ch & 0x1f;
      // The implicit context tag is replaced by the universal tag of the
      // underlying type (3 = BIT STRING, 2 = INTEGER) before decoding.
      switch (tag) {
	case 0:
	  // The EncryptedValue is carried as the contents of a BIT STRING, so those bytes are read
	  // first and then parsed; toASN1 writes it back the same way.
	  pis.unread (3);
	  byte[] b = ASN1BitString.inputValue (pis);
	  thisMessage = new EncryptedValue (new UnsyncByteArrayInputStream (b));
	  break;
	case 1:
	  pis.unread (2);
	  int i = ASN1Integer.inputValue (pis).intValue ( );
	  // Only the values 0 and 1 are accepted for a subsequent-message choice; any other integer
	  // ends parsing with a format error.
	  if (i != 0 && i != 1) {
	    throw new ASN1FormatException ("Unkown subsequentMessage value: " + i);
	  }
	  subsequentMsg = BigInteger.valueOf (i);
	  break;
	case 2:
	  pis.unread (3);
	  dhMAC = ASN1BitString.inputValue (pis); 
	  break;
	default:
	  throw new ASN1FormatException ("Unexpected tag in choice: " + tag);
      }
      // Drops any earlier cached encoding so output and length re-encode the field just read.
      update ( );
    }

    public void output (OutputStream os) 
      throws IOException {
      toASN1 ( ).output (os);
    }

    public int length ( ) {
      return toASN1 ( ).length ( );
    }

    /**
     * Shared by output and length so both work from the same encoded object instead of rebuilding
     * it on every call.
     */
    private transient ASN1Object contents = null;
    private ASN1Object toASN1 ( ) {
      if (contents == null) {
        if (thisMessage != null) {
          contents = ASN1Utils.addImplicitTag (new ASN1BitString (Utils.toBytes (thisMessage)), 
                                               0);
        } else if (subsequentMsg != null){
          contents = ASN1Utils.addImplicitTag (new ASN1Integer (subsequentMsg), 
                                               1);
        } else if (dhMAC != null) {
          contents = ASN1Utils.addImplicitTag (new ASN1BitString (dhMAC), 
                                               2);
        } else {
          // Reached when the chosen constructor was given null, so output and length both throw
          // instead of writing an empty choice.
          throw new IllegalStateException ("POPOPrivKey has no contents");
        }
      }
      return contents;
    }

    private void update ( ) {
      contents = null;
    }
}
