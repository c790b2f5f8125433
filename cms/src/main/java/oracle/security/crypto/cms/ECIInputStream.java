/*
 * Reads an EncryptedContentInfo from an ASN.1 stream and returns its decrypted content as plain
 * bytes. Each constructor takes or parses the content type and content-encryption algorithm
 * identifier, builds a decrypting Cipher from the key (taking the IV from the identifier when the
 * algorithm name contains "CBC"), and checks whether encrypted content follows. read pulls one
 * cipher block at a time from the content's octet-string stream through getNextBlock. getNextBlock
 * runs update on inner blocks and doFinal on the block after which no data remains, and once that
 * block is read it terminates the enclosing sequence. The cursor plainBlockRead and limit
 * plainBlockLimit are shared between getNextBlock and read, and when no content is present every
 * read returns -1.
 */
package oracle.security.crypto.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.CBCAlgorithmIdentifier;
import oracle.security.crypto.util.InvalidInputException;

/**
 * EncryptedContentInfo is the ASN.1 structure that contains the encrypted content.
 * ECIInputStream provides the input stream view of the content.
 **/
class ECIInputStream extends FilterInputStream {

  /**
   * Returns the Content Type of the encrypted data.
   */
  public ASN1ObjectID getContentType() { return contentType; }
  /**
   * Set to decrypt mode by every constructor; its block size sets the size of both block buffers.
   */
  private Cipher cipher;
  /**
   * Replaced by a CBCAlgorithmIdentifier carrying the IV when the algorithm is CBC, so
   * getContentEncryptionAlgID returns the IV with it.
   */
  private AlgorithmIdentifier contentEncryptionAlgID;
  private ASN1ObjectID contentType;

  /**
   * The cipher's block size, or 0 when the structure has no encrypted content.
   */
  private final int blockSize;
  /**
   * Ciphertext gathered for the next block; getNextBlock fills it from index cipherBlockWritten up
   * to blockSize.
   */
  private byte[] cipherBlock;
  /**
   * Decrypted bytes of the block last processed; getNextBlock replaces it with a two-block array
   * before the final doFinal.
   */
  private byte[] plainBlock;
  /**
   * Index of the next plaintext byte read hands out; when it equals plainBlockLimit another block
   * must be decrypted.
   */
  private int plainBlockRead;
  /**
   * Count of ciphertext bytes already in cipherBlock; reset to 0 after each block is decrypted.
   */
  private int cipherBlockWritten;
  /**
   * True once the content stream reports no more data; read then returns -1 after the current
   * plaintext is used up instead of fetching another block.
   */
  boolean lastBlock;
  /**
   * Number of valid bytes in plainBlock, taken from the length update or doFinal returned.
   */
  private int plainBlockLimit;

  private byte[] readbuf;
  private final int readbufSize;

  /**
   * readbufSize is this value rounded down to a whole number of cipher blocks, but never below one
   * block.
   */
  private static final int TARGET_READBUF_SIZE = 1024;

  /**
   * The enclosing SEQUENCE stream; it is terminated after the content is read so the underlying
   * stream moves past the structure.
   */
  private ASN1ConstructedInputStream eci_in;
  /**
   * Reads the encrypted content octets out of eci_in; created only when content is present.
   */
  private OSInputStream econtent_in;
  /**
   * Set when no encrypted content follows the algorithm identifier, making both read methods
   * return -1 at once.
   */
  private boolean noContent = false;


