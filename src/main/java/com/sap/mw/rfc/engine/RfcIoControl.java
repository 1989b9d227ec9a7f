package com.sap.mw.rfc.engine;

import com.sap.mw.jco.util.ConnectionInfo;
import com.sap.mw.rfc.api.IRfcParameter;
import com.sap.mw.rfc.api.IRfcTable;
import com.sap.mw.rfc.api.RfcAcceptInfo;
import com.sap.mw.rfc.api.RfcOptions;
import com.sap.mw.rfc.api.RfcRegisterInfo;
import com.sap.mw.rfc.data.ARFCSDATA;
import com.sap.mw.rfc.driver.RfcTypePlayback;
import com.sap.mw.rfc.exceptions.RfcException;
import com.sap.mw.rfc.exceptions.RfcGetErrorCode;
import com.sap.mw.rfc.exceptions.RfcGetException;
import com.sap.mw.rfc.exceptions.RfcIoException;
import com.sap.mw.rfc.exceptions.RfcRc;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The table of open control blocks and their handles, with the opening, accepting, recording and
 * freeing of blocks. Handles count up from 1 and are never reused; 0 is no handle.
 */
public final class RfcIoControl
{
    private static final Hashtable handles = new Hashtable(31);
    private static long lastHandle = 0;

    /* EBCDIC "FREE": the start of a block that carries an abort text. */
    private static final byte[] FREE = { (byte)0xC6, (byte)0xD9, (byte)0xC5, (byte)0xC5 };
    private static final int FREE_PREFIX_LENGTH = 12;

    private RfcIoControl()
    {
    }

    /* The block of a handle; null for 0, unknown or freed handles. */
    public static RfcIoOpenCntl ab_rfccntl(long hrfc)
    {
	if(hrfc == 0) return null;
	return (RfcIoOpenCntl)handles.get(Long.valueOf(hrfc));
    }

    public static RfcIoOpenCntl getConnectionControl(long hrfc)
    {
	return ab_rfccntl(hrfc);
    }

    /* A snapshot of all blocks in use. */
    public static ConnectionInfo[] getConnectionsInfo()
    {
	ArrayList list = new ArrayList();
	synchronized(handles)
	{
	    for(Enumeration e = handles.elements(); e.hasMoreElements(); )
	    {
		RfcIoOpenCntl c = (RfcIoOpenCntl)e.nextElement();
		if(!c.used) continue;
		list.add(new ConnectionInfo(c.hrfc, c.rfc_role, Trc.rfctype(c.type), GUID.toString(c.rfc_uuid),
					    c.conv_id == null ? null : new String(c.conv_id, java.nio.charset.StandardCharsets.ISO_8859_1).trim(),
					    c.destination, c.target, c.sysid, c.systnr, c.mandt, c.userid,
					    c.partner_type, c.partner_rel));
	    }
	}
	return (ConnectionInfo[])list.toArray(new ConnectionInfo[list.size()]);
    }

    static RfcIoOpenCntl allocate(int type)
    {
	RfcIoOpenCntl c = new RfcIoOpenCntl();
	c.reset();
	c.type = type;
	c.name = Trc.rfctype(type);
	c.own_rel = AbSysInfo.SapRelease;
	c.kernel_rel = AbSysInfo.SapRelease;
	c.codepage = AbSysInfo.charset;
	c.communication_cp = AbSysInfo.pcs_charset;
	c.pcs = 1;
	c.trace = RfcIoOpenCntl.isGeneralTraceOn();
	c.used = true;
	synchronized(handles)
	{
	    c.hrfc = ++lastHandle;
	    handles.put(Long.valueOf(c.hrfc), c);
	}
	return c;
    }

