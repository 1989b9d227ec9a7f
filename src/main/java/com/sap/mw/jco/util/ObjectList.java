package com.sap.mw.jco.util;

import java.io.Serializable;

/**
 * ObjectList class represents a list of auto-expandable Object elements.
 * <br>
 * Behaviour of the ObjectList implementation is unsynchronized.
 *
 * @see java.util.Vector
 */
public class ObjectList implements Cloneable, Serializable
{
  /**
   * The elements array.
   **/
  protected           Object[]  m_list                  = null;
  /**
   * Current size
   **/
  protected           int       m_size                  = 0;
  /**
   * Capacity increment.
   **/
  protected           int       m_capacityIncrement     = 0;
  /**
   * Last accessed index.
   **/
  protected transient int       m_idxLastAccess         = 0;

  /**
   * Created new ObjectList instance and sets the initial capacity to default value 10 and capacity
   * increment to 0.
   * <br>
   * Note that the capacity will be increased as needed, and that since the capacity
   * increment is 0, the capacity will double as needed. However, if a capacity increment is specifed,
   * the capacity will increase by that increment as needed.
   */
  public ObjectList()
  {
    this(10, 0);
  }

  /**
   * Created new ObjectList instance according to the initial capacity specified.
   * <br>
   * @param  initialCapacity    the initial capacity of the list.
   * @throws IllegalArgumentException    if an error occured.
   **/
  public ObjectList(int initialCapacity)
  {
    this(initialCapacity, 0);
  }

  /**
   * Created new ObjectList instance according to the initial capacity and capacity increment specified.
   * <br>
   * @param  initialCapacity    the initial capacity of the list.
   * @param  capacityIncrement    the capacity increment of the list.
   * @throws IllegalArgumentException    if an error occured.
   **/
  public ObjectList(int initialCapacity, int capacityIncrement)
  {
    // A capacity of 0 is allowed. The first add then allocates one slot, or the increment.
    if (initialCapacity < 0)
      throw new IllegalArgumentException("initialCapacity < 0 [" + initialCapacity + "<0]");
    if (capacityIncrement < 0)
      throw new IllegalArgumentException("capacityIncrement < 0 [" + capacityIncrement + "<0]");
    m_list = new Object[initialCapacity];
    m_capacityIncrement = capacityIncrement;
  }

  /**
   * Created new ObjectList instance according to Object specified and sets capacity increment to default value 0.
   * <br>
   * @param  object    the single object to be set.
   * @throws IllegalArgumentException    if an error occured.
   **/
  public ObjectList(Object object)
  {
    this(object, 0);
  }

  /**
   * Created new ObjectList instance according to Object and capacity increment specified.
   * <br>
   * @param  object    the single object to be set.
   * @param  capacityIncrement    the capacity increment of the list.
   * @throws IllegalArgumentException    if an error occured.
   **/
  public ObjectList(Object object, int capacityIncrement)
  {
    if (object == null)
      throw new IllegalArgumentException("object == null");
    if (capacityIncrement < 0)
      throw new IllegalArgumentException("capacityIncrement < 0 [" + capacityIncrement + "<0]");
    // Capacity is exactly 1, so the next add grows the array.
    m_list = new Object[1];
    m_list[0] = object;
    m_size = 1;
    m_capacityIncrement = capacityIncrement;
  }

  /**
   * Created new ObjectList instance according to Object array specified and sets capacity increment to default value 0.
   * <br>
   * @param  objectArray    the array of objects to be set.
   * @throws IllegalArgumentException    if an error occured.
   **/
  public ObjectList(Object[] objectArray)
  {
    this(objectArray, 0);
  }

  /**
   * Created new ObjectList instance according to Object array and capacity increment specified.
   * <br>
   * @param  objectArray    the array of objects to be set.
   * @param  capacityIncrement    the capacity increment of the list.
   * @throws IllegalArgumentException    if an error occured.
   **/
  public ObjectList(Object[] objectArray, int capacityIncrement)
  {
    if (objectArray == null)
      throw new IllegalArgumentException("objectArray == null");
    for (int i = 0; i < objectArray.length; i++)
    {
      if (objectArray[i] == null)
        throw new IllegalArgumentException("objectArray[" + i + "] == null");
    }
    if (capacityIncrement < 0)
      throw new IllegalArgumentException("capacityIncrement < 0 [" + capacityIncrement + "<0]");
    // Copied so later changes to the caller's array do not reach this list. Capacity equals the
    // length, so the first add grows the array.
    m_list = objectArray.clone();
    m_size = objectArray.length;
    m_capacityIncrement = capacityIncrement;
  }

