/*
 * Holds an ordered list of certificate request messages and encodes it as one sequence. Callers
 * add messages or parse them from a stream. The encoding is built on first use by output or length
 * and kept in contents until the next addCertReqMsg or input clears it.
 */
package oracle.security.crypto.cmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.Utils;

public class CertReqMessages implements ASN1Object {

    /**
     * Elements are CertReqMsg objects, encoded in list order.
     */
    private Vector   certReqs = new Vector();
    /**
     * Cached encoding; null means toASN1 rebuilds it from certReqs.
     */
    private transient ASN1Object   contents;

    public CertReqMessages() {
    }

    /**
     * No update is needed here because contents is still null.
     */
    public CertReqMessages(CertReqMsg crm) {
        certReqs.addElement(crm);
    }

    public CertReqMessages(InputStream is)
        throws IOException {
        input(is);
    }

    public void addCertReqMsg(CertReqMsg crm) {
        certReqs.addElement(crm);
        update();
    }

    /**
     * Returns the live vector, not a copy; add through addCertReqMsg instead, since only that
     * clears the cached encoding.
     */
    public Vector getCertReqMsgs() {
        return certReqs;
    }

    public String toString() {
        StringBuffer s= new StringBuffer();
	s.append("{ ");
	int n = certReqs.size();
	for (int i=0; i<n; i++) {
	    s.append(certReqs.elementAt(i).toString());
	    if (i<n-1)
	       s.append(", ");
	}
	s.append(" }");
        return s.toString();
    }

    public void input(InputStream is)
        throws IOException {
        // After update clears the cache, contents is set to the parsed sequence, so output
        // reproduces the input as read.
        update();

        // Parse content stream into an ASN1Sequence object.
        contents = new ASN1Sequence(is);

        // Parse ASN1Sequence object into a vector of CertReqMsg objects.
        certReqs.removeAllElements();
        ASN1SequenceInputStream sis =
            new ASN1SequenceInputStream(Utils.toStream(contents));
        while (sis.hasMoreData()) {
            // Each CertReqMsg consumes exactly one element from the shared stream, so the loop
            // ends at the close of the outer sequence.
            certReqs.addElement(new CertReqMsg(sis));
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
     * An empty list throws rather than encoding, because the sequence needs at least one message.
     */
    ASN1Object toASN1() {
        if (contents == null) {
            if (certReqs.size() == 0)
                throw new StreamableOutputException("No CertReqMsg items found");
            contents = new ASN1Sequence(certReqs);
        }
        return contents;
    }

    private void update() {
        contents = null;
    }
}
