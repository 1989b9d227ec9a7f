/*
 * Connects the JCo client and server API to the Java RFC engine in RfcApi and RfcIoControl. At
 * class load, system properties set tracing and the client connect timeout, and the inherited
 * property table gets its defaults; setProperty checks and applies the same tuning keys at run
 * time. Client turns JCO.ParameterList entries into IRfcParameter and TableParameter arrays, opens
 * the handle with RfcOpen and runs synchronous, transactional or queued calls. ListenerGroup
 * builds the gateway registration data; Server accepts it with RfcAccept, and listen then routes
 * each incoming function name to dispatchRequest, to tRFC playback or to TID confirmation. The
 * rfc_handle stored on the JCO.Connection, the per-instance converter set up by getAttributes, and
 * the static traceLevel and monitorOn are shared by all of these paths.
 */
package com.sap.mw.jco;

import com.sap.mw.jco.util.Codepage;
import com.sap.mw.jco.util.ConnectionInfo;
import com.sap.mw.jco.util.FastStringBuffer;
import com.sap.mw.jco.util.Language;
import com.sap.mw.rfc.api.IRfcParameter;
import com.sap.mw.rfc.api.IRfcTable;
import com.sap.mw.rfc.api.RfcApi;
import com.sap.mw.rfc.api.RfcOptions;
import com.sap.mw.rfc.api.RfcRegisterInfo;
import com.sap.mw.rfc.data.ARFCSDATA;
import com.sap.mw.rfc.data.ARFCSSTATE;
import com.sap.mw.rfc.data.RfcChars;
import com.sap.mw.rfc.driver.CpicDriver;
import com.sap.mw.rfc.engine.AbSysInfo;
import com.sap.mw.rfc.engine.RfcGetName;
import com.sap.mw.rfc.engine.RfcIoControl;
import com.sap.mw.rfc.engine.RfcIoOpenCntl;
import com.sap.mw.rfc.engine.RfcPlaybackInfo;
import com.sap.mw.rfc.engine.Trc;
import com.sap.mw.rfc.exceptions.RfcException;
import com.sap.mw.rfc.exceptions.RfcRc;
import com.sap.mw.rfc.sysfunc.RfcSystemInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

/**
 *  The <b><code>MiddlewareJRfc</code></b> class implements the middleware layer of Java RFC.
 *  It is the most low-level layer which communicates with the rfc executables using the rfc
 *  native code layer.
 */

final public class MiddlewareJRfc extends IMiddleware
{
    /**
     * Reported as the middleware version property. It is also the monitor object that
     * setTraceLevel locks on.
     */
    private static final String VERSION = "1.2.2.15";

    private static final String NAME = "JavaRfc";

    /**
     * The static initializer replaces this with the native layer's answer. It keeps the default
     * text when that lookup throws, and the value is then published under
     * jco.middleware.native_layer_version.
     */
    private static String nativeLayer_version = "not available";  // (nativeLayer) rfc-version

    /**
     * Number of seconds each Server.listen call waits inside RfcListen. setProperty resets a
     * negative or null value to 2.
     */
    static int wait_for_request_time = 2;

    /**
     * When true, execute and dispatchRequest count bytes and write the timings of the last call
     * onto the connection, even when it has no throughput object. It is switched by the monitoring
     * property, which accepts only 0 or 1.
     */
    static boolean monitorOn = false;

    /**
     * Mask applied to a parameter's flags in getParameter: if any of its bits is set, the
     * parameter is left out of the call entirely.
     */
    private static final int IGNORE_PARAMETER = 112;

    /**
     * Returned by getMaxStartupDelay. setProperty turns negative values into 3600 and raises
     * values from 0 to 59 to 60, so a stored value is either 3600 or at least 60.
     */
    private static int mw_max_startup_delay = 3600;  // seconds

    /**
     * listen looks up a name here by using the numeric return code as the array index. Entries
     * must therefore stay in the numeric order of the RfcRc codes, or the traced names will be
     * wrong.
     */
    static final String[] rfc_return_codes = {
        "RFC_OK",
        "RFC_FAILURE",
        "RFC_EXCEPTION",
        "RFC_SYS_EXCEPTION",
        "RFC_CALL",
        "RFC_INTERNAL_COM",
        "RFC_CLOSED",
        "RFC_RETRY",
        "RFC_NO_TID",
        "RFC_EXECUTED",
        "RFC_SYNCHRONIZE",
        "RFC_MEMORY_INSUFFICIENT",
        "RFC_VERSION_MISMATCH",
        "RFC_NOT_FOUND",
        "RFC_CALL_NOT_SUPPORTED",
        "RFC_NOT_OWNER",
        "RFC_NOT_INITIALIZED",
        "RFC_SYSTEM_CALLED",
        "RFC_INVALID_HANDLE",
        "RFC_INVALID_PARAMETER",
        "RFC_CANCELLED",
        "RFC_CONVERSION",    
        "RFC_INVALID_PROTOCOL",
        "RFC_IDLE_TIMEOUT",    
        "RFC_UNKNOWN_EXCEPTION"
    };

    /**
     * Middleware-level keys. The static initializer seeds all of them except the monitoring key,
     * and setProperty checks three of them.
     */
    private static final String   JCO_NATIVE_LAYER_VERSION      = "jco.middleware.native_layer_version";
    private static final String   JCO_SNC_LIB                   = "jco.middleware.snc_lib";
    private static final String   JCO_WAIT_FOR_REQUEST_TIME     = "jco.middleware.wait_for_request_time";
    private static final String   JCO_MW_MAX_STARTUP_DELAY      = "jco.middleware.max_startup_delay";
    private static final String   JCO_MONITORING_MODE           = "jco.middleware.monitoring";
    
    /**
     * These keys are read once from system properties at class load and are also handled by
     * setProperty. pinfo does not list them, so getPropertyInfo never reports them.
     */
    private static final String   JRFC_TRACE                    = "jrfc.trace";
    private static final String   JRFC_CLIENT_CONNECT_TIMEOUT   = "jrfc.client_connect_timeout";
    private static final String   CPIC_TRACE                    = "cpic.trace";

    //  Document the parameters
    private static final String[][] pinfo = {
    //      Name                                        Description
    {"jco.middleware.name",                             "Name of the middleware implementation"},
    {"jco.middleware.version",                          "Version of the middleware implementation"},
    {JCO_NATIVE_LAYER_VERSION,                          "Version of the native layer"},
    {JCO_SNC_LIB,                                       "Path to SNC library"},
    {JCO_WAIT_FOR_REQUEST_TIME,                         "Time in seconds to wait incessantly for incoming requests"},
    {JCO_MW_MAX_STARTUP_DELAY,                          "Maximum server startup delay time in seconds"},
    {JCO_MONITORING_MODE,                               "Turns on reporting performance data for each call"},
    };

    /**
     * Gates all trace output of this class. Above 0 it writes warnings and failures, above 2 each
     * engine call before and after, and above 4 parameter names and full stack traces. The first
     * value comes from the jco.trace_level system property.
     */
    static int traceLevel = 0;

    /**
     * Each setting below sits in its own try block, so a failure in one step (for example the
     * native version lookup, or a non-numeric property) does not stop the later steps. Failures
     * are reported only when traceLevel is already above 0.
     */
    static
    {
        try
        {
            // A value that is not an integer is ignored, which leaves traceLevel at 0 and silences
            // the traces that follow during loading.
            String level = System.getProperty("jco.trace_level");
            if(level != null)
            {
                try
                {
                    traceLevel = Integer.parseInt(level);
                }
                catch(Exception e)
                {
                    // can be ignored, just don't set traceLevel
                }
            }
            // Any Throwable from this native lookup, linkage errors included, is caught below, and
            // nativeLayer_version then keeps its default text.
            nativeLayer_version = RfcApi.RfcgetVersion();
            // Static code has no instance, so a temporary MiddlewareJRfc is created only to reach
            // the instance trace method, which forwards to JCO.fireTrace.
            if(traceLevel > 0)
                (new MiddlewareJRfc()).trace(0, "Java RFC native layer version: " + nativeLayer_version);
        }
        catch(Throwable t)
        {
            if(traceLevel > 0)
                (new MiddlewareJRfc()).trace(0, "Problem getting version: " + t);
        }

        String jrfc_trace = System.getProperty(JRFC_TRACE);
        try
        {
            // An empty string counts as unset. Any positive number switches the general engine
            // trace on, while zero or a negative number passes false.
            if(jrfc_trace != null && jrfc_trace.length() != 0)
            {
                int jrfcTrace = Integer.parseInt(jrfc_trace);
                RfcIoOpenCntl.setGeneralTrace(jrfcTrace > 0);
            }
        }
        catch(Throwable t)
        {
            if(traceLevel > 0)
                (new MiddlewareJRfc()).trace(0, "Could not turn on general jrfc trace: " + t);
        }
        String jrfc_clientConnectTimeout = System.getProperty(JRFC_CLIENT_CONNECT_TIMEOUT);
        try
        {
            if(jrfc_clientConnectTimeout != null && jrfc_clientConnectTimeout.length() != 0)
            {
                // The timeout is clamped to the range 1 to 3600 seconds. For example "0" becomes
                // 1, "7200" becomes 3600 and "30" stays 30.
                int seconds = Integer.parseInt(jrfc_clientConnectTimeout);
                if(seconds < 1)
                    seconds = 1;
                else if(seconds > 3600)
                    seconds = 3600;
                RfcIoOpenCntl.setClientConnectTimeout(seconds);
            }
        }
        catch(Throwable t)
        {
            if(traceLevel > 0)
                (new MiddlewareJRfc()).trace(0, "Could not set jrfc client connect timeout: " + t);
        }
        String cpic_trace = System.getProperty(CPIC_TRACE);
        try
        {
            if(cpic_trace != null && cpic_trace.length() != 0)
            {
                int cpicTrace = Integer.parseInt(cpic_trace);
                // A negative value skips the call, so the driver trace setting is left as it was.
                // Otherwise the trace file is named from the current time, in the form CPIC
                // followed by yyMMdd, an underscore, HHmmssSSS and .trc.
                if(cpicTrace >= 0)
                {
                    DateFormat fName = new SimpleDateFormat("'CPIC'yyMMdd'_'HHmmssSSS'.trc'");
                    CpicDriver.setCpicTrace(cpicTrace, fName.format(new Date()));
                }
            }
        }
        catch(Throwable t)
        {
            if(traceLevel > 0)
                (new MiddlewareJRfc()).trace(0, "Could not turn on general cpic trace: " + t);
        }
        
        // Seeds the inherited property table so that getProperty returns defaults before any
        // setProperty call. The two numbers match the initial values of wait_for_request_time and
        // mw_max_startup_delay.
        properties.put("jco.middleware.name", NAME);
        properties.put("jco.middleware.version", VERSION);
        properties.put(JCO_NATIVE_LAYER_VERSION, nativeLayer_version);
        properties.put(JCO_SNC_LIB, "SECUDE.dll");
        properties.put(JCO_WAIT_FOR_REQUEST_TIME, "2");
        properties.put(JCO_MW_MAX_STARTUP_DELAY, "3600");
    }
    
    /**
     * A handle value of 0 means "no open RFC connection". Methods check for it before calling the
     * engine, and set it back after a close, abort or lost connection.
     */
    private static final long RFC_HANDLE_NULL = 0;
    
    /**
     * When this property is true, Client.initialize and ListenerGroup.initialize select allocation
     * type 1 instead of their other choices.
     */
    private static final String JCO_JRA_CONN = "jco.jra_conn";
    /**
     * Logon keys. Client.initialize looks up some of them itself; RfcOptions.setProperties later
     * reads every key that starts with jco.client.
     */
    private static final String   JCO_CLIENT                    = "jco.client.client";
    private static final String   JCO_USER                      = "jco.client.user";
    private static final String   JCO_ALIAS_USER                = "jco.client.alias_user";
    private static final String   JCO_PASSWD                    = "jco.client.passwd";
    private static final String   JCO_LANG                      = "jco.client.lang";
    private static final String   JCO_CODEPAGE                  = "jco.client.codepage";
    private static final String   JCO_SYSNR                     = "jco.client.sysnr";
    private static final String   JCO_ASHOST                    = "jco.client.ashost";
    private static final String   JCO_MSHOST                    = "jco.client.mshost";
    private static final String   JCO_GWHOST                    = "jco.client.gwhost";
    private static final String   JCO_GWSERV                    = "jco.client.gwserv";
    private static final String   JCO_R3NAME                    = "jco.client.r3name";
    private static final String   JCO_GROUP                     = "jco.client.group";
    private static final String   JCO_TPHOST                    = "jco.client.tphost";
    private static final String   JCO_TPNAME                    = "jco.client.tpname";
    private static final String   JCO_TYPE                      = "jco.client.type";
    private static final String   JCO_TRACE                     = "jco.client.trace";
    private static final String   JCO_ABAP_DEBUG                = "jco.client.abap_debug";
    private static final String   JCO_MYSAPSSO2                 = "jco.client.mysapsso2";
    private static final String   JCO_GETSSO2                   = "jco.client.getsso2";
    private static final String   JCO_X509CERT                  = "jco.client.x509cert";
    private static final String   JCO_EXTIDDATA                 = "jco.client.extid_data";
    private static final String   JCO_EXTIDTYPE                 = "jco.client.extid_type";
    private static final String   JCO_LCHECK                    = "jco.client.lcheck";
    private static final String   JCO_SNC_PARTNERNAME           = "jco.client.snc_partnername";
    private static final String   JCO_SNC_QOP                   = "jco.client.snc_qop";
    private static final String   JCO_SNC_MYNAME                = "jco.client.snc_myname";
    private static final String   JCO_SNC_MODE                  = "jco.client.snc_mode";
    private static final String   JCO_SNC_LIBRARY               = "jco.client.snc_lib"; 
    private static final String   JCO_DEST                      = "jco.client.dest";
    private static final String   JCO_SAPLOGON_ID               = "jco.client.saplogon_id";
    private static final String   JCO_MSSERV                    = "jco.client.msserv";
    private static final String   JCO_ICCE                      = "jco.client.icce";
    private static final String   JCO_IDLE_TIMEOUT              = "jco.client.idle_timeout";
    private static final String   JCO_SAPROUTER                 = "jco.client.saprouter";

    /**
     * Returned by Client.getPropertyInfo to document the client keys. Nothing in this class reads
     * the descriptions.
     */
    static final String[][] pinfoClient = {
        //      Name                                        Description
        {JCO_CLIENT,                                                    "Logon client"},
        {JCO_USER,                                                      "Logon user"},
        {JCO_ALIAS_USER,                                                "Alias user name"},
        {JCO_PASSWD,                                                    "Logon password"},
        {JCO_LANG,                                                      "Logon language"},
        {JCO_CODEPAGE,                                                  "Initial codepage in SAP notation"},
        {JCO_SYSNR,                                                     "R/3 system number"},
        {JCO_ASHOST,                                                    "R/3 application server"},
        {JCO_MSHOST,                                                    "R/3 message server"},
        {JCO_GWHOST,                                                    "Gateway host"},
        {JCO_GWSERV,                                                    "Gateway service"},
        {JCO_R3NAME,                                                    "R/3 name"},
        {JCO_GROUP,                                                     "Group of application servers"},
        {JCO_MSSERV,                                                    "R/3 port number of message server"},
        {JCO_TPNAME,                                                    "Program ID of external server program"},
        {JCO_TPHOST,                                                    "Host of external server program"},
        {JCO_TYPE,                                                      "Type of remote host 3 = R/3, E = External"},
        {JCO_TRACE,                                                     "Enable/disable RFC trace (0 or 1)"},
        {JCO_ABAP_DEBUG,                                                "Enable ABAP debugging 0 or 1"},
        {JCO_GETSSO2,                                                   "Get/Don't get a SSO ticket after logon (1 or 0)"},
        {JCO_MYSAPSSO2,                                                 "Use the specified SAP Cookie Version 2 as logon ticket"},
        {JCO_LCHECK,                                                    "Enable/Disable logon check at open time (1 or 0)"},
        {JCO_SNC_MODE,                                                  "SNC mode, 0 or 1"},
        {JCO_SNC_PARTNERNAME,                                           "SNC partner, e.g. p:CN=B20, O=SAP-AG, C=DE"},
        {JCO_SNC_QOP,                                                   "SNC level of security, 1 to 9"},
        {JCO_SNC_MYNAME,                                                "SNC name. Overrides default SNC partner"},
        {JCO_SNC_LIBRARY, "Path to library"},
        {JCO_DEST,                                                      "R/2 destination"},
        {JCO_SAPLOGON_ID,                                               "String defined for SAPLOGON on 32-bit Windows"},
        {JCO_EXTIDDATA,                                                 "Data for external authentication (PAS)"},
        {JCO_EXTIDTYPE,                                                 "Type of external authentication (PAS)"},
        {JCO_X509CERT,                                                  "Use the specified X509-certificate as logon ticket"},
        {JCO_ICCE,                                                      "Flags for codepage converters"},
        {JCO_IDLE_TIMEOUT,                                              "Idle timeout for the connection"},
        {JCO_SAPROUTER,                                                 "SAPRouter string"},
        };