  /**
   * Appends object to the last position in this list.
   * <br>
   * @param   object    the Object to be added.
   * @return  True (as per the general contract of the Collection.add method).
   * @throws  IllegalArgumentException    if an error occured.
   **/
  public final boolean add(Object object)
  {
    // Nulls are never stored, so slots at or beyond m_size, which hold null, never match in
    // indexOf.
    if (object == null)
      throw new IllegalArgumentException("object == null");

    if (m_size == m_list.length) // array must be expanded
    {
      Object[] oldList = m_list;
      // With no increment, capacity doubles. A zero capacity becomes 1 because doubling 0 would
      // never grow.
      if (m_capacityIncrement <= 0) // exponential increase
      {
        if (m_size > 0)
          m_list = new Object[m_size * 2];
        else
          m_list = new Object[1];
      }
      else // linear increase
        m_list = new Object[m_size + m_capacityIncrement];

      System.arraycopy(oldList, 0, m_list, 0, m_size);
    }
    // The newly appended element becomes the anchor for searches that start from the last access.
    m_idxLastAccess = m_size;
    m_list[m_size++] = object;
    return true;
  }

  /**
   * Inserts the element at the position index in this list.
   * <br>
   * @param  index    the index at which the specified element is to be inserted.
   * @param  object   the object to be added.
   * @throws IndexOutOfBoundsException    if the index is out of range.
   * @throws IllegalArgumentException     if an error occured.
   **/
  public final void add(int index, Object object)
  {
    if (index < 0)
      throw new IndexOutOfBoundsException("index < 0 [" + index + "<0]");
    if (index > m_size)
      throw new IndexOutOfBoundsException("index > size() [" + index + ">" + m_size + "]");
    if (object == null)
      throw new IllegalArgumentException("object == null");

    Object[] oldList = m_list;
    if (m_size == m_list.length) // array must be expanded
    {
      if (m_capacityIncrement <= 0) // exponential increase
      {
        if (m_size > 0)
          m_list = new Object[m_size * 2];
        else
          m_list = new Object[1];
      }
      else // linear increase
        m_list = new Object[m_size + m_capacityIncrement];

      // Only the prefix before index is copied here. The tail is copied one slot further right by
      // the next arraycopy, for both the grown and the unchanged array.
      System.arraycopy(oldList, 0, m_list, 0, index);
    }
    // Without growth, oldList and m_list are the same array, so this is an overlapping in-place
    // shift right by one, which System.arraycopy handles as if through a temporary copy. After
    // growth it copies the tail from the old array into the new one, leaving the slot at index
    // free.
    System.arraycopy(oldList, index, m_list, index + 1, m_size - index);
    m_idxLastAccess = index;
    m_list[index] = object;
    m_size++;
  }

  /**
   * Inserts the new object after given object inside this list.
   * <br>
   * @param   afterObject    the object, after what new object will be added.
   * @param   newObject    the object to be added.
   * @return  Index of the inserted object if afterObject was found, or -1 if not.
   * @throws  IllegalArgumentException    if an error occured.
   **/
  public final int addAfter(Object afterObject, Object newObject)
  {
    if (newObject == null)
      throw new IllegalArgumentException("newObject == null");

    // The search starts at m_idxLastAccess and wraps around. With duplicates, the match nearest
    // after the last access wins, so insertion happens after that occurrence.
    int addedIndex = indexOf(afterObject, m_idxLastAccess, true, true);
    if (addedIndex >= 0)
    {
      addedIndex++;
      add(addedIndex, newObject);
    }
    return addedIndex;
  }

