/*
 * Carries a revocation announcement made up of a status, a certificate id, the time the
 * certificate will be revoked, the date since which it is bad, and optional CRL extension details.
 * input() reads these fields from a SEQUENCE in that fixed order, and toASN1Object writes them
 * back in the same order. Both keep the resulting sequence in the cached contents field.
 * crlDetails is written only when present and read only when data remains after the two dates.
 */
package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import oracle.security.crypto.asn1.ASN1Date;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cert.X509Extension;
import oracle.security.crypto.cert.X509ExtensionSet;
import oracle.security.crypto.util.Utils;

/**
 * Sent by the CA to the EE when it is determined that a certificate issued
 * by it is about to be revoked.
 */

public class RevAnnouncement extends PKIMessageBody {

	private static final Type TYPE = Type.REVOCATION_ANNOUNCEMENT;

	// Variables
	private PKIStatusInfo status;
	private PKICertID certID;
	private Date willBeRevokedAt;
	private Date badSinceDate;
	/**
	 * Optional; it is created on the first addCRLDetail call and is null after a parse that finds
	 * no trailing element.
	 */
	private X509ExtensionSet crlDetails;

	private transient ASN1Object contents;

	public RevAnnouncement() { }

	public RevAnnouncement(PKIStatusInfo status, PKICertID certID,
						   Date willBeRevokedAt, Date badSinceDate ) {
		this.status = status;
		this.certID = certID;
		this.willBeRevokedAt = willBeRevokedAt;
		// The dates are stored as given and wrapped in ASN1Date only when the body is encoded.
		this.badSinceDate = badSinceDate;
	}

	public RevAnnouncement(InputStream is) throws IOException { input(is); }

	// Service methods
	public void addCRLDetail(X509Extension detail) {
		// The set is created on first use, so a body without details encodes no crlDetails
		// element.
		if (crlDetails == null) crlDetails = new X509ExtensionSet();
		crlDetails.addExtension(detail);
		update();
	}

	// Accessor methods
	public X509ExtensionSet getCRLDetails() { return crlDetails; }

	public PKIStatusInfo getStatus() { return status; }

	public PKICertID getCertID() { return certID; }

	public Date getWillBeRevokedAt() { return willBeRevokedAt; }

	public Date getBadSinceDate() { return badSinceDate; }

	public Type getType() { return TYPE; }

	/**
	 * Dereferences status, certID and both dates, so all four must be set, as they are after input
	 * or the four-argument constructor.
	 */
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append(TYPE); s.append(" { ");

		s.append("status = "); s.append(status.toString());
		s.append(", certID = "); s.append(certID.toString());
		s.append(", willBeRevokedAt = ");
		s.append(willBeRevokedAt.toString());
		s.append(", badSinceDate = ");
		s.append(badSinceDate.toString());

		if (crlDetails != null) {
			s.append(", crlDetails = ");
			s.append(crlDetails);
		}

		s.append(" }");
		return s.toString();
	}

	public void input(InputStream is) throws IOException {
		update();

		contents = new ASN1Sequence(is);

		ASN1SequenceInputStream sis =
			  new ASN1SequenceInputStream(Utils.toStream(contents));

		status = new PKIStatusInfo(sis);
		certID = new PKICertID(sis);
		// The two dates are read back to back, willBeRevokedAt first and badSinceDate second,
		// matching the write order.
		willBeRevokedAt = ASN1Date.inputValue(sis);
		badSinceDate = ASN1Date.inputValue(sis);
		if (sis.hasMoreData()) crlDetails = new X509ExtensionSet(sis);
		else crlDetails = null;

		sis.terminate();
	}

	ASN1Object toASN1Object() {
		if (contents == null) {
			ASN1Sequence s = new ASN1Sequence();

			s.addElement(status);
			s.addElement(certID);
			s.addElement(new ASN1Date(willBeRevokedAt));
			s.addElement(new ASN1Date(badSinceDate));
			// Omitted when null, which input mirrors by checking for remaining data.
			if (crlDetails != null) s.addElement(crlDetails);

			contents = s;
		}

		return contents;
	}

	void clearCache() { contents = null; }
}
