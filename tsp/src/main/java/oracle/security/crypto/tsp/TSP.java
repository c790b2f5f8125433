package oracle.security.crypto.tsp;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cmp.CMP;

/**
 * Defines values required for specific TSP features
 */
public interface TSP {

	/** object identifiers */
	public static final ASN1ObjectID id_aa_signingCertificate = new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 2, 12);

	/**
	 * The arc prefix 1.3.6.1.5.5.7 followed by 48 and 3 gives 1.3.6.1.5.5.7.48.3.
	 */
	public static final ASN1ObjectID id_ad_timeStamping = new ASN1ObjectID(CMP.id_pkix, 48, 3);
}