  /**
   * Constructs a new ECIInputStream, using the input stream parameter
   * to parse the EncryptedContentInfo sequence header information.
   * The given key bytes are used for decrypting the encrypted content.
   * The encrypted content itself is read on demand.
   */
  ECIInputStream(InputStream in_unbuffered, final byte[] contentEncryptionKeyBytes)
    throws IOException {
    super(in_unbuffered);
    // Content type and algorithm identifier are parsed in their order within the sequence, leaving
    // eci_in positioned at the optional encrypted content.
    eci_in = new ASN1SequenceInputStream(in_unbuffered);
    contentType = new ASN1ObjectID(eci_in);
    contentEncryptionAlgID = new AlgorithmIdentifier(eci_in);
    String algoName;
    try {
      // The name from the two-argument form labels the key for SecretKeySpec, while the
      // one-argument form passed through addPadding gives the transformation for
      // Cipher.getInstance.
      algoName = CMSUtils.getAlgoName(contentEncryptionAlgID,true);
      SecretKey contentEncryptionKey = new SecretKeySpec
        (contentEncryptionKeyBytes,algoName);
      algoName = CMSUtils.addPadding(
        CMSUtils.getAlgoName(contentEncryptionAlgID));
      cipher = Cipher.getInstance(algoName);
      // Initialize for decryption
      if(algoName.indexOf("CBC") != -1){
        // The IV is the value of the identifier's parameters, which must be an ASN1OctetString
        // here.
        byte[] iv = ((ASN1OctetString)contentEncryptionAlgID.getParameters()).getValue();
        contentEncryptionAlgID = new CBCAlgorithmIdentifier
          (contentEncryptionAlgID.getOID(),iv);
          cipher.init(Cipher.DECRYPT_MODE, contentEncryptionKey,new IvParameterSpec(iv));
      }
      else
        cipher.init(Cipher.DECRYPT_MODE, contentEncryptionKey);

    }
    catch (NoSuchAlgorithmException ex) {
      // Each JCA checked exception is rethrown as InvalidInputException with a short message; the
      // cause is not passed on.
      throw new InvalidInputException("Algorithm identifier not recognized.");
    }
    catch (InvalidKeyException ex) {
      throw new InvalidInputException("Key is not valid.");
    }
    catch (NoSuchPaddingException ex) {
      throw new InvalidInputException("No Such padding supported");
    }
    catch(InvalidAlgorithmParameterException ex){
      throw new InvalidInputException("Algorithm Parameters - IV not valid.");
    }

    // Any data left in the sequence after the algorithm identifier is taken as the encrypted
    // content.
    if(eci_in.hasMoreData()) {
      econtent_in = new OSInputStream(eci_in,0);
      blockSize = cipher.getBlockSize();
      cipherBlock = new byte[blockSize];
      plainBlock = new byte[blockSize];
      plainBlockLimit = 0;
      plainBlockRead = 0;
      cipherBlockWritten = 0;
      // A whole number of blocks close to 1024 bytes: a 16-byte block gives 1024/16 = 64 and 64*16
      // = 1024, while a 2048-byte block gives 0, so one block of 2048 is used.
      readbufSize = (TARGET_READBUF_SIZE/blockSize > 0 ?
                     TARGET_READBUF_SIZE/blockSize : 1)
                     * blockSize;
    }
    else {
      // no content
      readbufSize = 0;
      // With nothing to decrypt, the sequence is terminated at once instead of after the last
      // block.
      blockSize = 0;
      noContent = true;
      finishRead();
    }
  }

