/*
 * Contract for a named function parameter held as raw bytes. Each parameter reports a numeric type
 * code and its byte length.
 */
package com.sap.mw.rfc.api;

public interface IRfcParameter {
    /**
     * Type codes are not contiguous (5 and 11 to 16 have no constant here, and TYPE_XMLDATA sits
     * between them), so test them by equality with a constant, not by range.
     */
    public final static int TYPE_CHAR = 0;
    public final static int TYPE_DATE = 1;
    public final static int TYPE_BCD = 2;
    public final static int TYPE_TIME = 3;
    public final static int TYPE_BYTE = 4;
    public final static int TYPE_NUM = 6;
    public final static int TYPE_FLOAT = 7;
    public final static int TYPE_INT = 8;
    public final static int TYPE_INT2 = 9;
    public final static int TYPE_INT1 = 10;
    public final static int TYPE_STRUCTURE = 17;
    public final static int TYPE_STRING = 29;
    public final static int TYPE_XSTRING = 30;
    public final static int TYPE_TABLE = 99;
    public final static int TYPE_XMLDATA = 42;

    String getName();

    byte[] getBytes();

    void setBytes(byte[] bytes);

    int getType();

    int getNumBytes();
}