  /**
   * Inserts the Object array at the end of this list.
   * <br>
   * @param objectArray array of objects to be added.
   * @return  True (as per the general contract of the Collection.add method).
   * @throws  IllegalArgumentException    if an error occured.
   **/
  public final boolean addAll(Object[] objectArray)
  {
    if (objectArray == null)
      throw new IllegalArgumentException("objectArray == null");

    // An empty array is rejected rather than treated as a no-op.
    if (objectArray.length == 0)
      throw new IllegalArgumentException("objectArray.length == 0");

    for (int i = 0; i < objectArray.length; i++)
    {
      if (objectArray[i] == null)
        throw new IllegalArgumentException("objectArray[" + i + "] == null");
    }

    if (m_size + objectArray.length > m_list.length) // array must be expanded
    {
      Object[] oldList = m_list;
      int newCapacity = 0;
      if (m_capacityIncrement <= 0) // exponential increase
      {
        int minCapacity = m_size + objectArray.length;
        if (m_list.length > 0)
          newCapacity = m_list.length * 2;
        else
          newCapacity = 1;
        // Doubles until everything fits. Example: length 4, size 4, adding 9 needs 13, so 8
        // becomes 16.
        while (newCapacity < minCapacity)
          newCapacity *= 2;
      }
      else // linear increase
      {
        int lack = m_size + objectArray.length - m_list.length;
        // Rounds the shortfall up to whole increments. Example: length 10, size 8, adding 7,
        // increment 4 gives lack 5, factor 2, new capacity 18.
        int factor = lack / m_capacityIncrement + (lack % m_capacityIncrement > 0 ? 1 : 0);
        newCapacity = m_list.length + factor * m_capacityIncrement;
      }
      m_list = new Object[newCapacity];
      System.arraycopy(oldList, 0, m_list, 0, m_size);
    }

    System.arraycopy(objectArray, 0, m_list, m_size, objectArray.length);
    m_size += objectArray.length;
    // The last appended element becomes the anchor for later relative searches.
    m_idxLastAccess = m_size - 1;
    return true;
  }

  /**
   * Inserts the new object before given object inside this list.
   * <br>
   * @param   beforeObject    the object, before what new object will be added.
   * @param   newObject    the object to be added.
   * @return  Index of the inserted object if beforeObject was found, or -1 if not.
   * @throws  IllegalArgumentException    if an error occured.
   **/
  public final int addBefore(Object beforeObject, Object newObject)
  {
    if (newObject == null)
      throw new IllegalArgumentException("newObject == null");

    // The search runs backward from m_idxLastAccess and wraps. With duplicates, the closest
    // occurrence at or before the last access is used, and the new object takes its index,
    // shifting it right.
    int addedIndex = indexOf(beforeObject, m_idxLastAccess, false, true);
    if (addedIndex >= 0)
      add(addedIndex, newObject);
    return addedIndex;
  }

  /**
   * Gets the capacity of this list.
   * <br>
   * @return the capacity of this list.
   **/
  public final int capacity()
  {
    return m_list.length;
  }

  /**
   * Removes all objects from this list.
   * <br>
   * The list will be empty after this call.
   **/
  public final void clear()
  {
    // Clears only the used slots, since slots beyond m_size are already null. Capacity is kept.
    for (int i = 0; i < m_size; i++)
      m_list[i] = null; // Release the memory to GC
    m_size = 0;
    m_idxLastAccess = 0;
  }

  /**
   * Returns a shallow copy of this list.
   * <br>
   * @return Cloned list.
   **/
  public final Object clone()
  {
    try
    {
      // The array is copied so structural changes to either list do not affect the other. Elements
      // are shared, and the last-access index is carried over. The catch cannot run because the
      // class implements Cloneable.
      ObjectList cloned = (ObjectList) super.clone();
      cloned.m_list = m_list.clone();
      return cloned;
    }
    catch (CloneNotSupportedException ex)
    {
      return null;
    }
  }

  /**
   * Tests if the specified object is a component in this list.
   * <br>
   * @param    object    the object to be checked.
   * @return   True is the object is inside the list.
   **/
  public final boolean contains(Object object)
  {
    // Searches from 0 without wrapping, so the result does not depend on the last accessed
    // position.
    return indexOf(object, 0, true, false) > -1;
  }

