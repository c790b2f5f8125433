/*
 * Writes an EncryptedContentInfo, encrypting content as it is written. The caller must call
 * writeInitial first, which emits the sequence header, content type, algorithm identifier (with
 * the cipher's IV for CBC) and, if requested, the encrypted-content header; then any write calls;
 * then writeFinal once. Plaintext gathers in block, each full block is encrypted into cipherBuf,
 * and cipherBuf leaves as one OCTET STRING chunk whenever it fills or on flush. writeFinal
 * encrypts the tail with doFinal and closes the open headers with end-of-contents markers.
 */
package oracle.security.crypto.cms;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.core.CBCAlgorithmIdentifier;
import oracle.security.crypto.util.OutputGenerationException;

/**
 * EncryptedContentInfo is the ASN.1 structure that contains the encrypted content.
 * ECIOutputStream provides the output stream view of the content.
 **/

class ECIOutputStream extends FilterOutputStream {
 private ASN1Object enclosedContentType;
 private Cipher cipher;
 private static final int TARGET_BUFSIZE = 512;

 /**
  * A whole number of blocks near 512 bytes: a 16-byte block gives 512/16 = 32 and 32*16 = 512; it
  * is never less than one block.
  */
 private int bufSize;
 private int blockSize;
 private byte[] cipherBuf;
 /**
  * Plaintext not yet encrypted; inblock counts its bytes and stays below blockSize between calls.
  */
 private byte[] block;
 private int inblock;
 /**
  * Ciphertext bytes held in cipherBuf and not yet written.
  */
 private int count;

/** Constructor
 *  @param out OutputStream to which to write data.
 *  @param cipher Cipher to be used for encrypting data.
 *  @param enclosedContentType ASN1ObjectID of unencrypted content type.
 */
 ECIOutputStream(OutputStream out, Cipher cipher,
                 ASN1ObjectID enclosedContentType) {
  super(out);
  this.cipher = cipher;

  blockSize = cipher.getBlockSize();
  bufSize = TARGET_BUFSIZE / blockSize > 0 ? TARGET_BUFSIZE / blockSize
    : 1;

  bufSize = bufSize * blockSize;
  block = new byte[blockSize];
  inblock = 0;
  this.enclosedContentType = enclosedContentType;
  this.count = 0;
  cipherBuf = new byte[bufSize];
 }

 /**
  * When false, content is still encrypted but flushCipherBuf drops it and writeFinal closes only
  * the outer sequence.
  */
 private boolean writeContent = true;

 void writeInitial(boolean writeEncryptedContent) throws IOException {
   ASN1Utils.outputHeader(out, 16, 0);
   enclosedContentType.output(out);
   try{
    // For CBC the identifier carries the IV the cipher holds, which a reader needs to decrypt.
    if(cipher.getAlgorithm().indexOf("CBC") != -1)
      new CBCAlgorithmIdentifier(CMSUtils.getAlgoID(cipher.getAlgorithm()).getOID(),cipher.getIV()).output(out);
    else
      CMSUtils.getAlgoID(cipher.getAlgorithm()).output(out);
   }
   catch(NoSuchAlgorithmException ex){
     throw new IOException(ex.toString());
   }
   if (writeEncryptedContent) {
     ASN1Utils.outputHeader(out, 0, 128);
   }
   else {
     writeContent = false;
   }
 }

 private void flushBlock(boolean last) throws IOException {
   int n = blockSize;
   try {
     // The cipher pads, so doFinal takes only the bytes held and returns the padded length.
     if (last) n = cipher.doFinal(block, 0, inblock, cipherBuf, count);
     else cipher.update(block, 0, blockSize, cipherBuf, count);
   }
   catch(ShortBufferException ex) {
     throw new OutputGenerationException(ex);
   }
   catch(IllegalBlockSizeException ex) {
     throw new OutputGenerationException(ex);
   }
   catch(BadPaddingException ex) {
     throw new OutputGenerationException(ex);
   }
   // Non-final updates add one whole block, so count reaches cipherBuf.length exactly and the
   // buffer is emitted then.
   count += n;
   inblock = 0;
   if (count == cipherBuf.length) flushCipherBuf();
 }

 private void flushBlock() throws IOException {
   flushBlock(false);
  }

 private void flushCipherBuf() throws IOException {
   // Each emitted chunk is a separate OCTET STRING, so the content is a series of chunks inside
   // the encrypted-content header.
   if (count > 0 && writeContent)
     ASN1OctetString.outputValue(out, cipherBuf, 0, count);
   count = 0;
 }

 void writeFinal() throws IOException {
   // The tail must go through doFinal before the buffer is emitted, and the inner end-of-contents
   // closes the encrypted-content header before the outer one closes the sequence.
   flushBlock(true);
   flushCipherBuf();
   if (writeContent) ASN1Utils.outputEndOfContents(out);
   ASN1Utils.outputEndOfContents(out);
 }

 public void write(int ch) throws IOException {
   block[inblock++] = (byte)ch;
   if (inblock == blockSize) flushBlock();
 }

 public void write(byte[] b, int off, int len) throws IOException {
   // Example with a 16-byte block, inblock 10 and len 40: 6 bytes complete the held block, whole
   // blocks at offsets 6 and 22 are encrypted straight from b, and the last 2 bytes stay in block.
   int blockrem = blockSize - inblock;
   if (len <= blockrem) {
     System.arraycopy(b, off, block, inblock, len);
     inblock += len;
     if (inblock == blockSize) flushBlock();
   }
   else {
     System.arraycopy(b, off, block, inblock, blockrem);
     flushBlock();
     int m = blockrem;
     try {
       while (m + blockSize <= len) {
         cipher.update(b, off+m, blockSize, cipherBuf, count);
         count += blockSize;
         if (count == bufSize) flushCipherBuf();
         m += blockSize;
       }
     }
     catch(ShortBufferException ex) {
       throw new OutputGenerationException(ex);
     }
     inblock = len-m;
     System.arraycopy(b, off+m, block, 0, inblock);
   }
 }

 public void write(byte[] b) throws IOException {
   write(b,0,b.length);
 }
 public void flush() throws IOException {
   // Bytes still in block are not written, since they do not yet form a whole block.
   flushCipherBuf();
   this.out.flush();
 }
}
