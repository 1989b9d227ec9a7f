package com.sap.mw.jco.util;

/**
 * This class converts an array of UTF-8 encoded bytes into an array of
 * Unicode chars. It stops converting when it finds a multi-byte sequence
 * continuing beyond the end of the input array. This allows to convert
 * partial byte arrays.
 */
public class Utf8ByteToCharConverter
{
   /**
    * Number of remaining undecoded bytes after execution of method convert.
    * @see #getRemainingByteCount()
    */
   int remainingBytes = 0;

   /**
    * Creates a new instance of Utf8ByteToCharConverter.
    */
   public Utf8ByteToCharConverter ()
   {}

   /**
    * Converts the array of UTF8-encoded <I>in</I> bytes between the
    * indices <I>beginIndex</I> and <I>endIndex</I>, inclusive, into an array
    * of Unicode chars <I>out</I> between the indices <I>outBeginIndex</I> and
    * <I>outEndIndex</I>, inclusive. The method stops converting if it finds
    * a multi-byte sequence continuing beyond <I>endIndex</I>. The size of the
    * result array should be at least as large as the given input array.
    *
    * @param in the input byte array to convert
    * @param beginIndex the begin index of the section in the input array
    * @param endIndex the end index of the section in the input array
    * @param out the target array where the converted result is put
    * @param outBeginIndex the begin index in the output array
    * @param outEndIndex the end index in the output array
    * @return the number of converted characters in the output array
    */
   public int convert(byte[] in, int beginIndex, int endIndex, char[] out, int outBeginIndex, int outEndIndex)
   {
      // Invalid arguments return 0 before remainingBytes is reset, so getRemainingByteCount still
      // reports the previous call's value.
      if (in == null)
         return 0;
      if (beginIndex < 0)
         return 0;
      if (beginIndex >= in.length)
         return 0;
      // Both end indices are inclusive and are clamped to the last array slot rather than
      // rejected.
      if (endIndex >= in.length)
         endIndex = in.length - 1;
      if (beginIndex > endIndex)
         return 0;

      if (out == null)
         return 0;
      if (outBeginIndex < 0)
         return 0;
      if (outBeginIndex >= out.length)
         return 0;
      if (outEndIndex >= out.length)
         outEndIndex = out.length - 1;
      if (outBeginIndex > outEndIndex)
         return 0;

      int inIndex = beginIndex;
      int outIndex = outBeginIndex;
      // Reset only after all arguments pass, so each valid call reports only its own leftover
      // bytes.
      remainingBytes = 0;

      // Stops when either the input range or the output range is used up, whichever comes first.
      chars: while (inIndex <= endIndex && outIndex <= outEndIndex)
      {
         // Java bytes are signed, so a value of zero or more is a 0x00-0x7F byte and maps directly
         // to one char.
         if (in[inIndex] >= 0)
         {
            out[outIndex++] = (char)in[inIndex++];
            continue;
         }
         
         int charlen;
         int charid;

         // Only negative bytes get here, so the high nibble is 0x80-0xF0; 0x80-0xB0 are
         // continuation bytes and go to the default case.
         switch (in[inIndex] & 0xF0)
         {
         case 0x00C0:
         case 0x00D0:
            // A lead byte that is the last byte of the range is kept for the next call: one byte
            // remains, and the code after the switch ends the loop.
            if (inIndex + 1 > endIndex)
            {
               inIndex = endIndex;
               remainingBytes = 1;
            }
            else
            {
               if ((in[inIndex + 1] & 0x00C0) == 0x0080)
               {
                  // Example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                  out[outIndex++] = (char)( ((in[inIndex] & 0x1F) << 6) | (in[inIndex + 1] & 0x3F) );
                  inIndex += 2;
                  continue;
               }
               // if we are here, we have a lead byte followed 
               // by a corrupt continuation byte.  The illegal
               // sequence consists of the lead byte and all
               // following continuation bytes.
               if(inIndex < endIndex)
                  out[outIndex++] = '#';  
               inIndex++;
               while (inIndex <= endIndex)
                  if ((in[inIndex] & 0xC0) == 0x80)
                     inIndex++;
                  else
                     break;
               continue;
            }
            break;

         case 0x00E0: // 1110 xxyy
            // A 3-byte sequence cut off at endIndex is left undecoded and its 1 or 2 bytes are
            // counted as remaining.
            if (inIndex + 2 > endIndex)
            {
               remainingBytes = endIndex - inIndex + 1;
               inIndex = endIndex;
            }
            else
            {
               if (((in[inIndex + 1] & 0x00C0) == 0x0080) && ((in[inIndex + 2] & 0x00C0) == 0x0080))
               {
                  // Example: E2 82 AC gives ((0x2 << 6) | 0x02) << 6 | 0x2C = 0x20AC.
                  out[outIndex++] = (char)( (((in[inIndex] & 0xF) << 6) | (in[inIndex + 1] & 0x3F)) << 6 | (in[inIndex + 2] & 0x3F) );
                  inIndex += 3;
                  continue;
               }
               // if we are here, we have a lead byte followed 
               // by a corrupt continuation byte.  The illegal
               // sequence consists of the lead byte and all
               // following continuation bytes.
               if(inIndex < endIndex)
                  out[outIndex++] = '#';  
               inIndex++;
               while (inIndex <= endIndex)
                  if ((in[inIndex] & 0xC0) == 0x80)
                     inIndex++;
                  else
                     break;
               continue;
            }
            break;

         case 0x00F0:
            if ((in[inIndex] & 0x0008) == 0x0000) // 1111 0xxx
            {
               charlen = 4;
               // Like the 3-byte case, a cut-off sequence leaves inIndex at endIndex, and the break
               // makes the code after the switch move past it without writing '#'.
               if (inIndex + 3 > endIndex)
               {
                  remainingBytes = endIndex - inIndex + 1;
                  inIndex = endIndex;
                  break;
               }
               if( ((in[inIndex + 1] & 0x00C0) == 0x0080) && ((in[inIndex + 2] & 0x00C0) == 0x0080) && ((in[inIndex + 3] & 0x00C0) == 0x0080))
               {
                  charid = (((((in[inIndex] & 0x7) << 6) | (in[inIndex + 1] & 0x3F)) << 6) | (in[inIndex + 2] & 0x3F)) << 6 | (in[inIndex + 3] & 0x3F);
                  inIndex += charlen;
               }
               else
               {
                  // if we are here, we have a lead byte followed 
                  // by a corrupt continuation byte.  The illegal
                  // sequence consists of the lead byte and all
                  // following continuation bytes.
                  if(inIndex < endIndex)
                     out[outIndex++] = '#';  
                  inIndex++;
                  while (inIndex <= endIndex)
                     if ((in[inIndex] & 0xC0) == 0x80)
                        inIndex++;
                     else
                        break;
                  continue;
               }
            }
            else if ((in[inIndex] & 0x0004) == 0x0000) // 1111 10xx
            {
               charlen = 5;
               if (inIndex + 4 > endIndex)
               {
                  remainingBytes = endIndex - inIndex + 1;
                  inIndex = endIndex;
                  break;
               }
               if(((in[inIndex + 1] & 0x00C0) == 0x0080) && ((in[inIndex + 2] & 0x00C0) == 0x0080) && ((in[inIndex + 3] & 0x00C0) == 0x0080) && ((in[inIndex + 4] & 0x00C0) == 0x0080))
               {
                  charid = (((((((in[inIndex] & 0x3) << 6) | (in[inIndex + 1] & 0x3F)) << 6) | (in[inIndex + 2] & 0x3F)) << 6) | (in[inIndex + 3] & 0x3F)) << 6 | (in[inIndex + 4] & 0x3F);
                  inIndex += charlen;
               }
               else
               {
                  // if we are here, we have a lead byte followed 
                  // by a corrupt continuation byte.  The illegal
                  // sequence consists of the lead byte and all
                  // following continuation bytes.
                  if(inIndex < endIndex)
                     out[outIndex++] = '#';  
                  inIndex++;
                  while (inIndex <= endIndex)
                     if ((in[inIndex] & 0xC0) == 0x80)
                        inIndex++;
                     else
                        break;
                  continue;
               }
            }
            else // 1111 11xx
            {
               // Lead bytes 0xFE and 0xFF break out to the generic skip after the switch, which
               // writes '#'.
               if ((in[inIndex] & 0x0002) != 0x0000)
                  break;
               charlen = 6;
               if (inIndex + 5 > endIndex)
               {
                  remainingBytes = endIndex - inIndex + 1;
                  inIndex = endIndex;
                  break;
               }
               if(((in[inIndex + 1] & 0x00C0) == 0x0080) && ((in[inIndex + 2] & 0x00C0) == 0x0080) && ((in[inIndex + 3] & 0x00C0) == 0x0080) && ((in[inIndex + 4] & 0x00C0) == 0x0080) && ((in[inIndex + 5] & 0x00C0) == 0x0080))
               {
                  charid = (((((((((in[inIndex] & 0x1) << 6) | (in[inIndex + 1] & 0x3F)) << 6) | (in[inIndex + 2] & 0x3F)) << 6) | (in[inIndex + 3] & 0x3F)) << 6) | (in[inIndex + 4] & 0x3F)) << 6 | (in[inIndex + 5] & 0x3F);
               }
               else
               {
                  // if we are here, we have a lead byte followed 
                  // by a corrupt continuation byte.  The illegal
                  // sequence consists of the lead byte and all
                  // following continuation bytes.
                  if(inIndex < endIndex)
                     out[outIndex++] = '#';  
                  inIndex++;
                  while (inIndex <= endIndex)
                     if ((in[inIndex] & 0xC0) == 0x80)
                        inIndex++;
                     else
                        break;
                  continue;
               }
               inIndex += charlen;
            }

            // Code points below 0x10000 fit in a single char.
            if (charid < 0x10000)
            {
               out[outIndex++] = (char)charid;
               continue;
            }
            else if (charid < 0x110000)
            {
               // Only one output slot is left, so the surrogate pair cannot be written; inIndex steps
               // back to the lead byte and the loop ends, so its bytes count as remaining.
               if (outIndex == outEndIndex)
               {
                  inIndex -= charlen;
                  break chars;
               }
               // Example: 0x1F600 - 0x10000 = 0xF600, giving the high surrogate 0xD800 | 0x3D =
               // 0xD83D and the low surrogate 0xDC00 | 0x200 = 0xDE00.
               charid -= 0x10000;
               out[outIndex++] = (char)((charid >> 10) & 0x03FF | 0xD800);
               out[outIndex++] = (char)((charid & 0x03FF) | 0xDC00);
               continue;
            }
            else
            {
               // leave the codepoint position but write a replacement character.
                  out[outIndex++] = '#';  
               continue;
            }

         default: 
            // if we are here, we have a continuation byte without
            // a lead byte.  The illegal sequence consists of this
            // byte and all following continuation bytes.
            if(inIndex < endIndex)
               out[outIndex++] = '#';  
           inIndex++;
           while (inIndex <= endIndex)
              if ((in[inIndex] & 0xC0) == 0x80)
                 inIndex++;
              else
                 break;
            continue;
         }

         // a truncated sequence or an invalid lead byte: skip it together
         // with all following continuation bytes
         if(inIndex < endIndex)
            out[outIndex++] = '#';
         inIndex++;
         while (inIndex <= endIndex)
            if ((in[inIndex] & 0xC0) == 0x80)
               inIndex++;
            else
               break;
      }
      // The loop ended because the output was full, so every unread input byte counts as
      // remaining.
      if (inIndex <= endIndex)
         remainingBytes = endIndex - inIndex + 1;

      // The result counts chars, not bytes; a surrogate pair counts as two.
      return outIndex - outBeginIndex;
   }

   /**
    * Returns the number of unprocessed bytes in the input byte array. 
    * This number is valid only after the call to method
    * convert if and only if a partial byte 
    * array was passed to that method and there are partial byte sequences 
    * left in the input string at the end of it. The partial byte sequence 
    * is such that its characters count as at most as many bytes as you 
    * get by calling this method.
    *
    * @return the number of bytes that can be saved for the next call to convert.
    * @see #convert
    */
   public int getRemainingByteCount() { return remainingBytes; }
}
