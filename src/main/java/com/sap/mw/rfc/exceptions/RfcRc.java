package com.sap.mw.rfc.exceptions;

/**
 * Return codes of the RFC API calls. The values index the table of return code names kept by the
 * middleware, so for example 6 gives RFC_CLOSED.
 */
public interface RfcRc {

  /** everything o.k. */
  public static final int RFC_OK                  = 0;
  /** error occurred */
  public static final int RFC_FAILURE             = 1;
  /** exception raised */
  public static final int RFC_EXCEPTION           = 2;
  /** system exception raised, connection closed */
  public static final int RFC_SYS_EXCEPTION       = 3;
  /** call received */
  public static final int RFC_CALL                = 4;
  /** internal communication, repeat (internal use only) */
  public static final int RFC_INTERNAL_COM        = 5;
  /** connection closed by the other side */
  public static final int RFC_CLOSED              = 6;
  /** no data yet */
  public static final int RFC_RETRY               = 7;
  /** no transaction id available */
  public static final int RFC_NO_TID              = 8;
  /** function already executed */
  public static final int RFC_EXECUTED            = 9;
  /** synchronous call in progress */
  public static final int RFC_SYNCHRONIZE         = 10;
  /** memory insufficient */
  public static final int RFC_MEMORY_INSUFFICIENT = 11;
  /** version mismatch */
  public static final int RFC_VERSION_MISMATCH    = 12;
  /** function not found (internal use only) */
  public static final int RFC_NOT_FOUND           = 13;
  /** this call is not supported */
  public static final int RFC_CALL_NOT_SUPPORTED  = 14;
  /** caller does not own the specified handle */
  public static final int RFC_NOT_OWNER           = 15;
  /** library not yet initialized */
  public static final int RFC_NOT_INITIALIZED     = 16;
  /** a system call has been executed */
  public static final int RFC_SYSTEM_CALLED       = 17;
  /** invalid handle */
  public static final int RFC_INVALID_HANDLE      = 18;
  /** invalid parameter */
  public static final int RFC_INVALID_PARAMETER   = 19;
  /** call cancelled */
  public static final int RFC_CANCELED            = 20;
  /** conversion error */
  public static final int RFC_CONVERSION          = 21;
  /** invalid protocol */
  public static final int RFC_INVALID_PROTOCOL    = 22;
  /** wait time for a request ran out */
  public static final int RFC_TIMEOUT             = 23;
}