  /**
   * Increases the capacity of this list, if necessary,
   * to ensure that it can hold at least the number of components specified by the minimum capacity.
   * <br>
   * @param  minCapacity    Minimum required capacity specified.
   **/
  public final void ensureCapacity(int minCapacity)
  {
    if (minCapacity <= m_list.length) // list is already of the specified size or greater
      return;

    Object[] oldList = m_list;
    // Allocates exactly minCapacity and ignores the capacity increment. The last-access index is
    // untouched because the size does not change.
    m_list = new Object[minCapacity];
    System.arraycopy(oldList, 0, m_list, 0, m_size);
  }

  /**
   * Gets first element inside this list.
   * <br>
   * @return Object at the first position in this list, or null if list is empty.
   **/
  public final Object first()
  {
    if (m_size == 0)
      return null;

    // Reading an element makes it the start point for searches relative to the last access.
    m_idxLastAccess = 0;
    return m_list[0];
  }

  /**
   * Returns the component at the specified index.
   * <br>
   * @param    index    an index into this list.
   * @return   object at the specified index.
   * @throws   IndexOutOfBoundsException    if index is out of range (index < 0 || index >= size()).
   **/
  public final Object get(int index)
  {
    if (index < 0)
      throw new IndexOutOfBoundsException("index < 0 [" + index + "<0]");
    if (index >= m_size)
      throw new IndexOutOfBoundsException("index >= size() [" + index + ">=" + m_size + "]");

    // Records the position so later relative searches and insertions start here.
    m_idxLastAccess = index;
    return m_list[index];
  }

  /**
   * Gets the object that follows given object inside this list.
   * <br>
   * @param  object   the object, to which following element to be searched.
   * @return Object after the specified object, or null if not found.
   **/
  public final Object getNext(Object object)
  {
    Object nextObject = null;
    // Uses the same wrapping search from the last access, then moves the anchor to the returned
    // successor. Repeated calls therefore walk forward cheaply.
    int index = indexOf(object, m_idxLastAccess, true, true);
    // The last element has no successor, so it yields null just like not found.
    if ((index >= 0) && (index + 1 < m_size))
    {
      nextObject = m_list[index + 1];
      m_idxLastAccess = index + 1;
    }
    return nextObject;
  }

  /**
   * Gets the object that precedes given object inside this list.
   * <br>
   * @param  object   the object, to which preceding element to be searched.
   * @return Object before the specified object, or null if not found.
   **/
  public final Object getPrevious(Object object)
  {
    Object previousObject = null;
    int index = indexOf(object, m_idxLastAccess, false, true);
    // The first element has no predecessor, so index 0 yields null just like not found.
    if (index > 0)
    {
      previousObject = m_list[index - 1];
      m_idxLastAccess = index - 1;
    }
    return previousObject;
  }

  /**
   * Searches for the first occurence of the given object starting from the beginning of the list.
   * <br>
   * @param    object    an object.
   * @return   index of the first occurrence of the object argument in this list; returns -1
   *           if the object is not found.
   **/
  public final int indexOf(Object object)
  {
    return indexOf(object, 0, true, false);
  }

  /**
   * Starts searching for the first occurence of the given object at the specified index position.
   * <br>
   * @param    object    an object.
   * @param    startIndex    the index to start searching from.
   * @return   index of the first occurrence of the object argument in this list; returns -1
   *           if the object is not found.
   * @throws   IndexOutOfBoundsException    if the index is out of range (index < 0 || index >= size()).
   **/
  public final int indexOf(Object object, int startIndex)
  {
    return indexOf(object, startIndex, true, false);
  }

  /**
   * Searches forward or backward depending on flag specified for the first occurence of the given object.
   * <br>
   * @param    object    an object.
   * @param    startIndex    the index to start searching from.
   * @param    searchForward    If True, then search forward, otherwise search backward.
   * @return   index of the first occurrence of the object argument in this list; returns -1
   *           if the object is not found.
   * @throws   IndexOutOfBoundsException    if the index is out of range (index < 0 || index >= size()).
   **/
  public final int indexOf(Object object, int startIndex, boolean searchForward)
  {
    return indexOf(object, startIndex, searchForward, false);
  }