    /**
     * Opens a client connection: driver type 0, identification and logon data, and with the logon
     * check a call of RFC_PING and its reply. Logon data the partner rejects gives error group
     * RFC_ERROR_LOGON_FAILURE.
     */
    public static long ab_rfcopen(RfcOptions options)
	throws RfcException
    {
	RfcIoOpenCntl c = allocate(RfcIoOpenCntl.RFC_TYPE_DIRECT_CPIC);
	c.rfc_role = 'C';
	c.own_type = "E";
	c.destination = options.getDestination();
	c.systnr = options.getSysnr();
	c.allocationType = options.getAllocationType();
	c.communication_cp = null;
	c.rfcio_setopt(options);
	if(c.communication_cp == null)
	    c.communication_cp = options.getCommunication_cp() != null ? options.getCommunication_cp() : c.codepage;

	if(c.open_channel() != 0)
	{
	    free(c);
	    throw new RfcException(RfcRc.RFC_FAILURE, "no driver for connection type " + c.type,
				   Trc.RFC_ERROR_INTERNAL, 0, true);
	}
	if(c.channel.open(options) != 0)
	{
	    String msg = c.ab_rfcmsgget();
	    free(c);
	    throw new RfcException(RfcRc.RFC_FAILURE, msg == null ? "Connect to SAP gateway failed" : msg,
				   Trc.RFC_ERROR_COMMUNICATION, 0, true);
	}
	c.opened = true;
	if(ConvIdMap.put(c.conv_id, c) != null)
	{
	    free(c);
	    throw new RfcException(RfcRc.RFC_FAILURE, "conversation id is already in use",
				   Trc.RFC_ERROR_INTERNAL, 0, true);
	}
	try
	{
	    c.ab_rfccon();
	    if(options.executeLogonCheck())
	    {
		RfcCall.ab_rfccxt2(c, "RFC_PING", null, null, null, 0);
		c.ab_rfccount(1);
		String callBack = RfcGet.ab_rfcgetreply(c, null, null, null);
		c.ab_rfccount(2);
		if(callBack != null)
		    throw new RfcGetException(RfcGetErrorCode.RFCGET_INVALID_PROTOCOL,
					      "call of " + callBack + " in place of the logon reply");
	    }
	}
	catch(RfcIoException ex)
	{
	    free(c);
	    throw new RfcException(ex);
	}
	catch(RfcGetException ex)
	{
	    free(c);
	    switch(ex.getRc())
	    {
		case RfcGetErrorCode.RFCGET_ERROR_EXCEPTION:
		case RfcGetErrorCode.RFCGET_ERROR_MESSAGE:
		case RfcGetErrorCode.RFCGET_CLOSED_DUMP:
		    throw new RfcException(RfcRc.RFC_FAILURE, ex.getMessage(), Trc.RFC_ERROR_LOGON_FAILURE, 0, true);
		default:
		    throw new RfcException(ex, 0);
	    }
	}
	return c.hrfc;
    }

    /**
     * Opens a block of the given driver type for accepting: 12 registers at a gateway, 10 replays
     * the calls recorded in an RfcPlaybackInfo. Returns the handle, or 0 on failure.
     */
    public static long ab_rfcaccept(int type, RfcAcceptInfo info)
    {
	try
	{
	    return accept(type, info);
	}
	catch(RfcException ex)
	{
	    return 0;
	}
    }

    /* Like ab_rfcaccept, but a failure throws with the driver's message. */
    public static long accept(int type, RfcAcceptInfo info)
	throws RfcException
    {
	RfcIoOpenCntl c = allocate(type);
	c.rfc_role = 'S';
	c.accepted = true;
	c.own_type = String.valueOf(info.getOwnType());
	if(info instanceof RfcRegisterInfo)
	    c.setRegisterInfo((RfcRegisterInfo)info);
	else
	{
	    c.destination = info.getDestination();
	    c.allocationType = info.getAllocationType();
	    c.trace = info.isTraceOn() || RfcIoOpenCntl.isGeneralTraceOn();
	}

	if(c.open_channel() != 0)
	{
	    free(c);
	    throw new RfcException(RfcRc.RFC_INVALID_PARAMETER, "no driver for connection type " + type,
				   Trc.RFC_ERROR_PROGRAM, 0, true);
	}
	if(c.channel.accept(info) != 0)
	{
	    String msg = c.ab_rfcmsgget();
	    free(c);
	    throw new RfcException(RfcRc.RFC_FAILURE, msg == null ? "accept failed" : msg,
				   Trc.RFC_ERROR_COMMUNICATION, 0, true);
	}
	c.opened = true;
	return c.hrfc;
    }