    /**
     * Keys read by ListenerGroup.initialize to build the gateway registration.
     */
    static final String JCO_SERVER_GWHOST =                       "jco.server.gwhost";
	static final String JCO_SERVER_GWSERV =                       "jco.server.gwserv";
    static final String JCO_PROGID =                              "jco.server.progid";
    static final String JCO_SERVER_TRACE =                        "jco.server.trace";
    
    static final String JCO_SERVER_SNC_MYNAME =                   "jco.server.snc_myname";        
    static final String JCO_SERVER_SNC_QOP =                      "jco.server.snc_qop";          
    static final String JCO_SERVER_SNC_LIBRARY =                  "jco.server.snc_lib";       
    static final String JCO_MAX_STARTUP_DELAY =                   "jco.server.max_startup_delay";
    static final String JCO_SERVER_SAPROUTER =                    "jco.server.saprouter";
	
    /**
     * Returned by Server.getPropertyInfo. Its max_startup_delay entry is not read by
     * ListenerGroup.initialize, which is the only reader of these server keys.
     */
    static final String[][] pinfoServer = {
        //      Name                    Description
        {JCO_SERVER_GWHOST,                     "Gateway host"},
        {JCO_SERVER_GWSERV,                     "Gateway service"},
        {JCO_PROGID,                            "Program ID of the server"},
        {JCO_SERVER_TRACE,                      "Enable/disable RFC trace (1 or 0)"},
        {JCO_SERVER_SNC_MYNAME,                 "SNC name"},
        {JCO_SERVER_SNC_QOP,                    "SNC level of security, 1 to 9"},
        {JCO_SERVER_SNC_LIBRARY,                "Path to the SNC library"},
        {JCO_MAX_STARTUP_DELAY,                 "Maximum server startup delay time in seconds"},
        {JCO_SERVER_SAPROUTER,                  "SAPRouter string"},
        };

    
    /**
    * Documents all middleware specific properties.
    * @see IMiddleware for details
     */
    public String[][] getPropertyInfo()
    {
        // Returns the static array itself and not a copy, so a caller that changes it changes the
        // table seen by every later caller.
        return pinfo;
    }
    /**
    * Set trace level.
    * @param trace_level Determines how detailed the trace information is written.
    */
    public void setTraceLevel(int trace_level)
    {
        // Serializes writers only. Readers of traceLevel elsewhere in the class read the field
        // without this lock.
        synchronized(VERSION)
        {
            traceLevel = trace_level;
        }
    }

    /**
    * Returns the maximum server startup delay time in seconds for this middleware.
    */
    protected int getMaxStartupDelay()
    {
        // Takes its value from the middleware-level property, which setProperty has already
        // clamped, not from any jco.server key.
        return mw_max_startup_delay;
    }

    /**
    * Sets the value of one of the properties of this middleware
    * implementation.
    * @param key Key of the property.
    * @param value Value of the property.
    * @see IMiddleware for details
    */
    public void setProperty(String key, String value)
    {
        // Known keys are checked, applied to static state and sometimes normalized before
        // super.setProperty stores the string. Unknown keys, and a null key, go straight to the
        // superclass. A parse failure throws JCO.Exception 122 before the field changes, so the
        // old setting stays in force.
        trace(1, "MiddlewareJRfc.setProperty(" + key + ", " + value + ") ");
        if(key != null)
        {
            if(key.equals(JCO_WAIT_FOR_REQUEST_TIME))
            {
                if(value != null)
                {
                    try
                    {
                        // A negative number falls back to 2, but the stored property string stays
                        // as given. For example "-5" sets the field to 2 and stores "-5".
                        wait_for_request_time = Integer.parseInt(value);
                        if(wait_for_request_time < 0)
                            wait_for_request_time = 2;
                    }
                    catch(Exception ex)
                    {
                        throw new JCO.Exception(122, "JCO_ERROR_CONVERSION", "Value of property " + JCO_WAIT_FOR_REQUEST_TIME + " is not an integer.");
                    }
                }
                else
                    wait_for_request_time = 2;
            }
            else if(key.equals(JCO_MW_MAX_STARTUP_DELAY))
            {
                if(value != null)
                {
                    try
                    {
                        // Examples: "-1" gives 3600, "30" gives 60 (after an optional warning),
                        // and "120" stays 120. Here too the stored property string remains the one
                        // passed in.
                        mw_max_startup_delay = Integer.parseInt(value);
                        if(mw_max_startup_delay < 0)
                            mw_max_startup_delay = 3600;
                        else if(mw_max_startup_delay < 60)
                        {
                            if (traceLevel > 0)
                            {
                                // The warning carries a stack trace of the caller that set the low
                                // value. It is printed only if both this class's traceLevel and
                                // the JCO trace level are above 0.
                                StringWriter sw = new StringWriter();
                                PrintWriter pw = new PrintWriter(sw);
                                Throwable th = new Throwable("WARNING: application trys to set max startup delay time smaller than 60 sec");
                                th.fillInStackTrace();
                                th.printStackTrace(pw);
                                pw.close();
                                if(JCO.getTraceLevel() > 0)
                                    JCO.fireTrace(1, "[JAV-LAYER] JCO.Server: " + sw.getBuffer().toString());
                            }
                            mw_max_startup_delay = 60;
                        }
                    }
                    catch(Exception ex)
                    {
                        throw new JCO.Exception(122, "JCO_ERROR_CONVERSION", "Value of property " + JCO_MW_MAX_STARTUP_DELAY + " is not an integer.");
                    }
                }
                else
                    mw_max_startup_delay = 3600;
            }
            else if(key.equals(JCO_MONITORING_MODE))
            {
                try
                {
                    // Integer.parseInt of null throws NumberFormatException, so a null value
                    // reports a conversion error. The illegal-argument exception thrown for values
                    // other than 0 and 1 is not a NumberFormatException and passes through the
                    // catch.
                    int iv = Integer.parseInt(value);
                    if(iv != 0 && iv != 1)
                        throw new JCO.Exception(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Value of property " + JCO_MONITORING_MODE + " must be 1 or 0.");
                    monitorOn = (iv == 1);
                    // Stores the parsed form, so "01" is stored as "1".
                    value = String.valueOf(iv);
                }
                catch(NumberFormatException ex)
                {
                    throw new JCO.Exception(122, "JCO_ERROR_CONVERSION", "Value of property " + JCO_MONITORING_MODE + " is not an integer.");
                }
            }
            else if(key.equals(JRFC_TRACE))
            {
                // This catch takes every Exception, a null value included, and reports it as a
                // conversion error. The parsed number replaces the stored string.
                try
                {
                    int jrfcTrace = Integer.parseInt(value);
                    RfcIoOpenCntl.setGeneralTrace(jrfcTrace > 0);
                    value = String.valueOf(jrfcTrace);
                }
                catch(Exception ex)
                {
                    throw new JCO.Exception(122, "JCO_ERROR_CONVERSION", "Value of property " + JRFC_TRACE + " is not an integer.");
                }
            }
            else if(key.equals(JRFC_CLIENT_CONNECT_TIMEOUT))
            {
                try
                {
                    // The value is clamped exactly as at class load, and the clamped number is
                    // what gets stored. For example "0" applies and stores "1".
                    int seconds = Integer.parseInt(value);
                    if(seconds < 1)
                        seconds = 1;
                    else if(seconds > 3600)
                        seconds = 3600;
                    RfcIoOpenCntl.setClientConnectTimeout(seconds);
                    value = String.valueOf(seconds);
                }
                catch(Exception ex)
                {
                    throw new JCO.Exception(122, "JCO_ERROR_CONVERSION", "Value of property " + JRFC_CLIENT_CONNECT_TIMEOUT + " is not an integer.");
                }
            }
            else if(key.equals(CPIC_TRACE))
            {
                try
                {
                    // A negative value is accepted and stored, but it does not touch the driver
                    // trace.
                    int cpicTrace = Integer.parseInt(value);
                    if(cpicTrace >= 0)
                    {
                        DateFormat fName = new SimpleDateFormat("'CPIC'yyMMdd'_'HHmmssSSS'.trc'");
                        CpicDriver.setCpicTrace(cpicTrace, fName.format(new Date()));
                    }
                }
                catch(Exception ex)
                {
                    throw new JCO.Exception(122, "JCO_ERROR_CONVERSION", "Value of property " + CPIC_TRACE + " is not an integer.");
                }
            }
        }
        // Runs for every key, null included, after any checks above. A key that failed its check
        // has already thrown, so it is never stored.
        super.setProperty(key, value);
    }

    /**
    *  Returns an interface for client specific middleware methods. 
     */
    public IMiddleware.IClient getClientInterface()
    {
        // Each call returns a new Client, so every JCO.Client gets its own RfcOptions, converter
        // and changeConverter flag.
        return new Client();
    }
    /**
    *  Returns an interface for server specific middleware methods. 
     */
    public IMiddleware.IServer getServerInterface()
    {
        // Like getClientInterface, this returns a fresh Server with its own converter state.
        return new Server();
    }
    /**
    *  Returns an interface for listener group specific middleware methods. 
     */
    public IMiddleware.IListenerGroup getListenerGroupInterface()
    {
        // A fresh ListenerGroup holds its own RfcRegisterInfo, which Server.accept later reads
        // through the group.
        return new ListenerGroup();
    }

    /**
    * Returns an array of information concerning all active connections from this JVM
    * to SAP systems.
     * @return array of (immutable) structures with connection information
    */
    public static ConnectionInfo[] getConnectionsInfo()
    {
        // Delegates to the engine's connection registry; the structures it returns describe every
        // open connection of this JVM.
        return RfcIoControl.getConnectionsInfo();
    }

    /**
    * traces a string at a given trace level
    * @param level trace level the message belongs to.
    * @param message message to be traced.
     */
    protected void trace(int level, String message)
    {
        // Forwards to the JCO trace listeners. Callers usually check traceLevel first, so that
        // they only build message strings when they will be used.
        JCO.fireTrace(level, message);
    }

    /**
    * Converts an RfcException into a JCO.Exception.
    * @param re Exception to be converted.
     * @return the converted exception.
    */
    protected JCO.Exception generateJCoException(RfcException re)
    {
        // Above level 4, the engine exception's full stack trace is written before it is
        // converted.
        if(traceLevel > 4)
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            re.printStackTrace(pw);
            pw.flush();
            pw.close();
            trace(5, sw.toString());
        }
        // Only RFC_SYS_EXCEPTION keeps the ABAP message class, type, number and parameters. Every
        // other return code becomes a JCO.Exception with group, key and text only.
        if(re.getRc() == RfcRc.RFC_SYS_EXCEPTION)
        {
            return new JCO.Exception(re.getErrorGroup(), re.getKey(), re.getMessage(), re.getMessageClass(), re.getMessageType(), re.getMessageNumber(), re.getMessageParameters());
        }
        else
            return new JCO.Exception(re.getErrorGroup(), re.getKey(), re.getMessage());
    }

    //  This method extracts the router string from a hostname
    //  if the JCO_SAPROUTER parameter is not set.
    protected String extractRouterString(String host)
    {
        // The router string is everything before the last "/H/". For "/H/gw/H/app" it is "/H/gw".
        // A host that starts with its only "/H/", such as "/H/app", gives an index of 0, which
        // fails the test, so null is returned.
        if(host == null)
            return null;
        String routerString = null;
        int where = host.lastIndexOf("/H/");
        if(where > 0)
        {
            routerString = host.substring(0, where);
        }
        return routerString;
    }

    //  This method extracts the plain hostname following the
    //  router string if the JCO_SAPROUTER parameter is not set.
    protected String getPlainHost(String host, int hostNameOffset)
    {
        // The caller passes the router length plus 3, which skips the "/H/" that follows the
        // router. For "/H/gw/H/app/S/3300" with router "/H/gw" the offset is 8, and the result is
        // "app", cut at the next "/S/". Without a "/S/", the rest of the string is returned.
        if(host == null)
            return null;
        String realHost = null;
        int where = host.indexOf("/S/", hostNameOffset);
        if(where > 0)
        {
            realHost = host.substring(hostNameOffset, where);
        }
        else
            realHost = host.substring(hostNameOffset);
        return realHost;
    }

    /**
    * Aborts the connection to the partner.
    * @param conn Abap connection.
    * @param message Abort message.
    */
    protected void abort(JCO.Connection conn, String message) throws RfcException
    {
        // Nothing happens if the connection has no handle. The finally block clears the handle
        // even when RfcAbort throws, so the connection never keeps a handle that was aborted. The
        // RfcException itself still reaches the caller.
        if(conn.rfc_handle != RFC_HANDLE_NULL)
        {
            try
            {
                trace(3, "Abort before RfcAbort(" + conn.rfc_handle + ", " + message + ')');
                
                RfcApi.RfcAbort(conn.rfc_handle, message);
                
                trace(3, "Abort after RfcAbort(" + conn.rfc_handle + ", " + message + ')');
            }
            finally
            {
                conn.rfc_handle = RFC_HANDLE_NULL;
            }
        }
    }

    /**
    * Tests, whether the underlying RFC connection is still alive.
    * @param conn Abap connection.
    * @return <code>true</code> in case the connection is still alive and false otherwise.
    */
    protected boolean isAlive(JCO.Connection conn)
    {
        // Only RFC_CLOSED closes the handle and clears it. Any other engine error returns false
        // but leaves the handle in place, so a later call may try it again.
        boolean ret = false;
        if(conn.rfc_handle != RFC_HANDLE_NULL)
        {
            try
            {
                RfcApi.RfcIsValidHandle(conn.rfc_handle);
                ret = true;
            }
            catch (RfcException re)
            {
                int exrc = re.getRc();
                if(exrc == RfcRc.RFC_CLOSED)
                {
                    RfcApi.RfcClose(conn.rfc_handle);
                    conn.rfc_handle = RFC_HANDLE_NULL;
                }
                ret = false;
            }
        }
        return ret;
    }

    /**
    * Closes an abap connection
    * @param conn Abap connection.
    */
    protected void disconnect(JCO.Connection conn)
    {
        // ttotal first holds the start time and is then overwritten with the elapsed time.
        // tmiddleware stays 0 when there was no handle to close.
        long tstart = 0, ttotal = 0, tmiddleware = 0;

        ttotal = System.currentTimeMillis();
        if(conn.rfc_handle != RFC_HANDLE_NULL)
        {
            trace(3, "Disconnect before RfcClose(" + conn.rfc_handle + ')');
            
            tstart = System.currentTimeMillis();
            RfcApi.RfcClose(conn.rfc_handle);
            
            trace(3, "Disconnect after RfcClose(" + conn.rfc_handle + ')');

            tmiddleware = System.currentTimeMillis() - tstart;
            conn.rfc_handle = RFC_HANDLE_NULL;
        }
        ttotal = System.currentTimeMillis() - ttotal;

        // The throughput object can be shared with other connections, so its totals are added
        // under its own lock.
        if(conn.throughput != null)
        {
            synchronized(conn.throughput)
            {
                conn.throughput.time_middleware += tmiddleware;
                conn.throughput.time_total += ttotal;
            }        
        }
    }

    /**
    * Fetches the next listener handle and its group key.
    * @return 1 if a listener was available, 0 otherwise.
    */
    protected int getNextListener(RequestDispatcher.RequestData data)
    {
        // The handle and group key are written into data only when a listener is available. With a
        // return of 0, data is left untouched.
        RfcIoOpenCntl cntl = RfcApi.RfcGetNextListener();
        if(cntl != null)
        {
            data.handle = cntl.hrfc;
            data.key = cntl.groupKey;
            return 1;
        }
        return 0;
    }

    /**
    * Waits for incoming requests.
    * @return 1 if a request arrived, 0 otherwise.
    */
    protected int waitForRequest(int timeout)
    {
        // Only RFC_CALL counts as an arrived request. RFC_RETRY, a timeout and every other return
        // code give 0, and the caller cannot tell them apart.
        int rc = RfcApi.RfcWaitForCpicRequest(timeout);
        if(rc == RfcRc.RFC_CALL)
            return 1;
        if(rc == RfcRc.RFC_RETRY)
            return 0;
        return 0;
    }

