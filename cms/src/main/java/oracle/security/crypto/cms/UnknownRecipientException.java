package oracle.security.crypto.cms;

import java.security.GeneralSecurityException;

/**
 * Thrown when no recipient info of a CMS object matches the given recipient.
 * It is neither an IOException nor a SignatureException, so it passes
 * through the catch blocks for those.
 */
public class UnknownRecipientException extends GeneralSecurityException
{
  /**
     Create an UnknownRecipientException with a detail message.
  */
  public UnknownRecipientException(String msg)
  {
    // Only the message is set; no cause is attached, so getCause() returns null.
    super(msg);
  }
}
