package com.sap.mw.rfc.api;

import com.sap.mw.rfc.data.ARFCSDATA;
import com.sap.mw.rfc.data.ARFCSSTATE;
import com.sap.mw.rfc.data.RfcChars;
import com.sap.mw.rfc.driver.CpicDriver;
import com.sap.mw.rfc.driver.RfcTypeRegisterCpic;
import com.sap.mw.rfc.engine.GUID;
import com.sap.mw.rfc.engine.RfcCall;
import com.sap.mw.rfc.engine.RfcGet;
import com.sap.mw.rfc.engine.RfcGetName;
import com.sap.mw.rfc.engine.RfcIoControl;
import com.sap.mw.rfc.engine.RfcIoOpenCntl;
import com.sap.mw.rfc.engine.RfcPut;
import com.sap.mw.rfc.engine.Trc;
import com.sap.mw.rfc.exceptions.RfcException;
import com.sap.mw.rfc.exceptions.RfcGetException;
import com.sap.mw.rfc.exceptions.RfcIoException;
import com.sap.mw.rfc.exceptions.RfcRc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * Entry points of the RFC library, addressed by connection handle. Client side: open, call,
 * receive, transactional and queued calls, close. Server side: accept, listen, get the function
 * name and data, send the reply, raise an exception, abort.
 */
public final class RfcApi
{
    /**
     * Function names that RfcListen has read for RfcGetName to return. RfcListen runs the
     * built-in system functions itself and reports them as RFC_RETRY, so RfcGetName never
     * returns null.
     */
    private static final Hashtable pendingNames = new Hashtable();

    private RfcApi()
    {
    }

    private static RfcIoOpenCntl cntl(long hrfc)
	throws RfcException
    {
	RfcIoOpenCntl c = RfcIoControl.ab_rfccntl(hrfc);
	if(c == null || !c.used)
	    throw new RfcException(RfcRc.RFC_INVALID_HANDLE, "Invalid handle " + hrfc,
				   Trc.RFC_ERROR_PROGRAM, 0, false);
	return c;
    }

    /* Version of the native layer, "major.minor". */
    public static String RfcgetVersion()
    {
	return CpicDriver.CpicGetVersion();
    }

    public static long RfcOpen(RfcOptions options)
	throws RfcException
    {
	return RfcIoControl.ab_rfcopen(options);
    }

    /* Closes and frees the connection; unknown handles are ignored. */
    public static void RfcClose(long hrfc)
    {
	pendingNames.remove(Long.valueOf(hrfc));
	RfcIoControl.ab_rfcfree(hrfc);
    }

    /* Sends the text to the partner as an abort, then frees the connection. */
    public static void RfcAbort(long hrfc, String message)
	throws RfcException
    {
	RfcIoOpenCntl c = cntl(hrfc);
	rfcAbort(c, message);
	RfcClose(hrfc);
    }

    /* Aborts the conversation of a control block; the block itself stays until it is closed. */
    public static void rfcAbort(RfcIoOpenCntl act_cntl, String message)
    {
	RfcIoControl.ab_rfcabort(act_cntl, message);
    }

    /* Throws RFC_INVALID_HANDLE for an unknown handle and RFC_CLOSED for a closed connection. */
    public static void RfcIsValidHandle(long hrfc)
	throws RfcException
    {
	RfcIoOpenCntl c = cntl(hrfc);
	if(c.closed || c.close_pending)
	    throw new RfcException(RfcRc.RFC_CLOSED, "Connection closed", Trc.RFC_ERROR_COMMUNICATION, hrfc, false);
    }

    public static RfcIoOpenCntl RfcGetNextListener()
    {
	return RfcTypeRegisterCpic.getNextListener();
    }

    public static int RfcWaitForCpicRequest(int timeout)
    {
	return RfcTypeRegisterCpic.waitForRequest(timeout);
    }

