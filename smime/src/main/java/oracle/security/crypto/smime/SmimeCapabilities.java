package oracle.security.crypto.smime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.core.AlgorithmIdentifier;

/**
 * SmimeCapabilities SMIME utility class.
 *
 */
public class SmimeCapabilities implements ASN1Object {

  /**
   * Capability structure for smime capabilities attribute.
   */
  private static class Capability {
    ASN1ObjectID capabilityID; // capability id
    /** 
     * Capability parameters, or null.
     */
    ASN1Object parameters;

    /** 
     * Construct Capability. 
     *
     * @param capabilityID The capability id.
     * @param parameters   The capability parameters.
     */
    Capability(ASN1ObjectID capabilityID, ASN1Object parameters) {
      this.capabilityID = capabilityID;
      this.parameters = parameters;
    }

    /** 
     * Construct Capability. 
     *
     * @param capabilityID The capability id.
     */
    Capability(ASN1ObjectID capabilityID) {
      this(capabilityID, null);
    }
  }

  /**
   * Capabilities keep insertion order, which is also their order in the encoding; duplicates are
   * not filtered.
   */
  private Vector capabilities = new Vector();
  private ASN1Sequence contents;

  /** 
   * Add capability into SmimeCapabilities. 
   *
   * @param capabilityID The capability id.
   */
  public void addCapability(ASN1ObjectID capabilityID) {
    capabilities.addElement(new Capability(capabilityID));
    update();
  }

  /** 
   * Add capability with parameters into SmimeCapabilities. 
   *
   * @param capabilityID The capability id.
   * @param parameters   The parameters.
   */
  public void addCapability(ASN1ObjectID capabilityID, ASN1Object parameters) {
    capabilities.addElement(new Capability(capabilityID, parameters));
    update();
  }

  /** 
   * Add algorithm id into SmimeCapabilities. 
   *
   * @param algID The algorithm id.
   */
  public void addCapability(AlgorithmIdentifier algID) {
    capabilities.addElement(new Capability(algID.getOID()));
    update();
  }

  /** 
   * Add algorithm id with an integer parameter into SmimeCapabilities. 
   *
   * @param algID     The algorithm id.
   * @param parameter The integer parameter.
   */
  public void addCapability(AlgorithmIdentifier algID, int parameter) {
    capabilities.addElement(new Capability(algID.getOID(), new ASN1Integer(parameter)));
    update();
  }

  // Read from ASN.1
  public void input(InputStream is) throws IOException {
    // Read in the capabilities
    ASN1SequenceInputStream seq = new ASN1SequenceInputStream(is);
    // Capabilities read here are appended to any already added; the list is not cleared first.
    // Each element is a sequence of an object id followed by optional parameters, read only when
    // bytes remain inside it.
    while (seq.hasMoreData()) {
      ASN1SequenceInputStream seq1 = new ASN1SequenceInputStream(seq);
      ASN1ObjectID objID = new ASN1ObjectID(seq1);
      ASN1Object obj = null;
      if (seq1.hasMoreData()) {
        obj = ASN1Utils.inputASN1Object(seq1);
      }
      seq1.terminate();
      // A capability read without parameters keeps null parameters, so re-encoding writes the id
      // alone, as it was read.
      if (obj == null) {
        capabilities.addElement(new Capability(objID));
      } else {
        capabilities.addElement(new Capability(objID, obj));
      }
    }
    seq.terminate();
    update();
  }

  /** Write out the smime capabilities as ASN1. */
  public void output(OutputStream os) throws IOException {
    toASN1Sequence().output(os);
  }

  /** Returns the length of the ASN1 encoding of this structure. */
  public int length() {
    return toASN1Sequence().length();
  }

  private void update() {
    // Drops the cached encoding; every method that changes the list must call this, or output()
    // and length() would return a stale encoding.
    contents = null;
  }

  private ASN1Sequence toASN1Sequence() {
    // The encoding is built on first use and cached, so length() and a following output() share
    // one sequence.
    if (contents == null) {
      ASN1Sequence s = new ASN1Sequence();

      int size = capabilities.size();
      for (int i = 0; i < size; i++) {
        Capability c = (Capability) capabilities.elementAt(i);
        ASN1Sequence cseq = new ASN1Sequence();
        cseq.addElement(c.capabilityID);
        // Absent parameters are left out, not encoded as an ASN.1 NULL.
        if (c.parameters != null) {
          cseq.addElement(c.parameters);
        }
        s.addElement(cseq);
      }
      contents = s;
    }
    return contents;
  }
}
