/*
 * Encodes and decodes framed PKI messages for a TCP transport. Each frame is a length word, then a
 * version byte, flag bytes, a type byte and the value bytes, and the length counts everything
 * after the length word. inputInstance reads one whole frame, buffers it with its length and hands
 * the buffer to the subclass chosen by the type byte. Subclasses supply the type and value bytes
 * through package hooks. toByteArray caches the encoded frame in contents until update clears it.
 */
package oracle.security.crypto.cmp.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.security.crypto.util.FixedByteArrayOutputStream;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.Streamable;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

public abstract class TCPMessage implements Streamable
{
   /**
    * Each flag value is a bit position across the flag bytes, and its index in LIST equals that
    * value, so input can map a set bit back to its constant.
    */
   public static class Flag
   {
      public static final Flag CLOSE_CONNECTION = new Flag(0);

      private static final Flag[] LIST = new Flag[] { CLOSE_CONNECTION };

      private int value;

      private Flag(int value)
      { this.value = value; }

      public int getValue()
      { return value; }

      public String toString()
      {
         switch (value)
         {
            case 0: return "CLOSE_CONNECTION";
            default: return "flag"+value;
         }
      }
   }

   public static class Version
   {
      /**
       * CMP1999 is stored as -1; write(int) keeps only the low 8 bits, so it goes on the wire as
       * 0xFF, which getVersion maps back.
       */
      public static final Version CMP1999 = new Version(-1);
      public static final Version CMP2000 = new Version(10);

      /**
       * Returns null for any unknown byte, and both callers turn that null into a
       * VersionException.
       */
      static Version getVersion(int v)
      {
         switch (v)
         {
            case 0xFF: return CMP1999; // its -1, as the unsigned byte read
            case 10: return CMP2000;
            default: return null;
         }
      }

      private static final Version[] LIST = new Version[] { CMP1999, CMP2000 };

      private int value;

      private Version(int value)
      { this.value = value; }

      public int getValue()
      { return value; }

      public String toString()
      {
         switch (value)
         {
            case -1: return "CMP1999";
            case 10: return "CMP2000";
            default: return "CMP TCP v"+value;
         }  
      }
   }

   public static class Type
   {
      public static final Type PKI_REQ         = new Type(0);
      public static final Type POLL_REP        = new Type(1);
      public static final Type POLL_REQ        = new Type(2);
      public static final Type FIN_REP         = new Type(3);
      /**
       * The slot for 4 keeps LIST aligned with the values, so LIST[type] is the constant for wire
       * byte type.
       */
      private static final Type UNUSED         = new Type(4);
      public static final Type PKI_REP         = new Type(5);  
      public static final Type ERROR_MSG_REP   = new Type(6);
      
      private static final Type[] LIST = new Type[] { PKI_REQ, POLL_REP, POLL_REQ, FIN_REP, UNUSED, PKI_REP, ERROR_MSG_REP };

      private int value;

      private Type(int value)
      { this.value = value; }

      public int getValue()
      { return value; }

      public String toString()
      {
         switch (value)
         {
            case 0: return "pkiReq";
            case 1: return "pollRep";
            case 2: return "pollReq";
            case 3: return "finRep";
            case 5: return "pkiRep";
            case 6: return "errorMsgRep";
            default: return "type"+value;
         }
      }
   }

   private Version            version;
   private boolean[]          flags;
   /**
    * Holds the lazily built encoding; it is null whenever the frame must be rebuilt.
    */
   private transient byte[]   contents;

   protected TCPMessage()
   { this(Version.CMP2000); }

   protected TCPMessage(Version version)
   { 
      this.version = version;
      // Allocates one boolean per flag bit, which is 8 for either known version.
      flags = new boolean[8*getNumFlagBytes(version)];
   }

   private static int getNumFlagBytes(Version version)
   {
      if (version == Version.CMP1999)
         return 1;

      if (version == Version.CMP2000)
         return 1;

      throw new IllegalArgumentException("Flags size unknown for version "+version);
   }

   public Version getVersion()
   { return version; }

   public abstract Type getType();

   /**
    * Throws for a bit outside the flag bytes, for example value 8 when there is one flag byte.
    */
   public void setFlag(Flag flag)
   {
      int i = flag.getValue();
      if (i < flags.length)
         flags[i] = true;
      else throw new IllegalArgumentException("Flags bit index "+i+" invalid for version "+version);
   }

   public boolean hasFlag(Flag flag)
   {
      int i = flag.getValue();
      // An out-of-range flag reads as unset instead of throwing.
      return (i < flags.length) ? flags[i] : false;
   }