    /* Closes and frees the block of a handle; unknown handles are ignored. */
    public static void ab_rfcfree(long hrfc)
    {
	RfcIoOpenCntl c = ab_rfccntl(hrfc);
	if(c != null) free(c);
    }

    static void free(RfcIoOpenCntl c)
    {
	synchronized(handles)
	{
	    handles.remove(Long.valueOf(c.hrfc));
	}
	if(c.channel != null)
	    c.ab_rfcfree();
	else
	    c.used = false;
    }

    /**
     * Aborts the conversation of a block: one block of EBCDIC "FREE", eight blanks and the text in
     * code page 0100 goes to the partner, then the conversation is deallocated. The block stays
     * in the table until it is freed.
     */
    public static void ab_rfcabort(RfcIoOpenCntl c, String text)
    {
	if(c == null || c.channel == null || c.closed) return;
	byte[] t;
	try
	{
	    t = RfcPut.encode("0100", text);
	}
	catch(RfcIoException ex)
	{
	    t = new byte[0];
	}
	byte[] block = new byte[FREE_PREFIX_LENGTH + t.length];
	java.util.Arrays.fill(block, 0, FREE_PREFIX_LENGTH, (byte)0x40);
	System.arraycopy(FREE, 0, block, 0, FREE.length);
	System.arraycopy(t, 0, block, FREE_PREFIX_LENGTH, t.length);

	c.ab_rfcreset_send();
	c.output = false;
	c.rfctrace("ABORT-Message", block, block.length);
	c.channel.write(block, block.length, true);
	c.ab_rfcabort2();
    }

    /**
     * Records a call into ARFCSDATA rows through a playback block in record mode: the call with
     * its identification, one row per block of 1785 bytes, and the last block flushed, so the
     * next recorded call starts at a row boundary.
     */
    public static ARFCSDATA ab_rfcrecord(RfcIoOpenCntl client, String function, IRfcParameter[] imports,
					 IRfcTable[] tables, String tid, String luwCounter)
	throws RfcIoException
    {
	RfcIoOpenCntl r = allocate(RfcIoOpenCntl.RFC_TYPE_PLAYBACK);
	try
	{
	    r.rfc_role = 'C';
	    r.own_type = client.own_type;
	    r.own_rel = client.own_rel;
	    r.kernel_rel = client.kernel_rel;
	    r.destination = client.destination;
	    r.pcs = client.pcs;
	    r.codepage = client.codepage;
	    r.communication_cp = client.communication_cp;
	    r.ignoreConvErr = client.ignoreConvErr;
	    r.trace = client.trace;
	    if(r.open_channel() != 0)
		throw new RfcIoException(RfcIoException.RFCIO_NO_DRIVER, "no playback driver");
	    r.channel.open(null);
	    RfcTypePlayback recorder = (RfcTypePlayback)r.channel;
	    ARFCSDATA data = new ARFCSDATA(client, "DATA");
	    recorder.itab_h = data;
	    recorder.key.setTID(tid);
	    recorder.key.setDestination(client.destination == null ? "" : client.destination);
	    recorder.key.setLuwCounter(luwCounter);
	    recorder.key.setBlockCounter(0);
	    RfcCall.ab_rfccxt2(r, function, imports, null, tables, 0);
	    r.ab_rfcflush();
	    r.output = false;
	    return data;
	}
	finally
	{
	    free(r);
	}
    }
}