    /* The SSO ticket the partner returned; RFC_FAILURE if there is none. */
    public static String RfcGetTicket(long hrfc)
	throws RfcException
    {
	RfcIoOpenCntl c = cntl(hrfc);
	if(c.mysapsso2 == null)
	    throw new RfcException(RfcRc.RFC_FAILURE, "SSO ticket not available", Trc.RFC_ERROR_PROGRAM, hrfc, false);
	return c.mysapsso2;
    }

    public static void RfcCallReceive(long hrfc, String function, IRfcParameter[] send,
				      IRfcParameter[] receive, IRfcParameter[] changing, IRfcTable[] tables)
	throws RfcException
    {
	RfcCall(hrfc, function, send, changing, tables);
	RfcReceive(hrfc, receive, changing, tables);
    }

    /**
     * Writes a call. It goes out when the reply is read; the count of unanswered calls keeps a
     * registered server's conversation open meanwhile.
     */
    public static void RfcCall(long hrfc, String function, IRfcParameter[] imports,
			       IRfcParameter[] changings, IRfcTable[] tables)
	throws RfcException
    {
	RfcIoOpenCntl c = cntl(hrfc);
	try
	{
	    c.ab_rfccount(1);
	    RfcCall.ab_rfccxt2(c, function, imports, changings, tables, 0);
	}
	catch(RfcIoException ex)
	{
	    throw new RfcException(ex);
	}
    }

    /**
     * Reads the reply into the given parameters and tables. A call of the partner that arrives
     * instead (a callback) is served by the installed function of that name, then the reply is
     * read on; without one the partner is told with an abort and the callback fails with
     * RFC_CALL_NOT_SUPPORTED.
     */
    public static void RfcReceive(long hrfc, IRfcParameter[] exports, IRfcParameter[] changings,
				  IRfcTable[] tables)
	throws RfcException
    {
	RfcIoOpenCntl c = cntl(hrfc);
	try
	{
	    while(true)
	    {
		String callBack = RfcGet.ab_rfcgetreply(c, exports, changings, tables);
		if(callBack == null)
		    return;
		IRfcFunction function = RfcGetName.search_function(callBack);
		if(function == null)
		{
		    String text = "Callback of " + callBack + " is not supported";
		    rfcAbort(c, text);
		    throw new RfcException(RfcRc.RFC_CALL_NOT_SUPPORTED, text, Trc.RFC_ERROR_PROGRAM, hrfc, true);
		}
		if(c.trace)
		    Trc.ab_rfctrc(">>>> [" + hrfc + "] Dispatching callback to system function: " + callBack + "\n");
		function.execute(hrfc);
	    }
	}
	catch(RfcGetException ex)
	{
	    throw new RfcException(ex, hrfc);
	}
	finally
	{
	    c.ab_rfccount(2);
	}
    }

    /**
     * Transactional call, queued when qname is given: the call is recorded into ARFCSDATA rows
     * and shipped with ARFC_DEST_SHIP, together with an ARFCSSTATE row holding TID, destination,
     * queue name and counter, date, time and user, and the function name as COMMENT. RfcConfirmTransId confirms it later.
     */
    public static void RfcQueueInsert(long hrfc, String function, IRfcParameter[] imports, IRfcTable[] tables,
				      String qname, int qcount, String tid)
	throws RfcException
    {
	RfcIoOpenCntl c = cntl(hrfc);
	if(tid == null || tid.length() == 0 || tid.length() > 24)
	    throw new RfcException(RfcRc.RFC_INVALID_PARAMETER, "Incorrect TID '" + tid + "'", Trc.RFC_ERROR_PROGRAM, hrfc, true);
	if(qname != null && qname.length() > 24)
	    throw new RfcException(RfcRc.RFC_INVALID_PARAMETER, "Incorrect queue name '" + qname + "'", Trc.RFC_ERROR_PROGRAM, hrfc, true);
	ARFCSDATA data;
	try
	{
	    data = RfcIoControl.ab_rfcrecord(c, function, imports, tables, tid, String.valueOf(qcount));
	}
	catch(RfcIoException ex)
	{
	    throw new RfcException(ex);
	}
	ARFCSSTATE state = new ARFCSSTATE(c, "STATE");
	com.sap.mw.jco.JCO.Table row = state.getTable();
	row.appendRow();
	Date now = new Date();
	row.setValue(tid, 0);
	row.setValue(c.destination == null ? "" : c.destination, 1);
	row.setValue(String.valueOf(qcount), 2);
	row.setValue(qname == null ? "" : qname, 3);
	row.setValue(String.valueOf(qcount), 4);
	row.setValue(new SimpleDateFormat("yyyyMMdd").format(now), 6);
	row.setValue(new SimpleDateFormat("HHmmss").format(now), 7);
	row.setValue(c.userid == null ? "" : c.userid, 8);
	RfcChars comment = new RfcChars(c, "COMMENT", 72);
	comment.setChars(function.toCharArray());

	RfcCallReceive(hrfc, "ARFC_DEST_SHIP", new IRfcParameter[] { comment }, null, null,
		       new IRfcTable[] { data, state });
    }

