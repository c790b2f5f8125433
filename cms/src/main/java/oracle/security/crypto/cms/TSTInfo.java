/*
 * Builds, parses and encodes a time-stamp token info structure: policy, message imprint, serial
 * number, generation time, and optional accuracy, ordering, nonce, authority name and extensions.
 * An object gets its fields from the field constructors or from parsing a stream through
 * inputContent. getExposedContent turns those fields into an encoding and caches it in
 * exposedContent, and update clears that cache. Private helpers convert between Date and UTC
 * GeneralizedTime text.
 */
package oracle.security.crypto.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Boolean;
import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Header;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.GeneralName;
import oracle.security.crypto.cert.X509Extension;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.FixedByteArrayOutputStream;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/***************************************************************************
 * oracle.security.crypto.cms.TSTInfo 
 * 
 * The <code>TSTInfo</code> syntax contains the CMS TSTInfo structure, as defined in
 * <i>Internet X.509 Public Key Infrastructure Time-Stamp Protocol (TSP)</i>.
 ***************************************************************************/
public class TSTInfo extends CMSContentInfo {
	private ASN1Integer version;
	private ASN1ObjectID policyID;
	private AlgorithmIdentifier messageImprintHashAlgID;
	private ASN1OctetString messageImprintHashMsg;
	private ASN1Integer serialNumber;
	private Date genTime;
	/**
	 * Each accuracy part is optional; if any of the three is non-null, an accuracy SEQUENCE is
	 * written, with milliseconds under implicit tag 0 and microseconds under implicit tag 1.
	 */
	private ASN1Integer accuracySecs = null;
	private ASN1Integer accuracyMilliSecs = null;
	private ASN1Integer accuracyMicroSecs = null;
	/**
	 * Always written as a BOOLEAN by getExposedContent. inputContent resets it to false before
	 * parsing, so an absent element leaves it false.
	 */
	private boolean ordering = false;
	private ASN1Integer nonce;
	private GeneralName tsa;
	private Vector extensions; // Vector<X509Extension>
	/**
	 * Cached full encoding, outer SEQUENCE header included; null means getExposedContent rebuilds
	 * it from the fields on its next call.
	 */
	private byte[] exposedContent = null;

	/**
	 * Constructor - creates an empty TSTInfo object.
	 */
	public TSTInfo() {
		// Every field stays null and ordering false, so isDetached returns true until content is
		// parsed in.
		super(CMS.id_ct_TSTInfo);
	}


	/**
	 * <code>TSTInfo()</code> creates a new TSTInfo object with the
	 * given parameters as specified in RFC3161.
	 */
	public TSTInfo(ASN1ObjectID policyID, 
			AlgorithmIdentifier messageImprintHashAlgID,
			ASN1OctetString messageImprintHashMsg,
			ASN1Integer serialNumber, Date genTime,
			boolean ordering) {
		// Delegates with accuracy, nonce, authority name and extensions all absent.
		this(policyID, messageImprintHashAlgID, messageImprintHashMsg,
			serialNumber, genTime, null, null, null, ordering, null, null,
			null);
	}
	
	/**
	 * <code>TSTInfo()</code> creates a new TSTInfo object with the
	 * given parameters as specified in RFC3161.
	 */
	public TSTInfo(ASN1ObjectID policyID, 
			AlgorithmIdentifier messageImprintHashAlgID,
			ASN1OctetString messageImprintHashMsg,
			ASN1Integer serialNumber, Date genTime,
			ASN1Integer accuracySecs, ASN1Integer accuracyMilliSecs,
			ASN1Integer accuracyMicroSecs, boolean ordering, 
			ASN1Integer nonce, GeneralName tsa, Vector extensions) {

		super(CMS.id_ct_TSTInfo);
		
		// The version is fixed at 1, the only value inputContent accepts.
		this.version = new ASN1Integer(1L);

		this.policyID = policyID;
		this.messageImprintHashAlgID = messageImprintHashAlgID;
		this.messageImprintHashMsg = messageImprintHashMsg;
		this.serialNumber = serialNumber;
		this.genTime = genTime;
		
		this.accuracySecs = accuracySecs;
		this.accuracyMilliSecs = accuracyMilliSecs;
		this.accuracyMicroSecs = accuracyMicroSecs;
		this.ordering = ordering;
		this.nonce = nonce;
		this.tsa = tsa;
		// The caller's vector is kept by reference, so later changes to it appear in any encoding
		// that is built afterwards, but not in one already cached.
		this.extensions = extensions;

	}

