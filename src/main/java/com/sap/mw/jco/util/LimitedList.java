package com.sap.mw.jco.util;

import java.io.Serializable;

/**
 * <B>IMPLEMENTATION SUPPORT</B><BR> This class implements an array-based list of objects and is not synchronized.
 */
public class LimitedList implements Cloneable, Serializable {
	
/**
 * Creates a new LimitedList of size 0.
 */
public LimitedList(){
	this(0);
}
/**
 * Creates a new LimitedList of a fixed size.
 */
public LimitedList(int limit){
	if (limit < 0) {
		throw new IllegalArgumentException
			("limit < 0 [" + (limit) + "<" + 0 + "]");
	}
	m_list = new Object[limit];
}
/**
 * Creates a new LimitedList of size of an Object array.
 * Elements are copied from the array and cannot be null.
 * @exception IllegalArgumentException if any Object in the array are null.
 */
public LimitedList( Object[] objectArray ){
	// rethrow passes the caught IllegalArgumentException on unchanged.
	try {
		if (objectArray == null) {
			throw new IllegalArgumentException("objectArray == null");
		}

		for (int i = 0; i < objectArray.length; i++) {
			if (objectArray[i] == null) {
				throw new IllegalArgumentException("objectArray["+i+"] == null");
			}
		}
		// Only the array is copied, not its elements. The list starts full (m_first == m_end == 0,
		// slot 0 non-null), so a three-element array gives size 3, and the next push drops the
		// first element.
		m_list = objectArray.clone(); 
	} catch (Throwable t) {
		throw rethrow(t);
	}
}
/**
 * Removes all objects from the LimitedList.
 * Afterwards size() is zero.
 */
public final void clear(){
	for (int i = 0; i < m_list.length; i++) {
		m_list[i] = null;
	}
	m_end = 0;
	m_first = 0;
}
/**
 * Set maximum size of a LimitedList. Contents of the
 * list are preserved.
 * @param limit Size of limitedList.
 */
public final void setLimit(int limit){
	int size = size();

	// A limit equal to the current size is accepted.
	if (limit < size) {
		throw new IllegalArgumentException("limit is less than current size");
	}

	Object[] oldList = m_list;
	m_list = new Object[limit];
	if ( size == 0 ) {
		m_first = m_end = 0;
		return;
	}
	// Unwraps into index 0 onward. With length 5, m_first 3 and m_end 1, slots 3, 4 and 0 move to
	// 0..2. The else branch also covers a full list, where m_end == m_first.
	if ( m_end > m_first ) {
		System.arraycopy( oldList, m_first, m_list, 0, (m_end-m_first) );
	} else {
		if ( m_end <= m_first ) {
			System.arraycopy( oldList, m_first, m_list, 0, (oldList.length-m_first) );
			System.arraycopy( oldList, 0, m_list, (oldList.length-m_first), m_end);
		}
	}
	m_first = 0;
	m_end = size % limit;	
}
/**
 * Gets the current maximum number of elements in a LimitedList.
 * @return limit int.
 */
public final int getLimit(){
	return m_list.length;
}
/**
 * Returns the number of elements currently in the limitedList.
 * @return size int.
 */
public final int size(){
	// Equal indexes mean either empty or full; the slot at m_first tells which.
	if ( m_end >= m_first ) {
		int size = m_end - m_first;
		if ( size == 0 ) {
			if ( m_list.length > 0 && m_list[m_first] != null ) {
				size = m_list.length;
			}
		}
		return size;
	}
	// Wrapped case: length 5, m_first 3, m_end 1 gives (5-3)+1 = 3.
	return ( (m_list.length-m_first)+m_end );
}
/**
 * Makes a copy of the limitedList.
 * Returns null if cloning is not supported.
 */
public final Object clone() {
	try {
		LimitedList cloned = (LimitedList)super.clone();
		cloned.m_list = m_list.clone();
		return cloned;
	} catch ( CloneNotSupportedException ex ) {
		return null;
	}
}
/**
 * Finds whether a LimitedList contains an Object 
 * identified by object.equals(). Returns true
 *	  if the Object is in the LimitedList.
 */
public final boolean contains(Object object){
	return ( indexOf(object,0,true) > -1 );
}
/**
 * Gets the Object at an index in the LimitedList.
 * @param index Index of Object to retrieve.
 * @exception IndexOutOfBoundsException if index
 *	  is below 0, or is equal to or greater than size().
 */
public final Object get(int index){
	if (index < 0) {
		throw new IndexOutOfBoundsException
			("index < 0 [" + (index) + "<" + 0 + "]");
	}
	if (index >= size()) {
		throw new IndexOutOfBoundsException
			("index >= size() [" + (index) + ">=" + (size()) + "]");
	}

	// Logical to physical index: index 2 with m_first 4 and length 5 reads slot 1.
	return m_list[(index+m_first)%m_list.length];
}
/**
 * Returns the index of an Object in the LimitedList starting
 * with the lowest index,
	 * or -1 if the Object is not in the LimitedList.
 */
public final int indexOf(Object object){
	return indexOf( object, 0, true );
}
/**
 * Returns the index of an Object in the LimitedList,
	 * or -1 if the element is not in the list.
	 * Starts searching at startIndex towards the greater indices.
 * @exception IndexOutOfBoundsException if 0 < startIndex
	 * and startIndex >= size().
 */
public final int indexOf(Object object, int startIndex){
	return indexOf(object, startIndex, true);
}
/**
 * Returns the index of an Object in the list,
	 * or -1 if the element is not in the list.
	 * Searches forwards or backwards depending
	 * on searchForward.
 * @exception IndexOutOfBoundsException if startIndex<0 or if
	 * 0 < startIndex and startIndex >= size().
 */
public final int indexOf(Object object, int startIndex, boolean searchForward){
	if (startIndex < 0) {
		throw new IndexOutOfBoundsException
			("startIndex < 0 [" + (startIndex) + "<" + 0 + "]");
	}
	// startIndex 0 is accepted without a size check; on an empty list it finds nothing.
	if (startIndex > 0) {
		if (startIndex >= size()) {
			throw new IndexOutOfBoundsException
				("startIndex >= size() [" + (startIndex) + ">=" + (size()) + "]");
		}
	}

	// A null object never matches and gives -1.
	if ( object != null ) {
		if ( searchForward == true  ) {
			int size = size();
			for (int i = startIndex; i < size; i++) {
				if (m_list[(i+m_first)%m_list.length].equals( object ) ) {
					return i;
				}
			}
		} else {
			for (int i = Math.min( startIndex, size()-1 ); i >= 0; i--) {
				if (m_list[(i+m_first)%m_list.length].equals( object ))  {
					return i;
				}
			}
		}
	}
	return (-1);
}
/**
 * Tests whether a LimitedList has any elements.
 * @return empty boolean.
 */
public final boolean isEmpty(){
	// Empty only when the indexes are equal and the slot at m_first is null, or there is no slot.
	return !(m_first != m_end || m_list.length > 0 && m_list[m_first] != null);
}
/**
 * Returns the index of an Object in the LimitedList,
	 * or -1 if the element is not in the list.
	 * Starts searching at the greatest index.
 */
public final int lastIndexOf(Object object){
	if ( isEmpty() ) {
		return (-1);
	}
	return indexOf(object, size()-1, false);
}
/**
* Remove and return last element in the list.
*/
public final Object pop(){
	if ( isEmpty() ) {
		return null;
	}
	// Steps back with wraparound: m_end 0 becomes length-1.
	m_end = m_end-1;
	if ( m_end < 0 ) {
		m_end = m_list.length-1;
	}
	Object to_pop = m_list[m_end];
	m_list[m_end] = null;
	return to_pop;
}
/**
 * Push a new object at the end of the list. Return overwritten object if existing
 * or else null.
 * @exception IllegalArgumentException if object == null
 */
public final Object push(Object object){
	if (object == null) {
		throw new IllegalArgumentException("object == null");
	}

	// When full, m_end == m_first, so this slot holds the oldest element. It is overwritten,
	// m_first advances, and the oldest is returned. A limit-3 list holding a,b,c returns a on
	// push(d) and then holds b,c,d.
	Object removed = m_list[m_end];
	m_list[m_end] = object;
	m_end++;
	if ( m_end == m_list.length ) {
		m_end = 0;
	}
	if ( removed != null ) {
		m_first++;
		if ( m_first == m_list.length ) {
			m_first = 0;
		}
		return removed;
	} else {
		return null;
	}
}
/**
 * Remove element at a specific index.
 */
public final Object remove(int index){
	if (index < 0) {
		throw new IndexOutOfBoundsException
			("index < 0 [" + (index) + "<" + 0 + "]");
	}
	if (index >= size()) {
		throw new IndexOutOfBoundsException
			("index >= size() [" + (index) + ">=" + (size()) + "]");
	}

	// Order is not preserved: the first element moves into the freed slot. Removing index 2 from
	// a,b,c,d returns c and leaves b,a,d.
	index = (m_first+index)%m_list.length;
	Object removed = m_list[index];
	m_list[index] = m_list[m_first];
	m_list[m_first] = null;
	m_first ++;
	if ( m_first == m_list.length ) {
		m_first = 0;
	}
	return removed;
}
/**
 * Remove an object from the LimitedList.
 * @return boolean True if the object was removed.
 */
public final boolean remove(Object object) {
	// Only the first element equal to object is removed.
	int index = indexOf(object,0,true);
	if ( index>=0 ){
		remove( index );
	}
	return ( index>=0 );
}
/**
 * Set an object at a specific index.
 */
public final Object set(int index, Object object) {
	if (index < 0) {
		throw new IndexOutOfBoundsException
			("index < 0 [" + (index) + "<" + 0 + "]");
	}
	if (index >= size()) {
		throw new IndexOutOfBoundsException
			("index >= size() [" + (index) + ">=" + (size()) + "]");
	}
	if (object == null) {
		throw new IllegalArgumentException("object == null");
	}

	index = (m_first+index)%m_list.length;
	Object replaced = m_list[index];
	m_list[index] = object;
	return replaced;
}
/**
 * Return self as an Object array.
 */
public final Object[] toArray() {
	int size = size();
	Object[] array = new Object[size];
	for (int i = 0; i < size; i++) {
		array[i] = m_list[(i+m_first)%m_list.length];
	}
	return array;
}
/**
 * Pushes and pops to ensure correct operation.
 */
public static void main(String[] args) {
	LimitedList l = new LimitedList(10);
	Object obj = null;
	// Runs until the first overwrite, which is the 11th push for limit 10.
	while ( obj == null ) {
		obj = l.push(new Integer(10));
	}
	l.size();
	l.pop();
}

/* Protected attributes*/
protected Object[] m_list = null;
protected int m_first = 0; // pos of first elem.
protected int m_end = 0; // pos right after the last elem.
/**
 * The unchecked cast rethrows any Throwable unchanged; the return type only lets callers write
 * throw rethrow(t).
 */
private static <T extends Throwable> RuntimeException rethrow( Throwable x ) throws T {
    throw (T) x;
}
}
