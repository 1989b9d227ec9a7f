/*
 * Encodes Java chars as two bytes each, low byte first, either into a caller's array or into a new
 * one sized to fit. Each entry point clamps an end index past the array to its last element, and
 * returns 0 or an empty array when the input is missing or the range is empty or out of bounds.
 * The array-returning forms first size the result with outLength and then fill it through the
 * range-checked convert.
 */
package com.sap.mw.jco.util;

public class SAPCharToUCLEByteConverter extends BasicSAPConverter implements SAPCharToByteConverter {

   /**
    * Constructs a converter from Java chars to little endian
    * two-byte Unicode for the given encoding name.
    */
   protected SAPCharToUCLEByteConverter(String charEncoding) {
      super(charEncoding);
      // The inherited field is assigned after super runs, so this is the value the instance keeps.
      codepageType = 3;
   }

   /**
    * Both index ranges are inclusive, and the result is the number of bytes written, which is
    * always even because bytes are written in pairs.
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
         // A char is written only while two bytes are still free. With outBegin 0 and outEnd 2,
         // for example, one char goes out and byte 2 is left untouched.
         if (outIndex <= (outEndIndex-1)) {
            // Example: 'A' (0x0041) is written as 0x41 and then 0x00.
            out[outIndex++] = (byte)(in[inIndex] & 0xff);
            out[outIndex++] = (byte)(in[inIndex++] >>> 8);
         }
         else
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
      // The buffer is exactly twice the clamped range, so every char fits and all of the buffer is
      // filled.
      convert(in, inBeginIndex, inEndIndex, out, 0, outLength-1);
      return out;
   }

   public byte[] convert(char[] in) {
      if (in == null)
         return new byte[0];
      // For an empty array the end index is -1, so outLength returns 0 and convert writes nothing,
      // which gives an empty result.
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

      // Example: indexes 2..4 cover 3 chars, which gives 6 bytes.
      if (inBeginIndex > inEndIndex)
         return 0;
      else
         return ((inEndIndex - inBeginIndex + 1) * 2);
   }

   public int outLength(char[] in) {
      if (in == null)
         return 0;
      else
         return outLength(in, 0, in.length-1);
   }

}