	/**
	 * <code>TSTInfo()</code> creates a new TSTInfo object with the
	 * data from the stream <code>is</code>.
	 * @param is  Stream containing a previously-saved TSTInfo.
	 * @exception IOException  Error reading <code>is</code>.
	 */
	public TSTInfo(InputStream is) throws IOException {
		super(CMS.id_ct_TSTInfo);
		input(is);
	}

	protected void setExposedContent(byte[] expContent) {
		// The given bytes replace the cache, and getExposedContent returns them unchanged instead
		// of rebuilding them from the fields.
		this.exposedContent = expContent;
	}

	protected byte[] getExposedContent() {
		if(this.exposedContent == null) {
			try {
				// Fields are written here in their fixed order without the outer header;
				// inputContent reads them back by position, so this order and that parser must
				// stay in step.
				UnsyncByteArrayOutputStream tstStore =
				new UnsyncByteArrayOutputStream();
				this.version.output(tstStore);
				this.policyID.output(tstStore);
				// The message imprint is a nested SEQUENCE holding the algorithm identifier and
				// then the hash octets.
				ASN1Sequence mi = new ASN1Sequence();
				mi.addElement(messageImprintHashAlgID);
				mi.addElement(messageImprintHashMsg);
				mi.output(tstStore);
				this.serialNumber.output(tstStore);
				// The time is written as ready-made header and body bytes from
				// getGeneralizedTimeEncoding rather than as an ASN.1 object.
				tstStore.write(getGeneralizedTimeEncoding(this.genTime));

				if (this.accuracySecs != null || this.accuracyMilliSecs != null ||
						this.accuracyMicroSecs != null) {
					ASN1Sequence accuracy = new ASN1Sequence();
					if (this.accuracySecs != null)
						accuracy.addElement(this.accuracySecs);
					// Tags 0 and 1 tell milliseconds and microseconds apart from seconds, which
					// keeps the universal INTEGER tag; inputContent tests for these same numbers.
					if (this.accuracyMilliSecs != null)
						accuracy.addElement(ASN1Utils.addImplicitTag(
							this.accuracyMilliSecs, 0));
					if (this.accuracyMicroSecs != null)
						accuracy.addElement(ASN1Utils.addImplicitTag(
							this.accuracyMicroSecs, 1));
					accuracy.output(tstStore);
				}
				new ASN1Boolean(this.ordering).output(tstStore);
				if (this.nonce != null)
					this.nonce.output(tstStore);
				// The authority name is wrapped in constructed context tag 0, which matches the
				// ASN1ConstructedInputStream opened with tag 0 when parsing.
				if (this.tsa != null)
					new ASN1GenericConstructed(this.tsa, 0).
						output(tstStore);
				// An empty extensions vector is treated like null and leaves the element out.
				if (this.extensions != null && this.extensions.size() > 0) {
					ASN1Sequence seq = new ASN1Sequence(this.extensions);
					ASN1Utils.addImplicitTag(seq, 1).output(tstStore);
				}
				// manually output sequence header
				byte[] buf = tstStore.toByteArray();
			    // The header depends on the finished body length, so every field must be written
			    // to tstStore before this point.
			    byte[] hdrbuf = Utils.toBytes(ASN1Sequence.makeHeader(buf.length));
			    FixedByteArrayOutputStream bos =
			    	new FixedByteArrayOutputStream(hdrbuf.length+buf.length);
			    bos.write(hdrbuf, 0, hdrbuf.length);
			    bos.write(buf, 0, buf.length);
			    // The encoding is cached, so field changes after this point are not reflected
			    // until update or setExposedContent clears or replaces it.
			    this.exposedContent = bos.toByteArray();
			}
			catch (IOException ex){
				// IOException is rethrown as StreamableOutputException, so this method declares no
				// checked exception.
				throw new StreamableOutputException( ex.toString() );
			}
			catch(NullPointerException ex)
			{
				// A required field left null, as after the no-arg constructor, surfaces here as a
				// NullPointerException and is reported as an uninitialized object.
				throw new StreamableOutputException
				("CMS Object is Uninitialized " + ex.toString() );
			}
		}
		return this.exposedContent;
	}

	public boolean isDetached() {
		// True only when every field is null and ordering is false; setting any single field makes
		// the object non-detached.
		if (version == null && policyID == null &&
				messageImprintHashAlgID == null &&
				messageImprintHashMsg == null &&
				serialNumber == null && genTime == null &&
				this.accuracySecs == null && this.accuracyMilliSecs == null &&
				this.accuracyMicroSecs == null) {
			if (this.ordering == false && this.nonce == null &&
					this.tsa == null && this.extensions == null) {
				return true;
			}
		}
		return false;
	}