    /**
    * Determines the codepage map of the partner, falling back to the logon language
    * and finally to codepage 4102.
    */
    protected Codepage.CPMap getCodepage(String partner_codepage, int partner_pcs, String isoLanguage)
    {
        // The map is looked up first by the partner's codepage, then by the ISO language (only
        // when partner_pcs is 1), and finally by "4102". The last step assumes that the default
        // map exists, because cpmap.codepage is read without a null check.
        trace(3, "getCodepage trying codepage " + partner_codepage);
        Codepage.CPMap cpmap = Codepage.getCPMap(partner_codepage);
        if(cpmap == null && partner_pcs == 1)
        {
            trace(3, "getCodepage trying logon language " + isoLanguage);
            cpmap = Codepage.getCPMap(isoLanguage);
        }
        if(cpmap == null)
        {
            trace(3, "getCodepage using default codepage 4102");
            cpmap = Codepage.getCPMap("4102");
            if(cpmap == null)
                cpmap = Codepage.getCPMap("4102");
        }
        trace(3, "getCodepage returns partner codepage " + cpmap.codepage);
        return cpmap;
    }

    /**
    * Counts the bytes of the given parameters and tables.
    */
    protected long countBytes(IRfcParameter[] paramList, IRfcParameter[] changings, IRfcTable[] tables)
    {
        // Sums getNumBytes of the plain and changing parameters, plus rows times row length for
        // each table. For example two parameters of 8 and 20 bytes and a table of 10 rows by 40
        // bytes give 428. Null arrays add nothing.
        long numBytes = 0;
        if(paramList != null)
        {
            for(int i = 0; i < paramList.length; i++)
                numBytes += paramList[i].getNumBytes();
        }
        if(changings != null)
        {
            for(int i = 0; i < changings.length; i++)
                numBytes += changings[i].getNumBytes();
        }
        if(tables != null)
        {
            for(int i = 0; i < tables.length; i++)
                numBytes += tables[i].getNumRows() * tables[i].getRowLength();
            return numBytes;
        }
        return numBytes;
    }

    /**
    * Common part of client and server connections.
    */
    private class Connection
    {
        /**
         * Built or updated only by getAttributes. getParameter and every TableParameter of this
         * connection share it, so it must exist before parameters are marshalled.
         */
        Converter converter;

        /**
         * Set at the end of getAttributes when the handle reports a codepage change, a Unicode
         * header, or partner data still missing. Callers then run getAttributes again after the
         * next receive, and the flag also allows the system-info query for a handle that is not in
         * the client role.
         */
        boolean changeConverter = false;

        Connection(){}

        /**
         * Returns null for entries that IGNORE_PARAMETER masks out. Type 17 gives a
         * NestedStructure when flag bit 0x80 is set, or a FlatStructure when the structure has no
         * object fields; otherwise it falls through to ComplexParameter together with types 5, 42
         * and 99. Every other type becomes a plain Parameter that uses this connection's
         * converter.
         */
        protected IRfcParameter getParameter(JCO.ParameterList parameterList, int index)
        {
             if((parameterList.flags[index] & IGNORE_PARAMETER) != 0)
                return null;

            switch(parameterList.type[index])
            {
                case 17: {
                    // oindex maps the field position to the slot in odata that holds the record
                    // object.
                    JCO.Structure struct = (JCO.Structure) parameterList.odata[parameterList.oindex[index]];
                    if((parameterList.flags[index] & 0x80) != 0)
                        return new NestedStructure(struct, parameterList.name[index], converter, index, parameterList.flags);
                    if(struct.odata.length == 0)
                        return new FlatStructure(struct, parameterList.name[index], converter, index, parameterList.flags);
                    // fall through
                }
                case 5:
                case 42:
                case 99:
                    return new ComplexParameter((JCO.Record) parameterList.odata[parameterList.oindex[index]], parameterList.name[index], index, parameterList.flags);
                default: return new Parameter(parameterList, index, converter);
            }
        }

        /**
         * Builds a new JCO.Attributes from the engine control block of conn.rfc_handle and fills
         * missing partner release data through a system-info call where allowed. It then resolves
         * the receive and send codepages, replaces conn.attributes, and creates or updates the
         * converter. A null handle gives JCO.Exception 121 and a missing control block gives 108.
         */
        protected void getAttributes(JCO.Connection conn)
        {
            JCO.Attributes attributes;
            
            if(conn.rfc_handle == RFC_HANDLE_NULL)
            {
                throw new JCO.Exception(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfc_handle==null encountered");
            }

            //  Open the handle access structure for the rfc_handle.
            RfcIoOpenCntl handleAttributes = RfcIoControl.ab_rfccntl(conn.rfc_handle);

            if(handleAttributes == null)   // should not occur
            {
                throw new JCO.Exception(108, "JCO_ERROR_INTERNAL",
                    "Could not get attributes for rfc_handle = " + conn.rfc_handle);
            }

            attributes = new JCO.Attributes();

            // get the new SSO ticket only, if the client wants to know it.
            // Otherwise, the client is aware of its own logon ticket.
            if(handleAttributes.mysapsso2 != null)
            {
                try
                {
                    attributes.sso_ticket = RfcApi.RfcGetTicket(conn.rfc_handle);
                }
                catch(RfcException re)
                {
                    //  raise exception only if it is not "SSO ticket not available".
                    if(re.getRc() != RfcRc.RFC_FAILURE)
                    {
                        throw generateJCoException(re);
                    }
                }
            }

            // A playback handle made by executePlayback points through htRFC to the original
            // server handle. The destination is taken from that original handle.
            if(handleAttributes.htRFC != RFC_HANDLE_NULL)
            {
                RfcIoOpenCntl originalHandle = RfcIoControl.ab_rfccntl(handleAttributes.htRFC);
                if(originalHandle == null)   // should not occur
                {
                    throw new JCO.Exception(108, "JCO_ERROR_INTERNAL",
                        "Could not get original server handle for trfc_handle = " + conn.rfc_handle);
                }
                attributes.dest = originalHandle.destination;
            }
            else
                attributes.dest = handleAttributes.destination;

            attributes.own_host = AbSysInfo.host;
            attributes.partner_host = handleAttributes.target;

            attributes.systnr = handleAttributes.systnr;
            attributes.sysid = handleAttributes.sysid;
            attributes.client = handleAttributes.mandt;
            attributes.user = handleAttributes.userid;
            // A missing user becomes an empty string and a missing language a single blank. If the
            // language has no ISO mapping, a blank is appended, so "X" becomes "X ".
            if(attributes.user == null)
                attributes.user = "";
            attributes.language = handleAttributes.lang;
            if(attributes.language == null)
                attributes.language = " ";
            attributes.ISO_language = Language.getISOLanguage(attributes.language);
            if(attributes.ISO_language == null)
                attributes.ISO_language = attributes.language + ' ';
            attributes.own_rel = handleAttributes.own_rel;

            // Set when partner data could not be completed here, so that changeConverter makes the
            // next call try again.
            boolean updateAttributes = false;

            // Try to add missing attributes of the partner.
            if(handleAttributes.partner_rel == null)
            {
                // The partner is queried only when its type is "3" and either this handle is in
                // the client role or an earlier call left changeConverter set. In every other case
                // the missing data is only marked for a later update.
                if((changeConverter || handleAttributes.rfc_role == 'C') && "3".equals(handleAttributes.partner_type))
                {
                    RfcIoOpenCntl communicationHandle = handleAttributes;

                    // replace by original server handle if any
                    if(handleAttributes.htRFC != RFC_HANDLE_NULL)
                    {
                        RfcIoOpenCntl originalHandle = RfcIoControl.ab_rfccntl(handleAttributes.htRFC);
                        if(originalHandle == null)   // should not occur
                        {
                            throw new JCO.Exception(108, "JCO_ERROR_INTERNAL",
                                "Could not get original server handle for trfc_handle = " + conn.rfc_handle);
                        }
                        communicationHandle = originalHandle;
                    }

                    try
                    {
                        //retrieving communication partner attributes
                        JCO.Structure rfcsi = (new RfcSystemInfo()).clientExecute(communicationHandle);
                        communicationHandle.kernel_rel = rfcsi.getString("RFCKERNRL");
                        communicationHandle.partner_rel = rfcsi.getString("RFCSAPRL");
                        communicationHandle.partner_type = rfcsi.getString("RFCDATABS").length() == 0 ? "E" : "3";

                        // carry on all missing attributes from server handle if possible
                        handleAttributes.kernel_rel = communicationHandle.kernel_rel;
                        handleAttributes.partner_rel = communicationHandle.partner_rel;
                        handleAttributes.partner_type = communicationHandle.partner_type;
                    }
                    catch(RfcException re)
                    {
                        // A failed query is only traced. partner_rel stays null, and the
                        // attributes are built without it.
                        Trc.criticalTrace("RfcException while querying missing attributes on [" + handleAttributes.hrfc + "]", re);
                    }
                }
                else
                    updateAttributes = true;
            }
            attributes.partner_rel = handleAttributes.partner_rel;
            attributes.kernel_rel = handleAttributes.kernel_rel;

            // Cleared here and decided again further down from the state of this handle.
            changeConverter = false;
            if(handleAttributes.partner_type == null)
            {
                attributes.partner_type = 'E';
                // For a client whose partner type and charset are both unknown, the codepage is
                // borrowed from the master connection of its pool. A connection that is not a
                // JCO.Client or not pooled, or any other failure, is silently skipped.
                if(handleAttributes.charset == null && handleAttributes.rfc_role == 'C')
                {
                    // In the case we cannot determine the remote codepage,
                    // we will use the ones from the client used to create the pool
                    try
                    {
                        JCO.Client client = (JCO.Client) conn;
                        if(client.isPooled())
                        {
                            handleAttributes.charset = client.pool.master.attributes.partner_codepage;
                            if(handleAttributes.communication_cp == null)
                                handleAttributes.communication_cp = client.pool.master.attributes.partner_codepage;
                        }
                    }
                    catch(Exception e) { }
                }
                updateAttributes = true;
            }
            else
                attributes.partner_type = handleAttributes.partner_type.charAt(0);

            // With pcs 2 the own codepage is the handle's own codepage. In every other case the
            // single communication codepage is used in both directions.
            if(handleAttributes.pcs == 2)
            {
                attributes.own_codepage = handleAttributes.codepage;
            }
            else
            {
                attributes.own_codepage = handleAttributes.communication_cp;
            }
            attributes.partner_codepage = handleAttributes.communication_cp;
            attributes.trace = handleAttributes.trace ? 'X' : ' ';
            attributes.rfc_role = handleAttributes.rfc_role;
            attributes.own_type = handleAttributes.own_type == null ? 'E' : handleAttributes.own_type.charAt(0);

            try
            {
                // The conversation id bytes are decoded as ASCII. The catch cannot fire for that
                // charset name, which every Java runtime supports.
                attributes.CPIC_convid = new String(handleAttributes.conv_id, "ASCII");
            }
            catch(UnsupportedEncodingException uee)
            {
                // this should never occur
            }

            attributes.connectionID = handleAttributes.rfc_uuid;

            // mark converter to be renewed
            if(handleAttributes.changeComm_cp || handleAttributes.unicodeHeader != null || updateAttributes)
                changeConverter = true;

            // Determine the partner codepage.
            Codepage.CPMap receiveCodepage = getCodepage(attributes.partner_codepage, handleAttributes.pcs, attributes.ISO_language);
            // Determine the own codepage.
            Codepage.CPMap sendCodepage = Codepage.getCPMap(attributes.own_codepage);
            if(sendCodepage == null)
            {
                sendCodepage = receiveCodepage;
            }
            attributes.own_charset = sendCodepage.encoding;
            attributes.own_encoding = sendCodepage.mimeCharset;
            // Bytes per character follow the resolved map: 2 for a two-byte codepage, otherwise 1,
            // for each side separately.
            attributes.own_bytes_per_char = sendCodepage.is2byte ? (byte)2 : (byte)1;
            attributes.partner_charset = receiveCodepage.encoding;
            attributes.partner_encoding = receiveCodepage.mimeCharset;
            attributes.partner_bytes_per_char = receiveCodepage.is2byte ? (byte)2 : (byte)1;
            if(attributes.partner_codepage == null)
                attributes.partner_codepage = receiveCodepage.codepage;

            //  Compare the received codepage with the one cached in the client attributes
            if(conn.attributes != null && conn.attributes.rfc_role == 'C')
            {
                if(conn.attributes.partner_type == 'E' && !conn.attributes.partner_codepage.equals(attributes.partner_codepage))
                    conn.properties.setProperty(JCO_CODEPAGE, attributes.partner_codepage);
                else if(traceLevel > 0 && conn.attributes.partner_type == '3' && !conn.attributes.partner_codepage.equals(attributes.partner_codepage))
                    trace(1, (new FastStringBuffer(120))
                          .append("WARNING: The received codepage does not match to the one cached in the attributes:")
                          .append(" jco.client.lang=").append(conn.getProperty(JCO_LANG))
                          .append("; cached partner codepage is ").append(conn.attributes.partner_codepage)
                          .append("; received partner codepage is ").append(attributes.partner_codepage)
                          .append(". If the received codepage does not fit to the language it is necessary to update the SAP backend.")
                          .toString());
            }

            conn.attributes = attributes;

            // An existing converter is updated in place, so TableParameters that already hold it
            // see the new codepages. The third argument is true when the handle's intformat is 1.
            if(converter != null)
                converter.update(receiveCodepage.codepage, sendCodepage.codepage, 1 == handleAttributes.intformat);
            else
                converter = new Converter(receiveCodepage.codepage, sendCodepage.codepage, 1 == handleAttributes.intformat);
        }
    }

    /**
    *  Implements the client specific part of the middleware layer.
    *  All methods of this class should be called by class {@link JCO.Client} only.
     */
    public class Client extends Connection implements IMiddleware.IClient
    {
        /**
         * Filled by initialize and used by connect. reset runs initialize again before
         * reconnecting, which reloads these options from the client's properties.
         */
        RfcOptions logonParams;

        Client()
        {
            logonParams = new RfcOptions();
        }

        /**
        * Documents all client specific middleware properties.
        * @see IMiddleware for details
        */
        public String[][] getPropertyInfo()
        {
            return pinfoClient;
        }

        /**
         * Sets up the Java Rfc engine for a new client.
         * @param client The client to be initialized.
         * @param params Additional parameters, which shadow the parameters of the client itself.
         */
        public void initialize(JCO.Client client, Properties params)
        {
            // Rewrites params as it goes: it sets jco.client.type to B, A or the first character
            // of the given type, moves any router prefix from the host key into
            // jco.client.saprouter, and adds SNC defaults. It then loads every jco.client.* entry
            // into logonParams and validates them, reporting engine errors as JCO.Exception.
            String routerString = findProperty(JCO_SAPROUTER, params);
            boolean noRouterProperty = (routerString == null);
            // A missing type counts as "3". Only the first character of the value decides the
            // branch.
            String value = findProperty(JCO_TYPE, params);
            if(value == null)
                value = "3";
            String host;
            switch(value.charAt(0))
            {
                case '3': { //- R/3
                        String r3name = findProperty(JCO_R3NAME, params);
                        // With an R/3 name the logon goes through the message server (type "B",
                        // host from MSHOST). Without one it is a direct application-server logon
                        // (type "A", host from ASHOST).
                        if(r3name != null)
                        {   //- Logon Group
                            params.put(JCO_TYPE, "B");
                            /* 
                             * The MSHOST can be specified. If we find a router string
                             * and know no router string from the JCO_SAPROUTER parameter, we
                             * remove the router string from the MSHOST parameter.
                             */
                            host = findProperty(JCO_MSHOST, params);
                            if(host != null && routerString == null)
                            {
                                routerString = extractRouterString(host);
                                if(routerString != null)
                                {
                                    removeProperty(JCO_MSHOST, params);
                                    // For example an MSHOST of "/H/gw/H/ms" leaves MSHOST as "ms"
                                    // and routerString as "/H/gw".
                                    params.put(JCO_MSHOST, getPlainHost(host, routerString.length()+3));
                                }
                            }
                        }
                        else
                        {    //- Direct application server
                            params.put(JCO_TYPE, "A");
                            /* 
                             * If we find a router string in the ASHOST and know
                             * no router string from the JCO_SAPROUTER parameter, we
                             * remove the router string from the ASHOST parameter.
                             */
                            host = findProperty(JCO_ASHOST, params);
                            // A missing ASHOST gives a null host, which extractRouterString turns
                            // into a null router string, so nothing is rewritten.
                            if(routerString == null)
                            {
                                routerString = extractRouterString(host);
                                if(routerString != null)
                                {
                                    removeProperty(JCO_ASHOST, params);
                                    params.put(JCO_ASHOST, getPlainHost(host, routerString.length()+3));
                                }
                            }
                        }
                    }
                    break;
                default: { //- external
                        // Any type other than '3' is cut to its first character, so "External" is
                        // stored as "E". GWHOST is then checked for a router prefix.
                        params.put(JCO_TYPE, value.substring(0, 1));
                        /* If we find a router string in the GWHOST and know
                         * no router string from the JCO_SAPROUTER parameter, we
                         * remove the router string from the GWHOST parameter.
                         */
                        host = findProperty(JCO_GWHOST, params);
                        if(routerString == null)
                        {
                            routerString = extractRouterString(host);
                            if(routerString != null)
                            {
                                removeProperty(JCO_GWHOST, params);
                                params.put(JCO_GWHOST, getPlainHost(host, routerString.length()+3));
                            }
                        }
                    }
                    break;
            }

            //  In case the JCO_SAPROUTER parameter was not set
            //  and the router string has been extracted from a
            //  host parameter, we set the JCO_SAPROUTER parameter
            //  to the new value.
            if(noRouterProperty && routerString != null)
            {
                params.put(JCO_SAPROUTER, routerString);
            }
            String snc_mode = findProperty(JCO_SNC_MODE, params);
            // SNC is on only for the exact value "1". It then gets quality of protection "8" and
            // the middleware-level SNC library when the client did not set them.
            if(snc_mode!=null && snc_mode.equals("1"))
            {
                if(findProperty(JCO_SNC_QOP, params) == null)
                    params.put(JCO_SNC_QOP, "8");

                if(findProperty(JCO_SNC_LIBRARY, params) == null)
                {
                    String middlewareValue = getProperty(JCO_SNC_LIB);
                    if(null!=middlewareValue)
                        params.put(JCO_SNC_LIBRARY, middlewareValue);
                }
            }
            try
            {
                // Only keys that start with jco.client. are copied into the options, and
                // checkParameters throws when the combination is not valid.
                logonParams.setProperties(params, "jco.client.");
                logonParams.checkParameters();
            }
            catch(RfcException re)
            {
                throw generateJCoException(re);
            }
            // Allocation type 1 is used for a JRA connection, 2 for a pooled client and 3 in every
            // other case.
            logonParams.setAllocationType(toBoolean(findProperty(JCO_JRA_CONN, params)) ? (byte) 1 : (client.pool != null ? (byte) 2 : (byte) 3));
            
            // The client keeps the string form of the options, which connection traces and
            // Server.accept's trace use.
            client.conn_params = logonParams.toString();
        }
        
