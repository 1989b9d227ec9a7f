package com.sap.mw.jco.util;

import java.io.IOException;
import java.io.Writer;

/**
 * FastBufferedWriter is an unsynchronized BufferedWriter.
 * <br>
 * <code>close()</code> flushes the buffer and closes the underlying writer; an
 * IOException of the underlying writer is passed on.
 *
 * @see java.io.BufferedWriter
 */
public class FastBufferedWriter extends Writer
{
  /**
   * The underlying writer.
   **/
  protected Writer m_out;
  /**
   * The buffer.
   **/
  protected char[] m_buffer;
  /**
   * Number of characters in the buffer.
   **/
  protected int    m_count = 0;

  /**
   * Creates a new FastBufferedWriter.
   * @param out the underlying writer
   * @param size the buffer size
   */
  public FastBufferedWriter(Writer out, int size)
  {
    m_out    = out;
    m_buffer = new char[size > 0 ? size : 8192];
  }

  private void flushBuffer() throws IOException
  {
    if (m_count > 0) {
      m_out.write(m_buffer, 0, m_count);
      m_count = 0;
    }
  }

  public void write(int c) throws IOException
  {
    if (m_count == m_buffer.length) flushBuffer();
    m_buffer[m_count++] = (char)c;
  }

  public void write(char[] cbuf, int off, int len) throws IOException
  {
    if (len >= m_buffer.length) {
      flushBuffer();
      m_out.write(cbuf, off, len);
      return;
    }
    if (len > m_buffer.length - m_count) flushBuffer();
    System.arraycopy(cbuf, off, m_buffer, m_count, len);
    m_count += len;
  }

  public void write(String str, int off, int len) throws IOException
  {
    while (len > 0) {
      if (m_count == m_buffer.length) flushBuffer();
      int n = Math.min(len, m_buffer.length - m_count);
      str.getChars(off, off + n, m_buffer, m_count);
      m_count += n;
      off += n;
      len -= n;
    }
  }

  public void flush() throws IOException
  {
    flushBuffer();
    m_out.flush();
  }

  public void close() throws IOException
  {
    if (m_out == null) return;
    try {
      flushBuffer();
    }
    finally {
      Writer out = m_out;
      m_out = null;
      out.close();
    }
  }
}
