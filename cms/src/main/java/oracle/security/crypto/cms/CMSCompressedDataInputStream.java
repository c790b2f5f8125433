package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.zip.InflaterInputStream;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.VersionException;

/**
 * CMSCompressedDataInputStream class implements ASN.1 parsing and decompression of CMS CompressedData. It is
 * equipped with an <code>InputStream</code> interface. Since <code>CMSCompressedDataInputStream</code> may be chained
 * with other CMS input connectors, it has features which allow correct parsing of the structured input data. All input
 * read operations are forwarded to the underlying decompressing stream.
 * <p>
 * After reading the content from a <code>CMSCompressedDataInputStream</code>, one should proceed to
 * {@link #terminate() .terminate()} that stream to finalize parsing the compressed data. Essentially this
 * will detect an <code>EOF</code> in order to correctly understand the nested structures contained within <code>
 * CMSCompressedDataInputStream</code> data. Needless to say, detection of such end-of-input requires a next read
 * operation to be run against the input stream.
 *
 */
public class CMSCompressedDataInputStream
  extends CMSInputStream
{

  private ASN1Integer			          version;
  private AlgorithmIdentifier         compressionAlgID;

  private InflaterInputStream inflater;
  /**
   * True when chained to a connector: the outer ContentInfo and [0] layers are then absent and are
   * neither parsed nor terminated.
   */
  private boolean				             readingFromConnector;

  private ASN1ObjectID encapContentType;

  /**
   * Creates a new <code>CMSCompressedDataInputStream</code> for a given <code>InputStream</code>. 
   * @param in
   *           An input stream having CMSCompressedDataInputStream data ready for input.
   */
  public CMSCompressedDataInputStream(InputStream in)
  {
    super(in);

    readingFromConnector = false;
  }

  /**
   * Creates a new <code>CMSCompressedDataInputStream</code> for a given <code>CMSInputConnector</code> object. The
   * CompressedData object will be parsed on the fly while reading from this input connector.
   * 
   * @param conn
   *            A <code>CMSInputConnector</code> object to chain this instance to.
   */
  public CMSCompressedDataInputStream(CMSInputConnector conn)
  {
    super(conn.getInputStream());

    readingFromConnector = true;
  }


  /**
   * Headers are parsed lazily on the first read or getter, so building the stream does no I/O.
   */
  private boolean readInitial = false;
  private	boolean		terminated = false;

  private ASN1ConstructedInputStream   ci_in;
  private ASN1ConstructedInputStream  cic_in;
  private ASN1ConstructedInputStream   dd_in;
  private	CIInputStream				content_in;

  private void ensureReadInitial()
  throws IOException
  {
    if (!readInitial) {

      //
      // Create the different levels of input streams
      // while checking ASN.1 headers
      //
      if (readingFromConnector == false) {
        // From a plain stream: ContentInfo SEQUENCE, then content type, then explicit [0], and
        // only then CompressedData.
        ci_in = new ASN1SequenceInputStream(in);

        if (!CMS.id_ct_compressedData.equals(new ASN1ObjectID(ci_in)))
          throw new InvalidInputException(
            "Content-type 'id-compressedData' expected.");

        cic_in = new ASN1ConstructedInputStream(ci_in, 0);
        dd_in  = new ASN1SequenceInputStream(cic_in);
      }
      else {
        dd_in  = new ASN1SequenceInputStream(in);
      }

      version = new ASN1Integer(dd_in);
      if (!version.equals(0))
        throw new VersionException(
          "Expected Version 0 but got Version " +
          version.getValue());

      // As in the ContentInfo parser, only zlib is accepted.
      compressionAlgID = new AlgorithmIdentifier(dd_in);
      if (!compressionAlgID.equals(CMS.id_alg_zlibCompress))
        throw new InvalidInputException(
          "Unsupported Compression Algorithm: " + compressionAlgID);

      content_in = new CIInputStream(dd_in);
      encapContentType = content_in.getContentType();

      // Everything read after this point comes from inflating the encapsulated octets.
      inflater = new InflaterInputStream(content_in);

      readInitial = true;
    }
  }


  /**
   * Finalize the CMS content. Reading the compressed data from a <code>CMSCompressedDataInputStream</code>,
   * which extends <code>InputStream</code>, will automatically <code>terminate()</code> after reaching EOF. In
   * those cases where EOF will not be reached due to concatenated input from different sources, calling
   * <code>terminate()</code> is mandatory. Otherwise, the last octets from the CMS content will be unread.
   * <p>
   * If you have completely read the enclosed data and do not concatenate other CMS objects subsequent to the
   * one being provided by this instance, it is safe to eliminate the .terminate call. In all cases it will do
   * no harm to call .terminate after reading what otherwise would lead to EOF.
   * 
   * @throws IOException
   *             if finalization of the CMS content fails.
   */
  public void terminate()
  throws IOException
  {
    // Guarded so that a read hitting EOF and a later explicit call do not close the nested
    // structures twice.
    if (!terminated) {
      // The header is parsed first if no read or getter has done so yet.
      ensureReadInitial();
      content_in.ensureTerminated();
	
      // Nested streams close from the inside out, the reverse of the order they were opened in
      // ensureReadInitial.
      dd_in.terminate();
      if (readingFromConnector == false) {
        cic_in.terminate();
        ci_in.terminate();
      }

      terminated = true;
    }
  }


  /**
   * Returns the numeric version for this CMS data structure.
   * 
   * @throws IOException
   *             if parsing of initial CMS data blocks fails.
   */
  public BigInteger getVersionNumber()
  throws IOException
  {
    ensureReadInitial();
    return version.getValue();
  }


  /**
   * Gets the version object for this Compressed Data message.
   * 
   * @throws IOException
   *             if parsing of initial CMS data blocks fails.
   */
  public ASN1Integer getVersion()
  throws IOException
  {
    ensureReadInitial();
    return version;
  }


  /**
   * Gets the compression algorithm identifier. To operate, it needs at least parsing the initial data component of
   * this <code>CMSCompressedDataInputStream</code>.
   * 
   * @return An AlgorithmIdentifier object for the compression algorithm applied to the encapsulated data.
   * @throws IOException
   *             if parsing of initial CMS data blocks fails.
   */
  public AlgorithmIdentifier getCompressionAlgID()
  throws IOException
  {
    ensureReadInitial();
    return compressionAlgID;
  }


  /**
   * Gets the object ID for the encapsuled content type.
   * 
   * @return ASN.1 object ID of a CMS content type derived from the {@link CMS} class.
   * @throws IOException
   *             if parsing of initial CMS data blocks fails.
   */
  public ASN1ObjectID getEnclosedContentType()
  throws IOException 
  {
    ensureReadInitial();
    return encapContentType;
  }


  /**
   * Reads the next byte of decompressed data from the input stream. The value byte is returned as an int in the
   * range 0 to 255. If no byte is available because the end of the stream has been reached, the value -1 is
   * returned. This method blocks until input data is available, the end of the stream is detected, or an
   * exception is thrown.
   * 
   * @return Next byte of decompressed data, or -1 if the end of the stream is reached.
   * @throws IOException
   *             if reading or decompression fails.
   */
  public int read()
  throws IOException
  {
    ensureReadInitial();

    int ch = inflater.read();

    // EOF finalizes the ASN.1 structures automatically, so a reader that consumes everything need
    // not call terminate.
    if (ch == -1)
      terminate();

    return ch;
  }


  /**
   * Reads up to <i>len</i>bytes of decompressed data from this input stream into an array of bytes. This
   * method blocks until some input is available.
   * 
   * @param buffer
   *            Buffer where decompressed data is put into.
   * @param offset
   *            Offset where to write to the <code>buffer</code> array.
   * @param len
   *            Maximum number of bytes to read.
   * @return Number of bytes decompressed, or -1 if the end of the stream is reached.
   * @throws IOException
   *             if decompression fails, e.g. because of invalid or incomplete compressed input.
   */
  public int read(byte[] buffer, int offset, int len)
  throws IOException
  {
    ensureReadInitial();

    int efflen = inflater.read(buffer, offset, len);

    if (efflen == -1)
      terminate();

    return efflen;
  }


  /**
   * Returns the result of <code>available()</code> of the underlying decompressing stream. Subsequent
   * invocations may return arbitrary values and are not guranteed to be non-blocking.
   */
  public int available()
  throws IOException
  {
    ensureReadInitial();

    return inflater.available();
  }


  /**
   * Skips over a certain number of bytes of decompressed data from the input stream.
   * 
   * @param n
   *            Number of bytes to skip.
   * @return Number of bytes skipped.
   */
  public long skip (long n)
  throws IOException
  {
    ensureReadInitial();

    return inflater.skip(n);
  }


  /**
   * Not supported.
   */
  public boolean markSupported()
  {
    // mark and reset are not offered because the inflater and the nested ASN.1 parsers cannot be
    // rewound.
    return false;
  }
	
	
  /**
   * Not supported.
   */
  public void mark(int readlimit)
  {
  }


  /**
   * Not supported.
   */
  public void reset()
  throws IOException
  {
    throw new IOException("mark/reset not supported");
  }
}
