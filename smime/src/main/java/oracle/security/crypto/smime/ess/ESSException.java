package oracle.security.crypto.smime.ess;

/**
 * Thrown when an Enhanced Security Services (RFC 2634) rule forbids an
 * operation, for example when no signed receipt may be generated for a
 * message.
 */
public class ESSException extends Exception
{
  /**
     Create an ESSException with a detail message.
  */
  public ESSException(String msg)
  {
    // Only a message is kept; this constructor cannot attach a cause.
    super(msg);
  }
}
