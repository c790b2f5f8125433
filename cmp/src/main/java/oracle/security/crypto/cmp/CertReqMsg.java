/*
 * Holds one certificate request message: a CertRequest, an optional proof of possession and
 * optional registration info attributes. A signature proof must go through the constructors that
 * take a private key; they check the template rules and sign if the proof has no signature bytes
 * yet. input tells the optional parts apart by the next tag, and output and length share an
 * encoding cached until addRegInfo or input clears it.
 */
package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.SignatureException;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cert.AttributeTypeAndValueList;
import oracle.security.crypto.cmp.attribute.RegistrationInfo;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.OIDManager;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.Utils;

/**
 * Container class for a CMP CertReqMsg structure.
 *
 * <pre>
 * CertReqMsg ::= SEQUENCE {
 *                certReq         CertRequest,
 *                pop              ProofOfPossession  OPTIONAL,
 *                -- content depends upon key type
 *                regInfo          SEQUENCE SIZE(1..MAX) OF
 *                    AttributeTypeAndValue OPTIONAL }
 * </pre>
 *
 * @see CMP
 */
public class CertReqMsg implements ASN1Object {
    private static final CMP.OIDRegistrar oidReg = new CMP.OIDRegistrar();

    private CertRequest   certReq;

    private ProofOfPossession pop;

    private AttributeTypeAndValueList regInfo;

    private transient ASN1Object   contents;

    public CertReqMsg() {
    }

    public CertReqMsg(CertRequest certReq) {
        this.certReq = certReq;
    }

    /**
     * A signature proof is refused here because it must come through a constructor that can check
     * it against the template and sign it; pop is stored before the check.
     */
    public CertReqMsg(CertRequest certReq, ProofOfPossession pop) {
        this(certReq);
        this.pop = pop;
	if (pop.getType() == ProofOfPossession.Type.SIGNATURE)
	   throw new IllegalArgumentException
	       ("SignaturePOP not allowed");
    }

    public CertReqMsg(CertRequest certReq, SignaturePOP pop, PrivateKey privKey)
	throws SignatureException, NoSuchAlgorithmException {
       // Uses a "SHA1PRNG" generator, so NoSuchAlgorithmException is thrown if the provider lacks
       // it.
       this ( certReq, pop, privKey, SecureRandom.getInstance( "SHA1PRNG" ));
    }

    public CertReqMsg(CertRequest certReq, SignaturePOP pop, PrivateKey privKey,
	SecureRandom sr )
	throws SignatureException {
        this(certReq);
        this.pop = pop;
	// A proof that already carries signature bytes is kept as is, with no rule check and no
	// signing.
	if (pop.getSignatureBytes() == null) {
	    try {
	        // Validate signature parameters
	        assertSigPOPRules();
	    } catch (InvalidInputException ex) {
	        throw new IllegalArgumentException(ex.toString());
	    }

            CertTemplate ct = certReq.getCertTemplate();

	    // Signature must be made with subject name possession
	    if (ct.getSubject() != null && ct.getPublicKey() != null)
	        pop.sign(certReq, privKey, sr );
	    // Signature must be made with publicKey possession
	    else if (pop.getPublicKey() != null)
	        pop.sign(privKey, sr );
	    else
	        throw new IllegalArgumentException(
		    "Illegal SignaturePOP parameters for certTemplate " +
		    "missing publicKey and/or subjectName");
	}
    }

    public CertReqMsg(InputStream is)
        throws IOException {
        input(is);
    }

    public CertRequest getCertRequest() {
        return certReq;
    }

    public ProofOfPossession getPOP() {
        return pop;
    }