	public BigInteger getVersion() {
		return this.version.getValue();
	}

	public ASN1ObjectID getPolicyID() {
		return this.policyID;
	}

	public AlgorithmIdentifier getMessageImprintHashAlgID() {
		return this.messageImprintHashAlgID;
	}

	public byte[] getMessageImprintHashMsg() {
		// The optional getters unwrap the ASN.1 value, or return null when the field is absent.
		if(this.messageImprintHashMsg != null)
			return this.messageImprintHashMsg.getValue();

		return null;
	}

	public BigInteger getSerialNumber() {
		if (this.serialNumber != null)
			return this.serialNumber.getValue();
		return null;
	}

	public Date getGeneralizedTime() {
		return this.genTime;
	}

	public BigInteger getAccuracySeconds() {
		if (this.accuracySecs != null)
			return this.accuracySecs.getValue();
		return null;
	}

	public BigInteger getAccuracyMilliSeconds() {
		if (this.accuracyMilliSecs != null)
			return this.accuracyMilliSecs.getValue();
		return null;
	}

	public BigInteger getAccuracyMicroSeconds() {
		if (this.accuracyMicroSecs != null)
			return this.accuracyMicroSecs.getValue();
		return null;
	}

	public boolean getOrdering() {
		return this.ordering;
	}	

	public BigInteger getNonce() {
		if (this.nonce != null)
			return this.nonce.getValue();
		return null;
	}

	public GeneralName getTSA() {
		return this.tsa;
	}

	public Vector getExtensions() {
		return this.extensions;
	}	

	/**
	 * Get the DER encoded TSTInfo data.
	 * 
	 * @return tstInfoData - the encoded TSTInfo data.
	 * @exception IOException if there is a problem in processing the
	 *                        TSTInfo.
	 */
	public byte[] getTSTInfoData() throws IOException {
		// Returns the cached array itself rather than a copy, so changes to it alter what later
		// calls return.
		return getExposedContent();
	}

	/**
	 * Print out a human-readable form of this TSTInfo.
	 * 
	 * @return a String object containing a human-readable form of this object.
	 */
	public String toString() {
		// A detached object prints a fixed message instead of the field list.
		if (isDetached())
			return "Uninitialized TSTInfo Object";
		StringBuffer sb = new StringBuffer("'TSTInfo' object");
		sb.append("\nVersion: " + this.version );
		sb.append("\nPolicy:" + this.policyID);
		sb.append("\nMessageImprint Hash Algorithm: " + this.messageImprintHashAlgID);
		sb.append("\nMessageImprint Hash: " + this.messageImprintHashMsg);
		sb.append("\nSerialNumber: " + this.serialNumber);
		sb.append("\nGenDate: " + this.genTime);
		if (this.accuracySecs != null)
			sb.append("\nAccuracy Secs: " + this.accuracySecs);
		else
			sb.append("\nAccuracy Secs: Not Present");

		if (this.accuracyMilliSecs != null)
			sb.append("\nAccuracy MilliSecs: " + this.accuracyMilliSecs);
		else
			sb.append("\nAccuracy MilliSecs: Not Present");
		if (this.accuracyMicroSecs != null)
			sb.append("\nAccuracy MicroSecs: " + this.accuracyMicroSecs);
		else
			sb.append("\nAccuracy MicroSecs: Not Present");
		sb.append("\nOrdering: " + this.ordering);
		if (this.nonce != null)
			sb.append("\nNonce: " + this.nonce );
		else
			sb.append("\nNonce: Not Present");
		if (this.tsa != null)
			sb.append("\nTimeStampAuthority: " + this.tsa );
		else
			sb.append("\nTimeStampAuthority: Not Present");
		// Extensions are listed with zero-based indices; an empty vector prints as not present.
		if (this.extensions != null && this.extensions.size() > 0) {
			sb.append("\nExtensions: " + this.extensions.size() + "\n");
			int j = this.extensions.size();
			for (int i = 0; i < j; i++)
				sb.append("\t" + i + ". " + this.extensions.elementAt(i) + "\n");
		}
		else
			sb.append("\nExtensions: Not Present");

		return sb.toString();
	}

