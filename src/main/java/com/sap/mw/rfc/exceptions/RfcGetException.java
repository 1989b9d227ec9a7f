/*
 * Reports get-layer failures as a checked exception carrying a get return code, plus the error
 * group and trace key that processGetRC derives from it. Every constructor sets the code before
 * calling processGetRC, which also writes most codes to the critical trace. The code is either
 * given directly or translated from an RfcIoException. The detail constructor also keeps a message
 * class, type, number and four parameters, which RfcException reads back.
 */
package com.sap.mw.rfc.exceptions;

import com.sap.mw.jco.util.FastStringBuffer;
import com.sap.mw.rfc.engine.Trc;

public final class RfcGetException extends Exception implements RfcGetErrorCode, RfcRc{
    private int get_rc;
    private String key;
    private int errorGroup;
    private String m_msgId;
    private char m_msgTy;
    private String m_msgNo;
    private String[] messageParameters = null;


  /**
   * A null or empty message becomes no message received before processGetRC reads it for tracing.
   */
  public RfcGetException(final int get_rc, final String message) {
    super(message == null
            || message.length() == 0 ? "no message received" : message);
      this.get_rc = get_rc;
      processGetRC();
  }
  /**
   * Only three IO codes have a counterpart; any other, such as RFCIO_ERROR_SYSERROR, becomes
   * RFCGET_ERROR_READ. The message is used as given, without substitution.
   */
  public RfcGetException(final String message, final RfcIoException cause) {
    super(message);
      switch (cause.getIoRc()) {
        case RfcIoErrorCode.RFCIO_ERROR_DEALLOCATED :
          get_rc = RFCGET_CLOSED;
        break;
        case RfcIoErrorCode.RFCIO_ERROR_MESSAGE :
          get_rc = RFCGET_ERROR_MESSAGE;
        break;
        case RfcIoErrorCode.RFCIO_ERROR_DEALLOCATED_REMOTE_ERROR :
        get_rc = RFCGET_CLOSED_DUMP;
        break;
        default :
          get_rc = RFCGET_ERROR_READ;
      }
    processGetRC();
  }
  public RfcGetException(final RfcIoException cause) {
      this(cause.getMessage(),cause);
  }

    /**
     * Details are kept only for RFCGET_ERROR_MESSAGE and RFCGET_ERROR_EXCEPTION; otherwise the
     * getters return null and '\0'.
     */
    public RfcGetException(final int get_rc, final String message,
        final String msgId, final char msgTy, final String msgNo,
        final String msgv1, final String msgv2,
        final String msgv3, final String msgv4) {

    this(get_rc,message);
    switch(get_rc){
    case RfcGetErrorCode.RFCGET_ERROR_MESSAGE:
    case RfcGetErrorCode.RFCGET_ERROR_EXCEPTION:
        m_msgId = msgId;
        m_msgTy = msgTy;
        m_msgNo = msgNo;
        messageParameters= new String[] {msgv1,msgv2,msgv3,msgv4};
        break;
    }
 }

  public int getRc()       {return(get_rc);}
  public int getErrorGroup(){return(errorGroup);}
  public String getKey()   {return(key);}
  private void processGetRC() {
   // Map the "get" RCs to error group and key
      switch (get_rc) {
        case RfcGetErrorCode.RFCGET_ERROR_EXCEPTION :
          errorGroup = Trc.RFC_ERROR_APPLICATION_EXCEPTION;
          key = "RFC_ERROR_APPLICATION_EXCEPTION";
          break;
        case RfcGetErrorCode.RFCGET_CLOSED_DUMP :
          errorGroup = Trc.RFC_ERROR_SYSTEM_FAILURE;
          key = "RFC_ERROR_SYSTEM_FAILURE";
        break;
        case RfcGetErrorCode.RFCGET_CLOSED :
          errorGroup = Trc.RFC_ERROR_COMMUNICATION;
          key = "RFC_ERROR_COMMUNICATION";
          break;
        case RfcGetErrorCode.RFCGET_ERROR_READ :
          errorGroup = Trc.RFC_ERROR_COMMUNICATION;
          key = "RFC_ERROR_COMMUNICATION";
        break;
        default :
          errorGroup = Trc.RFC_ERROR_SYSTEM_FAILURE;
          key = "RFC_ERROR_SYSTEM_FAILURE";
      }
      // Every code except RFCGET_ERROR_EXCEPTION and RFCGET_CLOSED is traced. For example,
      // RFCGET_ERROR_READ (3) is logged, while RFCGET_CLOSED (11) gets the same communication
      // group silently.
      switch(get_rc){
      case RfcGetErrorCode.RFCGET_ERROR_EXCEPTION:
      case RfcGetErrorCode.RFCGET_CLOSED:
          break;
      default:
        final FastStringBuffer text = new FastStringBuffer(100);
          text.append(">RfcGetException rc (");
          text.append(get_rc);
          text.append(") message: ");
          text.append(getMessage());
          text.append("\n<RfcGetException\n");
          Trc.criticalTrace(null, text.toString());
            break;
      }
  }

  public char getMessageType(){
      return(m_msgTy);
  }
  public String[] getMessageParameters(){
      return(messageParameters);
  }
  public String getMessageClass(){
      return(m_msgId);
  }
  public String getMessageNumber(){
      return(m_msgNo);
  }
}
