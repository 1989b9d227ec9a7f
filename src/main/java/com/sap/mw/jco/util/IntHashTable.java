package com.sap.mw.jco.util;

/**
 * IntHashTable maps int keys to objects.
 * <br>
 * All methods are synchronized, like those of java.util.Hashtable.
 *
 * @see java.util.Hashtable
 */
public class IntHashTable
{
  /**
   * One entry of a bucket chain.
   **/
  private static final class Entry
  {
    int    key;
    Object value;
    Entry  next;

    Entry(int key, Object value, Entry next)
    {
      this.key   = key;
      this.value = value;
      this.next  = next;
    }
  }

  /**
   * The buckets.
   **/
  protected Entry[] m_table;
  /**
   * Number of entries.
   **/
  protected int     m_count = 0;
  /**
   * Average number of entries per bucket that makes the table grow.
   **/
  protected int     m_loadFactor;

  /**
   * Creates a new IntHashTable.
   * @param initialCapacity the initial number of buckets
   * @param loadFactor the average number of entries per bucket that makes the table grow
   */
  public IntHashTable(int initialCapacity, int loadFactor)
  {
    m_table      = new Entry[initialCapacity > 0 ? initialCapacity : 11];
    m_loadFactor = loadFactor > 0 ? loadFactor : 1;
  }

  private int index(int key, int length)
  {
    return (key & 0x7fffffff) % length;
  }

  /**
   * Maps a key to a value.
   * @param key the key
   * @param value the value
   * @return the previous value of the key, or null
   */
  public synchronized Object put(int key, Object value)
  {
    int idx = index(key, m_table.length);
    for (Entry e = m_table[idx]; e != null; e = e.next) {
      if (e.key == key) {
        Object old = e.value;
        e.value = value;
        return old;
      }
    }
    if (m_count >= m_table.length * m_loadFactor) {
      Entry[] newTable = new Entry[m_table.length * 2 + 1];
      for (int i = 0; i < m_table.length; i++) {
        for (Entry e = m_table[i]; e != null; ) {
          Entry next = e.next;
          int j = index(e.key, newTable.length);
          e.next = newTable[j];
          newTable[j] = e;
          e = next;
        }
      }
      m_table = newTable;
      idx = index(key, m_table.length);
    }
    m_table[idx] = new Entry(key, value, m_table[idx]);
    m_count++;
    return null;
  }

  /**
   * Returns the value of a key.
   * @param key the key
   * @return the value, or null if the key is absent
   */
  public synchronized Object get(int key)
  {
    for (Entry e = m_table[index(key, m_table.length)]; e != null; e = e.next) {
      if (e.key == key) return e.value;
    }
    return null;
  }

  /**
   * Removes a key.
   * @param key the key
   * @return the value it had, or null if it was absent
   */
  public synchronized Object remove(int key)
  {
    int idx = index(key, m_table.length);
    for (Entry e = m_table[idx], prev = null; e != null; prev = e, e = e.next) {
      if (e.key == key) {
        if (prev == null) m_table[idx] = e.next;
        else prev.next = e.next;
        m_count--;
        return e.value;
      }
    }
    return null;
  }
}
