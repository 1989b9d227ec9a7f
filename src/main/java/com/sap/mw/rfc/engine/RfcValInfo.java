package com.sap.mw.rfc.engine;

/**
 * Describes the buffer a scalar value is received into: its bytes, its capacity and how many
 * bytes the last receive stored (imp_leng).
 */
public final class RfcValInfo
{
    byte[] buffer;
    int capacity;
    public int imp_leng;

    public RfcValInfo()
    {
    }

    /* Sets the destination of a scalar value; at most capacity bytes of it are stored. */
    public void RfcSetValInfoScalar(byte[] buf, int capacity)
    {
	this.buffer = buf;
	this.capacity = Math.min(capacity, buf == null ? 0 : buf.length);
	this.imp_leng = 0;
    }

    /* Stores up to capacity bytes of value and returns how many were stored. */
    int store(byte[] value)
    {
	imp_leng = Math.min(capacity, value.length);
	System.arraycopy(value, 0, buffer, 0, imp_leng);
	return imp_leng;
    }
}