        /**
        * Opens the physical connection to the SAP system.
        * @param client JCO.Client points to the data structure the sapjco client uses.
        */
        public void connect(JCO.Client client)
        {
            // Needs initialize to have filled logonParams. A zero handle from RfcOpen is a logon
            // failure (JCO.Exception 103). Attributes are fetched right away only when getsso2 is
            // set, so the new ticket is available at once; otherwise execute builds them on first
            // use.
            long tstart = 0, ttotal = 0, tmiddleware = 0;

            ttotal = System.currentTimeMillis();

            if(traceLevel > 2)
                trace(3, "Connect before RfcOpen(" + logonParams + ')');

            //  Open the connection
            tstart = System.currentTimeMillis();
            long handle = RFC_HANDLE_NULL;
            try
            {
                handle = RfcApi.RfcOpen(logonParams);
            }
            catch(RfcException re)
            {
                if(traceLevel > 0)
                    trace(1, "Connect failed during logon in RfcOpen(" + logonParams + ')');
                
                throw generateJCoException(re);
            }
            
            if(traceLevel > 2)
                trace(3, "Connect after RfcOpen(" + logonParams + ")=" + handle);

            // Only the RfcOpen step counts as middleware time. ttotal is measured from the start
            // of the method.
            tmiddleware = System.currentTimeMillis() - tstart;

            if(handle == RFC_HANDLE_NULL)
                throw new JCO.Exception(103, "JCO_ERROR_LOGON_FAILURE", "Could not get a connection handle");
            else
            {
                client.rfc_handle = handle;
            }

            if(logonParams.isGetsso2())
                getAttributes(client);
            
            ttotal = System.currentTimeMillis() - ttotal;
            
            if(client.throughput != null)
            {
                synchronized(client.throughput)
                {
                    client.throughput.time_middleware += tmiddleware;
                    client.throughput.time_total += ttotal;
                }        
            }
        }
        /**
        * Closes the physical connection to the SAP system.
        * @param client JCO.Client points to the data structure the sapjco client uses.
        */
        public void disconnect(JCO.Client client)
        {
            MiddlewareJRfc.this.disconnect(client);
        }
        
        /**
        * Aborts the connection to the partner.
        * @param client Abap connection.
        * @param message Abort message.
        */
        public void abort(JCO.Client client, String message)
        {
            try
            {
                MiddlewareJRfc.this.abort(client, message);
            }
            catch(RfcException ex)
            {
                // There was no communication available, thus, nothing to raise at server side
            }
        }

        /**
        * Ensures that the client is in a clean status. That means, there is currently
        * no ABAP call with the client.
        */
        public void reset(JCO.Client client)
        {
            // Cases in order: no handle means nothing to do; a missing or unused control block
            // only drops the handle; a pending close disconnects. An R/3 partner with pcs 2 or
            // kernel release 463 or above is reset in place; every other partner is fully
            // reconnected.
            if(client.rfc_handle == RFC_HANDLE_NULL)
                return;

            RfcIoOpenCntl act_cntl = RfcIoControl.ab_rfccntl(client.rfc_handle);
            if(act_cntl == null || !act_cntl.used)
            {
                client.rfc_handle = RFC_HANDLE_NULL;
                return;
            }

            if(act_cntl.close_pending)
            {
                disconnect(client);
                return;
            }

            char partnerType = act_cntl.partner_type == null ? 'E' : act_cntl.partner_type.charAt(0);

            // A kernel release of 463 or higher makes the in-place reset available even when pcs
            // is not 2.
            int kernelRel = client.getAttributesInternal().getKernelReleaseNumber();

            if(partnerType == '3' && (act_cntl.pcs == 2 || kernelRel >= 463))
            {
                // Prepares the control block for the reset call that follows, which needs no
                // parameters or tables.
                act_cntl.ab_rfcreset_send();

                try
                {
                    if(traceLevel > 2)
                        trace(3, "Reset before RfcCleanupContext(" + client.rfc_handle + ')');
                    
                    RfcApi.RfcCallReceive(client.rfc_handle, "SYSTEM_RESET_RFC_SERVER", null, null, null, null);
                    
                    if(traceLevel > 2)
                        trace(3, "Reset after RfcCleanupContext(" + client.rfc_handle + ')');
                    
                    // The partner context was reset, so the handle no longer counts as identified
                    // and its cached client id is cleared.
                    act_cntl.identified = false;
                    act_cntl.th_client_id = null;    //      no well-known client id any more
                }
                catch(RfcException ex)
                {
                    // A closed connection during the reset is only disconnected, and the next use
                    // must reconnect. Any other engine failure reaches the caller as a
                    // JCO.Exception.
                    if((ex.getRc() == RfcRc.RFC_CLOSED))
                    {
                        disconnect(client);
                    }
                    else
                    {
                        throw generateJCoException(ex);
                    }
                }
            }
            else
            {
                // Reconnecting needs logonParams rebuilt from the client's stored properties,
                // because initialize rewrites the type and host keys.
                disconnect(client);
                initialize(client, client.properties);
                connect(client);
            }
        }

        /**
        * Tests, whether a client is still alive.
        * @param client Client to test.
        * @return <code>true</code> in the case the client is still alive and
        * <code>false</code> otherwise.
        */
        public boolean isAlive(JCO.Client client)
        {
            return MiddlewareJRfc.this.isAlive(client);
        }

        public void getAttributes(JCO.Client client)
        {
            super.getAttributes(client);
        }

        /**
        * executes a function module on the server side.
        * @param client Abap connection.
        * @param name Name of the function module to be executed.
        */
        public void execute(JCO.Client client, String name, JCO.ParameterList imp, JCO.ParameterList imptab, JCO.ParameterList exp, JCO.ParameterList exptab, String tid, String qname, int qcount)
        {
            // Chooses one of three modes. A queue name plus a TID gives a queued insert; a TID
            // alone gives a transactional insert with no exports; neither gives a synchronous
            // RfcCall followed by RfcReceive. It enforces a TID of at most 24 characters, a queue
            // name of at most 24 characters, and a TID whenever a queue is named.
            long tstart = 0, ttotal = 0, tmiddleware = 0;
            long tmarshall = 0, tunmarshall = 0;
            long receivedBytes = 0, sentBytes = 0;

            long now = 0;  // for calculation only

            boolean isTransactional = tid != null && tid.length() > 0;
            boolean isQueued = qname != null && qname.length() > 0;

            trace(1, "Executing " + name + " for handle " + client.rfc_handle);

            ttotal = System.currentTimeMillis();

            if(client.rfc_handle == RFC_HANDLE_NULL)
            {
                throw new JCO.Exception(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfc_handle==null encountered");
            }

            if(isTransactional && tid.length() > 24)
            {
                throw new JCO.Exception(108, "JCO_ERROR_INTERNAL", "Incorrect size of TID encountered");
            }

            if(isQueued)
            {
                if(!isTransactional)
                {
                    throw new JCO.Exception(108, "JCO_ERROR_INTERNAL",
                                            "Missing TID in queued transaction processing");
                }
                if(qname.length() > 24)
                {
                    throw new JCO.Exception(108, "JCO_ERROR_INTERNAL",
                                            "Incorrect size of queue name encountered");
                }
            }
            try
            {
                //  Set up the attributes and the converter on first use
                if(converter == null)
                    getAttributes(client);

                int i;

                tstart = System.currentTimeMillis();

                IRfcParameter[] imports_rfc = null, importChangings_rfc = null;
                IRfcParameter[] exports_rfc = null, exportChangings_rfc = null;
                TableParameter[] importTables_rfc = null, exportTables_rfc = null;

                // Import entries with flag bit 2 are sent as changing parameters and the rest as
                // plain imports. Entries masked out by getParameter are dropped, and an empty list
                // leaves its array null.
                if(imp != null)
                {
                    ArrayList imports = new ArrayList(imp.num_fields);
                    ArrayList importChangings = new ArrayList(imp.num_fields);
                    for(i = 0; i < imp.num_fields; i++)
                    {
                        IRfcParameter param = getParameter(imp, i);
                        if(param != null)
                        {
                            if((imp.flags[i] & 2) != 0)
                                importChangings.add(param);
                            else
                                imports.add(param);
                        }
                    }

                    if(imports.size() > 0)
                    {
                        imports_rfc = new IRfcParameter[imports.size()];
                        imports_rfc = (IRfcParameter[]) imports.toArray(imports_rfc);
                    }

                    if(importChangings.size() > 0)
                    {
                        importChangings_rfc = new IRfcParameter[importChangings.size()];
                        importChangings_rfc = (IRfcParameter[]) importChangings.toArray(importChangings_rfc);
                    }
                }

                if(imptab != null)
                {
                    ArrayList importTables = new ArrayList(imptab.num_fields);
                    for(i = 0; i < imptab.num_fields; i++)
                    {
                        // A table is sent only when neither flag bit 0x20 nor 0x10 is set. Each
                        // TableParameter uses the connection's converter.
                        if((imptab.flags[i] & 0x20) == 0 && (imptab.flags[i] & 0x10) == 0)
                            importTables.add(new TableParameter((JCO.Table) imptab.odata[imptab.oindex[i]], imptab.name[i], converter));
                    }
                    if(importTables.size() > 0)
                    {
                        importTables_rfc = new TableParameter[importTables.size()];
                        importTables_rfc = (TableParameter[]) importTables.toArray(importTables_rfc);
                    }
                }

                // Transactional and queued calls return nothing, so their export arrays stay null.
                if(!isTransactional)
                {
                    if(exp != null)
                    {
                        ArrayList exports = new ArrayList(exp.num_fields);
                        ArrayList exportChangings = new ArrayList(exp.num_fields);
                        for(i = 0; i < exp.num_fields; i++)
                        {
                            IRfcParameter param = getParameter(exp, i);
                            if(param != null)
                            {
                                // On the export side, flag bit 1 marks the changing entries that
                                // are read back.
                                if((exp.flags[i] & 1) != 0)
                                    exportChangings.add(param);
                                else
                                    exports.add(param);
                            }
                        }

                        if(exports.size() > 0)
                        {
                            exports_rfc = new IRfcParameter[exports.size()];
                            exports_rfc = (IRfcParameter[]) exports.toArray(exports_rfc);
                        }

                        if(exportChangings.size() > 0)
                        {
                            exportChangings_rfc = new IRfcParameter[exportChangings.size()];
                            exportChangings_rfc = (IRfcParameter[]) exportChangings.toArray(exportChangings_rfc);
                        }
                    }

                    if(exptab != null)
                    {
                        ArrayList exportTables = new ArrayList(exptab.num_fields);
                        for(i = 0; i < exptab.num_fields; i++)
                        {
                            if((exptab.flags[i] & 0x20) == 0 && (exptab.flags[i] & 0x10) == 0)
                                exportTables.add(new TableParameter((JCO.Table) exptab.odata[exptab.oindex[i]], exptab.name[i], converter));
                        }
                        if(exportTables.size() > 0)
                        {
                            exportTables_rfc = new TableParameter[exportTables.size()];
                            exportTables_rfc = (TableParameter[]) exportTables.toArray(exportTables_rfc);
                        }
                    }
                    else
                        exportTables_rfc = importTables_rfc;
                }

                now = System.currentTimeMillis();
                // Marshalling time covers building the parameter arrays. tstart is reset so the
                // engine calls are timed separately.
                tmarshall = now - tstart;
                tstart = now;

                if(client.passport_bytes != null)
                {
                    if(traceLevel > 2)
                        trace(3, "Execute before RfcSetClientId(" + client.rfc_handle + ", " + client.passport_bytes.length + ')');

                    // The passport bytes are attached before any call mode, so the partner
                    // receives them with this request.
                    RfcApi.RfcSetClientId(client.rfc_handle, client.passport_bytes);

                    if(traceLevel > 2)
                        trace(3, "Execute after RfcSetClientId(" + client.rfc_handle + ", " + client.passport_bytes.length + ')');
                }

                if(isQueued)
                {
                      if(traceLevel > 2)
                      {
                        FastStringBuffer buf = new FastStringBuffer();
                        buf.append("Execute before RfcQueueInsert(").append(client.rfc_handle).append(", ");
                        buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
                        buf.append(", ").append(importTables_rfc == null ? "null" : Integer.toString(importTables_rfc.length));
                        buf.append(", ").append(qname).append(", ").append(qcount).append(", ").append(tid).append(')');
                        trace(3, buf.toString());
                        if(imports_rfc != null && traceLevel > 4)
                          for(i = 0; i < imports_rfc.length; i++)
                            trace(5, "Sent Parameter " + imports_rfc[i].getName());
                        if(importTables_rfc != null && traceLevel > 4)
                          for(i = 0; i < importTables_rfc.length; i++)
                            trace(5, "Sent Table " + importTables_rfc[i].getName());
                      }

                      // Only the bytes sent are counted, because queued calls receive no data.
                      RfcApi.RfcQueueInsert(client.rfc_handle, name, imports_rfc, importTables_rfc, qname, qcount, tid);

                      if(client.throughput != null || monitorOn)
                      {
                          sentBytes = countBytes(imports_rfc, null, importTables_rfc);
                      }

                      if(traceLevel > 2)
                      {
                        FastStringBuffer buf = new FastStringBuffer();
                        buf.append("Execute after RfcQueueInsert(").append(client.rfc_handle).append(", ");
                        buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
                        buf.append(", ").append(importTables_rfc == null ? "null" : Integer.toString(importTables_rfc.length));
                        buf.append(", ").append(qname).append(", ").append(qcount).append(", ").append(tid).append(')');
                        trace(3, buf.toString());
                      }
                }
                else if(isTransactional)
                {
                      if(traceLevel > 2)
                      {
                        FastStringBuffer buf = new FastStringBuffer();
                        buf.append("Execute before RfcIndirectCall(").append(client.rfc_handle).append(", ");
                        buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
                        buf.append(", ").append(importTables_rfc == null ? "null" : Integer.toString(importTables_rfc.length));
                        buf.append(", ").append(tid).append(')');
                        trace(3, buf.toString());
                        if(imports_rfc != null && traceLevel > 4)
                          for(i = 0; i < imports_rfc.length; i++)
                            trace(5, "Sent Parameter " + imports_rfc[i].getName());
                        if(importTables_rfc != null && traceLevel > 4)
                          for(i = 0; i < importTables_rfc.length; i++)
                            trace(5, "Sent Table " + importTables_rfc[i].getName());
                      }

                      // The transactional path uses the queue insert with no queue name and a
                      // count of 0, although its trace text names RfcIndirectCall.
                      RfcApi.RfcQueueInsert(client.rfc_handle, name, imports_rfc, importTables_rfc, null, 0, tid);

                      if(client.throughput != null || monitorOn)
                      {
                          sentBytes = countBytes(imports_rfc, null, importTables_rfc);
                      }

                      if(traceLevel > 2)
                      {
                        FastStringBuffer buf = new FastStringBuffer();
                        buf.append("Execute after RfcIndirectCall(").append(client.rfc_handle).append(", ");
                        buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
                        buf.append(", ").append(importTables_rfc == null ? "null" : Integer.toString(importTables_rfc.length));
                        buf.append(", ").append(tid).append(')');
                        trace(3, buf.toString());
                      }
                }
                else
                {
                      if(traceLevel > 2)
                      {
                        FastStringBuffer buf = new FastStringBuffer();
                        buf.append("Execute before RfcCall(").append(client.rfc_handle).append(", ");
                        buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
                        buf.append(", ").append(importChangings_rfc == null ? "null" : Integer.toString(importChangings_rfc.length));
                        buf.append(", ").append(importTables_rfc == null ? "null" : Integer.toString(importTables_rfc.length)).append(')');
                        trace(3, buf.toString());
                        if(imports_rfc != null && traceLevel > 4)
                          for(i = 0; i < imports_rfc.length; i++)
                            trace(5, "Sent Parameter " + imports_rfc[i].getName());
                        if(importTables_rfc != null && traceLevel > 4)
                          for(i = 0; i < importTables_rfc.length; i++)
                            trace(5, "Sent Table " + importTables_rfc[i].getName());
                      }

                      RfcApi.RfcCall(client.rfc_handle, name, imports_rfc, importChangings_rfc, importTables_rfc);

                      if(client.throughput != null || monitorOn)
                      {
                          sentBytes = countBytes(imports_rfc, importChangings_rfc, importTables_rfc);
                      }

                      if(traceLevel > 2)
                      {
                        FastStringBuffer buf = new FastStringBuffer();
                        buf.append("Execute after RfcCall(").append(client.rfc_handle).append(", ");
                        buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
                        buf.append(", ").append(importChangings_rfc == null ? "null" : Integer.toString(importChangings_rfc.length));
                        buf.append(", ").append(importTables_rfc == null ? "null" : Integer.toString(importTables_rfc.length)).append(')');
                        trace(3, buf.toString());
                      }

                      if(traceLevel > 2)
                      {
                        FastStringBuffer buf = new FastStringBuffer();
                        buf.append("Execute before RfcReceive(").append(client.rfc_handle).append(", ");
                        buf.append(name).append(", ").append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length));
                        buf.append(", ").append(exportChangings_rfc == null ? "null" : Integer.toString(exportChangings_rfc.length));
                        buf.append(", ").append(exportTables_rfc == null ? "null" : Integer.toString(exportTables_rfc.length)).append(')');
                        trace(3, buf.toString());
                        if(exports_rfc != null && traceLevel > 4)
                          for(i = 0; i < exports_rfc.length; i++)
                            trace(5, "Expecting Parameter " + exports_rfc[i].getName());
                        if(exportTables_rfc != null && traceLevel > 4)
                          for(i = 0; i < exportTables_rfc.length; i++)
                            trace(5, "Expecting Table " + exportTables_rfc[i].getName());
                      }

                      // Export values and tables are filled in place inside the objects built
                      // above.
                      RfcApi.RfcReceive(client.rfc_handle, exports_rfc, exportChangings_rfc, exportTables_rfc);
                      
                      // Runs only if the previous getAttributes asked for it. This must happen
                      // after the receive, which can deliver the partner's codepage details.
                      if(changeConverter)
                          getAttributes(client);

                      if(client.throughput != null || monitorOn)
                      {
                          receivedBytes = countBytes(exports_rfc, exportChangings_rfc, exportTables_rfc);
                      }

                      if(traceLevel > 2)
                      {
                        FastStringBuffer buf = new FastStringBuffer();
                        buf.append("Execute after RfcReceive(").append(client.rfc_handle).append(", ");
                        buf.append(name).append(", ").append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length));
                        buf.append(", ").append(exportChangings_rfc == null ? "null" : Integer.toString(exportChangings_rfc.length));
                        buf.append(", ").append(exportTables_rfc == null ? "null" : Integer.toString(exportTables_rfc.length)).append(')');
                        trace(3, buf.toString());
                      }