	public void inputContent(InputStream is)
		throws IOException {
		ASN1SequenceInputStream si = new ASN1SequenceInputStream(is);
		try {
			this.version = new ASN1Integer(si);
			// Any version other than 1 raises VersionException carrying the value found and the
			// value expected.
			if (!this.version.equals(1))
				throw new VersionException(this.version.getValue(), 1);
			this.policyID = new ASN1ObjectID(si);
			ASN1SequenceInputStream misi = new ASN1SequenceInputStream(si);
			this.messageImprintHashAlgID = new AlgorithmIdentifier(misi);
			this.messageImprintHashMsg = new ASN1OctetString(misi);
			// The message imprint stream must be terminated before the serial number is read from
			// the outer sequence.
			misi.terminate();
			this.serialNumber = new ASN1Integer(si);
			this.genTime = parseGeneralizedTime(si);

			// Optional fields are cleared first, so parsing into an object that already has values
			// keeps none of the old ones.
			accuracyMicroSecs = null;
			accuracyMilliSecs = null;
			accuracySecs = null;
			

			// Tag 16 marks the accuracy SEQUENCE. Inside it, seconds (tag 2), milliseconds (tag 0)
			// and microseconds (tag 1) are each optional but are checked only in that order.
			if (si.hasMoreData() && si.getCurrentTag() == 16) {
				ASN1SequenceInputStream ac = new ASN1SequenceInputStream(si);
				if (ac.getCurrentTag() == 2) 
					this.accuracySecs = new ASN1Integer(ac);
				if (ac.getCurrentTag() == 0) {
					// Retagging to 2 lets ASN1Integer read the implicitly tagged value as a plain
					// INTEGER.
					ac.setCurrentTag(2);
					this.accuracyMilliSecs = new ASN1Integer(ac);
				}
				if (ac.getCurrentTag() == 1) {
					ac.setCurrentTag(2);
					this.accuracyMicroSecs = new ASN1Integer(ac);
				}
				ac.terminate();
			}

			this.ordering = false;
			if (si.hasMoreData() && si.getCurrentTag() == 1) 
				this.ordering = new ASN1Boolean(si).getValue();

			if (si.hasMoreData() && si.getCurrentTag() == 2) 
				this.nonce = new ASN1Integer( si );
			else
				this.nonce = null;

			// Context tag 0 wraps the authority GeneralName, which is read through a constructed
			// stream and then terminated.
			if (si.hasMoreData() && si.getCurrentTag() == 0) {
				ASN1ConstructedInputStream ci = new ASN1ConstructedInputStream(si,0);
				this.tsa = new GeneralName( ci );
				ci.terminate();
			}
			else
				this.tsa = null;

			if (si.hasMoreData() && si.getCurrentTag() == 1) {
				// The implicit tag 1 is replaced by SEQUENCE (16), so the body is read as a list
				// of X509Extension entries until it runs out.
				si.setCurrentTag(16);
				this.extensions = new Vector();
				ASN1SequenceInputStream ext = new ASN1SequenceInputStream(si);
				while (ext.hasMoreData()) 
					this.extensions.addElement(new X509Extension(ext));
				ext.terminate();
			}
			else
				this.extensions = null;			
			si.terminate();
		}
		catch(ClassCastException ex) {
			// Casting and indexing errors caused by malformed input are reported as
			// InvalidInputException.
			throw new InvalidInputException(ex.toString());
		}
		catch(ArrayIndexOutOfBoundsException ex) {
			throw new InvalidInputException(ex.toString());
		}
	}

	// drop the cached encoding so that it is rebuilt on next use
	protected void update() {
		super.update();
		this.exposedContent = null;
	}

	private byte[] getGeneralizedTimeEncoding(Date date) throws IOException {
		if (date == null)
			return null;
		// The formatDate text (digits, optional fraction, then Z) becomes the body, with a header
		// sized to its byte length.
		String sDate = formatDate(date);
		byte[] bDate = sDate.getBytes();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// GeneralizedTime, universal class, primitive encoding
		new ASN1Header(24, 0,
		0, bDate.length ).output(bos);						
		bos.write(bDate);
		bos.close(); 
		return bos.toByteArray();
	}

