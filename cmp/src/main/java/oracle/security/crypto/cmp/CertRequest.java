/*
 * Holds a certificate request: an integer request ID, a certificate template and optional
 * registration controls. Controls can be added as built objects or as type and value pairs. Those
 * pairs become the archive-options control, a class registered in the OIDManager, or a generic
 * control. The encoding is built by toASN1 on first use and kept in contents until addRegControl
 * or input clears it.
 */
package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cert.AttributeTypeAndValueList;
import oracle.security.crypto.cmp.attribute.PKIArchiveOptionRegControl;
import oracle.security.crypto.cmp.attribute.RegistrationControl;
import oracle.security.crypto.util.OIDManager;
import oracle.security.crypto.util.StreamableInputException;
import oracle.security.crypto.util.Utils;

/**
 * Container class for a CMP CertRequest structure.
 *
 * <pre>
 * CertRequest ::= SEQUENCE {
 *         certReqId INTEGER,
 *         -- ID for matching request and reply
 *         certTemplate CertTemplate,
 *         -- Selected fields of cert to be issued
 *         controls Controls OPTIONAL }
 *         -- Attributes affecting issuance
 * </pre>
 *
 * @see CMP
 */
public class CertRequest implements ASN1Object {
    private static final CMP.OIDRegistrar oidReg = new CMP.OIDRegistrar();

    /**
     * The ID that CertConfirm and replies use to match this request.
     */
    private BigInteger   certReqID;

    private CertTemplate certTemp;

    private AttributeTypeAndValueList controls;

    private transient ASN1Object   contents;

    /**
     * Neither argument is checked here; a null template or ID shows up only when the request is
     * encoded.
     */
    public CertRequest(CertTemplate certTemp, BigInteger certReqID) {
        this.certTemp = certTemp;
        this.certReqID = certReqID;
    }

    public CertRequest(InputStream is)
        throws IOException {
        input(is);
    }

    public BigInteger getCertReqID() {
        return certReqID;
    }

    public CertTemplate getCertTemplate() {
        return certTemp;
    }

    /**
     * The control list is created on first use, so getRegControls returns null until something is
     * added.
     */
    public void addRegControl(RegistrationControl rc) {
        if (controls == null)
            controls = new AttributeTypeAndValueList();
        controls.addAttribute(rc);
        update();
    }

    public void addRegControl(ASN1ObjectID type, ASN1Object value) {
        RegistrationControl ctrl = null;
        // Archive options are wrapped as a type and value sequence and parsed back, so the value
        // becomes the specific archive-option control; a parse failure surfaces unchecked as
        // StreamableInputException.
        if (type.equals(CMP.id_regCtrl_pkiArchiveOptions)) {
            ASN1Sequence s = new ASN1Sequence();
            s.addElement(type);
            s.addElement(value);
            try {
                ctrl = PKIArchiveOptionRegControl.inputArchiveOption(
                    Utils.toStream(s));
            } catch (IOException ex) {
                throw new StreamableInputException(ex.toString());
            }
        } else {
            // See if we have a mapping for this type/class in the OIDManager.
            Class c = OIDManager.getOIDManager().getMapping(type,
                "registrationControl");
            // With no registered class, or one that cannot be created or is not a
            // RegistrationControl, ctrl stays null and the generic control is used below.
            if (c != null) {
                // Create a control of this type from the OID mapping stored
                // in the OIDManager.
                try {
                    ctrl = (RegistrationControl)c.newInstance();
                    ctrl.setValue(value);
                } catch (IllegalAccessException ex) {
                    ctrl = null;
                } catch (InstantiationException ex) {
                    ctrl = null;
                } catch (ClassCastException ex) {
                    ctrl = null;
                }
            }
        }

        if (ctrl == null) {
            ctrl = new RegistrationControl(type, value);
        }
        addRegControl(ctrl);
    }

    public AttributeTypeAndValueList getRegControls() {
        return controls;
    }

    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("{ certReqId = " + certReqID);
        s.append(", certTemplate = " + certTemp);
        if (controls != null)
            s.append(", controls = " + controls);
        s.append(" }");
        return s.toString();
    }

    public void input(InputStream is)
        throws IOException {
        update();

        // The parsed sequence becomes the cache, so output re-emits the input as read.
        contents = new ASN1Sequence(is);
        ASN1SequenceInputStream sis =
            new ASN1SequenceInputStream(Utils.toStream(contents));

        // The fields are read in their encoded order: ID, then template, then optional controls.
        certReqID = ASN1Integer.inputValue(sis);
        certTemp = new CertTemplate(sis);
        // Any data left after the template is taken as the controls sequence; otherwise controls
        // is reset to null.
        if (sis.hasMoreData()) {
            controls = new AttributeTypeAndValueList();
            ASN1SequenceInputStream sisControls = new ASN1SequenceInputStream(
                sis);
            while (sisControls.hasMoreData()) {
                controls.addAttribute(RegistrationControl.
                    inputInstance(sisControls));
            }
            sisControls.terminate();
        } else {
            controls = null;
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
     * An empty control list is left out, so the optional field is encoded only when it holds at
     * least one control.
     */
    private ASN1Object toASN1() {
        if (contents == null) {
            ASN1Sequence seq = new ASN1Sequence();
            seq.addElement(new ASN1Integer(certReqID));
            seq.addElement(certTemp);
            if (controls != null && controls.size() > 0)
                seq.addElement(controls);
            contents = seq;
        }
        return contents;
    }

    private void update() {
        contents = null;
    }

}
