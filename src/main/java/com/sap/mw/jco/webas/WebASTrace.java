package com.sap.mw.jco.webas;

import com.sap.tc.logging.Location;

/**
 * Tracing facility intended for use from the JCO implementation.
 * It writes to the logging location com.sap.mw.jco.
 **/


public final class WebASTrace {

   /**
    * All JCo trace output goes through this single logging location.
    */
   private static final com.sap.tc.logging.Location jcoLocation = Location.getLocation("com.sap.mw.jco");


   /**
    * Writes a message to the trace.
    * @param msg The message to be written
    * @see #isDebugWritten()
    */
   public static void debug(String msg) {
      // Messages are written only when the location's severity allows debug output.
      jcoLocation.debugT(msg);
   }

   /**
    * Writes a message to the trace.
    * @param msg The message to be written
    * @see #isInfoWritten()
    */
   public static void info(String msg) {
      jcoLocation.infoT(msg);
   }


  /**
   *  Indicates if debug messages are written to the trace.
   *  In order to optimize the tracing code, before calling {@link #debug(String) debug}
   *  one may check
   * with this method if the message is indeed to be written:
   * <pre>
   * if (WebASTrace.isDebugWritten()){
   *    WebASTrace.debug("Object state=" + obj.toString());
   * }
   * </pre>
   *
   * @return true if the trace is active and debug level has been set,
   * false otherwise.
   */
   public static boolean isDebugWritten(){
   	 // Check this first so callers avoid building message strings that would be discarded.
   	 return jcoLocation.beDebug();
   }

   /**
    * Indicates if info messages are written to the trace.
    * In order to optimize the tracing code
    * one may check before calling {@link #info(String) info}
    * with this method, if the message will indeed be displayed:
    * <pre>
    * if (WebASTrace.isInfoWritten()){
    *    WebASTrace.info("Object state=" + obj.toString());
    * }
    * </pre>
    *
    * @return true if the trace is active and info level has been set,
    * false otherwise.
    */
   public static boolean isInfoWritten(){
   	  // Check this first so callers avoid building message strings that would be discarded.
   	  return jcoLocation.beInfo();
   }

}
