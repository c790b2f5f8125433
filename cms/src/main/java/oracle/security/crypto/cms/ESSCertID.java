/*
 * Represents an ESS certificate identifier: the SHA-1 hash of a certificate's encoding, optionally
 * followed by a pair of issuer GeneralNames and a serial number. Instances come from a
 * certificate, with or without the pair, or from parsing an encoding with input. The encoding is
 * built lazily into contents and cached for output and length, and every constructor and input
 * reset the cache. equals and hashCode work on the Utils.toBytes form, and compareTo checks a
 * certificate against the hash and, when the pair is present, against the issuer names and serial.
 */
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cert.GeneralName;
import oracle.security.crypto.cert.GeneralNames;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.util.Utils;

/**
 * ESS CertId
 */
public class ESSCertID implements ASN1Object
{
  private byte[] certHash;
  private GeneralNames certGeneralNames;
  private BigInteger serialNo;
  /**
   * Cached encoding; null means toASN1Sequence must rebuild it from the fields.
   */
  private ASN1Sequence contents;

  /**
   * Hash-only identifier; with both issuer fields null, containsIssuerSerial returns false and no
   * issuer-serial sequence is encoded.
   */
  public ESSCertID(X509Certificate cert) throws NoSuchAlgorithmException,
                               CertificateEncodingException {
    // assumes SHA1
    MessageDigest md = MessageDigest.getInstance(CMSUtils.getAlgoName(CMS.sha_1));
    certHash = md.digest(cert.getEncoded());
    certGeneralNames = null;
    serialNo = null;
    contents = null;
  }


/**
 * The issuer name is the subject of caCert, the issuer of cert, and the serial number is cert's. With
 * issuerSerial false, both stay null and only the hash is encoded.
 */
public ESSCertID(X509Certificate cert,X509Certificate caCert,boolean issuerSerial) throws
                                NoSuchAlgorithmException,CertificateEncodingException {
    // assumes SHA1
    MessageDigest md = MessageDigest.getInstance(CMSUtils.getAlgoName(CMS.sha_1));
    certHash = md.digest(cert.getEncoded());
    if(issuerSerial){
      // Converted to the library's X509 type to obtain the subject used as the issuer name.
      X509 caCertX509 = CMSUtils.convertX509(caCert);
      certGeneralNames = new GeneralNames(caCertX509.getSubject());
      serialNo = cert.getSerialNumber();
    }
    contents = null;
}


  public ESSCertID(InputStream is) throws IOException {
    input(is);
    contents = null;
  }
  public byte[] getCertHash(){
    return certHash;
  }

  public GeneralNames getGeneralNames(){
    return certGeneralNames;
  }

  public BigInteger getSerialNo(){
    return serialNo;
  }

  /**
   * Matches on the hash alone: the certificate's SHA-1 hash is recomputed and compared byte by
   * byte.
   */
  public boolean compareTo(X509Certificate cert) throws NoSuchAlgorithmException,
                                            CertificateEncodingException {
    ESSCertID cmp = new ESSCertID(cert);
    return Utils.areEqual(certHash,cmp.getCertHash());
  }
  /**
   * The hash must match first; if this identifier holds issuer names and serial, at least one
   * caCert subject name must be among them and the serials must be equal, while a hash-only
   * identifier matches on the hash alone.
   */
  public boolean compareTo(X509Certificate cert,X509Certificate caCert) throws NoSuchAlgorithmException,
                                            CertificateEncodingException {
   if(!compareTo(cert))
     return false;
   if(certGeneralNames != null && serialNo != null){
     boolean present = false;
     ESSCertID obj = new ESSCertID(cert,caCert,true);
     GeneralNames gnames = obj.getGeneralNames();
     // A missing name list on the computed identifier counts as no match.
     if(gnames == null)
       return false;
     Vector gns = gnames.getGeneralNames();
     if(gns == null)
       return false;
     int size = gns.size();
     for(int i=0;i<size && !present;i++){
       if(certGeneralNames.containsGeneralName((GeneralName)gns.elementAt(i)))
         present = true;
     }
     if(!present)
       return false;
     if(!serialNo.equals(obj.getSerialNo()))
       return false;
  }
  return true;
 }

 public boolean containsIssuerSerial() {
   if(certGeneralNames != null && serialNo != null)
     return true;
  return false;
}

  /**
   * Two identifiers are equal when their byte forms match, so a hash-only identifier never equals
   * one with the same hash plus issuer and serial.
   */
  public boolean equals(Object o) {
    if (!(o instanceof ESSCertID))
      return false;
    return Utils.areEqual(Utils.toBytes(this), Utils.toBytes((ESSCertID)o));
  }

  /**
   * Derived from the same bytes as equals, so equal identifiers give equal hash codes.
   */
  public int hashCode() {
    return (new String(Utils.toBytes(this))).hashCode();
  }

  /**
   * Reads the hash, then an optional inner sequence holding GeneralNames and the serial; an empty
   * inner sequence leaves both null.
   */
  public void input(InputStream is) throws IOException {
    ASN1SequenceInputStream seq = new ASN1SequenceInputStream(is);
    certHash = ASN1OctetString.inputValue(seq);
    certGeneralNames = null;
    serialNo = null;
    if(seq.hasMoreData()){
      ASN1SequenceInputStream seq1 = new ASN1SequenceInputStream(seq);
      if(seq1.hasMoreData()){
        certGeneralNames = new GeneralNames(seq1);
        serialNo = ASN1Integer.inputValue(seq1);
      }
      // The inner sequence is terminated before the outer one, matching their nesting.
      seq1.terminate();
    }
    seq.terminate();
    contents = null;
  }

  private ASN1Sequence toASN1Sequence() {
    if (contents == null) {
      ASN1Sequence seq = new ASN1Sequence();
      seq.addElement(new ASN1OctetString(certHash));
      // The issuer-serial sequence is written only when both fields are set, the same test
      // containsIssuerSerial makes.
      if(certGeneralNames != null && serialNo != null){
        ASN1Sequence  isn = new ASN1Sequence();
        isn.addElement(certGeneralNames);
        isn.addElement(new ASN1Integer(serialNo));
        seq.addElement(isn);
      }
      contents = seq;
    }
    return contents;
  }

  public void output(OutputStream os) throws IOException {
    toASN1Sequence().output(os);
  }

   public int length() {
    return toASN1Sequence().length();
  }

  /**
   * Hex hash, then the issuer names and serial, or a note that they are absent.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer(" certHash = " + Utils.toHexString(certHash));
    if(certGeneralNames != null && serialNo != null){
      sb.append("; Issuer General Names: "+certGeneralNames);
      sb.append("; serialNo = "+serialNo);
    }
    else
      sb.append("; IssuerSerial NOT present");
    return sb.toString();
  }
}
