package com.sap.mw.jco.util;

/**
 * Converts bytes of a code page into Java chars.
 * <br>
 * All ranges have inclusive ends, which are clamped to the arrays. A null array, a start
 * outside the array or an empty range gives an empty result.
 *
 * @see com.sap.mw.jco.util.SAPConverters#getSAPByteToCharConverter(String)
 */
public interface SAPByteToCharConverter
{
  /**
   * Converts <code>in[inBegin..inEnd]</code> into <code>out[outBegin..outEnd]</code>.
   * @return the number of chars written
   */
  public int convert(byte[] in, int inBegin, int inEnd, char[] out, int outBegin, int outEnd);

  /**
   * Converts <code>in[inBegin..inEnd]</code>.
   * @return the chars
   */
  public char[] convert(byte[] in, int inBegin, int inEnd);

  /**
   * Converts all of <code>in</code>.
   * @return the chars
   */
  public char[] convert(byte[] in);

  /**
   * Returns the number of chars that <code>in[inBegin..inEnd]</code> converts to.
   * @return the number of chars
   */
  public int outLength(byte[] in, int inBegin, int inEnd);

  /**
   * Returns the number of chars that all of <code>in</code> converts to.
   * @return the number of chars
   */
  public int outLength(byte[] in);
}
