package com.sap.mw.jco.util;

import com.sap.jdsr.writer.DsrFactory;
import com.sap.jdsr.writer.DsrIMainRecord;
import com.sap.jdsr.writer.DsrIPassport;
import com.sap.jdsr.writer.DsrIRecordSet;
import com.sap.mw.jco.JCO;

public class Dsr {
	
/**
 * Name of the SAP JCO component. 
 */
private static String dsrCompName = "SAP Java Connector";
	
/**
 * Bit flags OR-ed into dsr_state; createMonitor requires all four to be set at once.
 */
private static final byte INITED		  = 0x1; /* DSR is tried to be inited */
private static final byte DSR_IN_CLASSPATH = 0x2; /* DSR is in CLASSPATH */
private static final byte RFC_DSR_INITED  = 0x4; /* JNI layer of RFC-DSR is inited */
private static final byte DSR_STATE_ON	 = 0x8; /* RFC DSR is turned on by runtime. */

/* constants for closeDsrRecord()*/
public static final int DSR_ACTION_CLIENT_EXECUTE  = 0;
public static final int DSR_ACTION_SERVER_DISPATCH = 1;

/**
 * Indexed by the DSR_ACTION_* constants, so closeDsrRecord accepts only 0 or 1 as dsr_action; any
 * other value throws ArrayIndexOutOfBoundsException.
 */
private static final String[] action_info = new String[] {"JCO.Client.execute",
														  "JCO.Server.dispatchRequest"
														  };
private int action_type = Dsr.DSR_ACTION_CLIENT_EXECUTE;
	
/**
 * Overrides the DSR component name. In case of empty
 * or null string the current name is kept
 * (by default "SAP Java Connector").
 * @param dsrName	the name of DSR component
 */
public static void setDsrComponentName(String dsrName) {
	if (dsrName != null && dsrName.length() > 0)
		dsrCompName = dsrName;
}
	
	
/**
 * The DSR state flags are shared by all instances; the records
 * belong to the instance.
 */
private static byte dsr_state = 0;
private DsrIRecordSet dsrRecordSet;
private DsrIMainRecord dsrMainRecord;
private DsrIPassport dsrPassport;

/**
 * "1" switches DSR on and throws JCO.Exception 150 if the jDSR classes cannot be loaded. "0"
 * clears only DSR_STATE_ON. Any other value has no effect.
 */
public static void setState(String value) {
	if (value == null) return;  // has no effect
	if ("1".equals(value)) {
		if (initDsr()) {
			if ((dsr_state & RFC_DSR_INITED) == 0) {
				try {
						// The flag is set before the native call, so a native init that throws is
						// traced but never retried. DSR is still switched on below.
						dsr_state |= RFC_DSR_INITED;
						// Outside a host the native layer is loaded here, once, as the flag above
						// keeps this block from running again.
						if (System.getProperty("jstartup.mode") == null)
							System.loadLibrary("backendrfc");
						nativeInitRfcDsr(dsrCompName);
				} catch (Exception ex) {
					JCO.fireTrace(1, "[JAV-LAYER] DSR init of dsr context in native layer caused: " + ex.toString());
				}
			}
			dsr_state |= DSR_STATE_ON;
			JCO.setMiddlewareProperty("jco.middleware.monitoring","1");
		} else {
			JCO.fireTrace(1, "[JAV-LAYER] jDSR library not found in CLASSPATH. Please check CLASSPATH.");
			throw new JCO.Exception(150, "JCO_ERROR_DSR_LOAD_ERROR", "jDSR library not found in CLASSPATH. Please check CLASSPATH.");
		}
	} else
		if ("0".equals(value))
			dsr_state &= ~DSR_STATE_ON;
}


/**
 * @return a new Dsr if DSR is fully initialized and turned on, otherwise null
 */
public static Dsr createMonitor() {
	// Exact equality: after setState("0") the other bits stay set, but this returns null until "1"
	// sets DSR_STATE_ON again.
	return dsr_state == (INITED | DSR_IN_CLASSPATH | RFC_DSR_INITED | DSR_STATE_ON) ? new Dsr() : null ;
}

/**
 * Initialize Dsr. Expects DsrFactory to be in CLASSPATH. 
 * @return false, if Dsr cannot be initialized.
 */
public static boolean initDsr() {
	// The probe runs at most once; INITED is set in finally, so a failed lookup is cached as well.
	if ((dsr_state & INITED) == 0) {
		try {
			Class.forName("com.sap.jdsr.writer.DsrFactory");
			dsr_state |= DSR_IN_CLASSPATH;
		} catch (Exception ex) {
				/* does nothing */ 
		} finally {
			dsr_state |= INITED;
		}
	}
	return (dsr_state & DSR_IN_CLASSPATH) != 0;
}

/**
 * Open a JCODsrRecord. This method will create a new record,
 * eventually fills in a new passport to dsrPassport.
 * @param handle : the handle with which the dsrappl should be opened  
 * @param action_type : related to a RFM-call or an incoming call
 * @param passport_bytes : bytes of passport which could be set to record
 * @param start_time	: the time at which the dsr record started
 */
public void openDsrRecord(long handle, int action_type, byte[] passport_bytes, long start_time) {
		int trace_level = JCO.getTraceLevel();
		if (trace_level > 4)
			JCO.fireTrace(5, "[JAV-LAYER] openDsrRecord for connection with handle "
										+ handle + " [enter]");
		// Without a passport no record is opened, and dsrMainRecord stays null, as closeDsrRecord
		// left it.
		if (passport_bytes != null)
		{
			/* ensure that dsrPassport exists, and fill it for each record */
			if (dsrPassport == null)
				dsrPassport = DsrFactory.makeDsrPassport();
			dsrPassport.setByNetPassport(passport_bytes);
			/* ensure that dsrRecordSet exists  */
			if (dsrRecordSet == null)
			{
				// The record set is created on the first open only. Its component name depends on
				// that first call: the JCo name for a server dispatch, otherwise the name from the
				// passport. Later opens reuse it whatever their action type.
				if (action_type == Dsr.DSR_ACTION_SERVER_DISPATCH)
				{
					dsrRecordSet = DsrFactory.makeDsrRecordSet(dsrCompName);
				}
				else
				{
					dsrRecordSet = DsrFactory.makeDsrRecordSet(dsrPassport.getCompName());
				}
			}
			/* fill in the new certificate record in the DsrRecordSet */
			dsrRecordSet.getCertRecord().setByNetPassport(passport_bytes);
			dsrMainRecord = dsrRecordSet.getMainRecord();
			dsrMainRecord.setStartTime(start_time);
		}
		else
		{
			if (trace_level > 0)
					JCO.fireTrace(1,
											"[JAV-LAYER] " +
											"openDsrRecord(): passport isn't set");
				
		}
		if (trace_level > 4)
			JCO.fireTrace(5, "[JAV-LAYER] openDsrRecord for connection with handle "
										+ handle + "   [leave]");
}


/**
 * Close a JCODsrRecord and write it to a DsrRecord
 * @param handle 	: the handle with which the dsrappl should be opened
 * @param dsr_action	: the dsr action type, e.g. DSR_ACTION_CLIENT_EXECUTE
 * @param rfm_name		: name of calling rfm
 * @param time_total	: time needed for executing the complete action
 * @param time_middleware : time needed in the middleware
 * @param time_handle_request : time needed for handleRequest
 * @param num_sent_bytes : number of bytes sent within the action
 * @param num_received_bytes : number of bytes received within the action
 */
public void closeDsrRecord(long handle, int dsr_action, String rfm_name, long time_total, long time_middleware,
			long time_handle_request, long num_sent_bytes, long num_received_bytes)
{
	int trace_level = JCO.getTraceLevel();
	boolean isWritten = false;
	
	if (trace_level > 4)
			JCO.fireTrace(5, "[JAV-LAYER] closeDsrRecord for connection with handle " +
							handle + "  [enter]");
	
	/* make sure that we really got an valid dsrMainRecord! */
	if (dsrMainRecord != null)
	{
		dsrMainRecord.setAction(action_info[dsr_action]);
		dsrMainRecord.setActionType(dsr_action);
		// The long times are cast to int, so values above Integer.MAX_VALUE wrap; 3000000000 ms
		// becomes -1294967296.
		dsrMainRecord.setRespTime((int)time_total);
		dsrMainRecord.setCpuTime(0);
		// Client calls report middleware time as wait time; server dispatches report the
		// handleRequest time.
		dsrMainRecord.setWaitTime(dsr_action == Dsr.DSR_ACTION_CLIENT_EXECUTE ? (int) time_middleware
																				  : (int)time_handle_request);
		// For example "Calling rfc module Z_TEST [bytes received 120, bytes sent 80]".
		StringBuffer addInfo = new StringBuffer("Calling rfc module ");
		addInfo.append(rfm_name).append(" [bytes received ").
			append(num_received_bytes).append(", bytes sent ").append(num_sent_bytes).append("]");
		dsrMainRecord.setAddInfo(addInfo.toString());
	
		dsrMainRecord.setGenTime(0);
	
		dsrMainRecord.setLoadTime(0);
		dsrMainRecord.setMaxMem(0);
		dsrMainRecord.setNetTime(0);
	
		dsrMainRecord.setService(0);
		// dsrPassport is non-null here because openDsrRecord assigns it in the same branch that
		// sets dsrMainRecord.
		dsrMainRecord.setTransId(dsrPassport.getTransId());
	
		isWritten = dsrRecordSet.write();
	}
	// This is also traced when no record was opened for this call.
	if (!isWritten)
	{
			JCO.fireTrace(1, "[JAV-LAYER] " +
						"Dsr Recordset cannot be written.");
	}
	if (trace_level > 4)
			JCO.fireTrace(5, "[JAV-LAYER] " +
			"writeDsrRecord for connection with handle " + handle + " returns " + isWritten);
	
	/* clear the records, because they can be updated for next incomming/outgoing calls */
	if (dsrRecordSet != null)
		dsrRecordSet.clear();
	if (dsrMainRecord != null)
		dsrMainRecord.clear();
	// Only a call with a passport writes a record, so the next open takes the main record anew.
	dsrMainRecord = null;
	// The other references stay non-null, so the next openDsrRecord reuses these objects instead
	// of creating new ones.
	if (dsrPassport != null)
		dsrPassport.clear();
	
	if (trace_level > 4)
			JCO.fireTrace(5, "[JAV-LAYER] closeDsrRecord for connection with handle " +
						  handle + "  [leave]");
}


/**
 * Allocate dsr context in native layer for RFC module.
 */
protected static native void nativeInitRfcDsr(String dsrName);
}