	private String formatDate(Date d) {
		if (d == null)
			return null;
		// The calendar uses a zero-offset zone, so every field below is UTC.
		Calendar c = new GregorianCalendar( new SimpleTimeZone(0,"") );
		c.setTime(d);
		StringBuffer s = new StringBuffer();
		// The year is split into two two-digit parts, the century and the year within it.
		s.append(formatDateInt(c.get(Calendar.YEAR) / 100));
		s.append(formatDateInt(c.get(Calendar.YEAR) % 100));
		s.append(formatDateInt(c.get(Calendar.MONTH) + 1));
		s.append(formatDateInt(c.get(Calendar.DAY_OF_MONTH)));
		// HOUR runs from 0 to 11, so adding 12 for PM gives 0 to 23; for example, HOUR 3 with PM
		// gives 15.
		int hour = c.get(Calendar.HOUR);
		if (c.get(Calendar.AM_PM) == Calendar.PM)
			hour += 12;
		s.append(formatDateInt(hour));
		s.append(formatDateInt(c.get(Calendar.MINUTE)));
		s.append(formatDateInt(c.get(Calendar.SECOND)));
		s.append(formatMillis(c.get(Calendar.MILLISECOND)));
		s.append("Z");
		return s.toString();	
	}

	/**
	 * Pads one digit to two, so 7 becomes "07"; a two-digit value is returned as it is.
	 */
	private String formatDateInt(int n) {
		String s = Integer.toString(n);
		if (s.length() == 2)
			return s;
		return "0" + s;
	}

	/**
	 * Drops trailing zeros from the fraction: 0 gives an empty string, 120 gives ".12", and 5
	 * gives ".005".
	 */
	private String formatMillis(int n) {
		StringBuffer sb = new StringBuffer();
		if (n == 0)
			return sb.toString();
		sb.append(".");
		sb.append(n / 100);
		n = n % 100;
		if (n == 0)
			return sb.toString();
		sb.append(n / 10);
		n = n % 10;
		if (n == 0)
			return sb.toString();
		sb.append(n);
		return sb.toString();
	}

	private Date parseGeneralizedTime(InputStream is) throws IOException {
		ASN1Header header = new ASN1Header(is);
		int length = header.getBodyLength();
		// Fourteen date and time digits plus at least one more character are needed, so that
		// charAt(14) below stays in range.
		if (length < 15)
			throw new InvalidInputException("Invalid GeneralizedTime encoding");
		ByteArrayOutputStream dateBytes = new ByteArrayOutputStream();
		// The chunk is at most 64 bytes, and the loop reads until exactly length bytes are
		// gathered, because a single read may return fewer.
		byte[] chunk = new byte[Math.min(length, 64)];
		int bytesRead = 0;
		while (bytesRead < length) {
			int l = is.read(chunk, 0, Math.min(chunk.length, length - bytesRead));
			if (l == -1)
				throw new InvalidInputException("Unexpected end of input");
			dateBytes.write(chunk, 0, l);
			bytesRead += l;
		}
		byte[] bDate = dateBytes.toByteArray();
		String sDate = new String( bDate );
		// Fixed positions hold the year (4 digits), then month, day, hour, minute and second (2
		// digits each).
		int year = Integer.parseInt( sDate.substring( 0, 4 ) );
		int month = Integer.parseInt( sDate.substring( 4, 6 ) );
		int day = Integer.parseInt( sDate.substring( 6, 8 ) );
		int hour = Integer.parseInt( sDate.substring( 8, 10 ) );
		int min = Integer.parseInt( sDate.substring( 10, 12 ) );
		int sec = Integer.parseInt( sDate.substring( 12, 14 ) );
		int mill = 0;
		if (sDate.charAt(14) == '.') {
			if (sDate.length() < 16)
				throw new InvalidInputException("Invalid GeneralizedTime encoding");
			// The fraction is taken from after the dot up to, but not including, the last
			// character, the Z zone marker.
			mill = parseMillis(sDate.substring(15, sDate.length() -1));
		}
		TimeZone tz = new SimpleTimeZone(0,"");
		Calendar c = Calendar.getInstance(tz);
		// Calendar months start at 0, hence month - 1.
		c.set(year, month - 1,day,hour,min,sec);
		c.set(Calendar.MILLISECOND, mill);
		return c.getTime();
	}

	private int parseMillis(String s) throws IOException {		
		int length = s.length();
		// Pads or cuts the fraction to three digits of milliseconds: "5" gives 500, "25" gives
		// 250, and "1234" gives 123.
		switch (length) {
		case 0:
			throw new IOException("Invalid fractional second format");
		case 1:
			return Integer.parseInt(s + "00");
		case 2:
			return Integer.parseInt(s + "0");
		case 3:
			return Integer.parseInt(s);
		default:
			return Integer.parseInt(s.substring(0,3));
		}
	}
}