 /**
  * Constructs a new ECIInputStream from an already parsed content type and
  * content encryption algorithm of an EncryptedContentInfo sequence.
  * The given key bytes are used for decrypting the encrypted content.
  * The encrypted content itself is read on demand.
  */
ECIInputStream(ASN1SequenceInputStream in, final byte[] contentEncryptionKeyBytes,ASN1ObjectID cType,AlgorithmIdentifier cEncryptionAlgId) throws IOException {
    // eci_in is the caller's sequence stream, expected to be positioned just after the algorithm
    // identifier that cEncryptionAlgId holds.
    super(in);
    eci_in = in;
    contentType = cType;
    contentEncryptionAlgID = cEncryptionAlgId;
    String algoName;
    try {
      // Cipher setup and the content check below match the first constructor; only the header
      // values come from the caller.
      algoName = CMSUtils.getAlgoName(contentEncryptionAlgID,true);
      SecretKey contentEncryptionKey = new SecretKeySpec
        (contentEncryptionKeyBytes,algoName);
      algoName = CMSUtils.addPadding(
        CMSUtils.getAlgoName(contentEncryptionAlgID));
      cipher = Cipher.getInstance(algoName);
      // Initialize for decryption
      if(algoName.indexOf("CBC") != -1){
        byte[] iv = ((ASN1OctetString)contentEncryptionAlgID.getParameters()).getValue();
        contentEncryptionAlgID = new CBCAlgorithmIdentifier
          (contentEncryptionAlgID.getOID(),iv);
          cipher.init(Cipher.DECRYPT_MODE, contentEncryptionKey,new IvParameterSpec(iv));
      }
      else
        cipher.init(Cipher.DECRYPT_MODE, contentEncryptionKey);

    }
    catch (NoSuchAlgorithmException ex) {
      throw new InvalidInputException("Algorithm identifier not recognized.");
    }
    catch (InvalidKeyException ex) {
      throw new InvalidInputException("Key is not valid.");
    }
    catch (NoSuchPaddingException ex) {
      throw new InvalidInputException("No Such padding supported");
    }
    catch(InvalidAlgorithmParameterException ex){
      throw new InvalidInputException("Algorithm Parameters - IV not valid.");
    }

    if(eci_in.hasMoreData()) {
      econtent_in = new OSInputStream(eci_in,0);
      blockSize = cipher.getBlockSize();
      cipherBlock = new byte[blockSize];
      plainBlock = new byte[blockSize];
      plainBlockLimit = 0;
      plainBlockRead = 0;
      cipherBlockWritten = 0;
      readbufSize = (TARGET_READBUF_SIZE/blockSize > 0 ?
                     TARGET_READBUF_SIZE/blockSize : 1)
                     * blockSize;
    }
    else {
      // no content
      readbufSize = 0;
      blockSize = 0;
      noContent = true;
      finishRead();
    }
  }


  /**
   * Constructs a new ECIInputStream, using the input stream parameter
   * to parse the EncryptedContentInfo sequence header information.
   * The given secret key is used for decrypting the encrypted content.
   * The encrypted content itself is read on demand.
   */
   ECIInputStream(InputStream in_unbuffered, SecretKey contentEncryptionKey)
    throws IOException {
    // Same parsing as the first constructor, but the caller supplies the SecretKey, so no key
    // algorithm name is derived.
    super(in_unbuffered);
    eci_in = new ASN1SequenceInputStream(in_unbuffered);
    contentType = new ASN1ObjectID(eci_in);
    contentEncryptionAlgID = new AlgorithmIdentifier(eci_in);
    try {

     String algoName = CMSUtils.getAlgoName(contentEncryptionAlgID);
     // The CBC test below is made on the name without the padding suffix, unlike in the byte-key
     // constructors.
     cipher = Cipher.getInstance(CMSUtils.addPadding(algoName));
     // Initialize for decryption
     if(algoName.indexOf("CBC") != -1){
       byte[] iv = ((ASN1OctetString)contentEncryptionAlgID.getParameters()).getValue();
       contentEncryptionAlgID = new CBCAlgorithmIdentifier
         (contentEncryptionAlgID.getOID(),iv);
       cipher.init(Cipher.DECRYPT_MODE,contentEncryptionKey,new IvParameterSpec(iv));
     }
     else
       cipher.init(Cipher.DECRYPT_MODE,contentEncryptionKey);
   }
   catch (NoSuchAlgorithmException ex) {
     throw new InvalidInputException("Algorithm identifier not recognized.");
   }
   catch (NoSuchPaddingException ex) {
     // A missing padding scheme is reported with the same message as an unknown algorithm.
     throw new InvalidInputException("Algorithm identifier not recognized.");
   }
   catch (InvalidKeyException ex) {
     throw new InvalidInputException("Key is not valid.");
   }
   catch(InvalidAlgorithmParameterException ex){
     throw new InvalidInputException("IV bytes are not valid");
   }


    if(eci_in.hasMoreData()) {
      econtent_in = new OSInputStream(eci_in,0);
      blockSize = cipher.getBlockSize();
      cipherBlock = new byte[blockSize];
      plainBlock = new byte[blockSize];
      plainBlockLimit = 0;
      plainBlockRead = 0;
      cipherBlockWritten = 0;
      readbufSize = (TARGET_READBUF_SIZE/blockSize > 0 ?
                     TARGET_READBUF_SIZE/blockSize : 1)
                     * blockSize;
    }
    else {
      // no content
      readbufSize = 0;
      blockSize = 0;
      noContent = true;
      finishRead();
    }
  }