  /**
   * Searches forward or backward depending on flag specified for the first occurence of the given object.
   * <br>
   *
   * if end of list reached and wrapAround is true, element will be searched starting
   * from start of the list in case of forward search, or from the end of the list in case of backward search.
   * <br>
   *
   * @param    object    the object to search for.
   * @param    startIndex    the index to start searching from.
   * @param    searchForward    If True, then search forward, otherwise search backward.
   * @param    wrapAround    whether to enable search wrap around.
   * @return   index of the first occurrence of the object argument in this list; returns -1
   *           if the object is not found.
   * @throws   IndexOutOfBoundsException    if the index is out of range (index < 0 || index >= size()).
   **/
  public final int indexOf(Object object, int startIndex, boolean searchForward, boolean wrapAround)
  {
    if (startIndex < 0)
      throw new IndexOutOfBoundsException("startIndex < 0 [" + startIndex + "<0]");
    // A startIndex of 0 is accepted even on an empty list, so callers can pass m_idxLastAccess (0
    // when empty) without a size check. Any other start must be a valid element index.
    if ((startIndex > 0) && (startIndex >= m_size))
      throw new IndexOutOfBoundsException("startIndex >= size() [" + startIndex + ">=" + m_size + "]");
    // Null is never an element, so searching for it always fails.
    if (object == null)
      return -1;

    if (searchForward)
    {
      for (int i = startIndex; i < m_size; i++) // iterate forward
      {
        // Equality is decided by the searched object's equals, called on each stored element.
        if (object.equals(m_list[i]))
          return i;
      }
    }
    else
    {
      for (int i = Math.min(startIndex, m_size - 1); i >= 0; i--) // iterate backward
      {
        if (object.equals(m_list[i]))
          return i;
      }
    }
    // Wrapping scans only the slots the first pass skipped: [0, startIndex) forward, or
    // (startIndex, size-1] backward. Every element is compared at most once.
    if (wrapAround) // wraparound requested
    {
      if (searchForward) // wraparound to the list start
      {
        for (int i = 0; i < startIndex; i++) // iterate forward
        {
          if (object.equals(m_list[i]))
            return i;
        }
        return -1;
      }
      for (int i = m_size - 1; i > startIndex; i--) // wraparound to the list end
      {
        if (object.equals(m_list[i]))
          return i;
      }
    }
    return -1;
  }

  /**
   * Checks if this list is empty.
   * <br>
   * @return True if this list is empty
   **/
  public final boolean isEmpty()
  {
    return m_size == 0;
  }

  /**
   * Gets last element inside this list.
   * <br>
   * @return Object at the last position in this list, or null if list is empty.
   **/
  public final Object last()
  {
    if (m_size == 0)
      return null;

    m_idxLastAccess = m_size - 1;
    return m_list[m_idxLastAccess];
  }

  /**
   * Returns the index of the last occurrence of the specified object in this list.
   * <br>
   * @param   object    the desired object.
   * @return  the index of the last occurrence of the specified object in this list;
   *          returns -1 if the object is not found.
   **/
  public final int lastIndexOf(Object object)
  {
    // Without this guard the start index would be -1 and indexOf would throw.
    if (m_size == 0)
      return -1;

    // Searches backward from the end without wrapping, so the highest matching index is returned.
    return indexOf(object, m_size - 1, false, false);
  }

  /**
   * Gets the last element in this list.
   * <br>
   * @return Last object in this list if list is not empty, or null otherwise.
   **/
  public final Object peek()
  {
    return last();
  }

  /**
   * The function removes and returns the top item (last element) saved in this list.
   * <br>
   * @return Last object saved in this list if the list is not empty, or null otherwise.
   **/
  public final Object pop()
  {
    if (m_size == 0)
      return null;

    // The freed slot is nulled so the list keeps no reference to the popped object.
    Object object = m_list[--m_size];
    m_list[m_size] = null;
    // The anchor must stay a valid index, or 0 when the list is empty, for later relative searches
    // not to throw.
    if (m_size > 0)
      m_idxLastAccess = m_size - 1;
    else
      m_idxLastAccess = 0;
    return object;
  }

  /**
   * This function inserts a new element at the end of the list.
   * <br>
   * @return Object pushed to the list.
   **/
  public final Object push(Object object)
  {
    add(object);
    return object;
  }

