/*
 * Contract for a named table of fixed-length byte rows. Rows can be read, overwritten or appended
 * one at a time or in bulk, and the table can be cleared.
 */
package com.sap.mw.rfc.api;

public interface IRfcTable {
    String getName();

    byte[] getBytes(int row);

    void setBytes(int row, byte[] bytes);

    void appendRow(byte[] bytes);

    void appendRows(int count);

    void clear();

    int getNumRows();

    int getRowLength();

    void ensureBufferCapacity(int capacity);

    void setActive();

    boolean isActive();
}
