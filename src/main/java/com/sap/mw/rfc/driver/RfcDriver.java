/*
 * Abstract base for the RFC transport drivers. Subclasses implement the connection lifecycle: open
 * or accept, read and write, flush, then close or abort. This class keeps the shared RfcIoOpenCntl
 * and the text of the last error, which drivers set and callers read back through getMessage.
 */
package com.sap.mw.rfc.driver;

import com.sap.mw.rfc.api.RfcAcceptInfo;
import com.sap.mw.rfc.api.RfcOptions;
import com.sap.mw.rfc.engine.RfcIoOpenCntl;
import com.sap.mw.rfc.engine.Trc;

public abstract class RfcDriver
{

  protected RfcIoOpenCntl act_cntl;

  public RfcDriver (RfcIoOpenCntl iocntl) { act_cntl=iocntl; }

/**
 * Get error message associated with last error occurrence
 * An application program can get a detailed error message
 * For the last error occurrence of the conversation id specified.
 *
 *
 * @return    a <code>String</code> message
 */
  public  String getMessage() { return message; }
  public  void setMessage(String msg) {
                                 message=msg;
                               }
  /**
   * Stores the text like setMessage and also writes it to the trace. It traces only when a control
   * object exists and its trace flag is true, so a driver built with a null control can still
   * record messages.
   */
  public  void setMessageTRC(String msg) {
                                 message=msg;
                                 if ((act_cntl != null) && (true == act_cntl.trace)) {
                                      Trc.ab_rfctrc(msg);
                                 }
                               }
  /**
   * After this call getMessage returns null until a message is set again.
   */
  public void clearMessage() {message=null;}

  public abstract int  open
              (RfcOptions option);

  public abstract int accept
               ( RfcAcceptInfo acceptInfo);

  public abstract int    write
             (byte[] buffer, int     buffersize, boolean     send_immediately);


  public abstract int    read
             (byte[] buffer, int     buffersize,int[]       bytes_read);

  public abstract int    rflush ( );

  public abstract int   wflush ( );

  public abstract void    close ( );

  public abstract void    wait(byte[]     buffer, int     bufsize,int[]       bytes_read);

  public abstract void    abort ( );

  public abstract int devbuf();

  public abstract int listen
             (byte[] buffer, int     buffersize,int[]       bytes_read,int timeout);

  public abstract void        info
             (byte[] com_info);

  public abstract int    proto(int set_get, int proto);

  private String message;
}
