package com.sap.mw.rfc.data;

import com.sap.mw.rfc.api.IRfcTable;

/**
 * Fixed-width row table: each row is exactly TABLE_LZ_SIZE bytes. Longer input is cut to that
 * length and shorter input fills only the front of the row.
 */
public final class LZTable implements IRfcTable {
  public static final int TABLE_LZ_SIZE = 250;

  public LZTable (String name) {
     this.name = name;
     this.capacity = 64;
     this.contents = new byte[capacity][];
     numRows = 0;
  }

  public String getName() {
    return name;
  }

  public int getNumRows() {
    return numRows;
  }

  /**
   * Grows to double the old capacity or to the requested count, whichever is larger. From 64, a
   * request for 65 gives 128 and a request for 200 gives 200. Only the rows in use are copied
   * across.
   */
  public void ensureBufferCapacity(int numRows) {
    if (capacity < numRows) {
      // grow to at least the requested number of rows
      int newCapacity = Math.max(2*capacity, numRows);
      byte[][] newContents = new byte[newCapacity][];
      System.arraycopy(contents, 0, newContents, 0, this.numRows);
      contents = newContents;
      capacity = newCapacity;
    }
  }

  public byte[] getBytes(int row) {
    if (row >= numRows || row < 0)
       throw new java.lang.ArrayIndexOutOfBoundsException("No such row " + row + "; possible: [0-" + (numRows-1) + "]");
    if (contents[row] == null) {
      return new byte[0];
    }
    return contents[row];
  }
  public void setBytes(int row, byte[] rfcBytes) {
    if (row >= numRows || row < 0)
      throw new java.lang.ArrayIndexOutOfBoundsException("No such row " + row + "; possible: [0-" + (numRows-1) + "]");
    // Only the first rfcBytes.length bytes (at most 250) are overwritten; the rest of the row
    // keeps its old bytes.
    System.arraycopy(rfcBytes, 0, contents[row], 0, Math.min(rfcBytes.length, TABLE_LZ_SIZE));
  }
 /**
  * Adds a row at the <code>end</code> of a table.
  */
  public void appendRow(byte[] rfcBytes) {
    ensureBufferCapacity(numRows + 1);
    // Each appended row gets a fresh zero-filled buffer, so rows left over from a clear() are
    // never reused.
    contents[numRows] = new byte[TABLE_LZ_SIZE];
    System.arraycopy(rfcBytes, 0, contents[numRows], 0, Math.min(rfcBytes.length, TABLE_LZ_SIZE));
    numRows++;
  }

 /**
  * Adds the given number of rows at the <code>end</code> of a table.
  */
  public void appendRows(int numRows) {
    int newNumRows = this.numRows + numRows;
    ensureBufferCapacity(newNumRows);
    for (int i = this.numRows; i < newNumRows; i++) {
      contents[i] = new byte[TABLE_LZ_SIZE];
    }
    this.numRows = newNumRows;
  }

 /**
  * Marks a table's data buffer as empty.
  * The actual memory is not touched.
  */
  public void clear() {
    // Row buffers and capacity are kept, so the next appends do not need to grow the table.
    numRows = 0;
  }

  // implementation
  private byte[][] contents;
  private int numRows;
  private int capacity;
  String name;
  public int getRowLength() {
    return TABLE_LZ_SIZE;
  }

  public boolean isActive() {
    return true;
  }
  public void setActive() {
  }
}
