package com.sap.mw.rfc.engine;

import java.security.SecureRandom;

/**
 * Connection identifiers: 16 random bytes, shown as 32 hex digits in the trace.
 */
public class GUID
{
    /* Hex form of uuid; "<null>" for a missing id. */
    public static String toString(byte[] uuid)
    {
	if(uuid == null) return "<null>";
	char[] c = new char[uuid.length * 2];
	for(int i = 0; i < uuid.length; i++)
	{
	    c[2 * i] = Trc.HEX[(uuid[i] >> 4) & 0xF];
	    c[2 * i + 1] = Trc.HEX[uuid[i] & 0xF];
	}
	return new String(c);
    }

    public static class Factory
    {
	private static final SecureRandom random = new SecureRandom();

	/* A new random id of 16 bytes, marked as a version 4 UUID. */
	public static byte[] createGUID()
	{
	    byte[] b = new byte[16];
	    synchronized(random)
	    {
		random.nextBytes(b);
	    }
	    b[6] = (byte)((b[6] & 0x0F) | 0x40);
	    b[8] = (byte)((b[8] & 0x3F) | 0x80);
	    return b;
	}
    }
}
