package com.sap.mw.rfc.exceptions;

/**
 * RFC library provides a set of return codes that indicate the status of a
 * particular call. Some of the return codes are application errors, which
 * an application program is expected to handle.  These error codes are
 * defines as constants with symbolic names.
 *
 * <p>The general return code is {@link #RFCIO_O_K RFC_OK}, which indicates a
 * successful call.
 *
 */
public interface RfcIoErrorCode {

  /** no error                    */
  public static final int RFCIO_O_K                                = 0;
  /** too many or illegal rfc parameters */
  public static final int RFCIO_ERROR_TOOLONG                      = 1;
  /** insufficient memory         */
  public static final int RFCIO_ERROR_NOMEM                        = 2;
  /** unknown error               */
  public static final int RFCIO_ERROR_INTERNAL                     = 3;
  /** no entry in the internal table */
  public static final int RFCIO_ERROR_NOHANDLE                     = 4;
  /** read, write or open failed  */
  public static final int RFCIO_ERROR_SYSERROR                     = 5;
  /** wait state <> sleeping      */
  public static final int RFCIO_ERROR_ALREADY_WAITING              = 6;
  /** rfclgio_endread called      */
  public static final int RFCIO_ERROR_ENDREAD                      = 7;
  /** no data available */
  public static final int RFCIO_ERROR_NO_DATA                      = 8;
  /** remote site requires bcd data */
  public static final int RFCIO_ERROR_ILL_TYPE                     = 9;
  /** allocation reset */
  public static final int RFCIO_ERROR_DEALLOCATED                  = 10;
  /** rfciowaitrequest without rfclgio_write */
  public static final int RFCIO_ERROR_NO_WAIT                      = 11;
  /** abort not allowed */
  public static final int RFCIO_ERROR_NO_ABORT                     = 12;
  /** driver name illegal */
  public static final int RFCIO_ERROR_DRV_NAME                     = 13;
  /** internal driver error        */
  public static final int RFCIO_ERROR_DRV                          = 14;
  /** buffer of the communication driver to small */
  public static final int RFCIO_ERROR_NO_BUFFER                    = 15;
  /** the given ID exists already */
  public static final int RFCIO_ERROR_ILLEGAL_NAME                 = 16;
  /** no more data */
  public static final int RFCIO_NO_DATA                            = 17;
  /** communication driver to open not installed */
  public static final int RFCIO_NO_DRIVER                          = 18;
  /** emulation space limit */
  public static final int RFCIO_ERROR_SAPTEMU_TOO_MUCH             = 19;
  /** no I/O at moment; must be a do_called */
  public static final int RFCIO_ERROR_SAPTEMU_ILLEGAL              = 20;
  /** Version mismatch between driver and caller */
  public static final int RFCIO_ERROR_VERSION_MISMATCH             = 21;
  /** internal error */
  public static final int RFCIO_ERROR_RFCLG_INTERNAL               = 22;
  /** UpCancel arrived */
  public static final int RFCIO_ERROR_CANCELLED                    = 23;
  /** there is already a receive or sendandreceive call running */
  public static final int RFCIO_ERROR_BUSY                         = 24;
  /** error during converstion */
  public static final int RFCIO_ERROR_CONVERSION                   = 25;
  /** error during converstion */
  public static final int RFCIO_ERROR_CONVERSION_REPL              = 26;
  /** wrong order of messages during receive  */
  public static final int RFCIO_ERROR_MESSAGE                      = 27;

  /**
   * The remote side ended the connection because of an error there. RfcIoException files it under
   * RFC_ERROR_SYSTEM_FAILURE, and RfcGetException turns it into RFCGET_CLOSED_DUMP. Codes 28 to 32
   * are not defined, so getIoRcAsString reports them as unknown.
   */
  public static final int RFCIO_ERROR_DEALLOCATED_REMOTE_ERROR             =33;
}