  private boolean terminated = false;
  /**
   * Decrypts one cipher block into plainBlock and returns whether it yielded any plaintext; read
   * ignores the return and loops on plainBlockLimit instead.
   */
  private boolean getNextBlock() throws IOException {
    int len = 0;
    int m = cipherBlockWritten;
    int nread;
    while (m < blockSize) {
      nread = econtent_in.read(cipherBlock, m, blockSize-m);
      // A read of zero or less before the block is full means the ciphertext length is not a
      // multiple of the block size.
      if (nread <= 0) {
        throw new InvalidInputException("Incomplete ciphertext block.");
      }
      m += nread;
    }
    try {
      // The block is the last when no content data remains after it, and only then is doFinal run.
      lastBlock = !econtent_in.hasMoreData();
      if (lastBlock) {
        // A padded decrypting cipher may hold back bytes from update calls and release them in
        // doFinal, so the last output can exceed one block; two blocks leave room for it.
        plainBlock = new byte[2*blockSize];
        len = cipher.doFinal(cipherBlock, 0, blockSize, plainBlock, 0);
      }
      else {
        len = cipher.update(cipherBlock, 0, blockSize, plainBlock, 0);
      }
    }
    catch (ShortBufferException ex) {
      throw new InvalidInputException(ex);
    }
    catch (IllegalBlockSizeException ex) {
      throw new InvalidInputException(ex);
    }
    catch (BadPaddingException ex) {
      throw new InvalidInputException(ex);
    }
    cipherBlockWritten = 0;
    plainBlockRead = 0;
    // Rechecked after decryption; on the last block the enclosing sequence is terminated before
    // the final plaintext is served.
    lastBlock = !econtent_in.hasMoreData();
    if (lastBlock) {
      finishRead();
    }
    plainBlockLimit = len;
    return (len > 0);
  }

  private void finishRead() throws IOException {
    if (!terminated) {
      eci_in.terminate();
      terminated = true;
    }
  }

  private void removePadding() throws IOException {
    int pad = (plainBlock[blockSize-1] & 0xFF);
    if ((pad == 0) || (pad > blockSize)) {
      throw new InvalidInputException("Invalid padding.");
    }
    for(int i=2; i<=pad; i++) {
      if ((plainBlock[blockSize-i] & 0xFF) != pad) {
        throw new InvalidInputException("Invalid padding.");
      }
    }
    plainBlockLimit = blockSize-pad;
  }

  public AlgorithmIdentifier getContentEncryptionAlgID() {
    return contentEncryptionAlgID;
  }


  /**
   * Returns the next plaintext byte as 0 to 255, decrypting blocks until bytes are available; the
   * loop also covers a block whose update returned 0 bytes.
   */
  public int read() throws IOException {
    if (noContent) return -1;
    while (plainBlockRead == plainBlockLimit) {
      if (lastBlock) return -1;
      getNextBlock();
    }
    return (plainBlock[plainBlockRead++] & 0xFF);
  }

  /**
   * Built on read(): returns -1 only if no byte is available, otherwise the count copied, which is
   * less than len when the content ends first; for len 0 it returns 0 without reading.
   */
  public int read(byte b[], int off, int len) throws IOException {
    if (noContent) return -1;
    if (len == 0) return 0;
    int ch = read();
    if (ch == -1) return -1;

    int m=off;
    b[m++] = (byte)ch;
    while (m<off+len) {
      ch = read();
      if (ch == -1) break;
      b[m++] = (byte)ch;
    }
    return m-off;
  }

  /**
   * available and skip throw IOException rather than delegating to the wrapped stream, which holds
   * ASN.1-encoded ciphertext and not these plaintext bytes.
   */
  public int available() throws IOException {
    throw new IOException("available not supported");
  }

  public long skip(long n) throws IOException {
    throw new IOException("skip not supported");
  }

  /**
   * Marking is unsupported: mark does nothing and reset throws.
   */
  public boolean markSupported() {
    return false;
    }

  public void mark(int readlimit) {
    // do nothing
   }

  public void reset() throws IOException {
    throw new IOException("mark/reset not supported");
  }

}