                      //set all rows to the first row of the table, thus enabling legacy code
                      //that does not use the row properly.
                      if(exportTables_rfc != null)
                      {
                          for(i = 0; i < exportTables_rfc.length; i++)
                          {
                              // Each returned table is set back to row 0.
                              exportTables_rfc[i].table.row = 0;
                          }
                      }
                }

                tmiddleware = System.currentTimeMillis() - tstart;
            }
            catch(RfcException re)
            {
                // RFC_EXCEPTION means the function module raised an ABAP exception; it becomes a
                // JCO.AbapException that keeps the message details. Every other code goes through
                // generateJCoException.
                int rc = re.getRc();
                if(rc == RfcRc.RFC_EXCEPTION)
                {
                    throw new JCO.AbapException(re.getMessage(), re.getMessageClass(), re.getMessageType(), re.getMessageNumber(), re.getMessageParameters());
                }
                throw generateJCoException(re);
            }
            finally
            {
                // Runs on failure too, so failed calls still add to num_calls, and the timings of
                // steps that were never reached add 0. tunmarshall is never set in this method and
                // always adds 0.
                ttotal = System.currentTimeMillis() - ttotal;

                if(client.throughput != null)
                {
                    synchronized(client.throughput)
                    {
                        client.throughput.num_calls++;
                        client.throughput.time_marshall += tmarshall;
                        client.throughput.time_middleware += tmiddleware;
                        client.throughput.time_unmarshall += tunmarshall;
                        client.throughput.time_total += ttotal;
                        client.throughput.num_sent_bytes += sentBytes;
                        client.throughput.num_received_bytes += receivedBytes;
                    }
                }         

                // These fields hold only the last call's values and are overwritten each time,
                // while the throughput totals keep adding up.
                if(monitorOn)
                {
                    client.time_middleware = tmiddleware;
                    client.time_total = ttotal;
                    client.num_sent_bytes = sentBytes;
                    client.num_received_bytes = receivedBytes;
                }
            }
        }

        /**
        * Confirm a transaction id.
        * @param client Abap connection.
        * @param tid Transaction id to be confirmed.
        */
        public void confirmTID(JCO.Client client, String tid)
        {
            // Confirms a TID that was sent earlier with execute on the same handle. Engine
            // failures become JCO.Exceptions.
            if(client.rfc_handle == RFC_HANDLE_NULL)
                throw new JCO.Exception(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfc_handle==null encountered");

            try
            {
                if(traceLevel > 2)
                {
                    FastStringBuffer buf = new FastStringBuffer();
                    buf.append("ConfirmTid before RfcConfirmTransId(").append(client.rfc_handle);
                    buf.append(", ").append(tid).append(')');
                    trace(3, buf.toString());
                }

                RfcApi.RfcConfirmTransId(client.rfc_handle, tid);
                
                if(traceLevel > 2)
                {
                    FastStringBuffer buf = new FastStringBuffer();
                    buf.append("ConfirmTid after RfcConfirmTransId(").append(client.rfc_handle);
                    buf.append(", ").append(tid).append(')');
                    trace(3, buf.toString());
                }
            }
            catch(RfcException re) { throw generateJCoException(re); }
        }
         /**
        * Create a transaction id.
        * @param client Abap connection
        * @return A transaction id
        */
        public String createTID(JCO.Client client)
        {
            // The engine creates the TID on the open handle. execute accepts TIDs of up to 24
            // characters.
            if(client.rfc_handle == RFC_HANDLE_NULL)
                throw new JCO.Exception(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfc_handle==null encountered");

            try
            {
                if(traceLevel > 2)
                {
                    FastStringBuffer buf = new FastStringBuffer();
                    buf.append("CreateTID before RfcCreateTransId(").append(client.rfc_handle);
                    buf.append(')');
                    trace(3, buf.toString());
                }

                String tid = RfcApi.RfcCreateTransID(client.rfc_handle);
                
                if(traceLevel > 2)
                {
                    FastStringBuffer buf = new FastStringBuffer();
                    buf.append("CreateTID after RfcCreateTransId(").append(client.rfc_handle);
                    buf.append(")=").append(tid);
                    trace(3, buf.toString());
                }

                return tid;
            }
            catch(RfcException re)
            {
                throw generateJCoException(re);
            }
        }
    }

    /**
     * Holds the gateway registration data for one listener group. Server.accept reads
     * registerParams from the group's middleware object, so that object must be a ListenerGroup.
     */
    public class ListenerGroup implements IMiddleware.IListenerGroup
    {
        RfcRegisterInfo registerParams;

        ListenerGroup()
        {
            registerParams = new RfcRegisterInfo();
        }

        /**
         * Fills registerParams from the jco.server.* keys, takes a router prefix from the gateway
         * host if no router was given, and switches SNC on when an SNC name is set. The returned
         * string is the text form of the registration data, key included.
         */
        public String initialize(Properties params, String key)
        {
            registerParams.tpname = findProperty(JCO_PROGID, params);
            registerParams.gwhost = findProperty(JCO_SERVER_GWHOST, params);
            registerParams.gwserv = findProperty(JCO_SERVER_GWSERV, params);
            registerParams.saprouter = findProperty(JCO_SERVER_SAPROUTER, params);
            registerParams.rfc_trace = toBoolean(findProperty(JCO_SERVER_TRACE, params));
            registerParams.snc_myname = findProperty(JCO_SERVER_SNC_MYNAME, params);

            //  In case the JCO_SERVER_SAPROUTER parameter was not set, we 
            //  try to extract the router string from the host name.
            if(registerParams.saprouter == null)
            {
                registerParams.saprouter = extractRouterString(registerParams.gwhost);
                if(registerParams.saprouter != null)
                {
                    registerParams.gwhost = getPlainHost(registerParams.gwhost, registerParams.saprouter.length()+3);
                }
            }

            // Setting an SNC name is what turns SNC on. No separate mode key exists for the
            // server.
            if(registerParams.snc_myname != null)
            {
                registerParams.snc_mode = true;
                String qop =  findProperty(JCO_SERVER_SNC_QOP, params);
                try
                {
                    // A missing or non-numeric QOP falls back to 8, because Byte.parseByte throws
                    // on both.
                    registerParams.snc_qop = Byte.parseByte(qop);
                }
                catch(Exception e)
                {
                    registerParams.snc_qop = 8;
                }

                registerParams.snc_lib =  findProperty(JCO_SERVER_SNC_LIBRARY, params);
                if(null==registerParams.snc_lib)
                {
                    registerParams.snc_lib =  getProperty(JCO_SNC_LIB);
                }
            }
            // Allocation type 1 is used for a JRA connection and 3 otherwise. Unlike the client,
            // there is no pooled choice.
            registerParams.allocationType = toBoolean(findProperty(JCO_JRA_CONN, params)) ? (byte) 1 : (byte) 3;
            registerParams.groupKey = key;
            return registerParams.toString();
        }
    }

    /**
    *  Implements the server specific part of the middleware layer.
    *  All methods of this class should be called by class {@link JCO.Server} only.
     */
    public class Server extends Connection implements IMiddleware.IServer, com.sap.mw.jco.rfc.MiddlewareRFC.Server
    {
        /**
         * A server has no own setup step; registration data comes from its ListenerGroup, and the
         * converter is built on the first getAttributes.
         */
        Server()
        {
        }

        /**
        * Documents all server specific middleware properties.
        * @see IMiddleware for details
        */
        public String[][] getPropertyInfo()
        {
            return pinfoServer;
        }

        /**
         * Does nothing; the registration parameters are set up by the listener group.
         * @param server The server to be initialized.
         * @param params Additional parameters, which shadow the parameters of the server itself.
         */
        public void initialize(JCO.Server server, Properties params)
        {
        }

        /**
        * Registers the server at the gateway.
        * @param server Server to be started.
        */
        public void accept(RequestListenerGroup group, JCO.Server server)
        {
            // Clears state bit 8 and the handle first, so a failed accept leaves the server marked
            // as not started. listen reads bit 8 before it fetches a function name.
            server.state &= ~8;
            server.rfc_handle = RFC_HANDLE_NULL;

            if(traceLevel > 2)
                trace(3, "Listen before RfcAccept(" + group.getController().conn_params + ')');

            long handle = RFC_HANDLE_NULL;
            try
            {
                // The group's middleware is cast to ListenerGroup, so the group must have been
                // created through getListenerGroupInterface.
                handle = RfcApi.RfcAccept(((ListenerGroup)group.middleware).registerParams);
            }
            catch (RfcException re)
            {
                if(traceLevel > 0)
                    trace(1, "Listen in RfcAccept throws " + re.toString());
                // An engine error in the program error group is reported as JCO_ERROR_PROGRAM
                // (101). Every other failure, including non-RFC throwables, is reported as a
                // server startup error (129).
                int excGroup = 129;
                String key = "JCO_ERROR_SERVER_STARTUP";
                if(re.getErrorGroup() == Trc.RFC_ERROR_PROGRAM)
                {
                    excGroup = 101;
                    key = "JCO_ERROR_PROGRAM";
                }
                throw new JCO.Exception(excGroup, key, "Could not start server: " + re.getMessage());
            }
            catch(Throwable t)
            {
                throw new JCO.Exception(129, "JCO_ERROR_SERVER_STARTUP", "Could not start server: " + t.getMessage());
            }
            
            if(traceLevel > 2)
                trace(3, "Listen after RfcAccept(" + group.getController().conn_params + ")=" + handle);

            // for a successful start
            server.rfc_handle = handle;
            // mark successful start
            server.setState((byte)(server.state | 2 | 8));
        }

        /**
        * Listens on the gateway for incoming connections.
        * @param server Server listening.
        * @param params Server parameters.
        */
        public void listen(JCO.Server server, String params)
        {
            // Runs one wait of up to wait_for_request_time seconds, then handles at most one
            // incoming request. Lost connections are cleaned up here rather than reported: the
            // session-closing callback runs, the connection handle is removed, and the handle is
            // closed and cleared.
            String functionModule = null;
            long handle = server.rfc_handle;

            if(handle == RFC_HANDLE_NULL)
                throw new JCO.Exception(133, "JCO_ERROR_INVALID_HANDLE", "Handle equals RFC_HANDLE_NULL encountered in listen.");

            int rc = 0;

            try
            {
                try
                {
                    rc = RfcApi.RfcListen(server.rfc_handle, wait_for_request_time);
                }
                catch(RfcException re)
                {
                    //  Get the return code and react appropriate.
                    int exrc = re.getRc();
                    // RFC_OK and RFC_RETRY arriving as exceptions mean no request came in. System
                    // exceptions and cancellation report an error close (true), a peer close
                    // reports a normal close (false), and every other code is traced and rethrown.
                    switch(exrc)
                    {
                        case RfcRc.RFC_OK:
                        case RfcRc.RFC_RETRY: // can be ignored
                            return;

                        case RfcRc.RFC_SYS_EXCEPTION:
                        case RfcRc.RFC_CANCELED:
                            server.sessionClosingInternal(re.getMessage(), true);
                            server.removeConnectionHandle();
                            RfcApi.RfcClose(server.rfc_handle);
                            server.rfc_handle = RFC_HANDLE_NULL;
                            return;

                        case RfcRc.RFC_CLOSED:
                            server.sessionClosingInternal("Session was closed by peer", false);
                            server.removeConnectionHandle();
                            RfcApi.RfcClose(server.rfc_handle);
                            server.rfc_handle = RFC_HANDLE_NULL;
                            return;

                        default:
                            trace(1, "Listen in exception: return code " + rfc_return_codes[exrc]);
                            throw generateJCoException(re);
                    }
                }
                catch(Throwable t)
                {
                    throw new JCO.Exception(102, "JCO_ERROR_COMMUNICATION", "Error during communication: " + t.getMessage());
                }

                //  Try to get the function module
                if(rc == RfcRc.RFC_OK && (server.state & 8) != 0)
                {
                  functionModule = RfcApi.RfcGetName(server.rfc_handle);

                  if(functionModule == null)
                  {
                    trace(1, "Listen after RfcListen(" + handle + ", " + wait_for_request_time + ")=" + rfc_return_codes[rc]);
                    trace(1, "Listen received null function module for " + handle);
                    // A call with no function name aborts the connection through Server.abort,
                    // which also tells the application.
                    abort(server, "Listen received null function module for " + handle);
                  }
                  else if(functionModule.equals("ARFC_DEST_SHIP"))
                  {
                      if(traceLevel > 2)
                          trace(3, "Listen calling handletRfcRequest(" + server.rfc_handle + ')');
                      
                      handletRfcRequest(server);
                      
                      if(traceLevel > 2)
                          trace(3, "Listen after handletRfcRequest(" + server.rfc_handle + ')');
                  }
                  else if(functionModule.equals("ARFC_DEST_CONFIRM") || functionModule.equals("API_CLEAR_TID"))
                  {
                      if(traceLevel > 2)
                          trace(3, "Listen calling handletRfcConfirm(" + server.rfc_handle + ')');
                      
                      handletRfcConfirm(server);
                      
                      if(traceLevel > 2)
                          trace(3, "Listen after handletRfcConfirm(" + server.rfc_handle + ')');
                  }
                  else
                  {
                     if(traceLevel > 2)
                         trace(3, "Listen calling dispatchRequest(" + handle + ", " + functionModule + ')');
                     
                     dispatchRequest(server, functionModule);
                     
                      if(traceLevel > 2)
                          trace(3, "Listen after dispatchRequest(" + handle + ", " + functionModule + ')');

                     //  the handle may have been closed during the dispatch
                     if( server.rfc_handle == RFC_HANDLE_NULL )
                     {
                         return;
                     }
                  }
                }
                else if(rc == RfcRc.RFC_CLOSED || rc == RfcRc.RFC_CANCELED || rc == RfcRc.RFC_SYS_EXCEPTION)
                {
                    server.removeConnectionHandle();
                    if(rc == RfcRc.RFC_CLOSED)
                    {
                        server.sessionClosingInternal("Session was closed by peer", false);
                        RfcApi.RfcClose(server.rfc_handle);
                    }
                    else
                    {
                        server.sessionClosingInternal("Connection closed by partner", true);
                        RfcApi.RfcClose(server.rfc_handle);
                    }
                    server.rfc_handle = RFC_HANDLE_NULL;
                }
            }
            catch(RfcException re)
            {
                int exrc = re.getRc();
                if(exrc == RfcRc.RFC_CLOSED)
                {
                    server.removeConnectionHandle();
                    server.sessionClosingInternal("Session was closed by peer", false);
                    RfcApi.RfcClose(server.rfc_handle);
                    server.rfc_handle = RFC_HANDLE_NULL;
                }
                else if(exrc == RfcRc.RFC_OK || exrc == RfcRc.RFC_RETRY) // can be ignored, retry later
                {
                }
                else    // all other errors are somewhat hairy
                {
                    trace(1, "Listen in exception: return code " + rfc_return_codes[exrc]);
                    throw generateJCoException(re);
                }
            }
        }

        /**
         * The connection handle is removed from the server before the shared disconnect closes it
         * and records the timing.
         */
        public void disconnect(JCO.Server server)
        {
            server.removeConnectionHandle();
            MiddlewareJRfc.this.disconnect(server);
        }

        /**
        * Aborts the connection to the partner.
        * @param server Abap connection.
        * @param message Abort message.
        */
        public void abort(JCO.Server server, String message)
        {
            // The application is told first, and errors thrown by its onSessionClose are only
            // traced. Removing the connection handle and aborting follow; a failure there goes to
            // the server exception listeners and is not thrown.
            try
            {
                server.sessionClosingInternal(message, true);
            }
            catch(Throwable th)
            {
                if(traceLevel > 0)
                {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    th.printStackTrace(pw);
                    pw.close();
                    trace(1, "APPLICATION ERROR: in onSessionClose(" + message + ", true)");
                    trace(1, sw.getBuffer().toString());
                }
            }
            try
            {
                server.removeConnectionHandle();
                MiddlewareJRfc.this.abort(server, message);
            }
            catch(Exception ex)
            {
                // There was no communication available, thus, nothing to raise at server side.
                // Inform the application only.
                JCO.fireServerExceptionOccurred(server, ex);
            }
        }

        /**
        * Tests, whether a server connection is still alive.
        * @param server Server to test.
        * @return <code>true</code> in the case the server is still alive and
        * <code>false</code> otherwise.
        */
        public boolean isAlive(JCO.Server server)
        {
            return MiddlewareJRfc.this.isAlive(server);
        }

        public void getAttributes(JCO.Server server)
        {
            super.getAttributes(server);
        }

        /**
         * Reads the COMMENT parameter and the DATA and STATE tables, and runs the stored calls
         * through playbackTRfc. It then sends the same objects back as the reply. Flag value 3
         * (state present and TID check) is chosen only when STATE was sent; otherwise 0.
         */
        protected void handletRfcRequest(JCO.Server server)
            throws RfcException
        {
                RfcIoOpenCntl act_cntl = RfcIoControl.ab_rfccntl(server.rfc_handle);
                int dwFlag = 0;
                IRfcParameter[] parameters = new IRfcParameter[1];
                TableParameter[] tables = new TableParameter[2];

                ARFCSDATA data = new ARFCSDATA(act_cntl, "DATA");
                ARFCSSTATE state = new ARFCSSTATE(act_cntl, "STATE");
                RfcChars comment = new RfcChars(act_cntl, "COMMENT", 72);

                tables[0] = data;
                tables[1] = state;
                parameters[0] = comment;

                RfcApi.RfcGetData(server.rfc_handle, parameters, null, tables);

                act_cntl.ab_rfccount(1);

                if(state.isActive())
                  dwFlag = 3;
                else
                  dwFlag = 0;

                playbackTRfc(act_cntl, data, dwFlag, state, comment.toString(), server);

                //  Send back the default values
                RfcApi.RfcSendData(server.rfc_handle, parameters, null, tables);
          }

        /**
         * Bit 1 of dwFlag means a STATE row is present; bit 2 means the TID is checked, and the
         * commit or rollback callbacks run. Without STATE the TID is 24 zeros and the user comes
         * from the handle. An inactive DATA table ends quietly; an empty one aborts with
         * RFC_CLOSED.
         */
        protected void playbackTRfc(RfcIoOpenCntl act_cntl,
            ARFCSDATA data, int dwFlag, ARFCSSTATE state, String comment, JCO.Server server)
        throws RfcException
        {
            String arfcUser = null;
            String arfcTid = null;

            if((dwFlag & 1) != 0)
            {
              if(!state.isActive())
                throw new RfcException(RfcRc.RFC_FAILURE, "With/Without state", Trc.RFC_ERROR_INTERNAL, "RFC_ERROR_INTERNAL", act_cntl.hrfc, true);
              // The ARFC user is read from column 8 and the TID from column 0 of the first STATE
              // row.
              JCO.Table table = state.getTable();
              table.firstRow();
              arfcUser = table.getString(8);
              arfcTid = table.getString(0);
            }
            else if(act_cntl != null)
            {
              arfcUser = act_cntl.userid;
              if((dwFlag & 2) != 0)
                throw new RfcException(RfcRc.RFC_FAILURE, "No State+NoTID+CheckTID", Trc.RFC_ERROR_INTERNAL, "RFC_ERROR_INTERNAL", act_cntl.hrfc, true);
              arfcTid = "000000000000000000000000";
            }
            else
            {
              arfcUser = "";
              if((dwFlag & 2) != 0)
                throw new RfcException(RfcRc.RFC_FAILURE, "NoHandle+No State+NoTID+CheckTID", Trc.RFC_ERROR_INTERNAL, "RFC_ERROR_INTERNAL", act_cntl.hrfc, true);
              arfcTid = "000000000000000000000000";
            }

            if(! data.isActive())
                return;

            int error = 0;

            // A logical unit of work with no rows is not executed. The handle is aborted, and
            // RFC_CLOSED tells listen to clean up the connection.
            int numRows = data.getNumRows();
            if(numRows == 0)
            {
                RfcApi.rfcAbort(act_cntl, "Empty LUW");
                throw new RfcException(RfcRc.RFC_CLOSED, "NoHandle+No State+NoTID+CheckTID", Trc.RFC_ERROR_INTERNAL, "RFC_ERROR_INTERNAL", act_cntl.hrfc, true);
            }

            // Knock-Out client by having already executed the tid before,
            //  and by protecting "second execution"
            if((dwFlag & 2) != 0)
            {
                // onCheckTID returning true gives 0 and the work runs. False gives 1, which skips
                // the playback without an error. An exception gives -1, which aborts the handle.
                try
                {
                    if(traceLevel > 2)
                        trace(3, "playbackTRfc calling onCheckTID(" + server.rfc_handle + ", " + arfcTid + ")");
                    
                    error = server.onCheckTID(arfcTid) ? 0 : 1;
                    
                    if(traceLevel > 2)
                        trace(3, "playbackTRfc after onCheckTID(" + server.rfc_handle + ", " + arfcTid + ")=" + error);
                }
                catch(Exception e)
                {
                    error = -1;
                }
            }
            else
                error = 0;

            // Knock-Out of playback execution
            if(error != 0)
            {
                // error 1 falls through to the end of the method, so handletRfcRequest still sends
                // the reply and the partner sees success without a rerun.
                if(error < 0)
                {
                    RfcApi.rfcAbort(act_cntl, "COMMUNICATION_FAILURE Cannot lock transaction");
                    throw new RfcException(RfcRc.RFC_CLOSED, "NoHandle+No State+NoTID+CheckTID", Trc.RFC_ERROR_INTERNAL, "RFC_ERROR_INTERNAL", act_cntl.hrfc, true);
                }
            }
            else {

               // Bit 0x20 marks playback for dispatchRequest, which then turns application
               // failures into RfcExceptions and sends no exports. The finally block clears it
               // again.
               server.setState((byte)(server.state | 0x20));
               try
               {
                   executePlayback(act_cntl, data, arfcUser, server);
    
                   // The commit runs only when the TID was checked. A failing onCommit aborts the
                   // handle and throws RFC_CLOSED.
                   if((dwFlag & 2) != 0)
                   {
                       try
                       {
                           if(traceLevel > 2)
                               trace(3, "playbackTRfc calling onCommit(" + server.rfc_handle + ", " + arfcTid + ")");
                           server.onCommit(arfcTid);
                       }
                       catch(Throwable e)
                       {
                           if (traceLevel > 0 || act_cntl.trace)
                           {
                               StringWriter sw = new StringWriter();
                               PrintWriter pw = new PrintWriter(sw);
                               e.printStackTrace(pw);
                               pw.flush();
                               FastStringBuffer text = new FastStringBuffer(120);
                               text.append("TRFC Error> server.onCommit(").append(arfcTid).append(") failed with application exception \n   ").append(sw.getBuffer().toString());
                               if(traceLevel > 0)
                                   JCO.fireTrace(1, text.toString());
                               if(act_cntl.trace)
                                   Trc.ab_rfctrc(text.toString());
                           }
                           String message = e.getMessage();
                           RfcApi.rfcAbort(act_cntl, "Commit fault: " + ((message == null) ? "no message" : message));
                           throw new RfcException(RfcRc.RFC_CLOSED, "Commit fault: " + ((message == null) ? "no message" : message), Trc.RFC_ERROR_INTERNAL, "RFC_ERROR_INTERNAL", act_cntl.hrfc, true);
                       }
                   }
               }
               // on a failed playback do a rollback
               catch(RfcException ex)
               {
                   try
                   {
                       if(traceLevel > 2)
                           trace(3, "playbackTRfc calling onRollback(" + server.rfc_handle + ", " + arfcTid + ")");
                       server.onRollback(arfcTid);
                   }
                   catch(Throwable e)
                   {
                       if (traceLevel > 0 || act_cntl.trace)
                       {
                           StringWriter sw = new StringWriter();
                           PrintWriter pw = new PrintWriter(sw);
                           e.printStackTrace(pw);
                           pw.flush();
                           FastStringBuffer text = new FastStringBuffer(120);
                           text.append("TRFC Error> server.onRollback(").append(arfcTid).append(") failed with application exception \n   ").append(sw.getBuffer().toString());
                           if(traceLevel > 0)
                               JCO.fireTrace(1, text.toString());
                           if(act_cntl.trace)
                               Trc.ab_rfctrc(text.toString());
                       }
                       String message = e.getMessage();
                       throw new RfcException(RfcRc.RFC_CLOSED, "Rollback fault: " + ((message == null) ? "no message" : message), Trc.RFC_ERROR_INTERNAL, "RFC_ERROR_INTERNAL", act_cntl.hrfc, true);
                   }
                   throw ex;
               }
               finally
               {
                   server.setState((byte)(server.state & ~0x20));
               }
            }
        }

        /**
         * Opens a playback handle over the DATA table and copies the original handle's logon and
         * codepage settings onto it. It then points server.rfc_handle at the playback handle, so
         * dispatchRequest and getAttributes work on the replayed calls. Calls are dispatched until
         * the engine throws; RFC_CLOSED is the normal end, and any other code aborts the original
         * handle.
         */
        private void  executePlayback(RfcIoOpenCntl org_cntl, ARFCSDATA data, String arfcUser, JCO.Server server)
            throws RfcException
        {
            RfcPlaybackInfo info = new RfcPlaybackInfo();
            long handle = RFC_HANDLE_NULL;

            info.itab_h = data;
            info.checkParameters();

            //  Open a new playback handle
            handle = RfcIoControl.ab_rfcaccept(RfcIoOpenCntl.RFC_TYPE_PLAYBACK, info);

            if(handle == RFC_HANDLE_NULL)
            {
                if(org_cntl.trace)
                    Trc.ab_rfctrc("TRFC Error> Could not open playback handle\n");
                throw new RfcException(RfcRc.RFC_FAILURE, "TRFC Error> ab_rfcaccept failed\n", Trc.RFC_ERROR_INTERNAL, "RFC_ERROR_INTERNAL", handle, true);
            }

            // A valid handle with no control block is reported against the original handle,
            // because the playback handle cannot be used.
            RfcIoOpenCntl act_cntl = RfcIoControl.ab_rfccntl(handle);
            if(act_cntl == null)
            {
                if(org_cntl.trace)
                    Trc.ab_rfctrc("TRFC Error> Playback handle [" + handle + "] OK but act_cntl is NULL\n");
                throw new RfcException(RfcRc.RFC_INVALID_HANDLE, "Invalid handle", Trc.RFC_ERROR_INTERNAL, "RFC_ERROR_INTERNAL", org_cntl.hrfc, true);
            }

            //  Copy the settings of the original handle to the playback handle.
            //  The user is taken from the state information if available.
            act_cntl.destination = org_cntl.destination;
            // The original conversation id is copied into the playback control block's own array,
            // so that array must be at least as long.
            System.arraycopy(org_cntl.conv_id, 0, act_cntl.conv_id, 0, org_cntl.conv_id.length);
            act_cntl.mandt = org_cntl.mandt;

            // A user taken from STATE takes priority. An empty or missing ARFC user falls back to
            // the original handle's user.
            if(arfcUser != null && arfcUser.length() > 0)
                act_cntl.userid = arfcUser;
            else
                act_cntl.userid = org_cntl.userid;

            act_cntl.lang = org_cntl.lang;
            act_cntl.codepage = org_cntl.codepage;
            act_cntl.intformat = org_cntl.intformat;
            act_cntl.communication_cp = org_cntl.communication_cp;
            act_cntl.pcs = org_cntl.pcs;
            act_cntl.real_pcs = act_cntl.pcs;
            act_cntl.trace = org_cntl.trace;
             //  htfRC points to the original rfm handle
            act_cntl.htRFC = org_cntl.hrfc;
            act_cntl.th_client_id = org_cntl.th_client_id;
            act_cntl.kernel_rel = org_cntl.kernel_rel;
            act_cntl.partner_rel = org_cntl.partner_rel;
            act_cntl.partner_type = org_cntl.partner_type;
            act_cntl.own_type = org_cntl.own_type;
            act_cntl.own_rel = org_cntl.own_rel;
            act_cntl.rfc_role = org_cntl.rfc_role;
            act_cntl.target = org_cntl.target;
            act_cntl.mysapsso2 = org_cntl.mysapsso2;

            try
            {
                //  Set the server handle, so that JCO can use it in the execute call.
                server.rfc_handle = act_cntl.hrfc;
                //  Dispatch the calls until the playback ends with an exception
                while(true)
                {
                    String funcName = null;
                    try
                    {
                        funcName = RfcGetName.ab_RfcDispatchLoc(act_cntl);
                    }
                    catch(RfcException re)
                    {
                        if(act_cntl.trace)
                            Trc.ab_rfctrc("TRFC> RfcGetName.ab_RfcDispatchLoc[" + handle + "] ex.getRC returned " + re.getRc() + "\n");
                        throw re;
                    }
                    if(funcName != null)
                    {
                        if(act_cntl.trace)
                           Trc.ab_rfctrc("TRFC> Call ["+handle+"] dispatched to: " + funcName + "\n");

                        dispatchRequest(server, funcName);
                    }
                }
            }
            catch(RfcException ex)
            {
                //  General failure of the playback
                int rfc_rc = ex.getRc();
                // RFC_CLOSED marks the end of the recorded calls and is swallowed. Any other code
                // aborts the original handle and is thrown again as RFC_CLOSED, keeping its
                // message, group and key.
                if(rfc_rc != RfcRc.RFC_CLOSED)
                {
                    if(org_cntl.trace)
                        Trc.ab_rfctrc("TRFC Error> playback ["+handle+"] exited with: " + ex.toString() + ". \n>>>>Abort.\n");
                    // If error occurs, abort the original handle
                    RfcApi.rfcAbort(org_cntl, ex.getMessage());
                    throw new RfcException(RfcRc.RFC_CLOSED, ex.getMessage(), ex.getErrorGroup(), ex.getKey(), server.rfc_handle, true);
                }
            }
            finally
            {
                //  Restore the server handle.
                server.rfc_handle = org_cntl.hrfc;
                RfcApi.RfcClose(handle);
            }
        }

        /**
         * Reads CALLID and TID (24 characters each) and confirms CALLID when it is not empty,
         * otherwise TID. Application failures in onConfirmTID and engine failures are only traced.
         * The empty reply is sent even when the application failed.
         */
        protected void handletRfcConfirm(JCO.Server server)
        {
            RfcIoOpenCntl act_cntl = RfcIoControl.ab_rfccntl(server.rfc_handle);

            IRfcParameter[] parameters = new IRfcParameter[2];
            RfcChars callid;
            RfcChars tid;

            callid = new RfcChars(act_cntl, "CALLID", 24);
            tid = new RfcChars(act_cntl, "TID", 24);

            parameters[0] = callid;
            parameters[1] = tid;

            try
            {
                RfcApi.RfcGetData(server.rfc_handle, parameters, null, null);

                try
                {
                    if(traceLevel > 2)
                        trace(3, "handletRfcConfirm calling onConfirm(" + server.rfc_handle + ", " + (callid.getLength() == 0 ? tid.toString() : callid.toString()) + ")");
                    
                    server.onConfirmTID(callid.getLength() == 0 ? tid.toString() : callid.toString());         
                }
                catch(Throwable t)
                {
                    trace(1, "onConfirm failed: " + t.toString());
                }
                act_cntl.ab_rfccount(0);

                RfcApi.RfcSendData(server.rfc_handle, null, null, null);
            }
            catch(RfcException e)
            {
                trace(1, "onConfirm failed: " + e.toString());
            }
         }

        /**
         * Handles one ordinary incoming call: attributes, SNC check, function lookup, RfcGetData
         * into the imports and tables, the application call, then RfcSendData with exports and
         * tables. Bit 4 is set while it runs. Outside playback, failures are answered to the
         * partner or end in an abort; in playback they are thrown as RfcException so playbackTRfc
         * rolls back.
         */
        protected void dispatchRequest(JCO.Server server, String functionModule)
            throws RfcException
        {
            long tstart = 0, ttotal = 0;
            long tmarshall = 0, tunmarshall = 0, tmiddleware = 0, now = 0, trequest = 0;
            long receivedBytes = 0, sentBytes = 0;
            long tstart_time = 0;

            JCO.Function function = null;

            tstart_time = ttotal = System.currentTimeMillis();

            try
            {
                if(traceLevel > 2)
                    trace(3, "Dispatching request for " + server.rfc_handle + ": " + functionModule);

                server.setState((byte)(server.state | 4));

                // Runs on every request, because each call may arrive on a different handle or
                // codepage, including a playback handle.
                getAttributes(server);

                if(traceLevel > 4)
                    trace(5, "DispatchRequest before RfcSncMode(" + server.rfc_handle + ')');
                
                boolean sncMode = RfcApi.RfcSncMode(server.rfc_handle);
                
                if(traceLevel > 4)
                    trace(5, "DispatchRequest after RfcSncMode(" + server.rfc_handle + ")=" + (sncMode ? "on" : "off"));
                
                if(sncMode)
                {
                    String sncPartnerName = RfcApi.RfcSncPartnerName(server.rfc_handle);
                    byte[] sncPartnerAclKey = RfcApi.RfcSncPartnerAclKey(server.rfc_handle);
                    // With SNC active, the partner's SNC name and ACL key must pass the server's
                    // authorization check. A refusal reaches the outer catch, which aborts the
                    // connection outside playback.
                    boolean authorized = server.checkAuthorization(functionModule, 0, sncPartnerName, sncPartnerAclKey);
                    if (!authorized)
                        throw new JCO.Exception(120, "JCO_ERROR_EXTENSION", "Not authorized to execute " + functionModule);
                }

                //  Search for the function. Should exist!
                try
                {
                    // Lookup failures and a missing function both become
                    // JCO_ERROR_FUNCTION_NOT_FOUND (123), which the outer catch then handles.
                    function = server.getFunction(functionModule);
                }
                catch(Exception e)
                {
                    String message = "Server repository could not create function template for '"
                        + functionModule + "' caused by: " + e.toString();
                    Trc.criticalTrace(message, e);
                    trace(3, message);
                    throw new JCO.Exception(123, "JCO_ERROR_FUNCTION_NOT_FOUND", message);
                }

                if(function == null)
                {
                    String message = "JCO.Server could not find server function '" + functionModule + '\'';
                    trace(3, message);
                    throw new JCO.Exception(123, "JCO_ERROR_FUNCTION_NOT_FOUND", message);
                }

                tstart = System.currentTimeMillis();

                JCO.ParameterList imp = function.getImportParameterList();
                JCO.ParameterList tab = function.getTableParameterList();
                IRfcParameter[] imports_rfc = null, importChangings_rfc = null;
                TableParameter[] tables_rfc = null;
                int i;

                if(imp != null)
                {
                    ArrayList imports = new ArrayList(imp.num_fields);
                    ArrayList importChangings = new ArrayList(imp.num_fields);
                    for(i = 0; i < imp.num_fields; i++)
                    {
                        IRfcParameter param = getParameter(imp, i);
                        if(param != null)
                        {
                            if((imp.flags[i] & 2) != 0)
                                importChangings.add(param);
                            else
                                imports.add(param);
                        }
                    }

                    if(imports.size() > 0)
                    {
                        imports_rfc = new IRfcParameter[imports.size()];
                        imports_rfc = (IRfcParameter[]) imports.toArray(imports_rfc);
                    }

                    if(importChangings.size() > 0)
                    {
                        importChangings_rfc = new IRfcParameter[importChangings.size()];
                        importChangings_rfc = (IRfcParameter[]) importChangings.toArray(importChangings_rfc);
                    }
                }

                if(tab != null)
                {
                    ArrayList tables = new ArrayList(tab.num_fields);
                    for(i = 0; i < tab.num_fields; i++)
                    {
                        if((tab.flags[i] & 0x20) == 0 && (tab.flags[i] & 0x10) == 0)
                            tables.add(new TableParameter((JCO.Table) tab.odata[tab.oindex[i]], tab.name[i], converter, i));
                    }
                    if(tables.size() > 0)
                    {
                        tables_rfc = new TableParameter[tables.size()];
                        tables_rfc = (TableParameter[]) tables.toArray(tables_rfc);
                    }
                }

                now = System.currentTimeMillis();
                tmarshall = now - tstart;
                tstart = now;

                if(traceLevel > 2)
                {
                    FastStringBuffer buf = new FastStringBuffer();
                    buf.append("DispatchRequest before RfcGetData(").append(server.rfc_handle).append(", ");
                    buf.append(functionModule).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
                    buf.append(", ").append(importChangings_rfc == null ? "null" : Integer.toString(importChangings_rfc.length));
                    buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
                    trace(3, buf.toString());
                }

                // Import and changing values and the table rows are unmarshalled straight into the
                // function's own parameter objects.
                RfcApi.RfcGetData(server.rfc_handle, imports_rfc, importChangings_rfc, tables_rfc);
                
                if(traceLevel > 2)
                {
                    FastStringBuffer buf = new FastStringBuffer();
                    buf.append("DispatchRequest after RfcGetData(").append(server.rfc_handle).append(", ");
                    buf.append(functionModule).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
                    buf.append(", ").append(importChangings_rfc == null ? "null" : Integer.toString(importChangings_rfc.length));
                    buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
                    trace(3, buf.toString());
                }

                //  If the partner's codepage has changed, the attributes and the converter
                //  are renewed; a known SSO ticket is kept.
                if(changeConverter)
                {
                    JCO.Attributes savedAttributes = server.attributes;
                    getAttributes(server);
                    if(server.attributes.sso_ticket == null && savedAttributes.sso_ticket != null)
                        server.attributes.sso_ticket = savedAttributes.sso_ticket;
                }

                now = System.currentTimeMillis();
                tmiddleware = now - tstart;
                tstart = now;

                // Tables the partner did not send get flags 0x18 and are dropped from the list.
                // Empty tables get bit 8 and stay; tables with rows have bit 8 cleared and stay.
                // If none remain, tables_rfc becomes null.
                if(tables_rfc != null)
                {
                    ArrayList tables = new ArrayList(tab.num_fields);
                    for(i = 0; i < tables_rfc.length; i++)
                    {
                        if(!tables_rfc[i].isActive())
                            tab.flags[tables_rfc[i].getIndex()] |= 0x18;
                        else
                        {
                            if(tables_rfc[i].getNumRows() == 0)
                            {
                                tab.flags[tables_rfc[i].getIndex()] |= 8;
                                tables.add(tables_rfc[i]);
                            }
                            else
                            {
                                tables.add(tables_rfc[i]);
                                tab.flags[tables_rfc[i].getIndex()] &= ~8;
                            }
                        }
                    }
                    if(tables.size() > 0)
                    {
                        tables_rfc = new TableParameter[tables.size()];
                        tables_rfc = (TableParameter[]) tables.toArray(tables_rfc);
                    }
                    else
                        tables_rfc = null;
                }

                if(server.throughput != null || monitorOn)
                {
                    receivedBytes = countBytes(imports_rfc, importChangings_rfc, tables_rfc);
                }

                if(traceLevel > 2)
                    trace(3, "DispatchRequest before RfcGetClientId(" + server.rfc_handle + ')');

                 // Kept on the server, so a callback through Server.execute sends the same
                 // passport back to the partner.
                 server.passport_bytes = RfcApi.RfcGetClientId(server.rfc_handle);

                if(traceLevel > 2)
                {
                    trace(3, "DispatchRequest after RfcGetClientId(" + server.rfc_handle + "), received " +
                        (server.passport_bytes == null ? "no passport" : ("passport with length " + server.passport_bytes.length)));
                }

                // beginCall runs only when throughput or monitoring is on, and endCall in the
                // finally block runs under the same condition.
                if(server.throughput != null || monitorOn)
                {
                    //- the information required for the onControl call
                    server.rfm_name = functionModule;
                    server.start_time = tstart_time;
                    server.beginCall();
                }

                if(traceLevel > 2)
                    trace(3, "DispatchRequest before JCO.Server.dispatchRequest " + functionModule);

                 try
                 {
                     //  Execute for the object and function.
                     server.dispatchRequest(function);
                 }
                 catch(JCO.AbapException jae)
                 {
                     trace(1, "dispatchRequest caught an application exception: " + jae.getMessage());
                     if((server.state & 0x20) != 0)
                     {
                         // Raise a system failure exception instead, thus preventing a commit
                         throw new RfcException(RfcRc.RFC_FAILURE, jae.getMessage(), Trc.RFC_ERROR_SYSTEM_FAILURE, "RFC_ERROR_SYSTEM_FAILURE", server.rfc_handle, false);
                     }
                     // if not playback, it is a synchronous communication: raise the exception
                     try
                     {
                         RfcApi.RfcRaiseErrorMessage(
                            server.rfc_handle,
                            jae.getKey(),
                            jae.getMessage(),
                            jae.getMessageClass(),
                            jae.getMessageType(),
                            jae.getMessageNumber(),
                            jae.getMessageParameters());
                     }
                     catch(RfcException re)
                     {
                         trace(1, "dispatchRequest: RaiseErrorMessage failed: " + re);
                     }
                     throw new DispatchException(MiddlewareJRfc.this);
                 }
                 catch(JCO.J2EEAbapException jjae)
                 {
                     trace(1, "dispatchRequest caught an application exception: " + jjae.getMessage());
                     if((server.state & 0x20) != 0)
                     {
                         // Raise a system failure exception instead, thus preventing a commit
                         throw new RfcException(RfcRc.RFC_FAILURE, jjae.getMessage(), Trc.RFC_ERROR_SYSTEM_FAILURE, "RFC_ERROR_SYSTEM_FAILURE", server.rfc_handle, false);
                     }
                     // if not playback, it is a synchronous communication: raise the exception
                     try
                     {
                         JCO.AbapException jae = jjae.getAbapException();
                         RfcApi.RfcRaiseErrorMessage(
                            server.rfc_handle,
                            jae.getKey(),
                            jae.getMessage(),
                            jae.getMessageClass(),
                            jae.getMessageType(),
                            jae.getMessageNumber(),
                            jae.getMessageParameters());
                     }
                     catch(RfcException re)
                     {
                         trace(1, "dispatchRequest: RaiseErrorMessage failed: " + re);
                     }
                     throw new DispatchException(MiddlewareJRfc.this);
                 }
                 catch(Exception e)
                 {
                     String message = e.getMessage();
                     trace(1, "dispatchRequest caught an application exception: " + (message == null ? e.toString() : message));
                     if((server.state & 0x20) != 0)
                     {
                         Trc.criticalTrace("Exception thrown by application running in JCo Server", e);
                         // Ensure no commits in playback mode by raising a system exception. The
                         // application behavior must then be analyzed with the trace information.
                         throw new RfcException(RfcRc.RFC_FAILURE, (message == null ? e.toString() : message), Trc.RFC_ERROR_SYSTEM_FAILURE, "RFC_ERROR_SYSTEM_FAILURE", server.rfc_handle, false);
                     }
                     // if not playback, it is a synchronous communication
                     if(function != null && function.getException(message) != null) {
                         try
                         {
                             RfcApi.RfcRaise(server.rfc_handle, message);
                         }
                         catch(RfcException re)
                         {
                             trace(1, "dispatchRequest: Raise failed: " + re);
                         }
                         throw new DispatchException(MiddlewareJRfc.this);
                     }
                     Trc.criticalTrace("Exception thrown by application running in JCo Server", e);
                     abort(server, (message == null ? e.toString() : message));
                     throw new DispatchException(MiddlewareJRfc.this);
                 }
                 catch(Error e)
                 {
                     String message = e.getMessage();
                     trace(1, "dispatchRequest caught an application error: " + (message == null ? e.toString() : message));
                     Trc.criticalTrace("Error thrown by application running in JCo Server", e);
                     if((server.state & 0x20) != 0)
                     {
                         // Ensure no commits in playback mode by raising a system exception. The
                         // application behavior must then be analyzed with the trace information.
                         throw new RfcException(RfcRc.RFC_FAILURE, (message == null ? e.toString() : message), Trc.RFC_ERROR_SYSTEM_FAILURE, "RFC_ERROR_SYSTEM_FAILURE", server.rfc_handle, false);
                     }
                     abort(server, (message == null ? e.toString() : message));
                     throw new DispatchException(MiddlewareJRfc.this);
                 }

                if(traceLevel > 2)
                    trace(3, "DispatchRequest after JCO.Server.dispatchRequest " + functionModule);

                now = System.currentTimeMillis();
                trequest = now - tstart;
                tstart = now;

                JCO.ParameterList exp = function.getExportParameterList();
                IRfcParameter[] exports_rfc = null, exportChangings_rfc = null;

                // Playback sends no exports, and tables_rfc is cleared so the table data is not
                // sent back a second time.
                if((server.state & 0x20) == 0)   // is skipped in playback
                {
                    if(exp != null)
                    {
                        ArrayList exports = new ArrayList(exp.num_fields);
                        ArrayList exportChangings = new ArrayList(exp.num_fields);
                        for(i = 0; i < exp.num_fields; i++)
                        {
                            IRfcParameter param = getParameter(exp, i);
                            if(param != null)
                            {
                                if((exp.flags[i] & 1) != 0)
                                    exportChangings.add(param);
                                else
                                    exports.add(param);
                            }
                        }

                        if(exports.size() > 0)
                        {
                            exports_rfc = new IRfcParameter[exports.size()];
                            exports_rfc = (IRfcParameter[]) exports.toArray(exports_rfc);
                        }

                        if(exportChangings.size() > 0)
                        {
                            exportChangings_rfc = new IRfcParameter[exportChangings.size()];
                            exportChangings_rfc = (IRfcParameter[]) exportChangings.toArray(exportChangings_rfc);
                        }
                    }

                    if(tables_rfc != null)
                    {
                         for(i = 0; i < tables_rfc.length; i++)
                         {
                             // Binds each TableParameter to the table object the parameter list
                             // holds now, so the reply carries that object's rows.
                             tables_rfc[i].setTable((JCO.Table)tab.odata[tab.oindex[tables_rfc[i].getIndex()]]);
                         }
                     }

                    now = System.currentTimeMillis();
                    tmarshall += (now - tstart);   // add marshalling of small RFC table headers
                    tstart = now;
                }
                else
                    tables_rfc = null;  // otherwise, tables_rfc will be sent once more in playback

                if(traceLevel > 2)
                {
                    FastStringBuffer buf = new FastStringBuffer();
                    buf.append("DispatchRequest before RfcSendData(").append(server.rfc_handle).append(", ");
                    buf.append(functionModule).append(", ").append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length));
                    buf.append(", ").append(exportChangings_rfc == null ? "null" : Integer.toString(exportChangings_rfc.length));
                    buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
                    trace(3, buf.toString());
                }
                // Called in playback too, with null arrays, so each replayed call still gets its
                // empty reply.
                RfcApi.RfcSendData(server.rfc_handle, exports_rfc, exportChangings_rfc, tables_rfc);

                if(server.throughput != null || monitorOn)
                {
                    sentBytes = countBytes(exports_rfc, exportChangings_rfc, tables_rfc);
                }

                if(traceLevel > 2)
                {
                    FastStringBuffer buf = new FastStringBuffer();
                    buf.append("DispatchRequest after RfcSendData(").append(server.rfc_handle).append(", ");
                    buf.append(functionModule).append(", ").append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length));
                    buf.append(", ").append(exportChangings_rfc == null ? "null" : Integer.toString(exportChangings_rfc.length));
                    buf.append(", ").append(tables_rfc == null ? "null" : Integer.toString(tables_rfc.length)).append(')');
                    trace(3, buf.toString());
                }
                tmiddleware += System.currentTimeMillis() - tstart;
            }
            catch(DispatchException de) {  /* abort has been done, nothing to do */ }
            catch(RfcException re) { throw re; }
            catch (Exception e)
            {
                // Other exceptions, including JCO.Exceptions from the SNC check or the function
                // lookup, go to the server listeners and the trace. They are then thrown as system
                // failures in playback, or otherwise answered with an abort.
                JCO.fireServerExceptionOccurred(server, e);
                String message = e.getMessage();
                trace(1, "dispatchRequest caught an exception: " + (message == null ? e.toString() : message));
                Trc.criticalTrace("Exception thrown in JCo Server", e);
                if((server.state & 0x20) != 0)
                {
                    throw new RfcException(RfcRc.RFC_FAILURE, (message == null ? e.toString() : message), Trc.RFC_ERROR_SYSTEM_FAILURE, "RFC_ERROR_SYSTEM_FAILURE", server.rfc_handle, false);
                }
                abort(server, (message == null ? e.toString() : message));
            }
            catch (Error e)
            {
                JCO.fireServerErrorOccurred(server, e);
                String message = e.getMessage();
                trace(1, "dispatchRequest caught an error: " + (message == null ? e.toString() : message));
                Trc.criticalTrace("Error thrown in JCo Server", e);
                if((server.state & 0x20) != 0)
                {
                    throw new RfcException(RfcRc.RFC_FAILURE, (message == null ? e.toString() : message), Trc.RFC_ERROR_SYSTEM_FAILURE, "RFC_ERROR_SYSTEM_FAILURE", server.rfc_handle, false);
                }
                abort(server, (message == null ? e.toString() : message));
            }
            finally
            {
                // The inner finally block clears bit 4 even if endCall or the throughput update
                // throws.
                ttotal = System.currentTimeMillis() - ttotal;

                try
                {
                    if(server.throughput != null)
                    {
                        synchronized(server.throughput)
                        {
                            server.throughput.num_calls++;
                            server.throughput.time_marshall += tmarshall;
                            server.throughput.time_unmarshall += tunmarshall;
                            server.throughput.time_middleware += tmiddleware;
                            server.throughput.time_handle_request += trequest;
                            server.throughput.time_total += ttotal;
                            server.throughput.num_sent_bytes += sentBytes;
                            server.throughput.num_received_bytes += receivedBytes;
                        }
                        // endCall runs at most once per call: here when only throughput is on, or
                        // in the monitoring block below.
                        if(!monitorOn)
                            server.endCall();
                    }
                    // Update server monitoring data
                    if(monitorOn)
                    {
                        server.time_handle_request = trequest;
                        server.time_middleware =  tmiddleware;
                        server.time_total = ttotal;
                        server.num_sent_bytes = sentBytes;
                        server.num_received_bytes = receivedBytes;
                        server.endCall();
                    }
                }
                finally
                {
                    server.setState((byte)(server.state & ~4));
                }
            }
        }

        /**
        * Calls the function back in the partner of the server's current request.
        */
        public void execute(JCO.Server server, JCO.Function function)
        {
            // The export table list is passed as null, so the function's table list is used both
            // to send and to receive.
            execute(server, function.getName(), function.getImportParameterList(), function.getTableParameterList(),
                    function.getExportParameterList(), null);
        }

        /**
        * executes a function module on the partner side.
        * @param server Abap connection.
        * @param name Name of the function module to be executed.
        */
        public void execute(JCO.Server server, String name, JCO.ParameterList imp, JCO.ParameterList imptab, JCO.ParameterList exp, JCO.ParameterList exptab)
        {
            // Calls a function back on the partner through the handle of the current request. This
            // is the client's synchronous path without TID or queue, so exports are always built,
            // and changeConverter can trigger getAttributes after the receive.
            long tstart = 0, ttotal = 0, tmiddleware = 0;
            long tmarshall = 0, tunmarshall = 0;
            long receivedBytes = 0, sentBytes = 0;

            long now = 0;  // for calculation only

            trace(1, "Executing " + name + " for handle " + server.rfc_handle);

            ttotal = System.currentTimeMillis();

            if(server.rfc_handle == RFC_HANDLE_NULL)
            {
                throw new JCO.Exception(121, "JCO_ERROR_NULL_HANDLE", "Invalid rfc_handle==null encountered");
            }

            try
            {
                //  Set up the attributes and the converter on first use
                if(converter == null)
                    getAttributes(server);

                int i;

                tstart = System.currentTimeMillis();

                IRfcParameter[] imports_rfc = null, importChangings_rfc = null;
                IRfcParameter[] exports_rfc = null, exportChangings_rfc = null;
                TableParameter[] importTables_rfc = null, exportTables_rfc = null;

                if(imp != null)
                {
                    ArrayList imports = new ArrayList(imp.num_fields);
                    ArrayList importChangings = new ArrayList(imp.num_fields);
                    for(i = 0; i < imp.num_fields; i++)
                    {
                        IRfcParameter param = getParameter(imp, i);
                        if(param != null)
                        {
                            if((imp.flags[i] & 2) != 0)
                                importChangings.add(param);
                            else
                                imports.add(param);
                        }
                    }

                    if(imports.size() > 0)
                    {
                        imports_rfc = new IRfcParameter[imports.size()];
                        imports_rfc = (IRfcParameter[]) imports.toArray(imports_rfc);
                    }

                    if(importChangings.size() > 0)
                    {
                        importChangings_rfc = new IRfcParameter[importChangings.size()];
                        importChangings_rfc = (IRfcParameter[]) importChangings.toArray(importChangings_rfc);
                    }
                }

                if(imptab != null)
                {
                    ArrayList importTables = new ArrayList(imptab.num_fields);
                    for(i = 0; i < imptab.num_fields; i++)
                    {
                        if((imptab.flags[i] & 0x20) == 0 && (imptab.flags[i] & 0x10) == 0)
                            importTables.add(new TableParameter((JCO.Table) imptab.odata[imptab.oindex[i]], imptab.name[i], converter));
                    }
                    if(importTables.size() > 0)
                    {
                        importTables_rfc = new TableParameter[importTables.size()];
                        importTables_rfc = (TableParameter[]) importTables.toArray(importTables_rfc);
                    }
                }

                    // Unlike the client, exports are built for every call, because this path has
                    // no transactional mode.
                    if(exp != null)
                    {
                        ArrayList exports = new ArrayList(exp.num_fields);
                        ArrayList exportChangings = new ArrayList(exp.num_fields);
                        for(i = 0; i < exp.num_fields; i++)
                        {
                            IRfcParameter param = getParameter(exp, i);
                            if(param != null)
                            {
                                if((exp.flags[i] & 1) != 0)
                                    exportChangings.add(param);
                                else
                                    exports.add(param);
                            }
                        }

                        if(exports.size() > 0)
                        {
                            exports_rfc = new IRfcParameter[exports.size()];
                            exports_rfc = (IRfcParameter[]) exports.toArray(exports_rfc);
                        }

                        if(exportChangings.size() > 0)
                        {
                            exportChangings_rfc = new IRfcParameter[exportChangings.size()];
                            exportChangings_rfc = (IRfcParameter[]) exportChangings.toArray(exportChangings_rfc);
                        }
                    }

                    if(exptab != null)
                    {
                        ArrayList exportTables = new ArrayList(exptab.num_fields);
                        for(i = 0; i < exptab.num_fields; i++)
                        {
                            if((exptab.flags[i] & 0x20) == 0 && (exptab.flags[i] & 0x10) == 0)
                                exportTables.add(new TableParameter((JCO.Table) exptab.odata[exptab.oindex[i]], exptab.name[i], converter));
                        }
                        if(exportTables.size() > 0)
                        {
                            exportTables_rfc = new TableParameter[exportTables.size()];
                            exportTables_rfc = (TableParameter[]) exportTables.toArray(exportTables_rfc);
                        }
                    }
                    else
                        exportTables_rfc = importTables_rfc;

                now = System.currentTimeMillis();
                tmarshall = now - tstart;
                tstart = now;

                if(server.passport_bytes != null)
                {
                    if(traceLevel > 2)
                        trace(3, "Execute before RfcSetClientId(" + server.rfc_handle + ", " + server.passport_bytes.length + ')');

                    RfcApi.RfcSetClientId(server.rfc_handle, server.passport_bytes);

                    if(traceLevel > 2)
                        trace(3, "Execute after RfcSetClientId(" + server.rfc_handle + ", " + server.passport_bytes.length + ')');
                }

                if(traceLevel > 2)
                {
                    FastStringBuffer buf = new FastStringBuffer();
                    buf.append("Execute before RfcCall(").append(server.rfc_handle).append(", ");
                    buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
                    buf.append(", ").append(importChangings_rfc == null ? "null" : Integer.toString(importChangings_rfc.length));
                    buf.append(", ").append(importTables_rfc == null ? "null" : Integer.toString(importTables_rfc.length)).append(')');
                    trace(3, buf.toString());
                    if(imports_rfc != null && traceLevel > 4)
                        for(i = 0; i < imports_rfc.length; i++)
                            trace(5, "Sent Parameter " + imports_rfc[i].getName());
                    if(importTables_rfc != null && traceLevel > 4)
                        for(i = 0; i < importTables_rfc.length; i++)
                            trace(5, "Sent Table " + importTables_rfc[i].getName());
                }

                RfcApi.RfcCall(server.rfc_handle, name, imports_rfc, importChangings_rfc, importTables_rfc);

                if(server.throughput != null || monitorOn)
                {
                    sentBytes = countBytes(imports_rfc, importChangings_rfc, importTables_rfc);
                }

                if(traceLevel > 2)
                {
                    FastStringBuffer buf = new FastStringBuffer();
                    buf.append("Execute after RfcCall(").append(server.rfc_handle).append(", ");
                    buf.append(name).append(", ").append(imports_rfc == null ? "null" : Integer.toString(imports_rfc.length));
                    buf.append(", ").append(importChangings_rfc == null ? "null" : Integer.toString(importChangings_rfc.length));
                    buf.append(", ").append(importTables_rfc == null ? "null" : Integer.toString(importTables_rfc.length)).append(')');
                    trace(3, buf.toString());
                }

                if(traceLevel > 2)
                {
                    FastStringBuffer buf = new FastStringBuffer();
                    buf.append("Execute before RfcReceive(").append(server.rfc_handle).append(", ");
                    buf.append(name).append(", ").append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length));
                    buf.append(", ").append(exportChangings_rfc == null ? "null" : Integer.toString(exportChangings_rfc.length));
                    buf.append(", ").append(exportTables_rfc == null ? "null" : Integer.toString(exportTables_rfc.length)).append(')');
                    trace(3, buf.toString());
                    if(exports_rfc != null && traceLevel > 4)
                        for(i = 0; i < exports_rfc.length; i++)
                            trace(5, "Expecting Parameter " + exports_rfc[i].getName());
                    if(exportTables_rfc != null && traceLevel > 4)
                        for(i = 0; i < exportTables_rfc.length; i++)
                            trace(5, "Expecting Table " + exportTables_rfc[i].getName());
                }

                RfcApi.RfcReceive(server.rfc_handle, exports_rfc, exportChangings_rfc, exportTables_rfc);
                
                if(changeConverter)
                    getAttributes(server);

                if(server.throughput != null || monitorOn)
                {
                    receivedBytes = countBytes(exports_rfc, exportChangings_rfc, exportTables_rfc);
                }

                if(traceLevel > 2)
                {
                    FastStringBuffer buf = new FastStringBuffer();
                    buf.append("Execute after RfcReceive(").append(server.rfc_handle).append(", ");
                    buf.append(name).append(", ").append(exports_rfc == null ? "null" : Integer.toString(exports_rfc.length));
                    buf.append(", ").append(exportChangings_rfc == null ? "null" : Integer.toString(exportChangings_rfc.length));
                    buf.append(", ").append(exportTables_rfc == null ? "null" : Integer.toString(exportTables_rfc.length)).append(')');
                    trace(3, buf.toString());
                }

                //set all rows to the first row of the table, thus enabling legacy code
                //that does not use the row properly.
                if(exportTables_rfc != null)
                {
                    for(i = 0; i < exportTables_rfc.length; i++)
                    {
                        exportTables_rfc[i].table.row = 0;
                    }
                }

                // On failure tmiddleware stays 0, while ttotal in the finally block still covers
                // the whole attempt.
                tmiddleware = System.currentTimeMillis() - tstart;
            }
            catch(RfcException re)
            {
                int rc = re.getRc();
                if(rc == RfcRc.RFC_EXCEPTION)
                {
                    throw new JCO.AbapException(re.getMessage(), re.getMessageClass(), re.getMessageType(), re.getMessageNumber(), re.getMessageParameters());
                }
                throw generateJCoException(re);
            }
            finally
            {
                ttotal = System.currentTimeMillis() - ttotal;

                if(server.throughput != null)
                {
                    synchronized(server.throughput)
                    {
                        server.throughput.num_calls++;
                        server.throughput.time_marshall += tmarshall;
                        server.throughput.time_middleware += tmiddleware;
                        server.throughput.time_unmarshall += tunmarshall;
                        server.throughput.time_total += ttotal;
                        server.throughput.num_sent_bytes += sentBytes;
                        server.throughput.num_received_bytes += receivedBytes;
                    }     
                }         

                if(monitorOn)
                {
                    server.time_middleware = tmiddleware;
                    server.time_total = ttotal;
                    server.num_sent_bytes = sentBytes;
                    server.num_received_bytes = receivedBytes;
                }
            }
        }
        
        /**
         * The session id is stored on the engine control block of the current handle, so it
         * belongs to that connection and not to the Server object.
         */
        public void setSessionId(JCO.Server server, String sessionId)
        {
            if(server.rfc_handle == RFC_HANDLE_NULL)
                throw new JCO.Exception(133, "JCO_ERROR_INVALID_HANDLE", "Handle 0 encountered in setSessionId");
            
            RfcIoOpenCntl cntl = RfcIoControl.ab_rfccntl(server.rfc_handle);
            cntl.sessionId = sessionId;
        }

        /**
         * Reads the control block through getConnectionControl, while setSessionId uses
         * ab_rfccntl.
         */
        public String getSessionId(JCO.Server server)
        {
            if(server.rfc_handle == RFC_HANDLE_NULL)
                throw new JCO.Exception(133, "JCO_ERROR_INVALID_HANDLE", "Handle 0 encountered in getSessionId");
            RfcIoOpenCntl cntl = RfcIoControl.getConnectionControl(server.rfc_handle);
            return cntl.sessionId;
        }
    }

    /**
     * Raised inside dispatchRequest after the partner has already received an error reply or an
     * abort. Its own method catches it, so it does not reach listen.
     */
    private static class DispatchException extends Exception
    {
        private static final long serialVersionUID = 210910092008L;

        private final MiddlewareJRfc middleware;
        
        private DispatchException(MiddlewareJRfc middleware){
            super("foo");
            this.middleware = middleware;
        }
    }
}
