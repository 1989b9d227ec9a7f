package com.sap.mw.jco.util;

/**
 * Converts Java chars into bytes of a code page.
 * <br>
 * All ranges have inclusive ends, which are clamped to the arrays. A null array, a start
 * outside the array or an empty range gives an empty result.
 *
 * @see com.sap.mw.jco.util.SAPConverters#getSAPCharToByteConverter(String)
 */
public interface SAPCharToByteConverter
{
  /**
   * Converts <code>in[inBegin..inEnd]</code> into <code>out[outBegin..outEnd]</code>.
   * @return the number of bytes written
   */
  public int convert(char[] in, int inBegin, int inEnd, byte[] out, int outBegin, int outEnd);

  /**
   * Converts <code>in[inBegin..inEnd]</code>.
   * @return the bytes
   */
  public byte[] convert(char[] in, int inBegin, int inEnd);

  /**
   * Converts all of <code>in</code>.
   * @return the bytes
   */
  public byte[] convert(char[] in);

  /**
   * Returns the number of bytes that <code>in[inBegin..inEnd]</code> converts to.
   * @return the number of bytes
   */
  public int outLength(char[] in, int inBegin, int inEnd);

  /**
   * Returns the number of bytes that all of <code>in</code> converts to.
   * @return the number of bytes
   */
  public int outLength(char[] in);
}
