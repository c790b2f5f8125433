/*
 * Carries a public key as a registration control whose value is a SubjectPublicKeyInfo structure.
 * encodeValue converts the Java key through CMPUtils and CryptoUtils into that structure, and
 * decodeValue parses it back into a Java PublicKey the first time getEncryptionKey is called after
 * a value is read.
 */
package oracle.security.crypto.cmp.attribute;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.cmp.CMP;
import oracle.security.crypto.cmp.CMPUtils;
import oracle.security.crypto.util.CryptoUtils;
import oracle.security.crypto.util.StreamableOutputException;

public class ProtocolEncrKeyRegControl extends RegistrationControl
{

  public ProtocolEncrKeyRegControl()
  {
    super(TYPE, null);
  }

  /**
   * Only key is set; the superclass constructor left encoded false and decoded true, so the key is
   * encoded on the first output or length call.
   */
  public ProtocolEncrKeyRegControl(PublicKey key)
  {
    this();
    this.key = key;
  }

  public ProtocolEncrKeyRegControl(InputStream is)
    throws IOException
  {
    this();
    input(is);
  }

  public PublicKey getEncryptionKey()
  {
    decodeValue();
    return key;
  }

  protected void encodeValue()
  {
    try
    {
      if(!encoded)
      {
        setValue(CryptoUtils.subjectPublicKeyInfo(CMPUtils.toPhaosPublicKey(key)));
        encoded = true;
        decoded = true;
      }
    }
    catch(InvalidKeyException ex)
    {
      // Failures are rethrown unchecked because encodeValue and decodeValue declare no checked
      // exceptions.
      throw new StreamableOutputException(ex.toString());
    }
  }

  protected void decodeValue()
  {
    if(!decoded)
    {
      try
      {
        // The stored value is cast to a sequence as inputSPKI requires, so a value of any other
        // ASN.1 type ends in a ClassCastException.
        key = CMPUtils.toJCEPublicKey(CryptoUtils.inputSPKI((ASN1Sequence)getValue()));
      }
      catch(IOException ex)
      {
        throw new StreamableOutputException(ex.toString());
      }
      catch(NoSuchAlgorithmException ex)
      {
        throw new StreamableOutputException(ex.toString());
      }
      decoded = true;
    }
  }

  private PublicKey key;
  private static final ASN1ObjectID TYPE;

  static 
  {
    TYPE = CMP.id_regCtrl_protocolEncrKey;
  }
}