   /**
   * Removes the component at the specified index.
   * <br>
   * @param  index    the index of the object to remove.
   * @return object which was removed from this list.
   * @throws IndexOutOfBoundsException    if the index is out of range (index < 0 || index >= size()).
   **/
  public final Object remove(int index)
  {
    if (index < 0)
      throw new IndexOutOfBoundsException("index < 0 [" + index + "<0]");
    if (index >= m_size)
      throw new IndexOutOfBoundsException("index >= size() [" + index + ">=" + m_size + "]");

    Object removedObject = m_list[index];
    int numToMove = m_size - index - 1;
    if (numToMove > 0)
      System.arraycopy(m_list, index + 1, m_list, index, numToMove);
    m_list[--m_size] = null; // Release the memory to GC
    // After the shift, index holds the former successor. If the last element was removed, the
    // anchor moves to the new last element, or to 0 when empty. This keeps m_idxLastAccess below
    // size, as indexOf requires.
    if (index < m_size)
      m_idxLastAccess = index;
    else if (m_size > 0)
      m_idxLastAccess = m_size - 1;
    else
      m_idxLastAccess = 0;
    return removedObject;
  }

  /**
   * Removes the given object from this list.
   * <br>
   * @param  object    The object to remove.
   * @return True if object is found and then removed from this list.
   **/
  public final boolean remove(Object object)
  {
    // The search starts at the last accessed index and wraps, so with duplicates the copy removed
    // is the first one at or after that position, not necessarily the first in the list.
    int index = indexOf(object, m_idxLastAccess, true, true);
    if (index >= 0)
      remove(index);
    return index >= 0;
  }

  /**
   * Removes all objects in the given objects array from this list.
   * <br>
   * @param  objects    The array of objects to remove.
   * @return True if at least one object was found in this list and removed from it.
   **/
  public final boolean removeAll(Object[] objects)
  {
    boolean removed = false;
    // A null array removes nothing and returns false.
    if (objects != null) // Avoid NPE
    {
      int index = 0;
      for (int i = 0; i < objects.length; i++)
      {
        // Each search starts from the anchor left by the previous removal. Every array entry
        // removes at most one occurrence.
        index = indexOf(objects[i], m_idxLastAccess, true, true);
        if (index >= 0)
        {
          remove(index);
          removed = true;
        }
      }
    }
    return removed;
  }

  /**
   * Replaces the element at the specified index.
   * <br>
   * @param  index    the index of the element to replace.
   * @param  object   the element to be stored at the specified position.
   * @return the object previously at the specified position.
   * @throws  IndexOutOfBoundsException    if the index is out of range (index < 0 || index >= size())
   * @throws IllegalArgumentException    if an error occured.
   **/
  public final Object set(int index, Object object)
  {
    if (index < 0)
      throw new IndexOutOfBoundsException("index < 0 [" + index + "<0]");
    if (index >= m_size)
      throw new IndexOutOfBoundsException("index >= size() [" + index + ">=" + m_size + "]");
    if (object == null)
      throw new IllegalArgumentException("object == null");

    Object replacedObject = m_list[index];
    m_list[index] = object;
    // A replaced element becomes the anchor for later relative searches.
    m_idxLastAccess = index;
    return replacedObject;
  }

  /**
   * Returns the number of components in this list.
   * <br>
   * @return the number of components in this list.
   **/
  public final int size()
  {
    return m_size;
  }

  /**
   * Gets array of objects representing this list.
   * <br>
   * @return the array of objects representing this list.
   **/
  public final Object[] toArray()
  {
    // Returns a fresh array of exactly size elements. Changes to it do not affect the list, but
    // the elements are shared.
    Object[] array = new Object[m_size];
    System.arraycopy(m_list, 0, array, 0, m_size);
    return array;
  }

  /**
   * Trims the capacity of this list to be the list's current size.
   * <br>
   * An application can use this operation to minimize the storage of a list.
   **/
  public final void trimToSize()
  {
    if (m_size == m_list.length)
      return;

    Object[] oldList = m_list;
    // Capacity may drop to 0. The next add then grows it to 1, or by the increment.
    m_list = new Object[m_size];
    System.arraycopy(oldList, 0, m_list, 0, m_size);
  }
}
