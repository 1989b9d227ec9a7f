package com.sap.mw.rfc.engine;

/**
 * Byte helpers of the RFC engine. Numbers travel as four bytes in big-endian order, the integer
 * format every identification announces.
 */
public final class RfcUtilities
{
    private RfcUtilities()
    {
    }

    /* Returns v as exactly four bytes, most significant byte first; 0x20B gives 00 00 02 0B. */
    public static byte[] STCM15(int v)
    {
	byte[] b = new byte[4];
	b[0] = (byte)(v >>> 24);
	b[1] = (byte)(v >>> 16);
	b[2] = (byte)(v >>> 8);
	b[3] = (byte)v;
	return b;
    }

    /* The inverse of STCM15: the four bytes at off, most significant byte first. */
    public static int ICM15(byte[] buf, int off)
    {
	return ((buf[off] & 0xFF) << 24)
	    | ((buf[off + 1] & 0xFF) << 16)
	    | ((buf[off + 2] & 0xFF) << 8)
	    | (buf[off + 3] & 0xFF);
    }

    /* True if len bytes of a from aOff equal len bytes of b from bOff; len 0 gives true. */
    public static boolean byteArraySequenceEquals(byte[] a, int aOff, byte[] b, int bOff, int len)
    {
	if(len <= 0) return true;
	if(a == null || b == null) return false;
	if(aOff < 0 || bOff < 0 || aOff + len > a.length || bOff + len > b.length) return false;
	for(int i = 0; i < len; i++)
	{
	    if(a[aOff + i] != b[bOff + i]) return false;
	}
	return true;
    }
}
