/*
 * Models a CMP info type-and-value pair: an OID plus an optional ASN.1 value, written as a
 * SEQUENCE of the OID followed by the value when present. Subclasses keep typed fields, and two
 * flags track which side is current: encoded means value reflects those fields, decoded means the
 * fields reflect value. encodeValue and decodeValue bring the stale side up to date. inputInstance
 * uses the OID manager's mapping to build the matching subclass, and the written SEQUENCE is
 * cached until the value changes.
 */
package oracle.security.crypto.cmp.attribute;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.AttributeTypeAndValue;
import oracle.security.crypto.cmp.CMP;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.OIDManager;

public class InfoTypeAndValue extends AttributeTypeAndValue
{
	private static final CMP.OIDRegistrar oidReg = new CMP.OIDRegistrar();

	private ASN1ObjectID type;
	private ASN1Object value;

	protected boolean encoded = false;
	protected boolean decoded = true;

	private ASN1Sequence contents;

	public InfoTypeAndValue()
	{
	}

	public InfoTypeAndValue(ASN1ObjectID type, ASN1Object value)
	{
		this.type = type;
		this.value = value;
		encoded = true; /* the value is already in encoded form */
		decoded = false;
	}

	public InfoTypeAndValue(ASN1ObjectID type)
	{
		this(type, null);
	}

	public InfoTypeAndValue(InputStream is)
		throws IOException
	{
		input(is);
	}

	public static InfoTypeAndValue inputInstance(InputStream is)
		throws IOException
	{
		ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);
		ASN1ObjectID type = new ASN1ObjectID(sis);

		ASN1Object value = null;
		if (sis.hasMoreData())
		{
			value = ASN1Utils.inputASN1Object(sis);
		}

		sis.terminate();

		// An OID with no registered class falls back to a plain InfoTypeAndValue holding the raw
		// value.
		Class cl = OIDManager.getOIDManager().getMapping(type, "infoTypeAndValue");
		if (cl == null)
		{
			return new InfoTypeAndValue(type, value);
		}

		InfoTypeAndValue info = null;

		try
		{
			info = (InfoTypeAndValue)cl.newInstance();
			// setValue marks the value as received, so the subclass parses it lazily on first
			// read.
			info.setValue(value);
			return info;
		}
		catch (IllegalAccessException ex)
		{
			throw new IOException(ex.toString());
		}
		catch (InstantiationException ex)
		{
			throw new IOException(ex.toString());
		}
		catch (ClassCastException ex)
		{
			throw new IOException(ex.toString());
		}
	}

	public ASN1ObjectID getType()
	{
		return type;
	}

	public ASN1Object getValue()
	{
		encodeValue();
		return value;
	}

	/**
	 * Subclass encodeValue methods call this too, so they must set encoded and decoded back to
	 * true afterwards or the value they just built would be parsed again.
	 */
	public void setValue(ASN1Object value)
	{
		this.value = value;
		encoded = true;
		decoded = false;
		update();
	}
	
	protected void encodeValue()
	{
		encoded = true;
	}
	
	protected void decodeValue()
	{		
		decoded = true;
	}

	public String toString()
	{
		return "{ type = " + type + ", " +
				"value = " + value + " }";
	}

	public void input(InputStream is)
		throws IOException
	{
		ASN1SequenceInputStream sis = new ASN1SequenceInputStream(is);
		type = new ASN1ObjectID(sis);
		if (sis.hasMoreData())
		{
			value = ASN1Utils.inputASN1Object(sis);
		}
		else
		{
			value = null;
		}

		sis.terminate();
		update();
		encoded = true;
		decoded = false;
		// Decoding here fills a subclass's fields and raises parse failures during input instead
		// of in a later getter.
		decodeValue();
		
		// A subclass only accepts an OID whose registered class is itself or one of its
		// superclasses; an OID with no mapping is accepted.
		if (!getClass().equals(InfoTypeAndValue.class))
		{				
			Class c = OIDManager.getOIDManager().getMapping(type, "infoTypeAndValue");
			if (c != null && !c.isAssignableFrom(getClass()))
			{
				throw new InvalidInputException("InfoType " + type +
					" invalid for instance of " + getClass().getName());
			}
		}		
	}

	public void output(OutputStream os)
		throws IOException
	{
		toASN1Sequence().output(os);
	}

	public int length()
	{
		return toASN1Sequence().length();
	}

	private void update()
	{
		contents = null;
	}

	private ASN1Sequence toASN1Sequence()
	{
		if (contents == null)
		{
			// Runs before the value is read, so a subclass with stale fields rebuilds it first.
			encodeValue();
			ASN1Sequence s = new ASN1Sequence();
			s.addElement(type);
			if (value != null)
			{
				s.addElement(value);
			}

			contents = s;
		}

		return contents;
	}
}