    /**
     * Does nothing unless pop is a signature proof; any other proof, or none, passes.
     */
    public void assertSigPOPRules()
	throws InvalidInputException {
        if (pop != null && pop.getType() == ProofOfPossession.Type.SIGNATURE) {
            CertTemplate ct = certReq.getCertTemplate();
            // When the proof carries its own public key, the template may hold the key or the
            // subject, but not both.
            if (((SignaturePOP)pop).getPublicKey() != null) {
		// publicKey is asserted so certTemplate cannot contain
		// both publicKey and subject
                if (ct.getPublicKey() != null && ct.getSubject() != null)
		    throw new InvalidInputException(
		    "Illegal SignaturePOP parameters for certTemplate " +
	            "containing both publicKey and subjectName");
	    } else {
	        // subject name possession is asserted so certTemplate must
		// contain publicKey
		if (ct.getPublicKey() == null)
		    throw new InvalidInputException(			
		    "Illegal SignaturePOP parameters for certTemplate " +
	            "missing publicKey and/or subjectName");
	    }
	}
    }

    /**
     * The attribute list is created on first use, so getRegInfo stays null until something is
     * added.
     */
    public void addRegInfo(RegistrationInfo ri) {
        if (regInfo == null)
            regInfo = new AttributeTypeAndValueList();
        regInfo.addAttribute(ri);
        update();
    }

    /**
     * Looks up a class registered for the OID and sets its value; with no mapping, or when the
     * class cannot be created or is not a RegistrationInfo, the generic RegistrationInfo holds the
     * pair instead.
     */
    public void addRegInfo(ASN1ObjectID type, ASN1Object value) {
        RegistrationInfo info = null;

        // See if we have a mapping for this type/class in the OIDManager.
        Class c = OIDManager.getOIDManager().getMapping(type,
            "registrationInfo");
        if (c != null) {
            // Create registration info of this type from the OID mapping
            // stored in the OIDManager.
            try {
                info = (RegistrationInfo)c.newInstance();
                info.setValue(value);
            } catch (IllegalAccessException ex) {
                info = null;
            } catch (InstantiationException ex) {
                info = null;
            } catch (ClassCastException ex) {
                info = null;
            }
        }
        if (info == null) {
            info = new RegistrationInfo(type, value);
        }
        addRegInfo(info);
    }

    public AttributeTypeAndValueList getRegInfo() {
        return regInfo;
    }

    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("{ certReq = " + certReq);
        if (pop != null)
            s.append(", pop = " + pop);
        if (regInfo != null)
            s.append(", regInfo = " + regInfo);
        s.append(" }");
        return s.toString();
    }

    public void input(InputStream is)
        throws IOException {
        // Clears the cache first; contents then holds the parsed sequence.
        update();

        contents = new ASN1Sequence(is);
        ASN1SequenceInputStream sis =
            new ASN1SequenceInputStream(Utils.toStream(contents));

        certReq = new CertRequest(sis);
        // regInfo is encoded as a SEQUENCE, tag 0x10, so any other tag after the request is read
        // as the proof of possession.
        if (sis.hasMoreData() && sis.getCurrentTag() != 0x10) {
            pop = ProofOfPossession.inputInstance(sis);
        } else {
            pop = null;
        }
        // Whatever remains after the request and optional proof is taken as the regInfo sequence.
        if (sis.hasMoreData()) {
            regInfo = new AttributeTypeAndValueList();
            ASN1SequenceInputStream sisInfo = new ASN1SequenceInputStream(sis);
            while (sisInfo.hasMoreData()) {
                regInfo.addAttribute(RegistrationInfo.inputInstance(sisInfo));
            }
            sisInfo.terminate();
        } else {
            regInfo = null;
        }
        sis.terminate();
    }

    public void output(OutputStream os)
        throws IOException {
        toASN1().output(os);
    }

    public int length() {
        return toASN1().length();
    }

    /**
     * Builds the sequence in field order and throws if there is no request; an empty regInfo is
     * left out, because the field must hold at least one attribute when present.
     */
    private ASN1Object toASN1() {
        if (contents == null) {
            ASN1Sequence seq = new ASN1Sequence();
	    if (certReq == null)
		throw new StreamableOutputException("Missing CertRequest");
            seq.addElement(certReq);
            if (pop != null)
                seq.addElement(pop);
            if (regInfo != null && regInfo.size() > 0)
                seq.addElement(regInfo);
            contents = seq;
        }
        return contents;
    }

    private void update() {
        contents = null;
    }
}
