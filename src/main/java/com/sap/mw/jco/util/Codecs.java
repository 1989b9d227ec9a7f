package com.sap.mw.jco.util;

/**
 * Codecs holds encoders and decoders for binary data in text form.
 */
public class Codecs
{
  /**
   * Hexadecimal form of bytes.
   */
  public static class Hex
  {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Returns the two hexadecimal digits of a byte.
     * @param b the byte
     * @return two upper-case hex digits
     */
    public static String encode(byte b)
    {
      return new String(new char[] { DIGITS[(b >> 4) & 0x0f], DIGITS[b & 0x0f] });
    }

    /**
     * Returns the byte value of two hexadecimal digits.
     * @param hi the high digit
     * @param lo the low digit
     * @return the value, 0 to 255
     * @throws IllegalArgumentException if a digit is not hexadecimal
     */
    public static int decode(char hi, char lo)
    {
      return (digit(hi) << 4) | digit(lo);
    }

    private static int digit(char c)
    {
      int d = Character.digit(c, 16);
      if (d < 0 || c > 'f') throw new IllegalArgumentException("Illegal hex digit '" + c + "'");
      return d;
    }
  }

  /**
   * Base64 form (standard alphabet, with padding) of bytes.
   */
  public static class Base64
  {
    /**
     * Encodes bytes in Base64.
     * @param data the bytes
     * @return the Base64 characters
     */
    public static char[] encode(byte[] data)
    {
      return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
    }

    /**
     * Decodes Base64 text.
     * @param data the Base64 text
     * @return the bytes
     * @throws IllegalArgumentException if the text is not valid Base64
     */
    public static byte[] decode(String data)
    {
      return java.util.Base64.getDecoder().decode(data);
    }
  }
}
