package com.sap.mw.rfc.exceptions;

import com.sap.mw.jco.util.FastStringBuffer;
import com.sap.mw.rfc.engine.Trc;

import java.io.IOException;

/**
 * RFC library provides a set of return codes that indicate the status of a
 * particular call. Some of the return codes are application errors, which
 * an application program is expected to handle.  These error codes are
 * defines as constants with symbolic names.
 *
 * <p>The general return code is {@link RfcRc#RFC_OK RFC_OK}, which indicates a
 * successful call.
 *
 */
public class RfcIoException extends IOException implements RfcIoErrorCode,RfcRc{
  /**
   * Set once in the constructor. processIoRC derives errorGroup and key from it.
   */
  private int ioRc;
  private int errorGroup;
  private String key;

  /**
   * Create RfcIoException with RFC IO return code and a textual description
   * of the error
   * @param iorc RFC io return code
   * @param message textual description
   */
  public RfcIoException(final int iorc, final String message) {
    this(iorc,message,true);
  }
  /**
   * Create RfcIoException with RFC IO return code and a textual description
   * of the error. Te exception will be added to the RFC trace if the argument
   * <code>trace</code> is <code>true</code>.
   * @param iorc RFC io return code
   * @param message textual description
   */
  public RfcIoException(final int iorc, final String message ,final boolean trace) {
    // Only null is replaced by "no message received". An empty message is kept, unlike in
    // RfcGetException.
    super(message == null ? "no message received" : message);
    ioRc = iorc;
    processIoRC();
    // The two-argument constructor always traces; pass false to build the exception without a
    // trace entry.
    if( trace ) {
      Trc.criticalTrace(null,this.toString());
    }
  }
  /**
   * return RFC IO exception as <code>String</code>
   * @return RFC IO exception as <code>String</code>
   */
  public String toString(){
    final FastStringBuffer buf = new FastStringBuffer(300);
    // Output starts with a newline and ends with "<" and a blank line. For example: "...Return
    // code: RFCIO_ERROR_BUSY(24)<". Group and key are not included.
    buf.append("\n>RfcIoException:");
    buf.append("\n    message: ");
    buf.append(getMessage());
    buf.append("\n    Return code: ");
    buf.append( getIoRcAsString(ioRc));
    buf.append("(");
    buf.append(ioRc);
    buf.append(")");
    buf.append("<\n\n");
    return(buf.toString());
  }
  /**
   * return RFC IO return code as <code>String</code>
   */
  public static String getIoRcAsString(final int iorc){
    // Unlisted codes, including 28 to 32, return "Unknown IORC return code " followed by the
    // number.
    switch(iorc){
    case(RFCIO_O_K):
      return("RFCIO_O_K");
    case RFCIO_ERROR_TOOLONG:
      return("RFCIO_ERROR_TOOLONG");
    case RFCIO_ERROR_NOMEM:
      return("RFCIO_ERROR_NOMEM");
    case RFCIO_ERROR_INTERNAL:
      return("RFCIO_ERROR_INTERNAL");
    case RFCIO_ERROR_NOHANDLE:
      return("RFCIO_ERROR_NOHANDLE");
    case RFCIO_ERROR_SYSERROR:
      return("RFCIO_ERROR_SYSERROR");
    case RFCIO_ERROR_ALREADY_WAITING:
      return("RFCIO_ERROR_ALREADY_WAITING");
    case RFCIO_ERROR_ENDREAD:
      return("RFCIO_ERROR_ENDREAD");
    case RFCIO_ERROR_NO_DATA:
      return("RFCIO_ERROR_NO_DATA");
    case RFCIO_ERROR_ILL_TYPE:
      return("RFCIO_ERROR_ILL_TYPE");
    case RFCIO_ERROR_DEALLOCATED:
      return("RFCIO_ERROR_DEALLOCATED");
    case RFCIO_ERROR_NO_WAIT:
      return("RFCIO_ERROR_NO_WAIT");
    case RFCIO_ERROR_NO_ABORT:
      return("RFCIO_ERROR_NO_ABORT");
    case RFCIO_ERROR_DRV_NAME:
      return("RFCIO_ERROR_DRV_NAME");
    case RFCIO_ERROR_DRV:
      return("RFCIO_ERROR_DRV");
    case RFCIO_ERROR_NO_BUFFER:
      return("RFCIO_ERROR_NO_BUFFER");
    case RFCIO_ERROR_ILLEGAL_NAME:
      return("RFCIO_ERROR_ILLEGAL_NAME");
    case RFCIO_NO_DATA:
      return("RFCIO_NO_DATA");
    case RFCIO_NO_DRIVER:
      return("RFCIO_NO_DRIVER");
    case RFCIO_ERROR_SAPTEMU_TOO_MUCH:
      return("RFCIO_ERROR_SAPTEMU_TOO_MUCH");
    case RFCIO_ERROR_SAPTEMU_ILLEGAL:
      return("RFCIO_ERROR_SAPTEMU_ILLEGAL");
    case RFCIO_ERROR_VERSION_MISMATCH:
      return("RFCIO_ERROR_VERSION_MISMATCH");
    case RFCIO_ERROR_RFCLG_INTERNAL:
      return("RFCIO_ERROR_RFCLG_INTERNAL");
    case RFCIO_ERROR_CANCELLED:
      return("RFCIO_ERROR_CANCELLED");
    case RFCIO_ERROR_BUSY:
      return("RFCIO_ERROR_BUSY");
    case RFCIO_ERROR_CONVERSION:
      return("RFCIO_ERROR_CONVERSION");
    case RFCIO_ERROR_CONVERSION_REPL:
      return("RFCIO_ERROR_CONVERSION_REPL");
    case RFCIO_ERROR_MESSAGE:
      return("RFCIO_ERROR_MESSAGE");
    case RFCIO_ERROR_DEALLOCATED_REMOTE_ERROR:
      return("RFCIO_ERROR_DEALLOCATED_REMOTE_ERROR");
    default:
      return ("Unknown IORC return code " + iorc );
    }
  }
  /**
   * Returns the RFC IO return code
   * @return RC code of the <code>RfcIoException</code>
   */
  public int getIoRc()     {return(ioRc);}
  /**
   * Returns the key of the <code>RfcIoException</code> used in the
   * RFC trace file.
   * @return trace key of the <code>RfcIoException</code>
   */
  public String getKey()   {return(key);}
  /**
   * Returns the errorGroup  of the <code>RfcIoException</code>
   * @return errorGroup of the <code>RfcIoException</code>
   */
  public int getErrorGroup(){return(errorGroup);}
  /**
   * process RFC return codes
   */
  private void processIoRC() {
   // Map the IO RCs to error group and key
    switch(ioRc){
    // Only the listed codes get a specific group. Every other code, including
    // RFCIO_ERROR_CONVERSION, is filed as RFC_ERROR_SYSTEM_FAILURE. The key always equals the
    // group's name.
    case RfcIoErrorCode.RFCIO_ERROR_SYSERROR :
        errorGroup = Trc.RFC_ERROR_COMMUNICATION;
        key            = "RFC_ERROR_COMMUNICATION";
        break;
    case RfcIoErrorCode.RFCIO_ERROR_DEALLOCATED :
        errorGroup = Trc.RFC_ERROR_COMMUNICATION;
        key            = "RFC_ERROR_COMMUNICATION";
        break;
    case RfcIoErrorCode.RFCIO_ERROR_RFCLG_INTERNAL :
        errorGroup = Trc.RFC_ERROR_COMMUNICATION;
        key            = "RFC_ERROR_COMMUNICATION";
        break;
    case RfcIoErrorCode.RFCIO_ERROR_DEALLOCATED_REMOTE_ERROR:
        errorGroup = Trc.RFC_ERROR_SYSTEM_FAILURE;
        key            = "RFC_ERROR_SYSTEM_FAILURE";
        break;
    // This case is RFCIO_ERROR_NO_DATA (8). RFCIO_NO_DATA (17) falls to the default.
    case RfcIoErrorCode.RFCIO_ERROR_NO_DATA :
        errorGroup = Trc.RFC_ERROR_PROTOCOL;
        key            = "RFC_ERROR_PROTOCOL";
        break;
    case RfcIoErrorCode.RFCIO_ERROR_NOMEM :
        errorGroup = Trc.RFC_ERROR_RESOURCE;
        key            = "RFC_ERROR_RESOURCE";
        break;
      case RfcIoErrorCode.RFCIO_ERROR_CANCELLED :
          errorGroup = Trc.RFC_ERROR_CANCELLED;
          key = "RFC_ERROR_CANCELLED";
          break;
      case RfcIoErrorCode.RFCIO_ERROR_BUSY :
          errorGroup = Trc.RFC_ERROR_BUSY;
          key = "RFC_ERROR_BUSY";
          break;
    default :
        errorGroup = Trc.RFC_ERROR_SYSTEM_FAILURE;
        key            = "RFC_ERROR_SYSTEM_FAILURE";
        break;
    }
  }

}
