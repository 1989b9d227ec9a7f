/*
 * Holds per-call state passed between the RFC serialization steps: whether the stream is a call or
 * a reply, and the connection it is written to.
 */
package com.sap.mw.rfc.engine;

public final class RfcCallContext {

  public int direction;
  public RfcIoOpenCntl control;
  int callMode;
  public static final int DIRECTION_NULL = 0;
  public static final int DIRECTION_CALL = 1;
  public static final int DIRECTION_BACK = 2;
  public static final int CALLMODE_SYNC = 0;
  public static final int CALLMODE_ASYNC = 1;
  public static final int CALLMODE_DELAYED = 2;
}
