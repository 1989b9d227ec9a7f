package com.sap.i18n.cp;

/**
 * Converts Java chars into bytes of a code page.
 * <br>
 * Implementations are shared between threads, so they must keep no state between calls.
 */
public abstract class ConvertCToX
{
  /**
   * Converts the chars <code>in[inStart]</code> up to, but not including,
   * <code>in[inEnd]</code> into bytes written from <code>out[outStart]</code>. Conversion
   * stops when the input is used up or the bytes of the next char do not all fit before
   * <code>outEnd</code> (exclusive); a char is never written in part.
   *
   * @param in the chars
   * @param inStart the first char to convert
   * @param inEnd the end of the chars, exclusive
   * @param out the target array
   * @param outStart the first byte to write
   * @param outEnd the end of the target range, exclusive
   * @return the number of bytes written
   */
  public abstract int ConvertArr(char[] in, int inStart, int inEnd, byte[] out, int outStart, int outEnd);
}