    /* A new TID of 24 hex digits, made on this side. */
    public static String RfcCreateTransID(long hrfc)
	throws RfcException
    {
	cntl(hrfc);
	return GUID.toString(GUID.Factory.createGUID()).substring(0, 24);
    }

    /* Confirms a shipped TID with ARFC_DEST_CONFIRM, so the partner may forget it. */
    public static void RfcConfirmTransId(long hrfc, String tid)
	throws RfcException
    {
	RfcIoOpenCntl c = cntl(hrfc);
	RfcChars tidParameter = new RfcChars(c, "TID", 24);
	tidParameter.setChars(tid.toCharArray());
	RfcCallReceive(hrfc, "ARFC_DEST_CONFIRM", new IRfcParameter[] { tidParameter }, null, null, null);
    }

    public static void RfcSetClientId(long hrfc, byte[] passport)
    {
	RfcIoOpenCntl c = RfcIoControl.ab_rfccntl(hrfc);
	if(c != null)
	    c.th_client_id = passport;
    }

    public static byte[] RfcGetClientId(long hrfc)
    {
	RfcIoOpenCntl c = RfcIoControl.ab_rfccntl(hrfc);
	return c == null ? null : c.th_client_id;
    }

    /* Registers at the gateway as the program id of the registration info, once it is checked. */
    public static long RfcAccept(RfcRegisterInfo registerInfo)
	throws RfcException
    {
	registerInfo.checkParameters();
	return RfcIoControl.accept(registerInfo.getConnectionType(), registerInfo);
    }

    /**
     * Waits up to seconds for a request. Returns 0 when a call arrived, whose name RfcGetName
     * then returns; RFC_RETRY when none came, or when a built-in system function came and was
     * served; RFC_CLOSED when the partner closed.
     */
    public static int RfcListen(long hrfc, int seconds)
	throws RfcException
    {
	RfcIoOpenCntl c = cntl(hrfc);
	if(pendingNames.containsKey(Long.valueOf(hrfc)))
	    return RfcRc.RFC_OK;
	int rc;
	try
	{
	    rc = c.ab_rfclisten(seconds);
	}
	catch(RfcIoException ex)
	{
	    if(ex.getIoRc() == RfcIoException.RFCIO_ERROR_DEALLOCATED_REMOTE_ERROR)
		throw new RfcException(RfcRc.RFC_SYS_EXCEPTION, ex.getMessage(), Trc.RFC_ERROR_SYSTEM_FAILURE, hrfc, false);
	    throw new RfcException(ex);
	}
	switch(rc)
	{
	    case 0:
		break;
	    case RfcIoException.RFCIO_ERROR_DEALLOCATED:
		return RfcRc.RFC_CLOSED;
	    default:
		return RfcRc.RFC_RETRY;
	}
	String name = RfcGetName.ab_RfcDispatchLoc(c);
	if(name == null)   // a system function was served; RFC_SET_REG_SERVER_PROPERTY 'E' closes the handle
	    return c.close_pending ? RfcRc.RFC_CLOSED : RfcRc.RFC_RETRY;
	pendingNames.put(Long.valueOf(hrfc), name);
	return RfcRc.RFC_OK;
    }

