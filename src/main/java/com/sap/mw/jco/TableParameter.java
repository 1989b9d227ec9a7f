package com.sap.mw.jco;

import com.sap.mw.rfc.api.IRfcTable;

/**
 * Exposes a <CODE>JCO.Table</CODE> as an RFC table parameter,
 * converting its rows from and to RFC bytes.
 */
public class TableParameter implements IRfcTable {

    JCO.Table table;

    Converter converter;

    /* package */ String name;

    boolean active;

    // The parameter index of this table.
    int index;

    // The length of a table row in bytes.
    // This length can differ from the sum of the field lengths,
    // if there is padding after the final field.
    int rowLength;

    // The number of fields associated with the
    // row last set from RFC bytes.
    int numFields;

    protected TableParameter(JCO.Table table, String name) {
        this(table, name, null);
    }

    protected TableParameter(JCO.Table table, String name, Converter converter) {
        this(table, name, converter, 0);
    }

    protected TableParameter(JCO.Table table, String name, Converter converter, int index) {
        this.table = table;
        this.name = name;
        this.converter = converter;
        this.active = false;
        this.index = index;
        // -1 means not yet computed. rowLength is computed on first use, numFields for each row
        // set; setTable resets both.
        this.rowLength = -1;
        this.numFields = -1;
    }

    public void setConverter(Converter converter) {
        this.converter = converter;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the RFC bytes for the structure.
     * @throws ArrayIndexOutOfBoundsException index out of range
     */

    public byte[] getBytes(int rowIndex) {
        if (rowIndex >= table.num_rows || rowIndex < 0) {
            throw new ArrayIndexOutOfBoundsException("No such row " + rowIndex + "; possible: [0-" + (table.num_rows - 1) + ']');
        }

        // Selects the row on the table before its fields are converted; it stays selected
        // afterwards.
        table.row = rowIndex;
        
        if (rowLength < 0) getRowLength();
        byte[] ret = new byte[rowLength];

        int i;
        for (i = 0; i < table.num_fields; i++) {
            // Bytes of fields whose type is not listed here stay zero.
            switch(table.type[i]) {
                case 0 :
                case 1 :
                case 3 :
                case 6 :
                    converter.decodeChar(table, ret, i, table.offset[i], table.length[i]);
                    break;
                case 2 :
                case 4 :
                    converter.decodeBinary(table, ret, i, table.offset[i], table.length[i]);
                    break;
                case 7 :
                case 8 :
                case 9 :
                case 10 :
                    converter.decodeNumber(table, ret, i, table.offset[i], table.length[i]);
                    break;
            }
        }
        
        // The loop leaves i at num_fields; step back to the last field.
        i--;        
        // Pad the bytes after the last field, if necessary.
        int padOffset = table.offset[i] + table.length[i];
        // Bytes between the end of the last field and rowLength are padded only for types 0 and 6,
        // and stay zero otherwise. Example: a last field ending at 20 with rowLength 24 pads bytes
        // 20 to 23.
        if (padOffset < ret.length) {
            switch(table.type[i]) {
                case 0 :
                    converter.padSpaces(ret, padOffset);
                    break;
                case 6 :
                    converter.padZeros(ret, padOffset);
                    break;
            }
        }
        
        return ret;
    }

    /**
     * Write the RFC bytes to the given row.
     * @throws ArrayIndexOutOfBoundsException index out of range
     */
    public void setBytes(int rowIndex, byte[] rfcBytes) {
        if (rowIndex >= table.num_rows || rowIndex < 0) {
            throw new ArrayIndexOutOfBoundsException("No such row " + rowIndex + "; possible: [0-" + (table.num_rows - 1) + ']');
        }

        table.row = rowIndex;

        // The field count is derived from the length of each byte array.
        numFields = table.computeFieldNumber(rfcBytes.length);

        int i;
        for (i = 0; i < numFields; i++) {
            switch(table.type[i]) {
                case 0 :
                case 1 :
                case 3 :
                    converter.encodeChar(table, rfcBytes, i, table.offset[i], table.length[i]);
                    break;
                case 6 :
                    converter.encodeNumchar(table, rfcBytes, i, table.offset[i], table.length[i]);
                    break;
                case 2 :
                case 4 :
                    converter.encodeBinary(table, rfcBytes, i, table.offset[i], table.length[i]);
                    break;
                case 7 :
                case 8 :
                case 9 :
                case 10 :
                    converter.encodeNumber(table, rfcBytes, i, table.offset[i], table.length[i]);
                    break;
            }
        }
        
        // The given bytes may end within the next field,
        // so transfer that remaining part as well.
        if (i < table.num_fields) {  // Last field did not fill the row.
            // Only types 0, 6 and 4 take a partial field; the remaining bytes are ignored for
            // other types.
            int offset = table.offset[i];
            if (offset < rfcBytes.length) {
                switch(table.type[i]) {
                    case 0 :
                        converter.encodeChar(table, rfcBytes, i, offset, table.length[i]);
                        break;
                    case 6 :
                        converter.encodeNumchar(table, rfcBytes, i, offset, table.length[i]);
                        break;
                    case 4 :
                        converter.encodeBinary(table, rfcBytes, i, offset, table.length[i]);
                        break;
                }
            }
        }
        
        return;
    }

    /**
     * Appends a row to this table and fills it with the given RFC bytes.
     */
    public void appendRow(byte[] rfcBytes) {
        // The new row's index is the row count before appending.
        int index = table.num_rows;
        table.appendRow();
        setBytes(index, rfcBytes);
    }

    /**
     * Creates empty rows as indicated.
     */
    public void appendRows(int noOfRows) {
        table.appendRows(noOfRows);
    }

    /**
     * Removes all rows from this table. 
     */
    public void clear() {
        table.clear();
    }

    /**
     * Returns the number of rows within this table. 
     */
    public int getNumRows() {
        return table.num_rows;
    }

    /**
     * Returns the length of a row in bytes.
     */
    public int getRowLength() {
        if (rowLength < 0) {
            if (table.num_fields > 0)
                rowLength = Math.max(table.tab_length, table.offset[table.num_fields - 1] + table.length[table.num_fields - 1]);
            else
                rowLength = table.tab_length;

            // A negative tab_length yields 0.
            if (rowLength < 0) rowLength = 0;
        }

        return rowLength;
    }

    /**
     * Returns whether this table is marked active.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Marks this table as active.
     */
    public void setActive() {
        this.active = true;
    }

    /**
     * Returns our parameter index.
     */
    public int getIndex() {
        return index;
    }

    public void ensureBufferCapacity(int noOfRows) {
        table.ensureBufferCapacity(noOfRows);
    }

    /**
     * Sets the specified table
     */
    void setTable(JCO.Table table) {
        this.table = table;
        // The cached lengths belong to the previous table.
        this.rowLength = -1;
        this.numFields = -1;
    }

    /**
     * Returns the <CODE>JCO.Table</CODE> object implementation specified for this Parameter. 
     */
    public JCO.Table getTable() {
        return table;
    }

}
