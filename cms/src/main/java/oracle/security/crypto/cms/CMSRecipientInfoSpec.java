package oracle.security.crypto.cms;

/**
 * Marker interface for the specifications from which CMS RecipientInfo
 * objects are built: {@link CMSKeyTransRecipientInfoSpec} and
 * {@link CMSKEKRecipientInfoSpec}.
 */
public interface CMSRecipientInfoSpec
{
}