    /* The name of the arrived call; built-in system functions are served on the way. */
    public static String RfcGetName(long hrfc)
	throws RfcException
    {
	RfcIoOpenCntl c = cntl(hrfc);
	String name = (String)pendingNames.remove(Long.valueOf(hrfc));
	if(name != null)
	    return name;
	name = RfcGetName.ab_RfcDispatchLoc(c);
	if(name == null)
	    throw new RfcException(RfcRc.RFC_RETRY, "System function served", Trc.RFC_ERROR_PROGRAM, hrfc, false);
	return name;
    }

    /* Reads the parameters and tables of the arrived call; tables that came are set active. */
    public static void RfcGetData(long hrfc, IRfcParameter[] imports, IRfcParameter[] changings, IRfcTable[] tables)
	throws RfcException
    {
	RfcIoOpenCntl c = cntl(hrfc);
	try
	{
	    RfcGet.ab_rfcgetcall(c, imports, changings, tables);
	}
	catch(RfcGetException ex)
	{
	    throw new RfcException(ex, hrfc);
	}
    }

    /* Sends the reply and hands it to the partner at once. */
    public static void RfcSendData(long hrfc, IRfcParameter[] exports, IRfcParameter[] changings, IRfcTable[] tables)
	throws RfcException
    {
	RfcIoOpenCntl c = cntl(hrfc);
	try
	{
	    RfcCall.ab_rfcbxt(c, exports, changings, tables);
	    flush(c);
	}
	catch(RfcIoException ex)
	{
	    throw new RfcException(ex);
	}
    }

    /* Replies with the ABAP exception of the given name. */
    public static void RfcRaise(long hrfc, String exception)
	throws RfcException
    {
	RfcRaiseErrorMessage(hrfc, exception, null, null, '\0', null, null);
    }

    /* Replies with an ABAP exception named key, with its text and message. */
    public static void RfcRaiseErrorMessage(long hrfc, String key, String message, String msgClass,
					    char msgType, String msgNumber, String[] msgParams)
	throws RfcException
    {
	RfcIoOpenCntl c = cntl(hrfc);
	try
	{
	    RfcPut.ab_rfcraise(c, key, message, msgClass, msgType, msgNumber, msgParams);
	    flush(c);
	}
	catch(RfcIoException ex)
	{
	    throw new RfcException(ex);
	}
    }

    private static void flush(RfcIoOpenCntl c)
	throws RfcIoException
    {
	if(c.output)
	{
	    c.ab_rfcflush();
	    c.output = false;
	}
    }

    public static boolean RfcSncMode(long hrfc)
    {
	RfcIoOpenCntl c = RfcIoControl.ab_rfccntl(hrfc);
	return c != null && CpicDriver.nativeSncMode(c.conv_id) != 0;
    }

    public static String RfcSncPartnerName(long hrfc)
    {
	RfcIoOpenCntl c = RfcIoControl.ab_rfccntl(hrfc);
	return c == null ? null : CpicDriver.nativeSncPartnerName(c.conv_id);
    }

    public static byte[] RfcSncPartnerAclKey(long hrfc)
    {
	RfcIoOpenCntl c = RfcIoControl.ab_rfccntl(hrfc);
	if(c == null) return null;
	byte[] key = new byte[1024];
	int len = CpicDriver.nativeSncPartnerAclKey(c.conv_id, key);
	if(len <= 0) return null;
	byte[] result = new byte[Math.min(len, key.length)];
	System.arraycopy(key, 0, result, 0, result.length);
	return result;
    }
}
