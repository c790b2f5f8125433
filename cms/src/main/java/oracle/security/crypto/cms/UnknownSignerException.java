package oracle.security.crypto.cms;

import java.security.GeneralSecurityException;

/**
 * Thrown when no signer info of a CMS object matches the given signer.
 * It is neither an IOException nor a SignatureException, so it passes
 * through the catch blocks for those.
 */
public class UnknownSignerException extends GeneralSecurityException
{
  /**
     Create an UnknownSignerException with a detail message.
  */
  public UnknownSignerException(String msg)
  {
    // Keeps only the message; getCause() stays null because no cause is passed.
    super(msg);
  }
}
