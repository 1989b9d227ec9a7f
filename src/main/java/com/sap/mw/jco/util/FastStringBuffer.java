package com.sap.mw.jco.util;

/**
 * FastStringBuffer is an unsynchronized StringBuffer whose character array can be
 * accessed directly.
 * <br>
 * The buffer grows as needed. <code>reset()</code> sets the length to 0 but keeps the
 * array and its contents, so that data taken from <code>getBufferReference()</code> before
 * a reset can be written back into the same buffer.
 *
 * @see java.lang.StringBuffer
 */
public class FastStringBuffer
{
  /**
   * The characters.
   **/
  protected char[] m_buffer;
  /**
   * Number of characters used.
   **/
  protected int    m_length = 0;

  /**
   * Creates a new FastStringBuffer with an initial capacity of 16 characters.
   */
  public FastStringBuffer()
  {
    this(16);
  }

  /**
   * Creates a new FastStringBuffer with the initial capacity specified.
   * @param capacity the initial capacity
   */
  public FastStringBuffer(int capacity)
  {
    m_buffer = new char[capacity > 0 ? capacity : 16];
  }

  /**
   * Makes sure the buffer holds at least <code>minCapacity</code> characters.
   */
  private void ensureCapacity(int minCapacity)
  {
    if (minCapacity > m_buffer.length) {
      int newCapacity = (m_buffer.length + 1) * 2;
      if (newCapacity < minCapacity) newCapacity = minCapacity;
      char[] newBuffer = new char[newCapacity];
      System.arraycopy(m_buffer, 0, newBuffer, 0, m_length);
      m_buffer = newBuffer;
    }
  }

  /**
   * Appends a string; a null string appends "null".
   * @param str the string to append
   * @return this buffer
   */
  public FastStringBuffer append(String str)
  {
    if (str == null) str = "null";
    int len = str.length();
    ensureCapacity(m_length + len);
    str.getChars(0, len, m_buffer, m_length);
    m_length += len;
    return this;
  }

  /**
   * Appends a character.
   * @param c the character to append
   * @return this buffer
   */
  public FastStringBuffer append(char c)
  {
    ensureCapacity(m_length + 1);
    m_buffer[m_length++] = c;
    return this;
  }

  /**
   * Appends the decimal form of an int.
   * @param i the value to append
   * @return this buffer
   */
  public FastStringBuffer append(int i)
  {
    return append(Integer.toString(i));
  }

  /**
   * Appends the decimal form of a long.
   * @param l the value to append
   * @return this buffer
   */
  public FastStringBuffer append(long l)
  {
    return append(Long.toString(l));
  }

  /**
   * Appends <code>len</code> characters of <code>buf</code>, starting at <code>offset</code>.
   * @param buf the characters
   * @param offset the first character to append
   * @param len the number of characters to append
   * @return this buffer
   */
  public FastStringBuffer append(char[] buf, int offset, int len)
  {
    ensureCapacity(m_length + len);
    System.arraycopy(buf, offset, m_buffer, m_length, len);
    m_length += len;
    return this;
  }

  /**
   * Returns the number of characters in the buffer.
   * @return the length
   */
  public int length()
  {
    return m_length;
  }

  /**
   * Sets the length to 0; the array and its contents are kept.
   */
  public void reset()
  {
    m_length = 0;
  }

  /**
   * Returns the internal character array itself, not a copy.
   * @return the live buffer
   */
  public char[] getBufferReference()
  {
    return m_buffer;
  }

  /**
   * Returns the content as a String.
   * @return the content
   */
  public String toString()
  {
    return new String(m_buffer, 0, m_length);
  }
}
