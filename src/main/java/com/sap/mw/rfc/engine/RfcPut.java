package com.sap.mw.rfc.engine;

import com.sap.i18n.cp.ConvertCToX;
import com.sap.mw.jco.util.I18NConverters;
import com.sap.mw.rfc.exceptions.RfcIoException;

/**
 * Item writer. Every item goes into the transfer buffer of its control block as
 * <pre>
 *   id (2 bytes) | length (4 bytes) | value (length bytes)
 * </pre>
 * with id and length big-endian. An empty value has length 0. A message ends with the two bytes
 * FF FF (ab_rfcend); no item has the id 0xFFFF.
 */
public final class RfcPut
{
    /* Last two bytes of every call, reply and recorded call. */
    static final byte[] END = { (byte)0xFF, (byte)0xFF };
    static final int END_ID = 0xFFFF;
    static final int HEADER_LENGTH = 6;

    /* Items of an exception reply; they follow 1280 and the optional UUID. */
    public static final int RFCID_EXCEPTION = 1025;
    public static final int RFCID_ERROR_TEXT = 1026;
    public static final int RFCID_MSG_ID = 1027;
    public static final int RFCID_MSG_TYPE = 1028;
    public static final int RFCID_MSG_NO = 1029;
    public static final int RFCID_MSG_V1 = 1030;   /* 1030 to 1033: message variables 1 to 4 */

    private RfcPut()
    {
    }

    public static void ab_rfcput(RfcIoOpenCntl act_cntl, int id, byte[] data, int len, int off)
	throws RfcIoException
    {
	byte[] head = new byte[HEADER_LENGTH];
	head[0] = (byte)(id >>> 8);
	head[1] = (byte)id;
	if(data == null || len < 0) len = 0;
	head[2] = (byte)(len >>> 24);
	head[3] = (byte)(len >>> 16);
	head[4] = (byte)(len >>> 8);
	head[5] = (byte)len;
	act_cntl.ab_rfcwrite(head, HEADER_LENGTH, 0);
	if(len > 0)
	    act_cntl.ab_rfcwrite(data, len, off);
    }

    /* Sends s in the code page this side announces; null is sent as an empty item. */
    public static void ab_rfcput_string(RfcIoOpenCntl act_cntl, int id, String s)
	throws RfcIoException
    {
	byte[] b = encode(act_cntl, s);
	ab_rfcput(act_cntl, id, b, b.length, 0);
    }

    /* Sends s like ab_rfcput_string, with its bytes scrambled; RfcGet descrambles them. */
    public static void ab_rfcscrput_string(RfcIoOpenCntl act_cntl, int id, String s)
	throws RfcIoException
    {
	byte[] b = scramble(encode(act_cntl, s));
	ab_rfcput(act_cntl, id, b, b.length, 0);
    }

    public static void ab_rfcend(RfcIoOpenCntl act_cntl)
	throws RfcIoException
    {
	act_cntl.ab_rfcwrite(END, END.length, 0);
    }

    /**
     * Writes an exception reply: 1280, the UUID if set, the exception name, then the text and the
     * message fields that are given, and the end marker.
     */
    public static void ab_rfcraise(RfcIoOpenCntl act_cntl, String exception, String text,
				   String msgId, char msgTy, String msgNo, String[] msgv)
	throws RfcIoException
    {
	ab_rfcput(act_cntl, 1280, null, 0, 0);
	if(act_cntl.rfc_uuid_set)
	    ab_rfcput(act_cntl, 1300, act_cntl.rfc_uuid, act_cntl.rfc_uuid.length, 0);
	ab_rfcput_string(act_cntl, RFCID_EXCEPTION, exception);
	if(text != null)
	    ab_rfcput_string(act_cntl, RFCID_ERROR_TEXT, text);
	if(msgId != null)
	    ab_rfcput_string(act_cntl, RFCID_MSG_ID, msgId);
	if(msgTy != '\0')
	    ab_rfcput_string(act_cntl, RFCID_MSG_TYPE, String.valueOf(msgTy));
	if(msgNo != null)
	    ab_rfcput_string(act_cntl, RFCID_MSG_NO, msgNo);
	if(msgv != null)
	    for(int i = 0; i < msgv.length && i < 4; i++)
		if(msgv[i] != null)
		    ab_rfcput_string(act_cntl, RFCID_MSG_V1 + i, msgv[i]);
	ab_rfcend(act_cntl);
    }

    /* The code page this side sends in, as announced in its RFC header. */
    static String sendCodepage(RfcIoOpenCntl act_cntl)
    {
	String cp = act_cntl.pcs == 2 ? act_cntl.codepage : act_cntl.communication_cp;
	return cp == null ? AbSysInfo.pcs_charset : cp;
    }

    static byte[] encode(RfcIoOpenCntl act_cntl, String s)
	throws RfcIoException
    {
	return encode(sendCodepage(act_cntl), s);
    }

    /* s in code page cp; null and "" give no bytes. */
    static byte[] encode(String cp, String s)
	throws RfcIoException
    {
	if(s == null || s.length() == 0) return new byte[0];
	char[] c = s.toCharArray();
	byte[] out = new byte[4 * c.length + 4];
	int n;
	try
	{
	    ConvertCToX conv = I18NConverters.getConvertCToX(cp);
	    n = conv.ConvertArr(c, 0, c.length, out, 0, out.length);
	}
	catch(Exception ex)
	{
	    throw new RfcIoException(RfcIoException.RFCIO_ERROR_CONVERSION,
				     "cannot convert to code page " + cp + ": " + ex.getMessage());
	}
	byte[] b = new byte[n];
	System.arraycopy(out, 0, b, 0, n);
	return b;
    }

    /* Scrambling of the password item; applying it twice gives the original bytes. */
    static byte[] scramble(byte[] b)
    {
	byte[] r = new byte[b.length];
	for(int i = 0; i < b.length; i++)
	    r[i] = (byte)(b[i] ^ (0xA5 ^ (i * 0x1D)));
	return r;
    }
}
