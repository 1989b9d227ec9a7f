package com.sap.i18n.cp;

/**
 * Converts bytes of a code page into Java chars.
 * <br>
 * Implementations are shared between threads, so they must keep no state between calls.
 */
public abstract class ConvertXToC
{
  /**
   * Converts the bytes <code>in[inStart]</code> up to, but not including,
   * <code>in[inEnd]</code> into chars written from <code>out[outStart]</code>. Conversion
   * stops when the input is used up or the next char does not fit before <code>outEnd</code>
   * (exclusive); nothing is written at or after <code>outEnd</code>.
   *
   * @param in the bytes
   * @param inStart the first byte to convert
   * @param inEnd the end of the bytes, exclusive
   * @param out the target array
   * @param outStart the first char to write
   * @param outEnd the end of the target range, exclusive
   * @return the number of chars written
   */
  public abstract int ConvertArr(byte[] in, int inStart, int inEnd, char[] out, int outStart, int outEnd);

  /**
   * Converts <code>length</code> bytes starting at <code>offset</code>.
   *
   * @param in the bytes
   * @param offset the first byte to convert
   * @param length the number of bytes to convert
   * @return exactly the chars converted
   */
  public char[] ConvertArr(byte[] in, int offset, int length)
  {
    char[] out = new char[length];
    int n = ConvertArr(in, offset, offset + length, out, 0, length);
    if (n == length) return out;
    char[] result = new char[n];
    System.arraycopy(out, 0, result, 0, n);
    return result;
  }
}
