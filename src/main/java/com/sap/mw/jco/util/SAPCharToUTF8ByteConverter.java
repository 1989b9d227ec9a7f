package com.sap.mw.jco.util;

/**
 * Encodes Java chars as UTF-8 sequences of one to four bytes. A well-formed surrogate pair becomes
 * one four-byte sequence. Any surrogate that is not part of a pair becomes a single '#'.
 */
public class SAPCharToUTF8ByteConverter extends BasicSAPConverter implements SAPCharToByteConverter {

   /**
    * Constructs a converter from Java chars to UTF-8
    * bytes for the given encoding name.
    */
   protected SAPCharToUTF8ByteConverter(String charEncoding) {
      super(charEncoding);
      codepageType = 1;
   }

   /**
    * Uses the same inclusive-range and clamping rules as the two-byte converters. A multi-byte
    * sequence is never split: when it does not fit, conversion stops and only the bytes written so
    * far are counted. The result therefore does not tell the caller how many chars were consumed.
    */
   public int convert(char[] in, int inBeginIndex, int inEndIndex, byte[] out, int outBeginIndex, int outEndIndex) {
      if (in == null)
         return 0;
      else if (inBeginIndex < 0)
         return 0;
      else if (inBeginIndex >= in.length)
         return 0;
      else if (inEndIndex >= in.length)
         inEndIndex = in.length-1;

      if (inBeginIndex > inEndIndex)
         return 0;

      if (out == null)
         return 0;
      else if (outBeginIndex < 0)
         return 0;
      else if (outBeginIndex >= out.length)
         return 0;
      else if (outEndIndex >= out.length)
         outEndIndex = out.length-1;

      if (outBeginIndex > outEndIndex)
         return 0;

      int inIndex = inBeginIndex;
      int outIndex = outBeginIndex;
      while (inIndex <= inEndIndex) {
         if (outIndex <= outEndIndex) {
            if (in[inIndex] < 0x80) {
               out[outIndex++] = (byte)in[inIndex++];
            }
            else if (in[inIndex] < 0x800) {
               if (outIndex != outEndIndex) {
                  out[outIndex++] = (byte)(0xc0 | (in[inIndex] >> 6));
                  out[outIndex++] = (byte)(0x80 | (in[inIndex++] & 0x3f));
               }
               else
                  break;
            }
            else if ((in[inIndex] >= 0xd800) && (in[inIndex] <= 0xdfff)) {
               // This char is in the UTF-16 surrogate range.
               if (in[inIndex] > 0xdbff) {
                  // A lone low surrogate is not proper UTF-16, so insert '#' (0x23)
                  out[outIndex++] = '\u0023';
                  inIndex++;
               }
               else {
                  // This is a high surrogate. If the next character is a
                  // low surrogate, both form a proper UTF-16 pair; otherwise
                  // insert '#' (0x23). A high surrogate at the end of the
                  // input gets '#' and ends the conversion.
                  if (inIndex == inEndIndex) {
                     // The pair is incomplete, so '#' is written. This char is the last of the
                     // range anyway.
                     out[outIndex++] = '\u0023';
                     break;
                  }
                  else {
                     if ((in[inIndex+1] >= 0xdc00) && (in[inIndex+1] <= 0xdfff)) {
                        // Needs four free bytes, outIndex through outIndex+3.
                        if (outIndex+3 > outEndIndex)
                           break;
                        // Example: 0xD83D 0xDE00 gives 0x1F600, which is written as 0xF0 0x9F 0x98
                        // 0x80.
                        int charid = 65536 + (((in[inIndex] & 0x3ff) << 10)  |  (in[inIndex+1] & 0x3ff));
                        out[outIndex++] = (byte) (0xf0 | (charid >> 18));
                        out[outIndex++] = (byte) (0x80 | ((charid >> 12) & 0x3f));
                        out[outIndex++] = (byte) (0x80 | ((charid >> 6) & 0x3f));
                        out[outIndex++] = (byte) (0x80 | (charid & 0x3f));
                        inIndex += 2;
                     }
                     else {
                        // Only the high surrogate is consumed, so the following char is then
                        // encoded on its own.
                        out[outIndex++] = '\u0023';
                        inIndex++;
                     }
                  }
               }
            }
            else {
               if (outIndex+2 <= outEndIndex) {
                  out[outIndex++] = (byte)(0xe0 | (in[inIndex] >> 12));
                  out[outIndex++] = (byte)(0x80 | ((in[inIndex] >> 6) & 0x3f));
                  out[outIndex++] = (byte)(0x80 | (in[inIndex++] & 0x3f));
               }
               else
                  break;
            }

         }
         else
            // Ran out of room in output buffer.  Stop conversion now.
            break;
      }
      return (outIndex - outBeginIndex);
   }
 
   public byte[] convert(char[] in, int inBeginIndex, int inEndIndex) {
      if (in == null)
         return new byte[0];
      else if (inBeginIndex < 0)
         return new byte[0];
      else if (inBeginIndex >= in.length)
         return new byte[0];
      else if (inEndIndex >= in.length)
         inEndIndex = in.length-1;

      if (inBeginIndex > inEndIndex)
         return new byte[0];

      int outLength = outLength(in, inBeginIndex, inEndIndex);
      byte[] out = new byte[outLength];
      convert(in, inBeginIndex, inEndIndex, out, 0, outLength-1);
      return out;
   }

   public byte[] convert(char[] in) {
      if (in == null)
         return new byte[0];
      int outLength = outLength(in, 0, in.length-1);
      byte[] out = new byte[outLength];
      convert(in, 0, in.length-1, out, 0, outLength-1);
      return out;
   }

   public int outLength(char[] in, int inBeginIndex, int inEndIndex) {
      if (in == null)
         return 0;
      else if (inBeginIndex < 0)
         return 0;
      else if (inBeginIndex >= in.length)
         return 0;
      else if (inEndIndex >= in.length)
         inEndIndex = in.length-1;

      if (inBeginIndex > inEndIndex)
         return 0;

      // This count must match exactly what convert writes for the same range, because
      // convert(char[]) sizes its buffer from it. Change both together.
      int outLength = 0;
      int inIndex = inBeginIndex;
      while (inIndex <= inEndIndex) {
         if (in[inIndex] < 0x80) {
            outLength++;
            inIndex++;
         }
         else if (in[inIndex] < 0x800) {
            outLength += 2;
            inIndex++;
         }
         else if ((in[inIndex] < 0xd800) || (in[inIndex] > 0xdfff)) {
            outLength += 3;
            inIndex++;
         }
         else {
            // This char is in the UTF-16 surrogate range.
            if (in[inIndex] > 0xdbff) {
               // A lone low surrogate is replaced by a single '#' (0x23)
               outLength++;
               inIndex++;
            }
            else {
               // This is a high surrogate.  If the next character is in
               // low surrogate range then this and the next character are
               // properly UTF-16; else this is not proper UTF-16
               if (inIndex == inEndIndex) {
                  // Matches the single '#' that convert writes for a trailing high surrogate.
                  outLength++;
                  break;
               }
               else {
                  if ((in[inIndex+1] >= 0xdc00) && (in[inIndex+1] <= 0xdfff)) {
                     outLength += 4;
                     inIndex += 2;
                  }
                  else {
                     outLength++;
                     inIndex++;
                  }
               }
            }
         }
      }
      return outLength;
   }

   public int outLength(char[] in) {
      if (in == null)
         return 0;
      else
         return outLength(in, 0, in.length-1);
   }

}
