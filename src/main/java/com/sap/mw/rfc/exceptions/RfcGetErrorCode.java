package com.sap.mw.rfc.exceptions;

/**
 * Basic definitions for different return codes of the "rfc_get" series of
 * calls.
 *
 */
public interface RfcGetErrorCode
{

  /** everything o.k. */
  public static final int RFCGET_O_K = 0;
  /** invalid handle or handle not writable */
  public static final int RFCGET_ERROR_NOHANDLE = 1;
  /** PC protocol format incompatible with SAP machine */
  public static final int RFCGET_ERROR_FORMAT = 2;
  /** read failed */
  public static final int RFCGET_ERROR_READ = 3;
  /** rfc_close with write leftovers */
  public static final int RFCGET_ERROR_ENDCHECK = 4;
  /** error in nesting of rfc_set_open and rfc_set_close */
  public static final int RFCGET_ERROR_NESTING = 5;
  /** incorrect tree structure during write or read */
  public static final int RFCGET_ERROR_TREE = 6;
  /** RFC message (ABAP message) */
  public static final int RFCGET_ERROR_MESSAGE = 7;
  /** exception structure received */
  public static final int RFCGET_ERROR_EXCEPTION = 8;
  /** callback */
  public static final int RFCGET_CALL_BACK = 9;
  /** any event, for example the first read byte arrived */
  public static final int RFCGET_EVENT = 10;
  /** RFC connection has been closed */
  public static final int RFCGET_CLOSED = 11;
  /** insufficient memory */
  public static final int RFCGET_MEMORY_INSUFFICIENT = 12;
  /** Wrong parameter given */
  public static final int RFCGET_INVALID_PARAMETER = 13;
  /** Conversion failed during RFC */
  public static final int RFCGET_ERROR_CONVERSION = 14;
  /** invalid CPIC/RFC protocol */
  public final static int RFCGET_INVALID_PROTOCOL = 19;
  /** there is no-one who accept the handle */
  public final static int RFCGET_HANDLE_NOT_REFERENCED = 20;
  /** CPIC transfer aborted because of remote client dump */
  public final static int RFCGET_CLOSED_DUMP = 21;

}