   public static TCPMessage inputInstance(InputStream is) 
      throws IOException
   {
      int len = Utils.inputWord(is);
      // Rejects negative lengths and keeps len plus four within int range.
      if (len < 0 || len > Integer.MAX_VALUE - 4)
         throw new InvalidInputException(
            "Invalid PKI TCP message length: "+len);
      ByteArrayOutputStream msgBytes = new ByteArrayOutputStream();
      // The length is written back so the buffer holds a complete frame that the subclass can
      // parse from its start.
      msgBytes.write(Utils.wordToBytes(len));

      int ver = is.read()&0xFF;
      Version version = Version.getVersion(ver);
      if (version == null)
         throw new VersionException(
            "Unsupported PKI TCP transport version: "+ver);
      msgBytes.write(ver);

      int flagLen = getNumFlagBytes(version);
      // The frame needs room for the version, flag and type bytes: at least 3 with one flag byte.
      // The value then gets len-3 bytes, for example 7 when len is 10.
      if (len < 1+flagLen+1)
         throw new InvalidInputException(
            "Invalid PKI TCP message length: "+len);
      msgBytes.write(Utils.inputBytes(is,flagLen));

      int type = is.read()&0xFF;
      msgBytes.write(type);

      msgBytes.write(Utils.inputBytes(is,(len-1-flagLen-1)));

      UnsyncByteArrayInputStream bis = new UnsyncByteArrayInputStream(msgBytes.toByteArray());
      // Type 4 and any byte above 6 have no subclass and are rejected.
      switch (type)
      {
         case 0:  return new PKIRequestTCPMsg(bis);
         case 1:  return new PollResponseTCPMsg(bis);
         case 2:  return new PollRequestTCPMsg(bis);
         case 3:  return new FinalTCPMsg(bis);
         case 5:  return new PKIResponseTCPMsg(bis);
         case 6:  return new ErrorTCPMsg(bis);
         default: throw new InvalidInputException(
                     "Unexpected PKI TCP message type: "+type);
      }
   }

   abstract byte[]  getValueBytes();
   abstract void    setValueBytes(byte[] valueBytes);

   abstract void    clearCache();

   /**
    * Parses a frame into this instance. Unlike inputInstance, it rejects unknown flag bits and any
    * type that differs from getType().
    */
   public void input(InputStream is)
      throws IOException
   {
      int len = Utils.inputWord(is);

      int ver = is.read()&0xFF;
      version = Version.getVersion(ver);
      if (version == null)
         throw new VersionException(
            "Unsupported PKI TCP transport version: "+ver);

      int flagLen = getNumFlagBytes(version);
      if (len < 1+flagLen+1)
         throw new InvalidInputException(
            "Invalid PKI TCP message length: "+len);

      byte[] flags = Utils.inputBytes(is,flagLen);

      // Bit i of byte b is flag 8*b+i. For example, 0x01 sets CLOSE_CONNECTION, while 0x02 names
      // flag 1, which is not in LIST and throws.
      for (int b=0; b < flags.length; b++)
         for (int i=0; i < 8; i++)
            if ((flags[b] & 1<<i) != 0)
            {
               if (8*b+i >= Flag.LIST.length)
                  throw new InvalidInputException(
                     "Unexpected PKI TCP message flag: "+(8*b+i));
               setFlag(Flag.LIST[8*b+i]);
            }

      int type = is.read()&0xFF;
      // Bounds-checks the type before indexing LIST.
      if (type >= Type.LIST.length)
         throw new InvalidInputException(
            "Unexpected PKI TCP message type: "+type);
      if (getType() != Type.LIST[type])
         throw new InvalidInputException(
            "Unexpected PKI TCP message type: "+Type.LIST[type]);

      // Here flags is the local byte array, which shadows the boolean field, so its length is the
      // flag byte count.
      setValueBytes(Utils.inputBytes(is,(len-1-flags.length-1)));

      // Discards any cached encoding so later output reflects the parsed fields.
      update();
   }

   public void output(OutputStream os)
      throws IOException
   { os.write(toByteArray()); }

   /**
    * Counts the whole encoded frame, length word included.
    */
   public int length()
   { return toByteArray().length; }

   /**
    * Call after changing a message's fields; it drops this class's cache and the subclass cache
    * via clearCache.
    */
   void update()
   { 
      contents = null;
      clearCache();
   }

   private byte[] toByteArray() 
   {
      if (contents == null)
      {
         int verByte = version.getValue();

         byte[] flagBytes = new byte[getNumFlagBytes(version)];
         int b = 0;
         for (int i=0; i < flags.length; i++)
         {
            // Advances to the next byte every 8 bits, so flag i lands in bit i%8 of byte i/8. For
            // example, flag 0 alone gives the byte 0x01.
            if ((i > 0) && (i%8 == 0))
               ++b;

            if (flags[i])
               flagBytes[b] |= 1<<(i%8);
         }

         int typeByte = getType().getValue();

         byte[] valueBytes = getValueBytes();

         // The length word does not count itself: one flag byte and 5 value bytes give 1+1+1+5 =
         // 8.
         int len = 1+flagBytes.length+1+valueBytes.length;
         byte[] lenBytes = Utils.wordToBytes(len);

         try
         {
            // The buffer is sized to exactly the frame: the length bytes plus len.
            FixedByteArrayOutputStream baos = new FixedByteArrayOutputStream(len+lenBytes.length);
            baos.write(lenBytes);
            baos.write(verByte);
            baos.write(flagBytes);
            baos.write(typeByte);
            baos.write(valueBytes);
            contents = baos.toByteArray();
         }
         catch (IOException e)
         { throw new StreamableOutputException("Error generating TCP message bytes"); }
      }

      return contents;
   }
}
