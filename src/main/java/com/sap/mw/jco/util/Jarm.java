package com.sap.mw.jco.util;

import com.sap.mw.jco.JCO;
import com.sap.util.monitor.jarm.IMonitor;
import com.sap.util.monitor.jarm.TaskMonitor;

/**
 * This class implements a JARM wrapper, which check the availability of JARM at runtime
 * and encapsulates all JARM access.
 */
public class Jarm {

/* flags */
private static final byte INITED		= 0x1; /* Jarm is tried to be inited */
/**
 * INITED means the classpath probe has run, not that monitoring is active.
 */
private static final byte IN_CLASSPATH  = 0x2; /* Jarm is in CLASSPATH */
private static byte jarm_state = 0;

/**
 * Switch on Jarm monitor.
 * @param value		<code>1</code> on, everything else off.
 * @return true if Jarm is switched on.
 * @throws JCO.Exception JCO_ERROR_JARM_LOAD_ERROR if Jarm was not found in CLASSPATH.
 */
public static boolean setState(String value) {
	// "1" requires jARM on the classpath. Any other value resets jarm_state, so the next
	// isInClasspath probes again and getRequestMonitor returns null until then.
	if (value == null)
		return false;  // has no effect
	if ("1".equals(value)) {
		if (isInClasspath())
			return true;
		else
			throw new JCO.Exception(155, "JCO_ERROR_JARM_LOAD_ERROR", "jARM library not found in CLASSPATH. Please check CLASSPATH.");
	} else {
		jarm_state = 0;
		return false;
	}
}

/**
 * Check whether JARM library could be loaded from java CLASSPATH.
 */
public static boolean isInClasspath()
{
	// The probe runs once until setState resets jarm_state; INITED is set in finally whatever the
	// outcome.
	if ((jarm_state & INITED) == 0) {
		try {
			Class.forName("com.sap.util.monitor.jarm.IMonitor");
			jarm_state |= IN_CLASSPATH;
		} catch (Exception ex) {
			/* does nothing */ 
		} finally {
			jarm_state |= INITED;
		}
	}
	return (jarm_state & IN_CLASSPATH) != 0;
}

/**
 * Creates jARM wrapper request monitor to group all actions required for one server request. 
 * If Jarm has not been initialized <code>null</code> will be returned.
 * @param user	user name of the user performing the task
 * @param reqName user defined request ID
 * @see #isInClasspath
 * @see #setState
 */
public static Monitor getRequestMonitor(String user, String reqName){
	// Checks the IN_CLASSPATH bit, which only a successful isInClasspath sets and setState clears.
	return (jarm_state & IN_CLASSPATH) != 0 ?
		new Monitor(TaskMonitor.getRequestMonitor(user, reqName), reqName) :
		null;
}

/**
 * Wrapper around a jARM request monitor.
 */
public static class Monitor {
	
	private IMonitor monitor;
	private String reqName = null;
	/**
	 * Only the most recent startComponent(name) is remembered; startComponent() for the request
	 * name does not set it.
	 */
	private String currentComponent = null;
	
	protected Monitor(IMonitor monitor, String reqName) {
		this.reqName = reqName;
		this.monitor = monitor;
	}
	
	/**
	 * Associates a user to this request
	 */
	public void setUser(String user) {
		monitor.setUser(user);
	}
	
	/**
	 * Starts a sub component monitoring.
	 */
	public void startComponent(String name) {
		currentComponent = name;
		monitor.startComponent(name);
	}

	/**
	 * Performs an action on a sub component, like 'readConfig'
	 */
	public void compAction(String compName, String action) {
		monitor.compAction(compName, action);
	}
	
	/**
	 * Performs an action on the "request name" component
	 */
	public void compAction(String action) {
		monitor.compAction(reqName, action);
	}
	
	/**
	 * Ends monitoring of a sub component
	 */
	public void endComponent(String name) {
		monitor.endComponent(name);
	}

	/**
	 * Starts monitoring for the "request name" component
	 */
	public void startComponent() {
		monitor.startComponent(reqName);
	}	
	
	/**
	 * Ends monitoring of the current sub component, or of the
	 * "request name" component if no sub component was started
	 */
	public void endComponent() {
		// With nested sub components only the last one started is ended here; the earlier ones
		// need endComponent(name).
		if(currentComponent == null) {
			monitor.endComponent(reqName);
		}
		else {
			endComponent(currentComponent);
			currentComponent = null;
		}
	}	
	
	/**
	 * Ends monitoring for this request
	 */
	public void endRequest() {
		monitor.endRequest(reqName);
	}	
			
}

}
