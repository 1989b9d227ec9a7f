/*
 * Wraps RFC failures in one checked exception that carries an RFC return code, an error group and
 * a trace key. It can also carry an ABAP-style message (class, type, number and parameters) and a
 * description of the connection. IO-layer and get-layer codes are translated into RFC return codes
 * by rfcIOtoRC and rfcGetToRc. Group and key are either derived by getKey or copied from the
 * wrapped exception. Constructors that receive a handle look up its control block to build the
 * system info, and when that block has tracing on they write toString to the RFC trace.
 */
package com.sap.mw.rfc.exceptions;

import com.sap.mw.jco.util.FastStringBuffer;
import com.sap.mw.rfc.engine.AbSysInfo;
import com.sap.mw.rfc.engine.RfcIoControl;
import com.sap.mw.rfc.engine.RfcIoOpenCntl;
import com.sap.mw.rfc.engine.Trc;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class RfcException extends Exception {
  private int m_rfcRc;
  private int m_errorGroup;
  /**
   * Trace key, by default the name getKey derives from the error group; it is replaced when a key
   * is passed in or copied from a wrapped exception.
   */
  private String m_key;
  private String messageClass;
  /**
   * Stays '\0' unless copied from a get exception, and toString treats '\0' as no message type.
   */
  private char messageType ;
  private String messageNumber;
  private String[] messageParameters = null;
  /**
   * Connection description: 'sysid|target' for a client-role handle or 'host|destination' for a
   * server-role handle. It stays null when no control block is found, when the role is neither, or
   * when an IO exception is wrapped.
   */
  private String systemInfo;
  /**
   * Held apart from the superclass cause and returned by the overridden getCause.
   */
  private Throwable cause;

    /**
     * Codes without a case fall back to RFC_FAILURE. For example, RFCIO_NO_DATA (17) becomes
     * RFC_RETRY, while RFCIO_ERROR_NO_DATA (8) has no case and yields RFC_FAILURE; both conversion
     * codes map to RFC_CONVERSION.
     */
    public static int rfcIOtoRC(int iorc) {
    int rc = RfcRc.RFC_FAILURE;
    switch (iorc) {
    case RfcIoErrorCode.RFCIO_O_K:
      rc = RfcRc.RFC_OK;
      break;
    case RfcIoErrorCode.RFCIO_ERROR_NOHANDLE:
      rc = RfcRc.RFC_INVALID_HANDLE;
      break;
    case RfcIoErrorCode.RFCIO_ERROR_NOMEM:
      rc = RfcRc.RFC_MEMORY_INSUFFICIENT;
      break;
    case RfcIoErrorCode.RFCIO_ERROR_SYSERROR:
      rc = RfcRc.RFC_SYS_EXCEPTION;
      break;
    case RfcIoErrorCode.RFCIO_ERROR_DEALLOCATED:
      rc = RfcRc.RFC_CLOSED;
      break;
    case RfcIoErrorCode.RFCIO_NO_DATA:
      rc = RfcRc.RFC_RETRY;
      break;
    case RfcIoErrorCode.RFCIO_ERROR_CONVERSION_REPL:
    case RfcIoErrorCode.RFCIO_ERROR_CONVERSION:
      rc = RfcRc.RFC_CONVERSION;
      break;
    case RfcIoErrorCode.RFCIO_ERROR_CANCELLED:
      rc = RfcRc.RFC_CANCELED;
      break;
    }
    return rc;
  }

  /**
   * Names the error group for the handle-based constructors; a group matching none of the listed
   * Trc constants yields UNKNOWN_ followed by its number.
   */
  private static String getKey(int group) {
    switch (group) {
    case Trc.RFC_ERROR_PROGRAM:
      return "RFC_ERROR_PROGRAM";
    case Trc.RFC_ERROR_APPLICATION_EXCEPTION:
      return "RFC_ERROR_APPLICATION_EXCEPTION";
    case Trc.RFC_ERROR_RESOURCE:
      return "RFC_ERROR_RESOURCE";
    case Trc.RFC_ERROR_SYSTEM_FAILURE:
      return "RFC_ERROR_SYSTEM_FAILURE";
    case Trc.RFC_ERROR_COMMUNICATION:
      return "RFC_ERROR_COMMUNICATION";
    case Trc.RFC_ERROR_PROTOCOL:
      return "RFC_ERROR_PROTOCOL";
    case Trc.RFC_ERROR_INTERNAL:
      return "RFC_ERROR_INTERNAL";
    case Trc.RFC_ERROR_CANCELLED:
      return "RFC_ERROR_CANCELLED";
    case Trc.RFC_ERROR_BUSY:
      return "RFC_ERROR_BUSY";
    case Trc.RFC_ERROR_LOGON_FAILURE:
      return "RFC_ERROR_LOGON_FAILURE";
    }
    return "UNKNOWN_" + group;
  }

  /**
   * return RFC return code as string
   * @param rfcRc
   * @return RFC return code as string
   */
  public static String getRcAsString(int rfcRc) {
    switch (rfcRc) {
    case(RfcRc.RFC_OK): {
      return("RFC_OK");
    }
    case RfcRc.RFC_FAILURE :
        return("RFC_FAILURE");
    case RfcRc.RFC_EXCEPTION :
        return("RFC_EXCEPTION");
    case RfcRc.RFC_SYS_EXCEPTION  :
       return("RFC_SYS_EXCEPTION");
    case RfcRc.RFC_CALL:
        return("RFC_CALL");
    case RfcRc.RFC_INTERNAL_COM:
        return("RFC_INTERNAL_COM");
    case RfcRc.RFC_CLOSED:
        return("RFC_CLOSED");
    case RfcRc.RFC_RETRY:
        return("RFC_RETRY");
    case RfcRc.RFC_NO_TID:
        return("RFC_NO_TID");
    case RfcRc.RFC_EXECUTED:
        return("RFC_EXECUTED");
    case RfcRc.RFC_SYNCHRONIZE:
        return("RFC_SYNCHRONIZE");
    case RfcRc.RFC_MEMORY_INSUFFICIENT:
        return("RFC_MEMORY_INSUFFICIENT");
    case RfcRc.RFC_VERSION_MISMATCH:
        return("RFC_VERSION_MISMATCH");
    case RfcRc.RFC_NOT_FOUND:
        return("RFC_NOT_FOUND");
    case RfcRc.RFC_CALL_NOT_SUPPORTED:
        return("RFC_CALL_NOT_SUPPORTED");
    case RfcRc.RFC_NOT_OWNER:
        return("RFC_NOT_OWNER");
    case RfcRc.RFC_NOT_INITIALIZED:
        return("RFC_NOT_INITIALIZED");
    case RfcRc.RFC_SYSTEM_CALLED:
        return("RFC_SYSTEM_CALLED");
    case RfcRc.RFC_INVALID_HANDLE:
        return("RFC_INVALID_HANDLE");
    case RfcRc.RFC_INVALID_PARAMETER:
        return("RFC_INVALID_PARAMETER");
    case RfcRc.RFC_CANCELED:
        return("RFC_CANCELED");
    case RfcRc.RFC_CONVERSION:
        return("RFC_CONVERSION");
    case RfcRc.RFC_INVALID_PROTOCOL:
        return("RFC_INVALID_PROTOCOL");
    case RfcRc.RFC_TIMEOUT:
        return("RFC_TIMEOUT");
    default :
        return("Unknown RFC return code " + rfcRc);
    }
  }
  /**
   * Because the switch has a default, the initial RFC_EXCEPTION is overwritten on every path.
   * RFCGET_ERROR_READ and unlisted codes such as RFCGET_CLOSED_DUMP (21) give RFC_FAILURE, and a
   * message answer (7) becomes RFC_SYS_EXCEPTION.
   */
  private static int rfcGetToRc(final int getRc){
    int rfcRc=RfcRc.RFC_EXCEPTION;
    switch(getRc){
    case RfcGetErrorCode.RFCGET_O_K :
      rfcRc=RfcRc.RFC_OK;break;
    case RfcGetErrorCode.RFCGET_ERROR_NOHANDLE :
      rfcRc=RfcRc.RFC_INVALID_HANDLE;break;
    case RfcGetErrorCode.RFCGET_ERROR_FORMAT :
      rfcRc=RfcRc.RFC_INVALID_PROTOCOL;break;
    case RfcGetErrorCode.RFCGET_ERROR_CONVERSION :
      rfcRc=RfcRc.RFC_CONVERSION;break;
    case RfcGetErrorCode.RFCGET_CLOSED :
      rfcRc=RfcRc.RFC_CLOSED;break;
    case RfcGetErrorCode.RFCGET_ERROR_MESSAGE  :
      rfcRc=RfcRc.RFC_SYS_EXCEPTION;break;
    case RfcGetErrorCode.RFCGET_ERROR_EXCEPTION :
      rfcRc=RfcRc.RFC_EXCEPTION;break;
    case RfcGetErrorCode.RFCGET_MEMORY_INSUFFICIENT :
      rfcRc=RfcRc.RFC_MEMORY_INSUFFICIENT;break;
    case RfcGetErrorCode.RFCGET_INVALID_PARAMETER :
      rfcRc=RfcRc.RFC_INVALID_PARAMETER;break;
    case RfcGetErrorCode.RFCGET_ERROR_READ:
    default:
      rfcRc=RfcRc.RFC_FAILURE;break;
    }
    return(rfcRc);

  }
   /**
    * Same as the full handle constructor with no cause.
    */
   public RfcException(final int rfc_rc, final String message, final int errorGroup, final long handle, final boolean trace) {
     this(rfc_rc,message,errorGroup,handle,trace,null);
   }

  /**
   * The delegated constructor runs first, including any tracing, so the key given here replaces
   * the group-derived key only afterwards.
   */
  public RfcException(final int rfc_rc, final String message, final int errorGroup, final String key, final long handle, final boolean trace) {
    this(rfc_rc,message,errorGroup,handle,trace,null);
    m_key = key;
  }

  /**
   * Code, group and key are set before either trace step below, since both print them through
   * toString.
   */
  public RfcException(final int rfc_rc, final String message, final int errorGroup, final long handle, final boolean trace, final Throwable cause) {
    super(message);
    this.cause = cause;
    m_rfcRc = rfc_rc;
    m_errorGroup = errorGroup;
    m_key = getKey(errorGroup);
    RfcIoOpenCntl act_cntl = null;
    // The handle selects the connection's control block; a null result leaves systemInfo null and
    // skips the per-connection trace.
    act_cntl = RfcIoControl.ab_rfccntl(handle);
    if( act_cntl != null ) {
      // Client role: sysid, or <empty> when unset, then '|' and the target.
      if( act_cntl.rfc_role == 'C' ) {
        systemInfo = new FastStringBuffer().
            append(act_cntl.sysid == null ? "<empty>"
                        : act_cntl.sysid).append('|').
            append(act_cntl.target).
            toString();
      } else if( act_cntl.rfc_role == 'S' ) {
        // Server role: the local host, then '|' and the destination.
        systemInfo = new FastStringBuffer().
            append(AbSysInfo.host).append('|').
            append(act_cntl.destination).
            toString();
      }
    }
    
    // Critical tracing is skipped for RFC_EXCEPTION even when requested; program errors log the
    // full stack trace, and other groups log only toString.
    if( trace && m_rfcRc != RfcRc.RFC_EXCEPTION ) {
      String msg = null;
      if (errorGroup == Trc.RFC_ERROR_PROGRAM) {
        StringWriter sw = new StringWriter();
        PrintWriter pw  = new PrintWriter(sw);
        printStackTrace(pw);
        pw.flush();
        pw.close();
        msg = sw.toString();
      } else {
        msg = this.toString();
      }

      Trc.criticalTrace(handle,msg);
    }
    // Independent of the trace argument: a connection with tracing on also gets the report in the
    // RFC trace.
    if( act_cntl != null && act_cntl.trace ) {
      Trc.ab_rfctrc( this.toString() );
    }
  }
  /**
   * No handle is given, so systemInfo stays null and nothing is traced; only the IO code is
   * translated, while group and key come from the IO exception.
   */
  public RfcException(RfcIoException ioEx) {
    super(ioEx.getMessage());
    cause = ioEx;
    m_rfcRc = rfcIOtoRC(ioEx.getIoRc());
    m_errorGroup = ioEx.getErrorGroup();
    m_key = ioEx.getKey();
  }
  public RfcException(final RfcGetException getEx, final long handle) {
    super(getEx.getMessage());
    cause = getEx;
    m_rfcRc = rfcGetToRc(getEx.getRc());
    m_errorGroup = getEx.getErrorGroup();
    m_key = getEx.getKey();
    // Message details exist only for message and exception answers; for other codes the fields
    // stay null and '\0'.
    switch(getEx.getRc()){
    case RfcGetErrorCode.RFCGET_ERROR_MESSAGE:
    case RfcGetErrorCode.RFCGET_ERROR_EXCEPTION:
        messageClass     = getEx.getMessageClass();
        messageType      = getEx.getMessageType();
        messageNumber    = getEx.getMessageNumber();
        messageParameters= getEx.getMessageParameters();
        break;
    }
    RfcIoOpenCntl act_cntl = null;
    act_cntl = RfcIoControl.ab_rfccntl(handle);
    if( act_cntl != null ) {
      if( act_cntl.rfc_role == 'C' ) {
        systemInfo = new FastStringBuffer().
            append(act_cntl.sysid == null ? "<empty>"
                   : act_cntl.sysid).
            append('|').
            append(act_cntl.target).
            toString();
      } else if( act_cntl.rfc_role == 'S' ) {
        systemInfo = new FastStringBuffer().
            append(AbSysInfo.host).
            append('|').
            append(act_cntl.destination).
            toString();
      }
    }
    // This constructor has no trace argument, so only the connection's trace setting decides.
    if( act_cntl != null && act_cntl.trace) {
      Trc.ab_rfctrc( this.toString() );
    }
  }
  public int getRc() { return(m_rfcRc);}
  public int getErrorGroup(){return(m_errorGroup);}
  public String getKey() {return m_key;}
  public String getMessageClass() {return (messageClass);}
  public char getMessageType() {return (messageType);}
  public String getMessageNumber() {return (messageNumber);}
  public String[] getMessageParameters() {return (messageParameters);}
  public String remoteSystemInfo() {return(systemInfo);}

  /**
   * Lines after the key appear only when populated. For example, a message of type 'E' with a
   * class but an empty number prints the class and type lines only.
   */
  public String toString() {
    final FastStringBuffer buf = new FastStringBuffer(300);
    buf.append("RfcException: [").
       append(systemInfo).append("]\n    message: ");
    buf.append(getMessage() == null ? "<no message>"
                                    : getMessage());
    buf.append("\n    Return code: ");
    buf.append(getRcAsString(m_rfcRc));
    buf.append('(').append(m_rfcRc).append(')');
    buf.append("\n    error group: ");
    buf.append(m_errorGroup);
    buf.append("\n    key: ");
    buf.append(m_key).append('\n');
    if (messageClass != null && messageClass.length() > 0){
      buf.append("    message class: ");
      buf.append(messageClass).append('\n');
    }
    if (messageType != '\0'){
      buf.append("    message type: ");
      buf.append(messageType).append('\n');
    }
    if (messageNumber != null && messageNumber.length() > 0){
      buf.append("    message number: ");
      buf.append(messageNumber).append('\n');
    }
    // Empty or null parameters are skipped but keep their index, so {"A", "", "C"} prints as
    // parameter 0 and parameter 2.
    if (messageParameters != null)
      for (int i = 0; i < messageParameters.length; i++)
        if(messageParameters[i] != null && messageParameters[i].length() > 0){
          buf.append("    message parameter").append(" " + i).append(": ");
          buf.append(messageParameters[i]).append('\n');
        }
    // When present, systemInfo appears both in the header bracket and on this closing line.
    if (systemInfo != null)
      buf.append("Exception raised by ").append(systemInfo).append('\n');
    return(buf.toString());
  }
  public Throwable getCause() {
      // A cause set to this exception itself is reported as no cause.
      return cause == this ? null : cause;
  }
 }
