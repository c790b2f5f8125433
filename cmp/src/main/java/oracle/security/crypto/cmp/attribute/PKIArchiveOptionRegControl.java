/*
 * Base for the pkiArchiveOptions registration control, whose subclasses differ by the tag on their
 * value. inputArchiveOption reads a control from a stream and picks the subclass by that tag.
 */
package oracle.security.crypto.cmp.attribute;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cmp.CMP;

public abstract class PKIArchiveOptionRegControl extends RegistrationControl
{
	private static final ASN1ObjectID TYPE = CMP.id_regCtrl_pkiArchiveOptions;

	protected PKIArchiveOptionRegControl()
	{
		super(TYPE, null);
	}

	public static PKIArchiveOptionRegControl inputArchiveOption(InputStream is)
		throws IOException
	{
		ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);
		ASN1ObjectID type = new ASN1ObjectID(sis);

		// The tag is captured before inputASN1Object consumes the element, since the tag selects
		// the subclass below.
		int tag = sis.getCurrentTag();
		ASN1Object value = ASN1Utils.inputASN1Object(sis);
		sis.terminate();

		if (!type.equals(TYPE))
		{
			throw new IOException("Wrong PKI Type: " + type);
		}

		PKIArchiveOptionRegControl arch;
		// For example, a value tagged [1] yields a KeyGenParamsArchOpt, which then parses it
		// lazily after setValue.
		switch(tag)
		{
		case 0:
			arch = new EncryptedPrivKeyArchOpt();
			break;
		case 1:
			arch = new KeyGenParamsArchOpt();
			break;
		case 2:
			arch = new ArchiveRemGenPrivKeyArchOpt();
			break;
		default:
			throw new ASN1FormatException(
				"Unexpected pkiArchiveOptions tag: " + tag);
		}

		arch.setValue(value);
		return arch;
	}
}
