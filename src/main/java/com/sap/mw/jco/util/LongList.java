package com.sap.mw.jco.util;

/**
 * LongList class represents a list of auto-expandable long elements.
 * <br>
 * Behaviour of the LongList implementation is unsynchronized.
 *
 * @see com.sap.mw.jco.util.ObjectList
 */
public class LongList
{
  /**
   * The elements array.
   **/
  protected long[] m_list = null;
  /**
   * Current size
   **/
  protected int    m_size = 0;

  /**
   * Created new LongList instance with an initial capacity of 10.
   */
  public LongList()
  {
    m_list = new long[10];
  }

  /**
   * Appends a value at the end of the list.
   * @param value the value to append
   */
  public void add(long value)
  {
    if (m_size == m_list.length) {
      long[] newList = new long[m_list.length * 2];
      System.arraycopy(m_list, 0, newList, 0, m_size);
      m_list = newList;
    }
    m_list[m_size++] = value;
  }

  /**
   * Removes the value at the given index and shifts the following ones down.
   * An index outside the list changes nothing and returns 0, so that
   * <code>remove(indexOf(value))</code> is harmless for an absent value.
   * @param index the index of the value
   * @return the removed value, or 0 if the index is outside the list
   */
  public long remove(int index)
  {
    if (index < 0 || index >= m_size) return 0;
    long value = m_list[index];
    System.arraycopy(m_list, index + 1, m_list, index, m_size - index - 1);
    m_size--;
    return value;
  }

  /**
   * Returns the index of the first occurrence of a value.
   * @param value the value to search
   * @return its index, or -1 if the list does not hold it
   */
  public int indexOf(long value)
  {
    for (int i = 0; i < m_size; i++) {
      if (m_list[i] == value) return i;
    }
    return -1;
  }

  /**
   * Returns the value at the given index.
   * @param index the index
   * @return the value
   * @throws ArrayIndexOutOfBoundsException if the index is outside the list
   */
  public long get(int index)
  {
    if (index < 0 || index >= m_size) throw new ArrayIndexOutOfBoundsException(index);
    return m_list[index];
  }

  /**
   * Returns the number of values in the list.
   * @return the size
   */
  public int size()
  {
    return m_size;
  }
}
